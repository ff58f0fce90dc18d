/*
 * Checks that NextReminder.find returns the reminder teacher's next lesson after a given instant,
 * skipping any key already acknowledged. The demo school gets the first requirement's class placed
 * in Monday P1 and P2. Seen from Sunday noon UTC, the first event starts Monday at 10:00.
 * Acknowledging its key moves the answer on to the 10:40 lesson.
 */
package com.ixmerel.schoolroutine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class NextReminderTest {
    @Test void theNextReminderSkipsAnAcknowledgedKey() {
        Model.School school = SchoolStore.demo();
        Model.Requirement bengali = school.requirements.get(0);
        school.lessons.add(new Model.Lesson(bengali.id, bengali.schoolClass, 0, 0));
        school.lessons.add(new Model.Lesson(bengali.id, bengali.schoolClass, 0, 1));
        school.reminders = true;
        school.reminderTeacher = bengali.teacherId;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // 18 October 2026 is a Sunday, so day 0 resolves to Monday 19 October.
        long sundayNoon = Instant.parse("2026-10-18T12:00:00Z").toEpochMilli();
        NextReminder.Event first = NextReminder.find(school, sundayNoon, utc, Set.of());
        NextReminder.Event second = NextReminder.find(school, sundayNoon, utc, Set.of(first.key));
        assertEquals(Instant.parse("2026-10-19T10:00:00Z").toEpochMilli(), first.start);
        assertEquals(Instant.parse("2026-10-19T10:40:00Z").toEpochMilli(), second.start);
    }
}
