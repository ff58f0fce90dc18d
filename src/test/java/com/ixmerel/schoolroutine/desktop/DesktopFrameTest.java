/*
 * Drives DesktopFrame through Swing against a fresh data directory. Each test writes school.json,
 * opens the frame with TestWindow.open, switches pages and clicks buttons. Dialogs are answered in
 * order from the script given to TestWindow.answering. Results are checked both on frame.school
 * and on what saved() reloads from disk, covering backup recovery, the self-test, strict, relaxed
 * and failed generation, draft apply, absences, report export and print. After each test the frame
 * is disposed on the event thread.
 */
package com.ixmerel.schoolroutine.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.TimetableEngine;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopFrameTest {
    /**
     * A new directory per test holds school.json, its backup, the draft file and any exports.
     */
    @TempDir Path data;
    /**
     * Stays null in tests that never open a window, so close() skips disposing it.
     */
    private DesktopFrame frame;

    @AfterEach void close() throws Exception { if (frame != null) TestWindow.edt(frame::dispose); }

    /** The sample school, with a generated routine when asked, saved as school.json. */
    private Model.School seed(boolean routine) throws Exception {
        Model.School school = SchoolStore.demo();
        // Generation runs on a copy with a 20,000 limit and a stop check that always answers
        // false. Only its lessons are kept on the demo school.
        if (routine) school.lessons = new TimetableEngine().generate(SchoolStore.copy(school), 20_000, () -> false).lessons;
        // The returned school is this saved copy, so tests compare against exactly what is on
        // disk.
        school = SchoolStore.copy(school);
        new SchoolStore(data.resolve("school.json")).save(school);
        return school;
    }

    /**
     * Counts labels that carry an icon anywhere under root, recursing through nested containers.
     * The print test uses this count for preview pages.
     */
    private static int images(Container root) {
        int n = 0;
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel label && label.getIcon() != null) n++;
            if (c instanceof Container nested) n += images(nested);
        }
        return n;
    }

    /**
     * Reloads from disk so assertions prove persistence, not just in-memory state.
     */
    private Model.School saved() throws Exception { return new SchoolStore(data.resolve("school.json")).load(); }

    @Test void startRecoversACorruptSchoolFileFromItsBackup() throws Exception {
        seed(false);
        Files.copy(data.resolve("school.json"), data.resolve("school.json.bak"));
        // The backup holds the valid file and the main file is now unparseable JSON. Start-up must
        // fall back to the backup and say it recovered.
        Files.writeString(data.resolve("school.json"), "{ damaged");
        try (TestWindow dialogs = TestWindow.answering("OK")) {
            frame = TestWindow.open(data);
            TestWindow.until(5, () -> !dialogs.seen.isEmpty());
            assertTrue(dialogs.seen.get(0).contains("recovered"));
        }
        assertEquals("Sample School", frame.school.name);
    }

    @Test void selfTestPassesOnTheBundledExample() throws Exception {
        DesktopSelfTest.run(data);
        assertTrue(Files.readString(data.resolve("desktop-self-test.txt")).contains("desktop checks passed"));
    }

    @Test void generateSavesAFoundRoutine() throws Exception {
        seed(false);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Generate"));
        try (TestWindow dialogs = TestWindow.answering("Continue", "OK")) {
            TestWindow.click(frame, "Generate");
            // Two dialogs are expected, the Continue confirmation and the OK result, before the
            // save is checked.
            TestWindow.until(30, () -> dialogs.seen.size() == 2);
        }
        // The demo school needs 90 lessons in a full routine, and the same number must reach disk.
        assertEquals(90, frame.school.lessons.size());
        assertEquals(90, saved().lessons.size());
    }

    @Test void relaxedGenerationLooksFurtherWhenStrictCanOnlyKeepTheSavedRoutine() throws Exception {
        Model.School school = new Model.School();
        school.dayPeriods = new int[] {2, 0, 0, 0, 0, 0, 0};
        school.bells = new ArrayList<>(school.bells.subList(0, 2));
        school.tiffinAfter = 0;
        Model.Teacher teacher = new Model.Teacher();
        teacher.name = "A. Sen";
        school.teachers.add(teacher);
        for (String subject : List.of("Mathematics", "Art")) {
            Model.Requirement allotment = new Model.Requirement();
            allotment.schoolClass = "Class 1";
            allotment.subject = subject;
            allotment.teacherId = teacher.id;
            school.requirements.add(allotment);
        }
        // Mathematics is allowed only in period index 0, so any placement elsewhere needs a
        // recorded grid exception.
        school.requirements.get(0).allowedPeriods.add(0);
        // The saved starting routine comes from a strict generation with a 1000 limit.
        school.lessons = new TimetableEngine().generate(SchoolStore.copy(school), 1000, () -> false).lessons;
        new SchoolStore(data.resolve("school.json")).save(school);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> {
            frame.showPage("Generate");
            TestWindow.fields(frame, "Search time (seconds)").get(0).setText("2");
            // A 2-second search and the relaxed fallback let the frame move past the strict
            // result.
            TestWindow.find(frame, JCheckBox.class, "Allow grid exceptions if the strict search fails").setSelected(true);
        });
        try (TestWindow dialogs = TestWindow.answering("Continue", "OK")) {
            TestWindow.click(frame, "Generate");
            TestWindow.until(30, () -> dialogs.seen.size() == 2);
            assertTrue(dialogs.seen.get(0).contains("1 period(s) use recorded grid-restriction exceptions"));
        }
        // Exactly one saved lesson is relaxed, and it sits in P2.
        assertEquals(1, saved().lessons.stream().filter(lesson -> lesson.relaxed && lesson.period == 1).count());
    }

    @Test void failedGenerationOpensItsBestPartialAsADraft() throws Exception {
        Model.School school = SchoolStore.demo();
        // This per-day target for the first teacher makes generation fail with a weekly assigned
        // load diagnostic.
        school.teachers.get(0).target = new int[] {4, 4, 4, 4, 4, 0, 0};
        new SchoolStore(data.resolve("school.json")).save(school);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Generate"));
        try (TestWindow dialogs = TestWindow.answering("Continue")) {
            TestWindow.click(frame, "Generate");
            // Only Continue is answered here, so the test waits for the draft file rather than a
            // second dialog.
            TestWindow.until(30, () -> Files.exists(frame.draftFile));
            assertTrue(dialogs.seen.get(0).contains("weekly assigned load"));
        }
        PlannerBoard board = TestWindow.find(frame, PlannerBoard.class, null);
        assertTrue(board.isShowing() && board.draft.diagnostic.contains("weekly assigned load"));
        // A failed run opens its best partial as a draft and leaves the saved routine empty.
        assertTrue(saved().lessons.isEmpty());
    }

    @Test void routineEditorAppliesOnlyACompleteDraft() throws Exception {
        Model.School school = seed(true);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Routine editor"));
        PlannerBoard board = TestWindow.find(frame, PlannerBoard.class, null);
        String id = board.draft.cards.get(0).id;
        JTable grid = TestWindow.find(board, JTable.class, null);
        TestWindow.edt(() -> {
            board.draft.park(id);
            // Fires the Ctrl+S binding through the grid's input and action maps, as a key press
            // would.
            grid.getActionMap().get(grid.getInputMap().get(KeyStroke.getKeyStroke("control S"))).actionPerformed(null);
        });
        assertTrue(Files.exists(frame.draftFile), "Ctrl+S keeps the draft");
        try (TestWindow dialogs = TestWindow.answering("OK")) {
            TestWindow.edt(() -> board.runCommand("apply"));
            // Apply is refused while the parked card remains.
            assertTrue(dialogs.seen.get(0).contains("still parked"));
        }
        // Undo returns the parked card, so apply then succeeds and removes the draft file.
        TestWindow.edt(() -> { board.runCommand("undo"); board.runCommand("apply"); });
        assertFalse(Files.exists(frame.draftFile));
        assertEquals(school.lessons.size(), saved().lessons.size());
        // After applying, the page shows a new PlannerBoard.
        assertTrue(TestWindow.find(frame, PlannerBoard.class, null) != board, "the editor reopens on the applied routine");
    }

    @Test void absencesPageSavesADayAndItsHistory() throws Exception {
        seed(true);
        frame = TestWindow.open(data);
        // The Monday on or before the date seven days ago, so the chosen day is always in the
        // past.
        String monday = LocalDate.now().minusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
        TestWindow.edt(() -> frame.showPage("Absences"));
        DesktopCoverPanel panel = TestWindow.find(frame, DesktopCoverPanel.class, null);
        TestWindow.edt(() -> {
            // The date field is found by its default text, today's date.
            TestWindow.find(panel, JTextField.class, LocalDate.now().toString()).setText(monday);
            TestWindow.find(panel, JList.class, null).setSelectedIndex(0);
        });
        TestWindow.click(panel, "Show affected classes");
        JTable covers = TestWindow.find(panel, JTable.class, null);
        // Before any suggestion, column 5 of the first affected row shows it uncovered.
        assertEquals("Uncovered — view availability", covers.getValueAt(0, 5));
        try (TestWindow dialogs = TestWindow.answering("Continue")) {
            TestWindow.click(panel, "Suggest cover");
        }
        try (TestWindow dialogs = TestWindow.answering("?Continue")) {
            TestWindow.click(panel, "Save day and history");
        }
        // The saved day carries the chosen date, and saving also writes cover history.
        assertEquals(monday, saved().coverDays.get(0).date);
        assertFalse(saved().coverHistory.isEmpty());
    }

    @Test void coverReportsExportTheWorkbook() throws Exception {
        Model.School school = seed(true);
        String monday = TestWindow.plannedMonday(school);
        new SchoolStore(data.resolve("school.json")).save(school);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Cover reports"));
        DesktopReportPanel panel = TestWindow.find(frame, DesktopReportPanel.class, null);
        // The from-date field starts on the first of the current month and is set back to the
        // planned Monday.
        TestWindow.edt(() -> TestWindow.find(panel, JTextField.class, LocalDate.now().withDayOfMonth(1).toString()).setText(monday));
        Path workbook = data.resolve("report.xlsx");
        // The Path answer supplies the workbook location, followed by the OK confirmation.
        try (TestWindow dialogs = TestWindow.answering(workbook, "OK")) {
            TestWindow.click(panel, "Export Excel (.xlsx)…");
        }
        try (ZipFile zip = new ZipFile(workbook.toFile()); InputStream sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet3.xml"))) {
            // The third sheet, the period records, names the first teacher, so that teacher's
            // cover rows were exported.
            assertTrue(new String(sheet.readAllBytes()).contains(school.teachers.get(0).name));
        }
    }

    @Test void printPagePreviewsLayoutsAndHandsPdfToAndroid() throws Exception {
        Model.School school = seed(true);
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Print"));
        TestWindow.click(frame, "Preview");
        // The demo school has three classes, and preview draws one page image per class.
        assertEquals(3, images(frame), "one preview page per class");
        Path backup = data.resolve("backup.json");
        try (TestWindow dialogs = TestWindow.answering("Continue", backup, "OK")) {
            TestWindow.click(frame, "PDF / print…");
            // The first dialog reports that PDF output is unavailable. The script then gives a
            // backup path and an OK.
            assertTrue(dialogs.seen.get(0).contains("unavailable"));
        }
        // The exported backup decodes to a school with the full saved routine.
        assertEquals(school.lessons.size(), SchoolStore.decode(Files.readString(backup)).lessons.size());
    }
}
