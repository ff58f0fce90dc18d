/*
 * Checks a school's setup and its placed lessons against the timetable rules, and returns problems
 * as readable messages instead of throwing. Slot checks come in layers: hardAllowed covers bounds
 * and the teacher's day limit, restrictionsAllow covers the per-period restrictions, and allowed
 * adds ClassSchedule.open and can skip restrictions. setup runs its structural checks first and
 * capacity estimates after them, and calls TeachingRules.staffingErrors only when nothing else
 * failed. timetable checks a lesson list for clashes, loads and counts, and moved builds a swapped
 * list and accepts it only if timetable with cover finds no error. Periods are 0-based inside the
 * code and 1-based in text and messages.
 */
package com.ixmerel.schoolroutine;

import com.ixmerel.schoolroutine.Model.Bell;
import com.ixmerel.schoolroutine.Model.Lesson;
import com.ixmerel.schoolroutine.Model.Requirement;
import com.ixmerel.schoolroutine.Model.School;
import com.ixmerel.schoolroutine.Model.Teacher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Rules {
    private Rules() {}

    /**
     * True only for a non-null teacher, a day 0–6, a period below that day's dayPeriods and a day
     * on which the teacher's limit is positive; short-circuiting keeps dayPeriods[d] from being
     * read with an out-of-range day.
     */
    public static boolean hardAllowed(School s, Teacher t, int d, int p) {
        return t != null && d >= 0 && d < 7 && p >= 0 && p < s.dayPeriods[d]
                && t.limit(d) > 0;
    }

    /**
     * Slot sets use the key d * 16 + p, so day 2, period 3 is stored as 35. An empty
     * allowedPeriods set means any period is allowed. avoidLast rejects only the class's last
     * period on that day.
     */
    public static boolean restrictionsAllow(School s, Requirement r, Teacher t, int d, int p) {
        return !t.blockedPeriods.contains(p)
                && !t.blockedSlots.contains(d * 16 + p)
                && (r.allowedPeriods.isEmpty() || r.allowedPeriods.contains(p))
                && !r.blockedPeriods.contains(p)
                && !r.blockedSlots.contains(d * 16 + p)
                && (!r.avoidLast || p != s.periods(r.schoolClass, d) - 1);
    }

    public static boolean allowed(School s, Requirement r, Teacher t, int d, int p) {
        return allowed(s, r, t, d, p, false);
    }

    /**
     * With ignoreSoftRestrictions set, only the hard limits and the class's open slots decide,
     * which lets setup measure capacity without restrictions.
     */
    public static boolean allowed(School s, Requirement r, Teacher t, int d, int p,
                                  boolean ignoreSoftRestrictions) {
        return hardAllowed(s, t, d, p)
                && ClassSchedule.open(s, r.schoolClass, d, p)
                && (ignoreSoftRestrictions || restrictionsAllow(s, r, t, d, p));
    }

    /** Returns true when at least one placed period is marked as relaxed. */
    public static boolean hasExceptions(List<Lesson> lessons) {
        for (Lesson l : lessons) if (l.relaxed) return true;
        return false;
    }

    /** Counts relaxed lessons that break their period restrictions. */
    public static int exceptionCount(School s) {
        // A relaxed lesson that still fits its restrictions is not counted, so this can be lower
        // than the number of relaxed lessons.
        int n = 0;
        for (Lesson l : s.lessons) {
            Requirement r = s.req(l.requirementId);
            if (l.relaxed && !restrictionsAllow(s, r, s.teacher(r.teacherId), l.day, l.period)) n++;
        }
        return n;
    }

    /**
     * Splits on commas, semicolons or whitespace and stores 0-based numbers in input order,
     * dropping repeats, so "1, 3;3 6" gives {0, 2, 5}. Blank text gives an empty set, and any
     * non-integer token or a number outside 1–16 throws.
     */
    public static Set<Integer> periods(String text) {
        Set<Integer> out = new LinkedHashSet<>();
        if (text.trim().isEmpty()) return out;
        for (String token : text.trim().split("[,;\\s]+")) {
            int n;
            try { n = Integer.parseInt(token); }
            catch (Exception e) { throw new IllegalArgumentException("Use period numbers separated by commas, such as 1, 3, 6."); }
            if (n < 1 || n > 16) throw new IllegalArgumentException("Period numbers must be 1–16.");
            out.add(n - 1);
        }
        return out;
    }

    /**
     * Reverse of periods: the order is sorted and numbers are shown 1-based, so {5, 0, 2} gives
     * "1, 3, 6". An empty set gives an empty string.
     */
    public static String periodText(Set<Integer> periods) {
        List<Integer> l = new ArrayList<>(periods);
        Collections.sort(l);
        List<String> out = new ArrayList<>();
        for (int p : l) out.add("" + (p + 1));
        return String.join(", ", out);
    }

    public static List<String> setup(School s) {
        return setup(s, false);
    }

    public static List<String> setup(School s, boolean ignoreSoftRestrictions) {
        List<String> out = new ArrayList<>();
        if (s.name.trim().isEmpty()) out.add("Enter a school name.");
        if (s.classes.isEmpty()) out.add("Add at least one class or section.");
        if (s.bells.isEmpty() || s.bells.size() > 16) out.add("Set between 1 and 16 period times.");
        Set<String> classNames = new HashSet<>();
        for (String c : s.classes) {
            if (c.trim().isEmpty() || !classNames.add(c.toLowerCase(Locale.ROOT)))
                out.add("Class names must be unique and non-empty.");
        }
        if (s.tiffinAfter < 0 || s.tiffinAfter >= s.bells.size())
            out.add("Choose tiffin before the last period, or choose no tiffin.");
        if (s.tiffinMinutes < 1 || s.tiffinMinutes > 180)
            out.add("Tiffin duration must be 1–180 minutes.");
        out.addAll(ClassSchedule.validate(s));
        // Returns early so that the bell, day and capacity checks below run only once names, the
        // bell count, tiffin and ClassSchedule.validate have passed.
        if (!out.isEmpty()) return unique(out);
        // end holds the previous bell's end minute. A bell that starts before it overlaps: 540–580
        // followed by 575–615 fails because 575 < 580. A bell that starts exactly at the previous
        // end passes.
        int end = -1;
        for (Bell b : s.bells) {
            if (b.start < 0 || b.end > 1439 || b.end <= b.start || b.start < end)
                out.add("Period times must be ordered, non-overlapping and finish on the same day.");
            end = b.end;
        }
        for (int n : s.dayPeriods)
            if (n < 0 || n > s.bells.size())
                out.add("Daily periods must be between 0 and " + s.bells.size() + ".");
        if (s.weeklySlots() == 0) out.add("Enable at least one school day.");

        Set<String> ids = new HashSet<>();
        // The set is reused for teacher names, which are compared trimmed and case-insensitively.
        classNames.clear();
        for (Teacher t : s.teachers) {
            if (t.maxConsecutive < 1 || t.maxConsecutive > 16)
                out.add(t.name + ": maximum consecutive periods must be 1–16.");
            if (t.id.isEmpty() || !ids.add(t.id)) out.add("Teacher identifiers must be unique.");
            if (t.name.trim().isEmpty() || !classNames.add(t.name.trim().toLowerCase(Locale.ROOT)))
                out.add("Teacher names must be unique and non-empty.");
            for (int d = 0; d < 7; d++) {
                // A target of -1 means no exact target, as the Math.max(0, target) sum and the
                // target >= 0 check in timetable show. A real target may not exceed the daily
                // maximum or the day's period count.
                if (t.max[d] < 0 || t.max[d] > 16 || t.target[d] < -1 || t.target[d] > t.max[d]
                        || t.target[d] > s.dayPeriods[d])
                    out.add(t.name + ": invalid daily maximum or target on " + Model.DAYS[d] + ".");
            }
        }
        ids.clear();
        for (Requirement r : s.requirements) {
            if (r.id.isEmpty() || !ids.add(r.id))
                out.add("Subject assignment identifiers must be unique.");
            if (!s.classes.contains(r.schoolClass) || s.teacher(r.teacherId) == null)
                out.add("An assignment refers to a missing class or teacher.");
            if (r.subject.trim().isEmpty() || r.count < 1 || r.count > 112
                    || r.perDay < 1 || r.perDay > 16)
                out.add("Each subject assignment needs a name, 1–112 weekly periods and a daily limit of 1–16.");
            Teacher t = s.teacher(r.teacherId);
            if (t != null) {
                int weeklyCapacity = 0;
                for (int day = 0; day < 7; day++) {
                    // For each day, this marks the periods where this assignment may go and runs
                    // TeachingRules.capacity with a consecutive limit of 1 when
                    // avoidRepeatedAdjacent is set. The day's share is the smallest of that
                    // result, the teacher's day limit and perDay. For example, capacity 3, limit 4
                    // and perDay 2 add 2 to the week.
                    boolean[] possible = new boolean[Math.max(0, s.dayPeriods[day])];
                    for (int p = 0; p < possible.length; p++) {
                        possible[p] = allowed(s, r, t, day, p, ignoreSoftRestrictions);
                    }
                    int consecutive = TeachingRules.capacity(s, possible,
                            s.avoidRepeatedAdjacent ? 1 : t.maxConsecutive);
                    weeklyCapacity += Math.min(Math.min(t.limit(day), consecutive), r.perDay);
                }
                if (r.count > weeklyCapacity)
                    out.add(r.schoolClass + " / " + r.subject + ": needs " + r.count
                            + " periods, but weekly restrictions, off-days, consecutive-period rules"
                            + " and daily limits allow only " + weeklyCapacity + ".");
            }
        }
        for (String className : s.classes) {
            int assigned = 0;
            // Adds up every assignment's weekly count for the class and compares the sum with the
            // class's own weekly slots.
            for (Requirement r : s.requirements) if (r.schoolClass.equals(className)) assigned += r.count;
            if (assigned > s.weeklySlots(className))
                out.add("Class " + className + " needs " + assigned + " periods but has only "
                        + s.weeklySlots(className) + " slots in its daily period settings.");
        }
        for (Teacher t : s.teachers) {
            // min sums the teacher's exact targets, and capacity sums, per day, the day limit
            // capped by the periods where at least one of the teacher's assignments may be placed.
            // The assigned weekly load must lie in [min, capacity].
            int assigned = 0, min = 0, capacity = 0;
            for (Requirement r : s.requirements) if (r.teacherId.equals(t.id)) assigned += r.count;
            for (int d = 0; d < 7; d++) {
                min += Math.max(0, t.target[d]);
                boolean[] dayTimeline = new boolean[Math.max(0, s.dayPeriods[d])];
                for (int p = 0; p < dayTimeline.length; p++) {
                    for (Requirement requirement : s.requirements) {
                        if (requirement.teacherId.equals(t.id)
                                && allowed(s, requirement, t, d, p, ignoreSoftRestrictions)) {
                            dayTimeline[p] = true;
                            break;
                        }
                    }
                }
                int dayCapacity = TeachingRules.capacity(s, dayTimeline, t.maxConsecutive);
                if (t.target[d] > dayCapacity)
                    out.add(t.name + ": exact target on " + Model.DAYS[d] +
                            " exceeds the " + dayCapacity + " periods possible with class hours," +
                            " consecutive-period rules and the tiffin position.");
                capacity += Math.min(t.limit(d), dayCapacity);
            }
            if (assigned < min || assigned > capacity)
                out.add(t.name + ": weekly assigned load " + assigned + " must be between "
                        + min + " and " + capacity + " for the entered class hours," +
                        " weekly grids, consecutive-period rules, daily targets and off-days.");
        }
        // Staffing checks run only when every earlier check passed, so their messages never mix
        // with configuration errors.
        if (out.isEmpty()) out.addAll(TeachingRules.staffingErrors(s, ignoreSoftRestrictions));
        if (s.required() > 1600)
            out.add("This version supports up to 1,600 assigned periods per timetable.");
        // Removes repeated messages and keeps the first occurrence order, so one message appears
        // once even if several classes triggered it.
        return unique(out);
    }

    public static List<String> timetable(School s, List<Lesson> lessons, boolean cover) {
        return timetable(s, lessons, cover, true);
    }

    /**
     * validateDaysOff controls whether TeachingRules.errors adds its checks at the end; the
     * single-flag overload always includes them.
     */
    public static List<String> timetable(School s, List<Lesson> lessons, boolean cover,
                                         boolean validateDaysOff) {
        List<String> out = new ArrayList<>();
        Set<String> busyClass = new HashSet<>(), busyTeacher = new HashSet<>();
        Map<String, Integer> lessonsForRequirement = new HashMap<>(),
                teacherDayLoad = new HashMap<>(), requirementDayLoad = new HashMap<>();
        for (Lesson l : lessons) {
            Requirement r = s.req(l.requirementId);
            // A lesson skipped here is not counted toward any requirement or daily load, so with
            // cover its requirement also reports a shortfall.
            if (r == null || !l.schoolClass.equals(r.schoolClass)) {
                out.add("A period refers to a missing or different class assignment.");
                continue;
            }
            Teacher t = s.teacher(r.teacherId);
            if (t == null) { out.add("A period has no teacher."); continue; }
            if (l.day < 0 || l.day > 6 || l.period < 0
                    || !ClassSchedule.open(s, l.schoolClass, l.day, l.period)) {
                out.add("A period is outside the class timetable or after the class day ends.");
                continue;
            }
            // Relaxed lessons may break period restrictions; the hard limits are always enforced.
            if (!hardAllowed(s, t, l.day, l.period)
                    || (!restrictionsAllow(s, r, t, l.day, l.period) && !l.relaxed)) {
                out.add(r.schoolClass + " / " + r.subject + " / " + t.name
                        + ": forbidden period on " + Model.DAYS[l.day] + ", P" + (l.period + 1) + ".");
            }
            // Keys are "class:day:period" and "teacherId:day:period", and the second lesson in a
            // taken slot produces the message.
            if (!busyClass.add(l.schoolClass + ":" + l.day + ":" + l.period))
                out.add("Class " + l.schoolClass + " has two lessons at the same time.");
            if (!busyTeacher.add(t.id + ":" + l.day + ":" + l.period))
                out.add(t.name + " is double-booked on " + Model.DAYS[l.day] + ", period " + (l.period + 1) + ".");
            // inc returns the count after adding this lesson, so with a day limit of 4 the fifth
            // lesson that day triggers the message. Any later repeats are merged by unique.
            int td = inc(teacherDayLoad, t.id + ":" + l.day), rd = inc(requirementDayLoad, r.id + ":" + l.day);
            if (td > t.limit(l.day))
                out.add(t.name + ": off-day, daily maximum or exact target exceeded on " + Model.DAYS[l.day] + ".");
            if (rd > r.perDay) out.add(r.schoolClass + " / " + r.subject + ": daily subject limit exceeded.");
            inc(lessonsForRequirement, r.id);
        }
        for (Requirement r : s.requirements) {
            int n = lessonsForRequirement.getOrDefault(r.id, 0);
            // Without cover only over-placement is an error, so partial timetables pass. With
            // cover the count must match exactly.
            if (n > r.count || (cover && n != r.count))
                out.add(r.schoolClass + " / " + r.subject + ": placed " + n + " of " + r.count + " required periods.");
        }
        // Exact daily targets are enforced only in cover mode, and days with target -1 are
        // skipped.
        if (cover) for (Teacher t : s.teachers) for (int d = 0; d < 7; d++)
            if (t.target[d] >= 0 && teacherDayLoad.getOrDefault(t.id + ":" + d, 0) != t.target[d])
                out.add(t.name + ": exact daily target not met on " + Model.DAYS[d] + ".");
        if (validateDaysOff) out.addAll(TeachingRules.errors(s, lessons));
        return unique(out);
    }

    /** Returns a copy of the lessons with the two periods swapped, after checking
     *  the result against the full timetable rules. */
    public static List<Lesson> moved(School s, String className, int fromDay, int fromPeriod,
                                     int toDay, int toPeriod) {
        // a must exist. b may be null, which moves a into an empty slot, or another lesson, which
        // swaps the two. Lessons are matched by identity with the objects s.at returns.
        Lesson a = s.at(className, fromDay, fromPeriod), b = s.at(className, toDay, toPeriod);
        if (a == null) throw new IllegalArgumentException("Drag a filled period.");
        if (a.locked || b != null && b.locked)
            throw new IllegalArgumentException("Unlock this period before moving it.");
        List<Lesson> next = new ArrayList<>();
        for (Lesson l : s.lessons) {
            Lesson copy = l.copy();
            // Both moved lessons lose relaxed, so at their new slots they must meet every period
            // restriction.
            if (l == a) { copy.day = toDay; copy.period = toPeriod; copy.relaxed = false; }
            else if (l == b) { copy.day = fromDay; copy.period = fromPeriod; copy.relaxed = false; }
            next.add(copy);
        }
        // The new list is never assigned to s.lessons here, and only the first error becomes the
        // exception message.
        List<String> errors = timetable(s, next, true);
        if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
        return next;
    }

    /**
     * Increments the count for key, starting from 0, and returns the new value.
     */
    private static int inc(Map<String, Integer> m, String key) {
        int v = m.getOrDefault(key, 0) + 1;
        m.put(key, v);
        return v;
    }

    private static List<String> unique(List<String> values) {
        return new ArrayList<>(new LinkedHashSet<>(values));
    }
}
