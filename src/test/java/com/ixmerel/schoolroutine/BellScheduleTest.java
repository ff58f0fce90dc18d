package com.ixmerel.schoolroutine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BellScheduleTest {
    @Test void movingTheTiffinClosesTheOldBreakAndMovesOnlyTheLaterBells() {
        Model.School school = new Model.School();
        BellSchedule.setTiffin(school, 2, 20);
        List<String> starts = new ArrayList<>();
        for (Model.Bell bell : school.bells) starts.add(Model.time(bell.start));
        assertEquals(List.of("10:00", "10:40", "11:40", "12:20", "13:00", "13:40", "14:20", "15:00"), starts);
        assertEquals("Tiffin after P2 · 11:20–11:40", BellSchedule.label(school));
    }
}
