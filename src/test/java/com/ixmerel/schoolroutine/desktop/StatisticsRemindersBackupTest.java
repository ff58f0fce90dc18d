/*
 * Checks the statistics, reminders and backup pages against the library code behind them. seed()
 * generates a routine for the sample school and saves it as school.json in a temporary folder, and
 * each test opens a DesktopFrame on that folder. The tables and texts shown are compared with
 * TeacherStatistics, ClassStatistics and NextReminder computed on the same school, or with what
 * was saved. The backup tests also check that an import removes the draft file, and that a broken
 * backup named at start leaves the saved school unchanged.
 */
package com.ixmerel.schoolroutine.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixmerel.schoolroutine.ClassStatistics;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.NextReminder;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.TeacherStatistics;
import com.ixmerel.schoolroutine.TimetableEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsRemindersBackupTest {
    @TempDir Path data;
    private DesktopFrame frame;

    @AfterEach void close() throws Exception { if (frame != null) TestWindow.edt(frame::dispose); }

    /** The sample school with a generated routine, saved as school.json. */
    private Model.School seed() throws Exception {
        Model.School school = SchoolStore.demo();
        // The engine works on a copy; its lessons are put on the school, and the whole school is
        // copied again before it is saved and returned as the expected data.
        school.lessons = new TimetableEngine().generate(SchoolStore.copy(school), 20_000, () -> false).lessons;
        school = SchoolStore.copy(school);
        new SchoolStore(data.resolve("school.json")).save(school);
        return school;
    }

    private Model.School saved() throws Exception { return new SchoolStore(data.resolve("school.json")).load(); }

    /**
     * Unlike TestWindow.find, which stops at the first match, this collects every component of the
     * type depth-first into out and returns it, searching inside matches too.
     */
    private static <T extends Component> List<T> all(Container root, Class<T> type, List<T> out) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container nested) all(nested, type, out);
        }
        return out;
    }

    /**
     * One table row as displayed, read cell by cell through the view's columns.
     */
    private static List<Object> row(JTable table, int r) {
        List<Object> values = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) values.add(table.getValueAt(r, c));
        return values;
    }

    /** kind, name, Monday to Friday, total: the sample school teaches Monday to Friday. */
    private static List<Object> expected(String kind, String name, int[] counts, int total) {
        // Only counts 0 to 4 are compared, so Saturday and Sunday values are left out.
        return List.of(kind, name, counts[0], counts[1], counts[2], counts[3], counts[4], total);
    }

    @Test void statisticsShowTheChosenTeacherAndClass() throws Exception {
        Model.School school = seed();
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Statistics"));
        TestWindow.edt(() -> {
            // By component order, the first box picks the teacher and the second the class; index
            // 1 is the second teacher, matched by teachers.get(1) below.
            List<JComboBox> boxes = all(frame, JComboBox.class, new ArrayList<>());
            boxes.get(0).setSelectedIndex(1);
            boxes.get(1).setSelectedItem("VII");
        });
        // The tables are read after the selection has run on the event thread.
        List<JTable> tables = all(frame, JTable.class, new ArrayList<>());
        TeacherStatistics teacher = new TeacherStatistics(school, school.teachers.get(1).id);
        ClassStatistics seventh = new ClassStatistics(school, "VII");
        JTable byTeacher = tables.get(0), byClass = tables.get(1);
        // Row 0 of the teacher table is class V, where this teacher has 6 periods a week; the last
        // row holds the daily totals.
        assertEquals(expected("Class", "V", teacher.classes.get("V"), 6), row(byTeacher, 0));
        assertEquals(expected("All", "Total", teacher.daily, teacher.total), row(byTeacher, byTeacher.getRowCount() - 1));
        // The class table's row 3 holds the first teacher in ClassStatistics' own order, with 6
        // periods; row 1 is the day capacity, 30 over the week.
        String first = seventh.teachers.keySet().iterator().next();
        assertEquals(expected("Teacher", school.teacher(first).name, seventh.teachers.get(first), 6), row(byClass, 3));
        assertEquals(expected("Day", "Capacity", seventh.capacity, 30), row(byClass, 1));
    }

    @Test void remindersSaveForATeacherAndNameTheNextOne() throws Exception {
        Model.School school = seed();
        frame = TestWindow.open(data);
        TestWindow.edt(() -> {
            frame.showPage("Reminders");
            TestWindow.find(frame, JCheckBox.class, "Show reminders").setSelected(true);
            // Index 2 picks the third teacher, checked below as reminderTeacher.
            TestWindow.find(frame, JComboBox.class, null).setSelectedIndex(2);
            // The lead-time field is found by its current text "5" and set to 0.
            TestWindow.find(frame, JTextField.class, "5").setText("0");
        });
        TestWindow.click(frame, "Save reminders");
        Model.School saved = saved();
        assertTrue(saved.reminders);
        assertEquals(school.teachers.get(2).id, saved.reminderTeacher);
        assertEquals(0, saved.leadMinutes);
        // Computed from the saved school at the current time and default zone, so the expected
        // text matches the moment the test runs.
        NextReminder.Event next = NextReminder.find(saved, System.currentTimeMillis(), TimeZone.getDefault(), Set.of());
        // Periods are shown one-based, hence period + 1.
        String named = "class " + next.schoolClass + " • " + next.subject + ", period " + (next.period + 1) + ",";
        assertTrue(all(frame, JTextArea.class, new ArrayList<>()).stream().anyMatch(a -> a.getText().startsWith("Next reminder: " + named)));
        // Counts the showing JWindows before the test button, which must add exactly one more.
        long toasts = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing()).count();
        TestWindow.click(frame, "Test reminder");
        assertEquals(toasts + 1, Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing()).count());
    }

    @Test void backupPageImportsAFileAndLoadsTheSample() throws Exception {
        Model.School school = seed();
        // Only a reminder setting differs, so it is the import itself that must drop the draft.
        school.leadMinutes = 9;
        Path backup = data.resolve("backup.json");
        Files.writeString(backup, SchoolStore.encode(school).toString(2));
        frame = TestWindow.open(data);
        TestWindow.edt(() -> frame.showPage("Backup"));
        // A draft file is written so the test can see the import delete it.
        Files.writeString(frame.draftFile, "{}");
        // The Path is picked in the file chooser, then the confirm is answered Continue.
        try (TestWindow dialogs = TestWindow.answering(backup, "Continue")) {
            TestWindow.click(frame, "Import backup…");
        }
        // A lead time of 9 in the saved file shows the backup's values were stored.
        assertEquals(9, saved().leadMinutes);
        assertEquals(school.lessons.size(), frame.school.lessons.size());
        assertFalse(Files.exists(frame.draftFile));
        try (TestWindow dialogs = TestWindow.answering("Continue")) {
            TestWindow.click(frame, "Load sample school");
        }
        // Loading the sample after a confirm gives the sample school with no routine.
        assertEquals("Sample School", saved().name);
        assertTrue(saved().lessons.isEmpty());
    }

    @Test void aBrokenBackupNamedAtStartLeavesTheSchoolAsItWas() throws Exception {
        Model.School school = seed();
        Path broken = data.resolve("broken.json");
        Files.writeString(broken, "{\"name\": \"Broken\"}");
        // The decode error message is kept; the dialog shown at start must contain it.
        String reason = assertThrows(Exception.class, () -> SchoolStore.decode(Files.readString(broken))).getMessage();
        // The frame is built directly here, not through TestWindow.open, so the data folder is set
        // by hand.
        System.setProperty("schoolroutine.dataDir", data.toString());
        try (TestWindow dialogs = TestWindow.answering("OK")) {
            // Built inside the answering block, so the error dialog it raises is answered OK.
            TestWindow.edt(() -> { frame = new DesktopFrame(broken); frame.setVisible(true); });
            TestWindow.until(5, () -> !dialogs.seen.isEmpty());
            assertTrue(dialogs.seen.get(0).contains(reason));
        }
        // Equal encoded JSON shows school.json is unchanged, and the frame still holds the full
        // routine.
        assertEquals(SchoolStore.encode(school).toString(), SchoolStore.encode(saved()).toString());
        assertEquals(school.lessons.size(), frame.school.lessons.size());
    }
}
