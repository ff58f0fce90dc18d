/*
 * Builds lesson reminders for the one teacher chosen in the school settings and picks the next one
 * to fire. onDate expands a calendar date into that teacher's regular lessons plus any substitute
 * lessons from a valid cover plan, and event turns each lesson into absolute start, end and
 * trigger times. find scans today and the following seven days, skips started or acknowledged
 * events, and returns the one whose trigger comes first.
 */
package com.ixmerel.schoolroutine;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Finds the next lesson reminder for the selected teacher. */
public final class NextReminder {
    /** A lesson reminder, including a one-day cover assigned to the recipient. */
    public static final class Event {
        public Model.Lesson lesson;
        public String teacherId;
        public String subject;
        public String schoolClass;
        public int period;
        public long start;
        public long end;
        public long trigger;
        public boolean provisional;
        /**
         * Ends with the start time, so acknowledging today's lesson does not silence the same
         * lesson next week.
         */
        public String key;
    }

    private static Event event(Model.School school, Calendar date,
                               Model.Lesson lesson, String teacherId,
                               String subject, boolean provisional) {
        Model.Bell bell = school.bells.get(lesson.period);
        Calendar start = (Calendar) date.clone();
        // Bell times are minutes after midnight, e.g. 545 becomes 09:05; seconds and milliseconds
        // come from date, which find sets to midnight.
        start.set(Calendar.HOUR_OF_DAY, bell.start / 60);
        start.set(Calendar.MINUTE, bell.start % 60);
        Calendar end = (Calendar) date.clone();
        end.set(Calendar.HOUR_OF_DAY, bell.end / 60);
        end.set(Calendar.MINUTE, bell.end % 60);
        Event event = new Event();
        event.lesson = lesson;
        event.period = lesson.period;
        event.teacherId = teacherId;
        event.subject = subject;
        event.schoolClass = lesson.schoolClass;
        event.provisional = provisional;
        event.start = start.getTimeInMillis();
        event.end = end.getTimeInMillis();
        event.trigger = event.start - school.leadMinutes * 60_000L;
        event.key = (provisional ? "cover:" + teacherId + ":" + lesson.schoolClass
                + ":" + lesson.period : lesson.requirementId)
                + ":" + event.start;
        return event;
    }

    /** Returns the selected teacher's regular and substitute events. */
    public static List<Event> onDate(Model.School school, Calendar date) {
        List<Event> out = new ArrayList<>();
        if (!school.reminders || school.teacher(school.reminderTeacher) == null) return out;
        // Converts Calendar's Sunday=1..Saturday=7 to a Monday-first index: Monday 2 gives 0,
        // Sunday 1 gives 6.
        int dow = (date.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Calendar months start at 0, hence the +1; LocalDate.toString yields yyyy-MM-dd, which
        // must match CoverDay dates exactly.
        String day = LocalDate.of(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)).toString();
        Model.CoverDay coverDay = null;
        // Only the first cover day for the date that passes validation is used; plans with errors
        // are ignored, so the teacher keeps the normal timetable.
        for (Model.CoverDay candidate : school.coverDays)
            if (candidate.date.equals(day) && CoverPlanner.validate(school, candidate).isEmpty()) {
                coverDay = candidate;
                break;
            }
        for (Model.Lesson lesson : school.lessons) {
            Model.Requirement req = school.req(lesson.requirementId);
            if (lesson.day != dow || !ClassSchedule.open(school, lesson.schoolClass,
                    lesson.day, lesson.period) || req == null
                    || !req.teacherId.equals(school.reminderTeacher)) continue;
            // A teacher marked absent on a valid cover day gets no reminders for their own lessons
            // that day.
            if (coverDay != null && coverDay.absent.contains(req.teacherId)) continue;
            out.add(event(school, date, lesson, req.teacherId, req.subject, false));
        }
        if (coverDay != null) for (Model.Cover cover : coverDay.covers)
            if (cover.substituteId.equals(school.reminderTeacher)) {
                // The substitute event reuses the timetabled lesson for that class and slot but
                // takes its subject from the cover; a slot with no lesson yields nothing.
                Model.Lesson lesson = school.at(cover.schoolClass, dow, cover.period);
                if (lesson != null) out.add(event(school, date, lesson,
                        cover.substituteId, cover.subject, true));
        }
        return out;
    }

    /** Finds the earliest pending event from today through the next seven days. */
    public static Event find(Model.School school, long now, TimeZone zone,
                             Set<String> acknowledged) {
        Calendar first = Calendar.getInstance(zone);
        first.setTimeInMillis(now);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        Event best = null;
        for (int day = 0; day <= 7; day++) {
            Calendar date = (Calendar) first.clone();
            date.add(Calendar.DAY_OF_MONTH, day);
            for (Event event : onDate(school, date)) {
                if (event.start <= now || acknowledged.contains(event.key)) continue;
                // Clamps the trigger to 1.5 seconds ahead, so an event whose lead window has
                // already opened fires almost at once instead of at a past time.
                event.trigger = Math.max(now + 1500, event.trigger);
                // Strict comparison keeps the earlier-found event on equal triggers; null is
                // returned when nothing qualifies.
                if (best == null || event.trigger < best.trigger) best = event;
            }
        }
        return best;
    }
}
