/*
 * Checks how BellSchedule.setTiffin moves the break on a default Model.School and what
 * BellSchedule.label reports afterwards. Moving the break recomputes the later bells. A move that
 * would run the last bell past midnight throws and leaves every bell as it was.
 */
package com.ixmerel.schoolroutine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BellScheduleTest {
    @Test void movingTheTiffinClosesTheOldBreakAndMovesOnlyTheLaterBells() {
        Model.School school = new Model.School();
        BellSchedule.setTiffin(school, 2, 20);
        List<String> starts = new ArrayList<>();
        for (Model.Bell bell : school.bells) starts.add(Model.time(bell.start));
        // Only the bells after P2 move. The old break, which sits after P4 at 12:40–13:10 in the
        // default school, closes.
        assertEquals(List.of("10:00", "10:40", "11:40", "12:20", "13:00", "13:40", "14:20", "15:00"), starts);
        assertEquals("Tiffin after P2 · 11:20–11:40", BellSchedule.label(school));
    }

    @Test void aTiffinThatPushesTheLastBellPastMidnightLeavesTheBellsAsTheyWere() {
        Model.School school = new Model.School();
        for (Model.Bell bell : school.bells) { bell.start += 420; bell.end += 420; }
        // The shifted last bell ends at 22:50. Closing the 30-minute break and opening a
        // 120-minute one adds 90 minutes, which would end the day at 24:20.
        assertThrows(IllegalArgumentException.class, () -> BellSchedule.setTiffin(school, 2, 120));
        assertEquals("Tiffin after P4 · 19:40–20:10", BellSchedule.label(school));
        assertEquals(22 * 60 + 50, school.bells.get(7).end);
    }
}
