/*
 * Drives the setup pages of the desktop window end to end. Each test saves a sample school to a
 * temporary school.json, opens a DesktopFrame on that folder and shows one page. It then selects a
 * table row and presses a button while TestWindow answers the dialogs in order. The result is read
 * back from the file with saved(), so each check covers what the page persisted, not only what it
 * showed. Tests that need a routine share one generated by TimetableEngine, each getting its own
 * copy, and every window is disposed on the event thread after its test.
 */
package com.ixmerel.schoolroutine.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixmerel.schoolroutine.BellSchedule;
import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.SubjectCatalog;
import com.ixmerel.schoolroutine.TimetableEngine;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupPagesTest {
    /**
     * Filled on the first sample(true) call and reused by later ones; callers only ever receive
     * copies of it.
     */
    private static Model.School routine;
    @TempDir Path data;
    private DesktopFrame frame;

    /**
     * frame stays null when a test fails before open(), so there is then nothing to dispose.
     */
    @AfterEach void close() throws Exception { if (frame != null) TestWindow.edt(frame::dispose); }

    /** The sample school, with one generated routine shared by the tests that ask for it. */
    private static Model.School sample(boolean withRoutine) {
        // A fresh demo school on each call; without a routine only a copy of it is returned.
        Model.School school = SchoolStore.demo();
        if (!withRoutine) return SchoolStore.copy(school);
        if (routine == null) {
            // The engine works on a copy and only its lessons are taken over; copying the result
            // into routine fixes one set of lessons for every later test.
            school.lessons = new TimetableEngine().generate(SchoolStore.copy(school), 20_000, () -> false).lessons;
            routine = SchoolStore.copy(school);
        }
        // Each caller gets its own copy, so a test that renames or removes cannot change what the
        // next test starts from.
        return SchoolStore.copy(routine);
    }

    /** Saves the school, opens the window on it and shows the page. */
    private void open(Model.School school, String page) throws Exception {
        // The file is written before the window is opened on this folder, so the window shows this
        // school.
        new SchoolStore(data.resolve("school.json")).save(school);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage(page));
    }

    private void select(int row) throws Exception {
        // Selects the row in the first JTable found depth-first in the frame; the tests' row
        // numbers rely on that table's order.
        TestWindow.edt(() -> TestWindow.find(frame, JTable.class, null).setRowSelectionInterval(row, row));
    }

    /**
     * Loads a fresh copy from disk, so the checks see what was saved, not the frame's school in
     * memory.
     */
    private Model.School saved() throws Exception { return new SchoolStore(data.resolve("school.json")).load(); }

    /**
     * An answer for a dialog with one field: it types the text into the first text field after the
     * label, and TestWindow then presses the dialog's Save.
     */
    private static Consumer<JDialog> fill(String label, String text) {
        return d -> TestWindow.fields(d, label).get(0).setText(text);
    }

    @Test void schoolPageSavesNameAndDaysAndLowersClassCounts() throws Exception {
        Model.School school = sample(false);
        // Class V gets its own counts, six periods Monday to Friday, so the test can show them
        // lowered when the school's Friday drops.
        school.classPeriods.put("V", new int[] {6, 6, 6, 6, 6, 0, 0});
        open(school, "School");
        TestWindow.edt(() -> {
            TestWindow.fields(frame, "School name").get(0).setText("Green Valley School");
            TestWindow.fields(frame, "Periods per weekday").get(4).setText("4");
            TestWindow.fields(frame, "Periods per weekday").get(5).setText("3");
            TestWindow.fields(frame, "Tiffin minutes").get(0).setText("20");
        });
        // No answers are given, so any dialog the save opened would be recorded as unexpected and
        // fail close().
        try (TestWindow none = TestWindow.answering()) {
            TestWindow.click(frame, "Save school");
        }
        Model.School saved = saved();
        assertEquals("Green Valley School", saved.name);
        // Field 4 is Friday and field 5 Saturday: Friday drops from 6 to 4, Saturday gains 3, and
        // the other days keep their sample values.
        assertEquals(List.of(6, 6, 6, 6, 4, 3, 0), List.of(saved.dayPeriods[0], saved.dayPeriods[1], saved.dayPeriods[2],
                saved.dayPeriods[3], saved.dayPeriods[4], saved.dayPeriods[5], saved.dayPeriods[6]));
        // V had 6 on Friday, more than the school's new 4, so it is cut to 4.
        assertEquals(4, saved.classPeriods.get("V")[4], "reconcile lowers the class's own Friday");
        // With 20 tiffin minutes, the break after period 4 runs from 12:40 to 13:00.
        assertEquals("Tiffin after P4 · 12:40–13:00", BellSchedule.label(saved));
    }

    @Test void classRenameCarriesAllotmentsRoutineAndOwnCounts() throws Exception {
        Model.School school = sample(true);
        school.classPeriods.put("V", new int[] {6, 6, 6, 6, 6, 0, 0});
        open(school, "Classes");
        select(0);
        try (TestWindow dialogs = TestWindow.answering(fill("Class name", "Five"))) {
            TestWindow.click(frame, "Rename class…");
        }
        Model.School saved = saved();
        assertEquals(List.of("Five", "VI", "VII"), saved.classes);
        // The class's five allotments, its 30 routine lessons and its own period counts all move
        // to the new name; three classes of 30 lessons keep the routine at 90.
        assertEquals(5, saved.requirements.stream().filter(r -> r.schoolClass.equals("Five")).count());
        assertEquals(30, saved.lessons.stream().filter(l -> l.schoolClass.equals("Five")).count());
        assertEquals(90, saved.lessons.size(), "the routine is kept");
        assertEquals(Set.of("Five"), saved.classPeriods.keySet());
    }

    @Test void teacherEditThatBreaksTheRoutineClearsItAndItsPlansAfterAConfirm() throws Exception {
        Model.School school = sample(true);
        // Adds a saved cover plan so the test can show that it is cleared together with the
        // routine.
        TestWindow.plannedMonday(school);
        open(school, "Teachers");
        // Row 1 is the second teacher, read back below as teachers.get(1).
        select(1);
        Consumer<JDialog> edit = d -> {
            TestWindow.fields(d, "Code").get(0).setText("BR");
            // Only the first field of the target input is set, which is stored as target[0].
            TestWindow.fields(d, "Exact target (−1 none, 0 off-day)").get(0).setText("0");
            // Blocked periods are typed one-based: "1" is saved as period 0.
            TestWindow.fields(d, "Blocked periods, such as 1, 3").get(0).setText("1");
        };
        // The first answer fills the edit dialog and presses Save; the warning that the routine no
        // longer holds is the second dialog seen, and is answered Continue.
        try (TestWindow dialogs = TestWindow.answering(edit, "Continue")) {
            TestWindow.click(frame, "Edit teacher…");
            assertTrue(dialogs.seen.get(1).contains("no longer holds"));
        }
        Model.School saved = saved();
        Model.Teacher roy = saved.teachers.get(1);
        assertEquals("BR", roy.code);
        assertEquals(0, roy.target[0]);
        assertEquals(Set.of(0), roy.blockedPeriods);
        assertTrue(saved.lessons.isEmpty() && saved.coverDays.isEmpty());
    }

    @Test void teacherRemovalTakesTheirAllotmentsAndRoutinePeriods() throws Exception {
        open(sample(true), "Teachers");
        select(4);
        try (TestWindow dialogs = TestWindow.answering("Continue")) {
            TestWindow.click(frame, "Remove teacher…");
        }
        Model.School saved = saved();
        assertEquals(4, saved.teachers.size());
        // The removed teacher's allotments and routine lessons go: lessons drop from 90 to 72, so
        // 18 were this teacher's.
        assertEquals(12, saved.requirements.size());
        assertEquals(72, saved.lessons.size(), "the other teachers' routine stays");
    }

    @Test void teacherRemovalAndClassRenameClearSavedPlansAndKeepConfirmedHistory() throws Exception {
        Model.School school = sample(true);
        TestWindow.plannedMonday(school);
        Model.CoverRecord taken = school.coverHistory.get(0);
        // This record is marked completed; it must survive both the removal and the rename below.
        CoverHistory.setCompleted(school, taken.key(), true);
        open(school, "Teachers");
        // The row is found by the record's teacher position in school.teachers, so the table rows
        // are taken to follow that order.
        select(school.teachers.indexOf(school.teacher(taken.teacherId)));
        try (TestWindow dialogs = TestWindow.answering("Continue")) {
            TestWindow.click(frame, "Remove teacher…");
        }
        Model.School replanned = saved();
        // A new plan is made on the saved school, so the later class rename has a plan of its own
        // to clear.
        TestWindow.plannedMonday(replanned);
        // The first window is closed here, since the after-each hook only disposes the one left in
        // frame.
        TestWindow.edt(frame::dispose);
        open(replanned, "Classes");
        // The renamed class is one that the new plan covers.
        select(replanned.classes.indexOf(replanned.coverDays.get(0).covers.get(0).schoolClass));
        try (TestWindow dialogs = TestWindow.answering(fill("Class name", "Five"))) {
            TestWindow.click(frame, "Rename class…");
        }
        Model.School saved = saved();
        assertEquals(4, saved.teachers.size());
        assertTrue(saved.classes.contains("Five") && saved.coverDays.isEmpty());
        // The completed history record is still there under the same key, although all saved plans
        // are gone.
        assertTrue(saved.coverHistory.stream().anyMatch(r -> r.key().equals(taken.key()) && r.completed));
    }

    @Test void subjectsPageAddsAndHidesAUsedSubjectUntilRestored() throws Exception {
        open(sample(false), "Subjects");
        // A lambda needs a functional interface as its target, and answering takes Object..., so
        // the cast is required.
        try (TestWindow dialogs = TestWindow.answering((Consumer<JDialog>) d -> {
            TestWindow.fields(d, "Subject name").get(0).setText("Music");
            TestWindow.fields(d, "Short code").get(0).setText("MU");
        })) {
            TestWindow.click(frame, "Add subject…");
        }
        assertEquals("MU", SubjectCatalog.code(saved(), "Music"));
        // No dialog is expected from removing or restoring a subject.
        try (TestWindow none = TestWindow.answering()) {
            select(0);
            TestWindow.click(frame, "Remove subject");
            // Row 0 is Bengali; three allotments still use it, so removal only makes it inactive.
            assertFalse(SubjectCatalog.active(saved(), "Bengali"));
            assertEquals(3, SubjectCatalog.uses(saved(), "Bengali"), "a used subject is hidden, not removed");
            // After hiding, Bengali is still row 0, so the same row is restored.
            select(0);
            TestWindow.click(frame, "Restore subject");
            assertTrue(SubjectCatalog.active(saved(), "Bengali"));
        }
    }

    @Test void allotmentsPageAllotsClassSubjectTeacherAndPeriods() throws Exception {
        // Music is added to the catalog before saving, so the Subject box can offer it.
        open(SubjectCatalog.add(sample(false), "Music", "MU"), "Allotments");
        Consumer<JDialog> allot = d -> {
            ((JComboBox<?>) TestWindow.input(d, "Class")).setSelectedItem("VI");
            ((JComboBox<?>) TestWindow.input(d, "Subject")).setSelectedItem("Music");
            ((JComboBox<?>) TestWindow.input(d, "Teacher")).setSelectedItem("B. Roy");
            TestWindow.fields(d, "Weekly periods (0 removes)").get(0).setText("2");
        };
        try (TestWindow dialogs = TestWindow.answering(allot)) {
            TestWindow.click(frame, "Allot…");
        }
        // The new allotment is read at index 15, after the sample's own allotments; perDay comes
        // out as 1 though the dialog never set it.
        Model.Requirement music = saved().requirements.get(15);
        assertEquals(List.of("VI", "Music", "MU", "B. Roy", 2, 1), List.of(music.schoolClass, music.subject, music.subjectCode,
                saved().teacher(music.teacherId).name, music.count, music.perDay));
    }

    @Test void declinedConditionsThatBreakTheRoutineKeepEverything() throws Exception {
        open(sample(true), "Allotments");
        select(0);
        Consumer<JDialog> conditions = d -> {
            TestWindow.fields(d, "Blocked periods").get(0).setText("1, 2, 3");
            TestWindow.find(d, JCheckBox.class, "Avoid the class's last period of the day").setSelected(true);
        };
        // The conditions dialog is filled and saved, then the warning that the routine no longer
        // holds is answered Cancel.
        try (TestWindow dialogs = TestWindow.answering(conditions, "Cancel")) {
            TestWindow.click(frame, "Edit conditions…");
            assertTrue(dialogs.seen.get(1).contains("no longer holds"));
        }
        Model.School saved = saved();
        assertEquals(90, saved.lessons.size());
        // Declining keeps the file as it was: all 90 lessons stay and the first allotment has no
        // new conditions.
        assertTrue(saved.requirements.get(0).blockedPeriods.isEmpty() && !saved.requirements.get(0).avoidLast);
        // The frame's school in memory still has all 90 lessons as well.
        assertEquals(90, frame.school.lessons.size());
    }
}
