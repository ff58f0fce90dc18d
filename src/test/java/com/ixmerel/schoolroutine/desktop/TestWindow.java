/*
 * Test helper: opens a DesktopFrame on a data folder, runs calls on the event thread, finds
 * components by their text, and answers the modal dialogs the program shows, in order: a String
 * presses the button with that text ("?Continue" when the dialog may not come), a Path is chosen
 * in a file chooser, a Consumer of the JDialog fills its fields before its Save is pressed.
 * Every dialog's text is kept in seen, so a test can check what the user was told. A dialog
 * nobody expected closes every open dialog and fails close().
 */
package com.ixmerel.schoolroutine.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.CoverPlanner;
import com.ixmerel.schoolroutine.Model;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

final class TestWindow implements AutoCloseable {
    final List<String> seen = new ArrayList<>();
    private final Deque<Object> answers;
    private final List<JDialog> handled = new ArrayList<>();
    private final Timer timer = new Timer(150, e -> answer());

    private TestWindow(Object... answers) {
        this.answers = new ArrayDeque<>(List.of(answers));
        timer.start();
    }

    /** Starts answering the dialogs to come with these answers. */
    static TestWindow answering(Object... answers) { return new TestWindow(answers); }

    static DesktopFrame open(Path data) throws Exception {
        System.setProperty("schoolroutine.dataDir", data.toString());
        AtomicReference<DesktopFrame> frame = new AtomicReference<>();
        edt(() -> { frame.set(new DesktopFrame(null)); frame.get().setVisible(true); });
        return frame.get();
    }

    /** Plans cover for last week's Monday with the first teacher absent, with its history; returns the date. */
    static String plannedMonday(Model.School school) {
        String monday = LocalDate.now().minusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
        Model.CoverDay day = CoverPlanner.suggest(school, monday, Set.of(school.teachers.get(0).id));
        school.coverDays.add(day);
        CoverHistory.sync(school, day);
        return monday;
    }

    static void edt(DesktopUi.Save action) throws Exception {
        Exception[] failure = {null};
        SwingUtilities.invokeAndWait(() -> { try { action.run(); } catch (Exception e) { failure[0] = e; } });
        if (failure[0] != null) throw failure[0];
    }

    /** Waits up to the given seconds, letting the event thread run, until the condition holds. */
    static void until(int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(100);
        }
        edt(() -> {});
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(text(c)))) return (T) c;
            if (c instanceof Container nested) {
                T found = find(nested, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the button with this text inside root, on the event thread. */
    static void click(Container root, String text) throws Exception {
        edt(() -> find(root, AbstractButton.class, text).doClick());
    }

    /** The input that follows the label with this text in its form. */
    static Component input(Container root, String label) {
        JLabel name = find(root, JLabel.class, label);
        List<Component> row = List.of(name.getParent().getComponents());
        return row.get(row.indexOf(name) + 1);
    }

    /** The text fields of the input that follows this label: the input itself or its children. */
    static List<JTextField> fields(Container root, String label) {
        Component input = input(root, label);
        List<JTextField> out = new ArrayList<>();
        if (input instanceof JTextField field) out.add(field);
        else for (Component c : ((Container) input).getComponents()) if (c instanceof JTextField field) out.add(field);
        return out;
    }

    private static String text(Component c) {
        return c instanceof AbstractButton b ? b.getText() : c instanceof JLabel l ? l.getText()
                : c instanceof JTextComponent t ? t.getText() : null;
    }

    private static void collect(Container root, StringBuilder out) {
        for (Component c : root.getComponents()) {
            if ((c instanceof JLabel || c instanceof JTextComponent) && text(c) != null) out.append(text(c)).append('\n');
            if (c instanceof Container nested) collect(nested, out);
        }
    }

    @SuppressWarnings("unchecked")
    private void answer() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog dialog) || !dialog.isShowing() || handled.contains(dialog)) continue;
            handled.add(dialog);
            StringBuilder text = new StringBuilder(dialog.getTitle()).append('\n');
            collect(dialog.getContentPane(), text);
            seen.add(text.toString());
            Object next = answers.poll();
            // An optional answer that does not fit this dialog is skipped for the next one.
            while (next instanceof String label && label.startsWith("?")
                    && find(dialog.getContentPane(), AbstractButton.class, label.substring(1)) == null) next = answers.poll();
            if (next instanceof String label && label.startsWith("?")) next = label.substring(1);
            JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class, null);
            if (next instanceof Path path && chooser != null) {
                chooser.setSelectedFile(path.toFile());
                chooser.approveSelection();
            } else if (next instanceof Consumer<?> fill) {
                ((Consumer<JDialog>) fill).accept(dialog);
                // Pressed later, so that the dialogs the save opens are answered in turn.
                SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), AbstractButton.class, "Save").doClick());
            } else if (next instanceof String label && find(dialog.getContentPane(), AbstractButton.class, label) != null) {
                find(dialog.getContentPane(), AbstractButton.class, label).doClick();
            } else {
                seen.add("UNEXPECTED");
                // Every open dialog closes, so a call that waits on one returns and the test fails.
                for (Window open : Window.getWindows()) if (open instanceof JDialog other) other.dispose();
            }
            return;
        }
    }

    /** Stops answering; every answer must have been used and no dialog left unexpected. */
    @Override public void close() throws Exception {
        edt(() -> {});
        timer.stop();
        answers.removeIf(a -> a instanceof String label && label.startsWith("?"));
        assertEquals(List.of(), new ArrayList<>(answers), "answers not used; dialogs seen: " + seen);
        assertEquals(false, seen.contains("UNEXPECTED"), "unexpected dialog: " + seen);
    }
}
