/*
 * Builds a weekly class timetable by randomized depth-first backtracking over shared occupancy
 * counters. generate always runs a strict search first. In RELAX_IF_NEEDED mode, when that fails
 * or only keeps the saved routine and has not been cancelled, a second fresh engine gets the
 * remaining time with grid-restriction exceptions allowed. Each run validates the setup and pinned
 * lessons, builds the counters, seeds the pins and then tries up to five restarts. It uses
 * cell-by-cell search when every class's requirement counts exactly fill its weekly slots, and
 * requirement-by-requirement search otherwise. Both searches place and undo through put(), and
 * accept only results that meet teacher daily targets and differ from the saved valid routine.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

public final class TimetableEngine {
    /**
     * STRICT gives one strict run the whole budget; RELAX_IF_NEEDED gives the strict run half and
     * any relaxed run whatever time is left.
     */
    public enum Mode { STRICT, RELAX_IF_NEEDED }

    /**
     * Success means lessons is non-null; partial holds the lessons of a complete result, or
     * otherwise the longest placement sequence any attempt reached.
     */
    public static final class Result {
        public List<Model.Lesson> lessons;
        public List<Model.Lesson> partial = new ArrayList<Model.Lesson>();
        public List<Model.Lesson> unplaced = new ArrayList<Model.Lesson>();
        public String message;
        public String strictMessage = "";
        public long nodes;
        public boolean relaxedSearch;
        /**
         * Set when no different timetable was found and lessons is the run's copy of the saved
         * routine rather than a new search result.
         */
        public boolean unchanged = false;
        public boolean success() {
            return lessons != null;
        }
    }

    private Model.School school;
    private BooleanSupplier cancelled;
    private long deadline;
    private long nodes;
    private int classCount, teacherCount, requirementCount, periodCount;
    /**
     * Occupancy counts indexed by class or teacher, then day 0 to 6, then period; zero means the
     * slot is free.
     */
    private int[][][] classBusy, teacherBusy;
    /**
     * Lessons already placed per teacher per day and per requirement per day, checked against
     * limit(day) and perDay.
     */
    private int[][] teacherDaily, subjectDaily;
    /**
     * The requirement each teacher teaches in each slot, or null, which is passed to TeachingRules
     * checks.
     */
    private Model.Requirement[][][] teacherAt;
    /**
     * Arrays indexed by requirement position: its class and teacher indices, lessons still to
     * place, and the last flattened slot used by search (-1 for none).
     */
    private int[] classOf, teacherOf, remaining, floor;
    private List<Model.Lesson> placed;
    /**
     * Never reset between restarts, so it keeps the longest placement list seen across all
     * attempts of this run.
     */
    private List<Model.Lesson> bestPartial = new ArrayList<Model.Lesson>();
    private Random random;
    /**
     * Cell key to teacher-and-subject map of the saved routine, or null when there is none or it
     * fails validation; null makes any result count as different.
     */
    private Map<String, String> previousLayout;
    private List<Model.Lesson> previousRoutine;
    private boolean relax;
    /**
     * Precomputed Rules.allowed per requirement, day and period; periods beyond dayPeriods[day]
     * stay false, so available rejects them.
     */
    private boolean[][][] policy;

    public Result generate(Model.School source, long budget, BooleanSupplier stop) {
        return generate(source, budget, stop, Mode.STRICT);
    }

    public Result generate(Model.School source, long budget, BooleanSupplier stop, Mode mode) {
        // Budget is in milliseconds, so 3,600,000 is the 60-minute ceiling.
        if (budget < 1 || budget > 3600000L)
            throw new IllegalArgumentException("Search budget must be between 1 millisecond and 60 minutes.");
        long startedNs = System.nanoTime();
        // Example: a 10,000 ms relaxed request gives the strict run 5,000 ms; if it returns after
        // 5,120 ms, the relaxed run gets 4,880 ms.
        long strictBudget = mode == Mode.STRICT ? budget : Math.max(1, budget / 2);
        // A new engine per attempt keeps the strict run's arrays and bestPartial from leaking into
        // the relaxed run.
        Result strict = new TimetableEngine().run(source, strictBudget, stop, false);
        // The relaxed pass runs only when it was requested, the strict pass failed or only kept the
        // saved routine, and the caller has not cancelled.
        if (mode == Mode.STRICT || (strict.success() && !strict.unchanged) || stop.getAsBoolean()) return strict;
        long elapsed = (System.nanoTime() - startedNs) / 1000000L;
        long remaining = Math.max(1, budget - elapsed);
        Result relaxed = new TimetableEngine().run(source, remaining, stop, true);
        relaxed.strictMessage = strict.message;
        relaxed.nodes += strict.nodes;
        // On double failure, the larger of the two partial placements is reported, together with
        // its unplaced list.
        if (!relaxed.success() && strict.partial.size() > relaxed.partial.size()) {
            relaxed.partial = strict.partial;
            relaxed.unplaced = strict.unplaced;
        }
        // An unchanged result keeps the message from run, which explains that the saved routine
        // was kept.
        if (relaxed.success() && !relaxed.unchanged) {
            int exceptions = 0;
            for (Model.Lesson lesson : relaxed.lessons) if (lesson.relaxed) exceptions++;
            relaxed.message = "Complete routine found after the strict attempt. " + exceptions
                + " period(s) use recorded grid-restriction exceptions. Hard limits remain satisfied.";
        } else if (!relaxed.success()) {
            relaxed.message = "Strict attempt: " + strict.message + "\n\nRelaxed attempt: " + relaxed.message;
        }
        return relaxed;
    }

    private Result run(Model.School source, long budget, BooleanSupplier stop, boolean allowSoft) {
        // Set first because initialize reads relax when it fills policy.
        relax = allowSoft;
        Result result = new Result();
        // The issues list from setup is extended here; any entry at all stops the run before the
        // search.
        List<String> issues = Rules.setup(source, allowSoft);
        result.relaxedSearch = allowSoft;
        if (source.requirements.isEmpty()) issues.add("Add subject assignments before generating a routine.");
        List<Model.Lesson> locks = new ArrayList<Model.Lesson>();
        // Pinned lessons become fixed placements; in relaxed mode, a pin outside the teacher's
        // restrictions is flagged as an exception.
        for (Model.Lesson lesson : source.lessons) if (lesson.locked) {
            Model.Lesson copy = lesson.copy();
            Model.Requirement requirement = source.req(lesson.requirementId);
            copy.relaxed = allowSoft && requirement != null && source.teacher(requirement.teacherId) != null
                && !Rules.restrictionsAllow(source, requirement, source.teacher(requirement.teacherId), lesson.day, lesson.period);
            locks.add(copy);
        }
        // Pins are checked for conflicts among themselves before they are seeded into the
        // counters.
        issues.addAll(Rules.timetable(source, locks, false));
        if (!issues.isEmpty()) {
            result.message = String.join("\n", issues);
            // A partial view is still built on setup failure; the last argument is false when the
            // caller has cancelled.
            GenerationPartial.complete(source, result, allowSoft, !stop.getAsBoolean());
            return result;
        }
        school = source;
        cancelled = stop;
        // Budget milliseconds are converted to an absolute System.nanoTime deadline.
        deadline = System.nanoTime() + budget * 1000000L;
        nodes = 0;
        classCount = source.classes.size();
        teacherCount = source.teachers.size();
        requirementCount = source.requirements.size();
        periodCount = source.bells.size();
        // Unseeded, so every restart and every call can explore a different order.
        random = new Random();
        previousRoutine = new ArrayList<Model.Lesson>();
        for (Model.Lesson old : source.lessons) {
            Model.Lesson copy = old.copy();
            Model.Requirement requirement = source.req(copy.requirementId);
            copy.relaxed = allowSoft && requirement != null
                && !Rules.restrictionsAllow(source, requirement, source.teacher(requirement.teacherId), copy.day, copy.period);
            previousRoutine.add(copy);
        }
        // Only a non-empty saved routine that passes the full check becomes previousLayout;
        // otherwise, any complete result is accepted as different.
        previousLayout = previousRoutine.isEmpty() || !Rules.timetable(source, previousRoutine, true).isEmpty() ? null : layout(previousRoutine);
        // Up to five restarts with fresh counters. Each is capped at max(300, budget/5) ms, or the
        // global deadline if sooner. Example: 10,000 ms gives each attempt 2,000 ms; 1,000 ms
        // gives 300 ms.
        for (int attempt = 0; attempt < 5; attempt++) {
            initialize(locks);
            int all = 0;
            // Total lessons still to place after the pins, which is the recursion depth target.
            for (int value : remaining) all += value;
            long localDeadline = Math.min(deadline, System.nanoTime() + Math.max(300, budget / 5) * 1000000L);
            // Cell search is only valid when every class slot must be filled, as fullClasses
            // checks.
            if (fullClasses() ? searchCells(all, localDeadline) : search(all, localDeadline)) {
                // The found timetable is rechecked in full; if that fails, only the message is
                // set, lessons stays null and no further restart runs.
                List<String> finalCheck = Rules.timetable(source, placed, true);
                if (finalCheck.isEmpty()) {
                    result.lessons = new ArrayList<Model.Lesson>();
                    for (Model.Lesson lesson : placed) result.lessons.add(lesson.copy());
                    result.message = "All " + placed.size() + " periods placed without conflicts."
                        + (previousLayout == null ? "" : " A different timetable was generated.");
                } else {
                    result.message = String.join("\n", finalCheck);
                }
                break;
            }
            // A restart is only tried while time remains and the caller has not cancelled.
            if (stop.getAsBoolean() || System.nanoTime() >= deadline) break;
        }
        // With a valid saved routine, failing to find a different one returns the saved routine
        // instead of a failure.
        if (!result.success() && previousLayout != null && !stop.getAsBoolean()) {
            result.unchanged = true;
            result.lessons = previousRoutine;
            result.message = "No different valid timetable was found within the selected search time. "
                + "The saved routine and provisional plans have been kept. "
                + "Pinned periods or restrictions may leave no alternative; try more search time or review the pins and conditions.";
        }
        result.nodes = nodes;
        // partial and lessons share the same list on success.
        result.partial = result.success() ? result.lessons : bestPartial;
        GenerationPartial.complete(source, result, allowSoft, !result.success() && !stop.getAsBoolean());
        // A message is still null only when no search succeeded and no fallback applied, so
        // cancellation and timeout are told apart here.
        if (result.message == null) result.message = stop.getAsBoolean()
            ? "Generation cancelled. Your saved routine is unchanged."
            : "No complete routine found within the search limit. This does not prove the setup is impossible. "
                + "Check exact daily targets, teacher off-days, daily subject limits, consecutive-period rules, "
                + "tiffin position and pinned periods, then retry or allow more search time. Your saved routine is unchanged.";
        return result;
    }

    /**
     * Keys are "classIndex:day:period" and values are teacherId, a NUL separator and the
     * lower-cased trimmed subject. Routines therefore compare equal by who teaches what in each
     * cell, whatever the requirement ids or relaxed flags.
     */
    private Map<String, String> layout(List<Model.Lesson> sample) {
        Map<String, String> result = new HashMap<String, String>();
        for (Model.Lesson lesson : sample) {
            Model.Requirement requirement = school.req(lesson.requirementId);
            result.put(school.classes.indexOf(lesson.schoolClass) + ":" + lesson.day + ":" + lesson.period,
                requirement.teacherId + "\0" + requirement.subject.trim().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Accepts any complete result when no saved layout exists; otherwise, the cell map must differ
     * somewhere.
     */
    private boolean differentRoutine() {
        return previousLayout == null || !previousLayout.equals(layout(placed));
    }

    /**
     * Rebuilds every counter from scratch so each restart starts only from the pins; days are
     * fixed at 7 and periods at bells.size().
     */
    private void initialize(List<Model.Lesson> locks) {
        classBusy = new int[classCount][7][periodCount];
        teacherBusy = new int[teacherCount][7][periodCount];
        teacherDaily = new int[teacherCount][7];
        subjectDaily = new int[requirementCount][7];
        teacherAt = new Model.Requirement[teacherCount][7][periodCount];
        classOf = new int[requirementCount];
        teacherOf = new int[requirementCount];
        remaining = new int[requirementCount];
        floor = new int[requirementCount];
        Arrays.fill(floor, -1);
        placed = new ArrayList<Model.Lesson>();
        policy = new boolean[requirementCount][7][periodCount];
        for (int r = 0; r < requirementCount; r++) {
            Model.Requirement requirement = school.requirements.get(r);
            classOf[r] = school.classes.indexOf(requirement.schoolClass);
            teacherOf[r] = school.teachers.indexOf(school.teacher(requirement.teacherId));
            remaining[r] = requirement.count;
            // Period bounds come from dayPeriods per day, so shorter days leave trailing policy
            // entries false.
            for (int day = 0; day < 7; day++) for (int period = 0; period < school.dayPeriods[day]; period++)
                policy[r][day][period] = Rules.allowed(school, requirement, school.teachers.get(teacherOf[r]), day, period, relax);
        }
        for (Model.Lesson lock : locks) {
            int r = index(lock.requirementId);
            // Pins go through put like search placements, but they leave floor at -1, so they do
            // not restrict the slot order of their requirement.
            put(r, lock.day, lock.period, 1);
            placed.add(lock.copy());
        }
    }

    /**
     * Linear scan over requirements; returns -1 when no id matches.
     */
    private int index(String requirementId) {
        for (int i = 0; i < requirementCount; i++) if (school.requirements.get(i).id.equals(requirementId)) return i;
        return -1;
    }

    // Slots before floor[r] are skipped so lessons of one requirement are only tried in increasing slot order.
    private boolean available(int r, int day, int period) {
        // Slots are flattened as day*periodCount+period; with 8 periods, day 2 period 3 is 19. The
        // remaining terms require a free class and teacher slot, remaining daily room for teacher
        // and subject, policy approval and a TeachingRules fit.
        return day * periodCount + period > floor[r]
            && classBusy[classOf[r]][day][period] == 0
            && teacherBusy[teacherOf[r]][day][period] == 0
            && teacherDaily[teacherOf[r]][day] < school.teachers.get(teacherOf[r]).limit(day)
            && subjectDaily[r][day] < school.requirements.get(r).perDay
            && policy[r][day][period]
            && TeachingRules.fits(school, school.teachers.get(teacherOf[r]), school.requirements.get(r), period, teacherAt[teacherOf[r]][day]);
    }

    /**
     * Applies +1 to place or -1 to undo on every counter at once, so undo must reuse the same r,
     * day and period. Clearing teacherAt on undo relies on available allowing only one lesson per
     * teacher slot.
     */
    private void put(int r, int day, int period, int delta) {
        classBusy[classOf[r]][day][period] += delta;
        teacherBusy[teacherOf[r]][day][period] += delta;
        teacherDaily[teacherOf[r]][day] += delta;
        subjectDaily[r][day] += delta;
        remaining[r] -= delta;
        teacherAt[teacherOf[r]][day][period] = delta > 0 ? school.requirements.get(r) : null;
    }

    /**
     * True only when each class's requirement counts sum exactly to its weekly slots, so every
     * empty cell must eventually be filled.
     */
    private boolean fullClasses() {
        for (String className : school.classes) {
            int assigned = 0;
            for (Model.Requirement requirement : school.requirements) if (requirement.schoolClass.equals(className)) assigned += requirement.count;
            if (assigned != school.weeklySlots(className)) return false;
        }
        return true;
    }

    /**
     * Picks one empty class cell per level and tries each requirement that fits there, undoing on
     * failure.
     */
    private boolean searchCells(int left, long stopAt) {
        nodes++;
        if (placed.size() > bestPartial.size()) bestPartial = new ArrayList<Model.Lesson>(placed);
        if (cancelled.getAsBoolean() || System.nanoTime() > stopAt) return false;
        // A negative daily target means no target; all others must be met exactly when every
        // lesson is placed.
        if (left == 0) {
            for (int teacher = 0; teacher < teacherCount; teacher++) for (int day = 0; day < 7; day++)
                if (school.teachers.get(teacher).target[day] >= 0 && teacherDaily[teacher][day] != school.teachers.get(teacher).target[day]) return false;
            return differentRoutine();
        }
        // Capacity per day is min(available slots, perDay room, teacher room). When
        // avoidRepeatedAdjacent is set, it counts wave starts instead of slots. Example: free
        // periods 0,1,2,5 with no breaks give starts at 0, 2 and 5 (3). With perDay room 2, that
        // day adds 2.
        int[] freedom = new int[requirementCount];
        for (int r = 0; r < requirementCount; r++) {
            if (remaining[r] <= 0) continue;
            int capacity = 0;
            for (int day = 0; day < 7; day++) {
                int dayOptions = 0;
                int waveStarts = 0;
                int previous = -2;
                for (int period = 0; period < school.dayPeriods[day]; period++) if (available(r, day, period)) {
                    dayOptions++;
                    if (period > previous + 1 || TeachingRules.breakBefore(school, period)) {
                        waveStarts++;
                        previous = period;
                    }
                }
                freedom[r] += dayOptions;
                capacity += Math.min(school.avoidRepeatedAdjacent ? waveStarts : dayOptions,
                    Math.min(school.requirements.get(r).perDay - subjectDaily[r][day],
                        school.teachers.get(teacherOf[r]).limit(day) - teacherDaily[teacherOf[r]][day]));
            }
            // Fewer reachable slots than remaining lessons makes this branch unsolvable, so it is
            // cut at once.
            if (capacity < remaining[r]) return false;
        }
        // For each teacher, lessons still to place must lie between the sum of unmet daily targets
        // and the sum of per-day session limits. A day whose limit is below its target fails
        // immediately.
        for (int teacher = 0; teacher < teacherCount; teacher++) {
            Model.Teacher staffMember = school.teachers.get(teacher);
            int unassigned = 0;
            int minimumPlacements = 0;
            int maximumPlacements = 0;
            for (int r = 0; r < requirementCount; r++) if (teacherOf[r] == teacher) unassigned += remaining[r];
            for (int day = 0; day < 7; day++) {
                int required = Math.max(0, staffMember.target[day] - teacherDaily[teacher][day]);
                boolean[] open = new boolean[school.dayPeriods[day]];
                for (int period = 0; period < open.length; period++) if (teacherBusy[teacher][day][period] == 0)
                    for (int candidate = 0; candidate < requirementCount && !open[period]; candidate++)
                        if (teacherOf[candidate] == teacher && remaining[candidate] > 0 && available(candidate, day, period))
                            open[period] = true;
                int sessionLimit = Math.min(staffMember.limit(day) - teacherDaily[teacher][day],
                    TeachingRules.additionalCapacity(school, staffMember, teacherAt[teacher][day], open));
                if (sessionLimit < required) return false;
                minimumPlacements += required;
                maximumPlacements += sessionLimit;
            }
            if (unassigned < minimumPlacements || unassigned > maximumPlacements) return false;
        }
        // Fill the empty class cell with the fewest candidate requirements first.
        int bestDay = -1;
        int bestPeriod = -1;
        int fewest = Integer.MAX_VALUE;
        List<Integer> sparseOptions = null;
        // Uses each class's own period count per day; a free cell with no fitting requirement
        // fails the branch, because every cell must be filled.
        for (int cls = 0; cls < classCount; cls++) for (int day = 0; day < 7; day++) for (int period = 0; period < school.periods(school.classes.get(cls), day); period++) {
            if (classBusy[cls][day][period] != 0) continue;
            List<Integer> options = new ArrayList<Integer>();
            for (int r = 0; r < requirementCount; r++) if (classOf[r] == cls && remaining[r] > 0 && available(r, day, period)) options.add(r);
            if (options.isEmpty()) return false;
            if (options.size() < fewest) {
                fewest = options.size();
                bestDay = day;
                bestPeriod = period;
                sparseOptions = options;
            }
        }
        // Null only if no empty cell remains while lessons are still left to place.
        if (sparseOptions == null) return false;
        List<int[]> ordered = new ArrayList<int[]>();
        for (int r : sparseOptions) {
            int deficit = Math.max(0, school.teachers.get(teacherOf[r]).target[bestDay] - teacherDaily[teacherOf[r]][bestDay]);
            // Lower scores are tried first. Example: remaining 4 and freedom 20 give -200, a
            // target deficit of 1 gives -120, subjectDaily 1 gives +15 and teacherDaily 3 gives
            // +12. That totals -293 plus 0 to 19 random.
            int score = -remaining[r] * 1000 / Math.max(1, freedom[r]) - deficit * 120 + subjectDaily[r][bestDay] * 15
                + teacherDaily[teacherOf[r]][bestDay] * 4 + random.nextInt(20);
            // The 1,000,000 penalty puts restriction exceptions after every normal option.
            if (relax && !Rules.restrictionsAllow(school, school.requirements.get(r), school.teachers.get(teacherOf[r]), bestDay, bestPeriod)) score += 1000000;
            ordered.add(new int[] {r, score});
        }
        ordered.sort(Comparator.comparingInt(item -> item[1]));
        for (int[] choice : ordered) {
            int r = choice[0];
            // Place, record, recurse, then undo in reverse order so the counters and placed stay
            // in step.
            put(r, bestDay, bestPeriod, 1);
            Model.Lesson lesson = new Model.Lesson(school.requirements.get(r).id, school.requirements.get(r).schoolClass, bestDay, bestPeriod);
            lesson.relaxed = relax && !Rules.restrictionsAllow(school, school.requirements.get(r), school.teachers.get(teacherOf[r]), bestDay, bestPeriod);
            placed.add(lesson);
            if (searchCells(left - 1, stopAt)) return true;
            placed.remove(placed.size() - 1);
            put(r, bestDay, bestPeriod, -1);
            // Checked after undo, so an abandoned search leaves the counters consistent.
            if (cancelled.getAsBoolean() || System.nanoTime() > stopAt) return false;
        }
        return false;
    }

    /**
     * Picks the requirement with the least room per level and tries its free slots in score order;
     * otherwise it follows the same pruning and undo pattern as searchCells.
     */
    private boolean search(int left, long stopAt) {
        nodes++;
        if (placed.size() > bestPartial.size()) bestPartial = new ArrayList<Model.Lesson>(placed);
        if (cancelled.getAsBoolean() || System.nanoTime() > stopAt) return false;
        // Same completion rule as searchCells: exact teacher targets, then a layout different from
        // the saved routine.
        if (left == 0) {
            for (int teacher = 0; teacher < teacherCount; teacher++) for (int day = 0; day < 7; day++) {
                int target = school.teachers.get(teacher).target[day];
                if (target >= 0 && teacherDaily[teacher][day] != target) return false;
            }
            return differentRoutine();
        }
        // The teacher bound is built as in searchCells, with open marking periods where any of the
        // teacher's unfinished requirements is available.
        for (int teacher = 0; teacher < teacherCount; teacher++) {
            int unassigned = 0;
            int minimumPlacements = 0;
            int maximumPlacements = 0;
            for (int r = 0; r < requirementCount; r++) if (teacherOf[r] == teacher) unassigned += remaining[r];
            for (int day = 0; day < 7; day++) {
                Model.Teacher staffMember = school.teachers.get(teacher);
                int required = Math.max(0, staffMember.target[day] - teacherDaily[teacher][day]);
                int openSlots = 0;
                boolean[] open = new boolean[school.dayPeriods[day]];
                for (int period = 0; period < school.dayPeriods[day]; period++) if (teacherBusy[teacher][day][period] == 0) {
                    boolean possible = false;
                    for (int r = 0; r < requirementCount && !possible; r++) possible = teacherOf[r] == teacher && remaining[r] > 0 && available(r, day, period);
                    if (possible) {
                        openSlots++;
                        open[period] = true;
                    }
                }
                int sessionLimit = Math.min(TeachingRules.additionalCapacity(school, staffMember, teacherAt[teacher][day], open), staffMember.limit(day) - teacherDaily[teacher][day]);
                if (sessionLimit < required) return false;
                minimumPlacements += required;
                maximumPlacements += sessionLimit;
            }
            if (unassigned < minimumPlacements || unassigned > maximumPlacements) return false;
        }
        // Pick the requirement with the least spare capacity, then the fewest open slots.
        int r = -1;
        int fewest = Integer.MAX_VALUE;
        int leastOptions = Integer.MAX_VALUE;
        for (int candidate = 0; candidate < requirementCount; candidate++) {
            if (remaining[candidate] <= 0) continue;
            int options = 0;
            int capacity = 0;
            for (int day = 0; day < 7; day++) {
                int dayOptions = 0;
                int waveStarts = 0;
                int previous = -2;
                for (int period = 0; period < school.dayPeriods[day]; period++) if (available(candidate, day, period)) {
                    dayOptions++;
                    if (period > previous + 1 || TeachingRules.breakBefore(school, period)) {
                        waveStarts++;
                        previous = period;
                    }
                }
                options += dayOptions;
                capacity += Math.min(school.avoidRepeatedAdjacent ? waveStarts : dayOptions,
                    Math.min(school.requirements.get(candidate).perDay - subjectDaily[candidate][day],
                        school.teachers.get(teacherOf[candidate]).limit(day) - teacherDaily[teacherOf[candidate]][day]));
            }
            // Any unfinished requirement whose capacity bound falls below its remaining count
            // fails the branch.
            if (capacity < remaining[candidate]) return false;
            // Slack is the capacity left over; zero means every reachable slot must be used.
            int slack = capacity - remaining[candidate];
            if (slack < fewest || slack == fewest && options < leastOptions) {
                r = candidate;
                fewest = slack;
                leastOptions = options;
            }
        }
        if (r < 0) return false;
        List<int[]> choices = new ArrayList<int[]>();
        for (int day = 0; day < 7; day++) for (int period = 0; period < school.dayPeriods[day]; period++) if (available(r, day, period)) {
            int targetDeficit = Math.max(0, school.teachers.get(teacherOf[r]).target[day] - teacherDaily[teacherOf[r]][day]);
            // subjectDaily weighs 100 per lesson to spread a subject across days, teacher load
            // weighs 8, and each missing target lesson takes 30 off. Random 0 to 9 breaks ties.
            int score = subjectDaily[r][day] * 100 + teacherDaily[teacherOf[r]][day] * 8 - targetDeficit * 30 + random.nextInt(10);
            if (relax && !Rules.restrictionsAllow(school, school.requirements.get(r), school.teachers.get(teacherOf[r]), day, period)) score += 1000000;
            choices.add(new int[] {day, period, score});
        }
        choices.sort(Comparator.comparingInt(item -> item[2]));
        // Saved so backtracking restores it; setting floor to the chosen slot makes later lessons
        // of this requirement use only later slots, so the same set is never tried in another
        // order.
        int oldFloor = floor[r];
        for (int[] choice : choices) {
            int day = choice[0];
            int period = choice[1];
            put(r, day, period, 1);
            floor[r] = day * periodCount + period;
            Model.Lesson lesson = new Model.Lesson(school.requirements.get(r).id, school.requirements.get(r).schoolClass, day, period);
            // Marks the lesson as an exception when relaxed search placed it outside the teacher's
            // restrictions.
            lesson.relaxed = relax && !Rules.restrictionsAllow(school, school.requirements.get(r), school.teachers.get(teacherOf[r]), day, period);
            placed.add(lesson);
            if (search(left - 1, stopAt)) return true;
            placed.remove(placed.size() - 1);
            put(r, day, period, -1);
            floor[r] = oldFloor;
            if (cancelled.getAsBoolean() || System.nanoTime() > stopAt) return false;
        }
        return false;
    }

}
