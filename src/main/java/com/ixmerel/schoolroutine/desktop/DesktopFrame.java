/*
 * The main window. It owns the school loaded from school.json in the data folder, saves every
 * change through one SchoolStore, and hosts the pages in a CardLayout picked from a list at the
 * side; each page is built afresh from the current school whenever it is shown. Generation runs
 * off the event thread, and ensureIdle refuses other edits until it ends or is cancelled. Closing
 * the window hides it to the tray when there is one, so reminders keep running, and quits
 * otherwise.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.BellSchedule;
import com.ixmerel.schoolroutine.ClassSchedule;
import com.ixmerel.schoolroutine.ClassStatistics;
import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.DraftSession;
import com.ixmerel.schoolroutine.GenerationOptions;
import com.ixmerel.schoolroutine.Languages;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.NextReminder;
import com.ixmerel.schoolroutine.PdfExporter;
import com.ixmerel.schoolroutine.Rules;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.SubjectAllotment;
import com.ixmerel.schoolroutine.SubjectCatalog;
import com.ixmerel.schoolroutine.TeacherColors;
import com.ixmerel.schoolroutine.TeacherStatistics;
import com.ixmerel.schoolroutine.TimetableEngine;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Pages never edit the school field in place: each save path edits a copy made with
 * SchoolStore.copy, and the setup pages send that copy through saveSetup, which may first clear
 * the routine, then to save, which stores it and swaps it in. save compares the old and new school
 * with DraftSession.sameBaseline and deletes routine-draft.json when the routine's inputs changed,
 * while a failed generation writes that file for the Routine editor to open. The generating field
 * is the one flag shared with the worker thread; the setup, print, reminder and backup edits call
 * ensureIdle first, and the dialog callbacks call it again before building their copy. The shown
 * map holds the last component built per page name only so that build can remove it from the
 * CardLayout.
 */
public final class DesktopFrame extends JFrame {
    /**
     * These names are at once the menu entries, the CardLayout keys and the cases of build's
     * switch; a name added here without a matching case fails with "Unknown page", which safe
     * shows as an error dialog.
     */
    static final String[] PAGES = {"School", "Classes", "Teachers", "Subjects", "Allotments", "Generate", "Routine editor",
            "Statistics", "Absences", "Cover reports", "Print", "Reminders", "Backup"};
    /**
     * Replaced as a whole by save rather than changed in place; page builders read it when they
     * run, so a page shows the school as it stood when it was last built.
     */
    public Model.School school;
    /**
     * draftFile holds a DraftSession's JSON; save deletes it only when the baseline changes, while
     * applyBoard and replaceSchool delete it whatever changed.
     */
    final Path directory, draftFile;
    private final SchoolStore store;
    private final DesktopReminders reminders;
    private final CardLayout layout = new CardLayout();
    private final JPanel pages = new JPanel(layout);
    /**
     * Only the latest component per page name is kept, so that build can remove the stale one
     * before adding its replacement under the same CardLayout key.
     */
    private final Map<String, JComponent> shown = new HashMap<>();
    private final JList<String> menu = new JList<>(PAGES);
    /**
     * A single space instead of an empty string keeps the label one text line tall before the
     * first status message arrives.
     */
    private final JLabel status = new JLabel(" ");
    /** Set while a generation runs; setting it to true asks the search to stop. */
    private AtomicBoolean generating;

    /** The folder that holds the running jar, or target/ when running from target/classes. */
    public static Path installation() {
        // getCodeSource().getLocation() is the jar file itself when packaged, or the classes
        // directory when run from a build, so getParent gives the jar's folder or target/; any URI
        // or security failure is rethrown as IllegalStateException.
        try {
            return Paths.get(DesktopFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().getParent();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** open, when not null, is a JSON backup to import once the window shows. */
    public DesktopFrame(Path open) throws Exception {
        super("SchoolRoutine Desktop");
        directory = DesktopFiles.dataDirectory();
        // The folder is created before the store and draft paths are used; createDirectories does
        // nothing when it already exists.
        Files.createDirectories(directory);
        draftFile = directory.resolve("routine-draft.json");
        store = new SchoolStore(directory.resolve("school.json"));
        // The store's recovered flag, read after this load, is reported only once the window is on
        // screen.
        school = store.load();
        menu.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        menu.setFixedCellHeight(38);
        menu.setFont(menu.getFont().deriveFont(Font.BOLD, 15f));
        menu.setBorder(new EmptyBorder(10, 10, 10, 10));
        menu.setBackground(DesktopUi.BG);
        // Intermediate events during a mouse drag are skipped, so each settled selection builds
        // its page once; the null check covers a cleared selection.
        menu.addListSelectionListener(e -> { if (!e.getValueIsAdjusting() && menu.getSelectedValue() != null) build(menu.getSelectedValue()); });
        pages.setBorder(new EmptyBorder(12, 16, 8, 16));
        status.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                new EmptyBorder(5, 12, 5, 12)));
        add(DesktopUi.scroll(menu), BorderLayout.WEST);
        add(pages, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        BufferedImage icon = icon();
        setIconImage(icon);
        reminders = new DesktopReminders(this, icon);
        // With DO_NOTHING_ON_CLOSE the frame neither hides nor disposes itself, leaving the
        // listener below as the only place that decides what closing means.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                // Hiding keeps the process and its reminders alive with the tray as the way back;
                // without a tray a hidden window could not be reopened, so the program quits
                // instead.
                if (reminders.hasTray()) setVisible(false); else quit();
            }
        });
        setSize(1320, 860);
        setMinimumSize(new Dimension(900, 600));
        setLocationRelativeTo(null);
        // Selecting the first entry fires the selection listener, which builds the School page
        // before the window becomes visible.
        menu.setSelectedIndex(0);
        notifyStatus("Data folder: " + directory);
        // Dialogs wait until the window is on screen.
        SwingUtilities.invokeLater(() -> {
            if (store.recovered) message("School data recovered", "school.json could not be read, so the previous copy "
                    + "(school.json.bak) was loaded. Your next save replaces the damaged file.");
            // safe turns a failing import into an error dialog instead of letting the exception
            // escape from the invokeLater task.
            if (open != null) safe(() -> importBackup(open));
        });
    }

    /** A teal tile with a white timetable grid, for the window and the tray. */
    private static BufferedImage icon() {
        // An ARGB image, so the corners outside the rounded tile stay transparent.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(DesktopUi.TEAL);
        g.fillRoundRect(0, 0, 32, 32, 9, 9);
        g.setColor(Color.WHITE);
        // Each pass draws one horizontal bar 20 pixels wide at y 7, 14 and 21 and one vertical bar
        // 18 pixels tall at x 7, 15 and 23, both 2 pixels thick, giving a three-by-three line grid
        // inside the tile.
        for (int k = 0; k < 3; k++) {
            g.fillRect(6, 7 + k * 7, 20, 2);
            g.fillRect(7 + k * 8, 7, 2, 18);
        }
        g.dispose();
        return image;
    }

    /**
     * The buttons wrap their actions in this, so validation exceptions thrown anywhere in an
     * action reach the user as an error dialog rather than stopping the event thread's handling.
     */
    public void safe(DesktopUi.Save action) {
        try { action.run(); } catch (Exception e) { DesktopUi.error(this, e); }
    }

    /**
     * generating is non-null from the moment generate sets it until the worker's invokeLater task
     * clears it, so an edit started in that span fails here with a message that safe displays.
     */
    public void ensureIdle() {
        if (generating != null) throw new IllegalStateException("A routine is being generated. Wait for it to finish or cancel it first.");
    }

    public void message(String title, String text) {
        JTextArea area = DesktopUi.note(text);
        area.setColumns(60);
        // One row per text line plus one per 70 characters, kept between 2 and 20: a three-line
        // text of 350 characters gives 3 + 5 = 8 rows; the -1 limit makes a trailing newline count
        // as a line.
        area.setRows(Math.min(20, Math.max(2, text.split("\n", -1).length + text.length() / 70)));
        JOptionPane.showMessageDialog(this, DesktopUi.scroll(area), title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Makes next the current school; a change to what the routine rests on drops the draft. */
    public void save(Model.School next) throws Exception {
        // The old school is held for the baseline comparison; store.save runs first, so a failed
        // write throws before school or the draft file change.
        Model.School old = school;
        store.save(next);
        school = next;
        // Only changes to what the routine rests on drop the draft; a print or reminder save
        // leaves it in place.
        if (!DraftSession.sameBaseline(old, next)) Files.deleteIfExists(draftFile);
        // withNano(0) trims fractions of a second, giving a status such as "Saved 14:03:27".
        notifyStatus("Saved " + java.time.LocalTime.now().withNano(0));
    }

    public void showPage(String name) {
        // Selecting the already selected entry fires no selection change, so the page is rebuilt
        // directly in that case.
        if (name.equals(menu.getSelectedValue())) build(name); else menu.setSelectedValue(name, true);
    }

    /**
     * Every call builds a new component from the current school, so a page never keeps data from
     * an earlier visit.
     */
    private void build(String name) {
        safe(() -> {
            JComponent page = switch (name) {
                case "School" -> schoolPage();
                case "Classes" -> classesPage();
                case "Teachers" -> teachersPage();
                case "Subjects" -> subjectsPage();
                case "Allotments" -> allotmentsPage();
                case "Generate" -> generatePage();
                case "Routine editor" -> new PlannerBoard(this);
                case "Statistics" -> statisticsPage();
                case "Absences" -> new DesktopCoverPanel(this);
                case "Cover reports" -> new DesktopReportPanel(this);
                case "Print" -> printPage();
                case "Reminders" -> remindersPage();
                case "Backup" -> backupPage();
                default -> throw new IllegalArgumentException("Unknown page " + name);
            };
            // put returns the component built on the previous visit; removing it keeps old copies
            // of the page from piling up in the panel.
            JComponent old = shown.put(name, page);
            if (old != null) pages.remove(old);
            pages.add(page, name);
            layout.show(pages, name);
            // Components were swapped after layout, so the panel must be revalidated and repainted
            // to show the new page.
            pages.revalidate();
            pages.repaint();
        });
    }

    /** Null when the user cancels. A saved file gets the extension when it lacks one. */
    public Path choose(boolean save, String description, String extension, String defaultName) {
        // Returns the chosen path, or null when the dialog is closed without approval.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        // Only save dialogs get a suggested file; open dialogs pass a null defaultName and start
        // without one.
        if (save) chooser.setSelectedFile(new java.io.File(defaultName));
        if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) return null;
        Path path = chooser.getSelectedFile().toPath();
        // The check ignores case and the extension is appended to the whole name: "backup" becomes
        // "backup.json", "Data.JSON" stays as it is, and "notes.txt" becomes "notes.txt.json".
        return save && !path.getFileName().toString().toLowerCase().endsWith("." + extension)
                ? path.resolveSibling(path.getFileName() + "." + extension) : path;
    }

    public void notifyStatus(String text) { status.setText(text); }

    /**
     * The reminders are closed before the window is disposed and the process exits.
     */
    public void quit() {
        reminders.close();
        dispose();
        System.exit(0);
    }

    // ---- Setup pages ----------------------------------------------------------------------

    /**
     * The one save path of the setup pages; next is an edited copy of the school. When the saved
     * routine no longer holds under next, a confirm offers to clear it with its unconfirmed cover
     * plans, and declining saves nothing. The final copy runs SchoolStore's own checks.
     */
    private void saveSetup(Model.School next) throws Exception {
        // An empty routine has nothing to break, so the check is skipped; otherwise every rule the
        // lessons break under next is listed for the confirm below.
        List<String> broken = next.lessons.isEmpty() ? List.of() : Rules.timetable(next, next.lessons, true, false);
        if (!broken.isEmpty()) {
            if (!DesktopUi.confirm(this, "Clear the saved routine?", "The saved routine no longer holds after this change:\n• "
                    + String.join("\n• ", broken) + "\n\nClear the routine and its unconfirmed cover plans, and save the change? "
                    + "Confirmed cover history stays. Cancel keeps everything as it was.")) return;
            // Both clears act on next, so declining above or a later failure leaves the saved
            // school untouched.
            next.lessons.clear();
            CoverHistory.invalidatePlans(next);
        }
        Model.School checked;
        // copy wraps decode's refusal; the user sees decode's own message.
        try { checked = SchoolStore.copy(next); } catch (IllegalStateException e) { throw (Exception) e.getCause(); }
        // The checked copy, not next itself, is what gets stored and becomes the current school.
        save(checked);
        // Rebuilding the selected page refreshes its table from the saved school.
        showPage(menu.getSelectedValue());
    }

    /** A setup list: title and note above, the table in the middle, the page's buttons below. */
    private static JPanel listPage(String title, String note, JTable table, JComponent... buttons) {
        // Title and note stack in the north, the scrollable table fills the centre and the buttons
        // sit in one row at the bottom.
        JPanel page = new JPanel(new BorderLayout(10, 10));
        page.setOpaque(false);
        JPanel head = DesktopUi.column();
        head.add(DesktopUi.title(title));
        head.add(DesktopUi.note(note));
        page.add(head, BorderLayout.NORTH);
        page.add(new JScrollPane(table), BorderLayout.CENTER);
        page.add(DesktopUi.row(buttons), BorderLayout.SOUTH);
        return page;
    }

    /** Seven small fields, Monday first, each after its day's short name; fields receives them. */
    private static JPanel weekFields(int[] values, List<JTextField> fields) {
        // Fields are added Monday first, so weekValues can read index d as day d; substring(0, 3)
        // gives labels such as "Mon" and "Tue".
        JPanel row = DesktopUi.row();
        for (int d = 0; d < 7; d++) {
            JTextField field = DesktopUi.input(values[d]);
            field.setColumns(3);
            fields.add(field);
            row.add(new JLabel(Model.DAYS[d].substring(0, 3)));
            row.add(field);
        }
        return row;
    }

    /**
     * Each day's text is parsed with the given bounds, and its label names the day, such as
     * "Periods on Friday", so a message points at the field at fault.
     */
    private static int[] weekValues(List<JTextField> fields, int min, int max, String label) {
        int[] values = new int[7];
        for (int d = 0; d < 7; d++) values[d] = DesktopUi.integer(fields.get(d).getText(), min, max, label + " on " + Model.DAYS[d]);
        return values;
    }

    /** "9:05" or "09:05" as minutes after midnight. */
    private static int clock(String text, String label) {
        // The whole trimmed text must match one or two hour digits and exactly two minute digits:
        // "9:05" gives 545, while "24:00", "9:5" and "09:60" are refused.
        java.util.regex.Matcher time = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(text.trim());
        if (time.matches() && Integer.parseInt(time.group(1)) < 24 && Integer.parseInt(time.group(2)) < 60)
            return Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
        throw new IllegalArgumentException(label + ": enter the time as HH:MM, such as 09:40.");
    }

    /**
     * Edits name, adjacency rule, periods per weekday, bells and tiffin in local fields; nothing
     * reaches the school until Save school builds a copy from them.
     */
    private JComponent schoolPage() {
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("School"));
        page.add(DesktopUi.note("Name, teaching days, bell times and the tiffin break. A day with 0 periods is closed. "
                + "A new tiffin position or length moves the bells after it.\n" + BellSchedule.label(school)));
        JPanel form = DesktopUi.form();
        JTextField name = DesktopUi.input(school.name), after = DesktopUi.input(school.tiffinAfter),
                minutes = DesktopUi.input(school.tiffinMinutes);
        after.setColumns(5);
        minutes.setColumns(5);
        JCheckBox adjacent = check("Avoid the same class and subject in adjacent periods", school.avoidRepeatedAdjacent);
        List<JTextField> days = new ArrayList<>();
        List<JTextField[]> bells = new ArrayList<>();
        // Each bell becomes a start and end field pair in this list, and Save reads the list
        // rather than school.bells, so adding and removing periods stays local until saved.
        for (Model.Bell bell : school.bells) bells.add(new JTextField[] {DesktopUi.input(Model.time(bell.start)), DesktopUi.input(Model.time(bell.end))});
        JPanel bellRows = DesktopUi.column();
        // The one-element array lets the lambda refer to itself, so its Remove and Add buttons can
        // redraw the rows.
        Runnable[] redraw = {null};
        redraw[0] = () -> {
            bellRows.removeAll();
            for (JTextField[] bell : bells) {
                bell[0].setColumns(5);
                bell[1].setColumns(5);
                // The period number comes from the pair's position at redraw time, so later
                // periods renumber after a removal; indexOf matches the array itself because
                // arrays compare by identity.
                bellRows.add(DesktopUi.row(new JLabel("P" + (bells.indexOf(bell) + 1)), bell[0], new JLabel("–"), bell[1],
                        DesktopUi.button("Remove", () -> { bells.remove(bell); redraw[0].run(); })));
            }
            // A new period follows the last one with the same length.
            bellRows.add(DesktopUi.row(DesktopUi.button("Add period", () -> safe(() -> {
                // The new period starts where the last one ends and copies its length: a last
                // period of 09:10–09:50 adds 09:50–10:30, and with no periods it adds 10:00–10:40;
                // the end is capped at 1439, which is 23:59.
                JTextField[] last = bells.isEmpty() ? null : bells.get(bells.size() - 1);
                // The unsaved text of the last pair is parsed here, so a malformed time in it
                // stops the add with clock's message.
                int start = last == null ? 600 : clock(last[1].getText(), "P" + bells.size() + " end"),
                        length = last == null ? 40 : start - clock(last[0].getText(), "P" + bells.size() + " start");
                bells.add(new JTextField[] {DesktopUi.input(Model.time(start)), DesktopUi.input(Model.time(Math.min(1439, start + length)))});
                redraw[0].run();
            }))));
            bellRows.revalidate();
            bellRows.repaint();
        };
        redraw[0].run();
        DesktopUi.field(form, "School name", name);
        DesktopUi.field(form, "", adjacent);
        DesktopUi.field(form, "Periods per weekday", weekFields(school.dayPeriods, days));
        DesktopUi.field(form, "Bell times (HH:MM)", bellRows);
        DesktopUi.field(form, "Tiffin after period (0 = none)", DesktopUi.row(after));
        DesktopUi.field(form, "Tiffin minutes", DesktopUi.row(minutes));
        page.add(form);
        page.add(DesktopUi.row(DesktopUi.primary("Save school", () -> safe(() -> {
            ensureIdle();
            // Everything is written to a copy, so a failed parse part way through leaves the
            // current school unchanged.
            Model.School next = SchoolStore.copy(school);
            next.name = DesktopUi.required(name, "School name");
            next.avoidRepeatedAdjacent = adjacent.isSelected();
            next.bells = new ArrayList<>();
            for (JTextField[] bell : bells) {
                // The label counts the bells parsed so far, so an error names the period it
                // belongs to, such as "P3 start".
                String period = "P" + (next.bells.size() + 1);
                next.bells.add(new Model.Bell(clock(bell[0].getText(), period + " start"), clock(bell[1].getText(), period + " end")));
            }
            // Periods are read after the bells so that no day can ask for more periods than the
            // new bell list holds.
            next.dayPeriods = weekValues(days, 0, next.bells.size(), "Periods");
            // The tiffin position is read as 0 to 16 and its length as 1 to 180 minutes before
            // BellSchedule applies them to the copy.
            BellSchedule.setTiffin(next, DesktopUi.integer(after.getText(), 0, 16, "Tiffin after period"),
                    DesktopUi.integer(minutes.getText(), 1, 180, "Tiffin minutes"));
            // reconcile runs on the edited copy before saveSetup checks the saved routine against
            // it.
            ClassSchedule.reconcile(next);
            saveSetup(next);
        }))));
        return DesktopUi.scroll(page);
    }

    private JComponent classesPage() {
        // One column per weekday sits between the class name and the weekly total, so day d fills
        // column d + 1.
        String[] names = {"Class", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "Weekly", "Daily periods"};
        List<Object[]> rows = new ArrayList<>();
        for (String c : school.classes) {
            Object[] row = new Object[names.length];
            row[0] = c;
            // periods gives the class's own count where one is set, else the school day's, so the
            // table always shows the counts in force.
            for (int d = 0; d < 7; d++) row[d + 1] = school.periods(c, d);
            row[8] = school.weeklySlots(c);
            row[9] = school.classPeriods.containsKey(c) ? "Own" : "School day";
            rows.add(row);
        }
        JTable table = DesktopUi.table(names, DesktopUi.rows(rows));
        // The buttons index school.classes with the selected table row, relying on the rows having
        // been built in the same order.
        return listPage("Classes", "A class follows the school day unless it has its own daily period counts. A renamed class keeps "
                + "its allotments, routine periods and own counts; a removed class takes them with it. Renaming or removing a class "
                + "clears the unconfirmed cover plans; confirmed cover history stays.", table,
                DesktopUi.primary("Add class…", () -> safe(() -> className(null))),
                DesktopUi.button("Rename class…", () -> safe(() -> className(school.classes.get(DesktopUi.selectedRow(table))))),
                DesktopUi.button("Class periods…", () -> safe(() -> classPeriods(school.classes.get(DesktopUi.selectedRow(table))))),
                DesktopUi.button("Remove class…", () -> safe(() -> removeClass(school.classes.get(DesktopUi.selectedRow(table))))));
    }

    /** Adds a class when old is null, else renames old with its allotments, routine periods and own counts. */
    private void className(String old) throws Exception {
        // Adding appends a class; renaming also carries its allotments, lessons and own counts to
        // the new name.
        ensureIdle();
        JPanel form = DesktopUi.form();
        JTextField name = DesktopUi.input(old == null ? "" : old);
        DesktopUi.field(form, "Class name", name);
        DesktopUi.dialog(this, old == null ? "Add class" : "Rename class", form, () -> {
            // Checked again because a generation may have started while the dialog was open.
            ensureIdle();
            Model.School next = SchoolStore.copy(school);
            String value = DesktopUi.required(name, "Class name");
            if (old == null) next.classes.add(value);
            else {
                // Setting at the old index keeps the class in the same place in the list.
                next.classes.set(next.classes.indexOf(old), value);
                for (Model.Requirement r : next.requirements) if (r.schoolClass.equals(old)) r.schoolClass = value;
                for (Model.Lesson l : next.lessons) if (l.schoolClass.equals(old)) l.schoolClass = value;
                // Own counts move to the new key only when the class had them; a class that
                // follows the school day has no entry and stays that way.
                int[] own = next.classPeriods.remove(old);
                if (own != null) next.classPeriods.put(value, own);
                // Cover plans are invalidated rather than renamed, so unconfirmed plans naming the
                // old class do not survive.
                CoverHistory.invalidatePlans(next);
            }
            saveSetup(next);
        });
    }

    private void classPeriods(String schoolClass) throws Exception {
        ensureIdle();
        JCheckBox follow = check("Follow the school day", !school.classPeriods.containsKey(schoolClass));
        List<JTextField> days = new ArrayList<>();
        // The fields start from the counts in force, so a class that follows the school day shows
        // the school's counts ready to adjust.
        int[] current = new int[7];
        for (int d = 0; d < 7; d++) current[d] = school.periods(schoolClass, d);
        JPanel form = DesktopUi.form();
        DesktopUi.field(form, "", follow);
        DesktopUi.field(form, "Own periods per weekday", weekFields(current, days));
        // The own counts are read only while the class does not follow the school day.
        Runnable own = () -> days.forEach(day -> day.setEnabled(!follow.isSelected()));
        follow.addActionListener(e -> own.run());
        own.run();
        DesktopUi.dialog(this, "Daily periods of " + schoolClass, form, () -> {
            ensureIdle();
            Model.School next = SchoolStore.copy(school);
            // Removing the entry makes periods fall back to the school's dayPeriods for this
            // class.
            if (follow.isSelected()) next.classPeriods.remove(schoolClass);
            else next.classPeriods.put(schoolClass, weekValues(days, 0, 16, "Periods"));
            // ClassSchedule's problems are joined one per line and stop the save before saveSetup
            // runs.
            List<String> problems = ClassSchedule.validate(next);
            if (!problems.isEmpty()) throw new IllegalArgumentException(String.join("\n", problems));
            saveSetup(next);
        });
    }

    private void removeClass(String schoolClass) throws Exception {
        ensureIdle();
        // Declining the confirm returns before any copy is made, so nothing changes.
        if (!DesktopUi.confirm(this, "Remove class?", "Remove " + schoolClass + " with its allotments and routine periods, "
                + "and clear the unconfirmed cover plans? Confirmed cover history stays.")) return;
        Model.School next = SchoolStore.copy(school);
        next.classes.remove(schoolClass);
        // Requirements and lessons are matched by class name, which is how both refer to a class.
        next.requirements.removeIf(r -> r.schoolClass.equals(schoolClass));
        next.lessons.removeIf(l -> l.schoolClass.equals(schoolClass));
        // reconcile runs after the class is gone and before the plans are invalidated and the copy
        // saved.
        ClassSchedule.reconcile(next);
        CoverHistory.invalidatePlans(next);
        saveSetup(next);
    }

    private JComponent teachersPage() {
        List<Object[]> rows = new ArrayList<>();
        for (Model.Teacher t : school.teachers) {
            int allotted = 0;
            // The weekly allotment is the sum of the teacher's record counts: records of 5 and 3
            // periods show 8.
            for (Model.Requirement r : school.requirements) if (r.teacherId.equals(t.id)) allotted += r.count;
            rows.add(new Object[] {t.name, t.code, allotted});
        }
        JTable table = DesktopUi.table(new String[] {"Teacher", "Code", "Weekly allotted periods"}, DesktopUi.rows(rows));
        // Each name stands on the teacher's routine colour.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int column) {
                Component cell = super.getTableCellRendererComponent(t, value, selected, focused, row, column);
                // convertRowIndexToModel maps the view row back to the teacher list in case the
                // table is sorted; the true flag keeps the colour's alpha, and selected rows keep
                // the selection colour.
                if (!selected) cell.setBackground(new Color(TeacherColors.color(school, school.teachers.get(t.convertRowIndexToModel(row)).id), true));
                return cell;
            }
        });
        return listPage("Teachers", "The staff with their codes and weekly allotted periods. A removed teacher takes their "
                + "allotments and routine periods with them.", table,
                DesktopUi.primary("Add teacher…", () -> safe(() -> teacher(null))),
                DesktopUi.button("Edit teacher…", () -> safe(() -> teacher(school.teachers.get(DesktopUi.selectedRow(table))))),
                DesktopUi.button("Remove teacher…", () -> safe(() -> removeTeacher(school.teachers.get(DesktopUi.selectedRow(table))))));
    }

    /** Adds a teacher when t is null, else edits t. */
    private void teacher(Model.Teacher t) throws Exception {
        ensureIdle();
        // A fresh Teacher supplies the defaults a new teacher starts from, such as a daily maximum
        // of 6, no exact targets and at most 2 consecutive periods.
        Model.Teacher base = t == null ? new Model.Teacher() : t;
        JTextField name = DesktopUi.input(base.name), code = DesktopUi.input(base.code),
                blocked = DesktopUi.input(Rules.periodText(base.blockedPeriods)), consecutive = DesktopUi.input(base.maxConsecutive);
        List<JTextField> max = new ArrayList<>(), target = new ArrayList<>();
        JPanel form = DesktopUi.form();
        DesktopUi.field(form, "Name", name);
        DesktopUi.field(form, "Code", code);
        DesktopUi.field(form, "Daily maximum", weekFields(base.max, max));
        DesktopUi.field(form, "Exact target (−1 none, 0 off-day)", weekFields(base.target, target));
        DesktopUi.field(form, "Blocked periods, such as 1, 3", blocked);
        DesktopUi.field(form, "Most consecutive periods", consecutive);
        // The grid starts from the teacher's blocked slots; its value() is read into the edited
        // teacher on save.
        WeeklyGrid grid = new WeeklyGrid(school, base.blockedSlots, null);
        JPanel content = DesktopUi.column();
        content.add(form);
        content.add(grid);
        DesktopUi.dialog(this, t == null ? "Add teacher" : "Edit teacher", content, () -> {
            ensureIdle();
            Model.School next = SchoolStore.copy(school);
            // An existing teacher is edited inside next, found by id; a new one joins
            // next.teachers only after every field has parsed, so a bad input adds nothing.
            Model.Teacher edited = t == null ? new Model.Teacher() : next.teacher(t.id);
            edited.name = DesktopUi.required(name, "Name");
            edited.code = code.getText().trim();
            edited.max = weekValues(max, 0, 16, "Daily maximum");
            // The target accepts -1, which stands for no exact target on that day.
            edited.target = weekValues(target, -1, 16, "Exact target");
            edited.blockedPeriods = Rules.periods(blocked.getText());
            edited.maxConsecutive = DesktopUi.integer(consecutive.getText(), 1, 16, "Most consecutive periods");
            edited.blockedSlots = grid.value();
            if (t == null) next.teachers.add(edited);
            saveSetup(next);
        });
    }

    private void removeTeacher(Model.Teacher t) throws Exception {
        ensureIdle();
        if (!DesktopUi.confirm(this, "Remove teacher?", "Remove " + t.name + " with their allotments and routine periods, "
                + "and clear the unconfirmed cover plans? Confirmed cover history stays.")) return;
        Model.School next = SchoolStore.copy(school);
        next.teachers.removeIf(x -> x.id.equals(t.id));
        next.requirements.removeIf(r -> r.teacherId.equals(t.id));
        // Lessons are matched through their requirement after the teacher's records are gone, so
        // every lesson whose record was removed goes with it.
        next.lessons.removeIf(l -> next.req(l.requirementId) == null);
        CoverHistory.invalidatePlans(next);
        saveSetup(next);
    }

    private JComponent subjectsPage() {
        // names is captured here, and the buttons index it with the selected row, so the table
        // rows must keep its order.
        List<String> names = SubjectCatalog.all(school);
        List<Object[]> rows = new ArrayList<>();
        for (String s : names) rows.add(new Object[] {s, SubjectCatalog.code(school, s),
                SubjectCatalog.active(school, s) ? "Active" : "Hidden", SubjectCatalog.uses(school, s)});
        JTable table = DesktopUi.table(new String[] {"Subject", "Code", "Status", "Allotments"}, DesktopUi.rows(rows));
        return listPage("Subjects", "The subjects the Allotments page offers, with short codes for routine cells. A subject "
                + "that allotments still use is hidden instead of removed; Restore brings it back.", table,
                DesktopUi.primary("Add subject…", () -> safe(() -> subject(null))),
                DesktopUi.button("Edit subject…", () -> safe(() -> subject(names.get(DesktopUi.selectedRow(table))))),
                DesktopUi.button("Remove subject", () -> safe(() -> {
                    ensureIdle();
                    // SubjectCatalog returns the edited school, which goes through saveSetup like
                    // every other setup change.
                    saveSetup(SubjectCatalog.remove(school, names.get(DesktopUi.selectedRow(table))));
                })),
                DesktopUi.button("Restore subject", () -> safe(() -> {
                    ensureIdle();
                    saveSetup(SubjectCatalog.restore(school, names.get(DesktopUi.selectedRow(table))));
                })));
    }

    /** Adds a subject when old is null, else edits old. */
    private void subject(String old) throws Exception {
        ensureIdle();
        JTextField name = DesktopUi.input(old == null ? "" : old), code = DesktopUi.input(old == null ? "" : SubjectCatalog.code(school, old));
        JPanel form = DesktopUi.form();
        DesktopUi.field(form, "Subject name", name);
        DesktopUi.field(form, "Short code", code);
        DesktopUi.dialog(this, old == null ? "Add subject" : "Edit subject", form, () -> {
            ensureIdle();
            // A null old means a new subject; otherwise the old name and its new name and code are
            // handed over together.
            saveSetup(old == null ? SubjectCatalog.add(school, name.getText(), code.getText())
                    : SubjectCatalog.edit(school, old, name.getText(), code.getText()));
        });
    }

    private JComponent allotmentsPage() {
        List<Object[]> rows = new ArrayList<>();
        for (Model.Requirement r : school.requirements)
            rows.add(new Object[] {r.schoolClass, r.subject, r.subjectCode, school.teacher(r.teacherId).name, r.count, r.perDay, conditionText(r)});
        JTable table = DesktopUi.table(new String[] {"Class", "Subject", "Code", "Teacher", "Weekly periods", "Daily limit", "Conditions"},
                DesktopUi.rows(rows));
        // The conditions column is widened because it can join several conditions on one line.
        table.getColumnModel().getColumn(6).setPreferredWidth(300);
        // The note compares required periods with class slots, the numbers that show at a glance
        // whether the allotments can fit.
        return listPage("Allotments", "Who teaches which subject to which class, for how many periods a week. Allotting 0 periods "
                + "removes a teacher's record. Required periods: " + school.required() + " • Class slots: " + school.totalClassSlots(), table,
                DesktopUi.primary("Allot…", () -> safe(this::allot)),
                DesktopUi.button("Edit conditions…", () -> safe(() -> editConditions(school.requirements.get(DesktopUi.selectedRow(table))))));
    }

    /**
     * Conditions are joined with bullets, such as "Allowed 1, 2 • Not last period", and "None"
     * when none is set; grid blocks show only as a count.
     */
    private static String conditionText(Model.Requirement r) {
        List<String> parts = new ArrayList<>();
        if (!r.allowedPeriods.isEmpty()) parts.add("Allowed " + Rules.periodText(r.allowedPeriods));
        if (!r.blockedPeriods.isEmpty()) parts.add("Blocked " + Rules.periodText(r.blockedPeriods));
        if (r.avoidLast) parts.add("Not last period");
        if (!r.blockedSlots.isEmpty()) parts.add("Grid: " + r.blockedSlots.size() + " blocked");
        return parts.isEmpty() ? "None" : String.join(" • ", parts);
    }

    private void allot() throws Exception {
        ensureIdle();
        JComboBox<String> schoolClass = new JComboBox<>(school.classes.toArray(new String[0])),
                subject = new JComboBox<>(SubjectAllotment.subjects(school).toArray(new String[0])), teacher = new JComboBox<>();
        // Teachers are added in list order, so the selected index picks the teacher from
        // school.teachers.
        for (Model.Teacher t : school.teachers) teacher.addItem(t.name);
        JTextField weekly = DesktopUi.input(1), daily = DesktopUi.input(1);
        JPanel form = DesktopUi.form();
        DesktopUi.field(form, "Class", schoolClass);
        DesktopUi.field(form, "Subject", subject);
        DesktopUi.field(form, "Teacher", teacher);
        DesktopUi.field(form, "Weekly periods (0 removes)", weekly);
        DesktopUi.field(form, "Daily limit", daily);
        DesktopUi.dialog(this, "Allot periods", form, () -> {
            ensureIdle();
            // An empty id stands for no teacher selected and empty strings for empty class or
            // subject lists; weekly periods are read as 0 to 112 and the daily limit as 1 to 16.
            saveSetup(SubjectAllotment.forTeacher(school, teacher.getSelectedIndex() < 0 ? "" : school.teachers.get(teacher.getSelectedIndex()).id,
                    Objects.toString(schoolClass.getSelectedItem(), ""), Objects.toString(subject.getSelectedItem(), ""),
                    DesktopUi.integer(weekly.getText(), 0, 112, "Weekly periods"), DesktopUi.integer(daily.getText(), 1, 16, "Daily limit")));
        });
    }

    private void editConditions(Model.Requirement r) throws Exception {
        ensureIdle();
        JTextField daily = DesktopUi.input(r.perDay), allowed = DesktopUi.input(Rules.periodText(r.allowedPeriods)),
                blocked = DesktopUi.input(Rules.periodText(r.blockedPeriods));
        JCheckBox last = check("Avoid the class's last period of the day", r.avoidLast);
        JPanel form = DesktopUi.form();
        DesktopUi.field(form, "Daily limit", daily);
        DesktopUi.field(form, "Allowed periods (empty = any)", allowed);
        DesktopUi.field(form, "Blocked periods", blocked);
        DesktopUi.field(form, "", last);
        // The grid is built for the record's class and starts from its blocked slots.
        WeeklyGrid grid = new WeeklyGrid(school, r.blockedSlots, r.schoolClass);
        JPanel content = DesktopUi.column();
        content.add(DesktopUi.note(r.schoolClass + " • " + r.subject + " • " + school.teacher(r.teacherId).name));
        content.add(form);
        content.add(grid);
        DesktopUi.dialog(this, "Allotment conditions", content, () -> {
            ensureIdle();
            Model.School next = SchoolStore.copy(school);
            // The record is looked up by id in next, so the edits land in the copy and not in the
            // shown school.
            Model.Requirement edited = next.req(r.id);
            edited.perDay = DesktopUi.integer(daily.getText(), 1, 16, "Daily limit");
            edited.allowedPeriods = Rules.periods(allowed.getText());
            edited.blockedPeriods = Rules.periods(blocked.getText());
            edited.avoidLast = last.isSelected();
            edited.blockedSlots = grid.value();
            saveSetup(next);
        });
    }

    // ---- Generate -------------------------------------------------------------------------

    private JComponent generatePage() {
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("Generate routine"));
        // Setup problems are only shown; they do not disable the Generate button.
        List<String> problems = Rules.setup(school);
        page.add(DesktopUi.note("Required periods: " + school.required() + " • Class slots: " + school.totalClassSlots()
                + "\n" + (problems.isEmpty() ? "The setup check found no problems." : "Setup problems:\n• " + String.join("\n• ", problems))));
        JPanel form = DesktopUi.form();
        JTextField seconds = DesktopUi.input(60);
        JCheckBox relax = new JCheckBox("Allow grid exceptions if the strict search fails");
        relax.setOpaque(false);
        seconds.setColumns(6);
        DesktopUi.field(form, "Search time (seconds)", DesktopUi.row(seconds));
        DesktopUi.field(form, "", relax);
        page.add(form);
        // A page rebuilt while a generation runs shows that it is still going.
        JLabel progress = new JLabel(generating == null ? " " : "Generating…");
        page.add(DesktopUi.row(DesktopUi.primary("Generate", () -> safe(() -> generate(seconds.getText(), relax.isSelected(), progress))),
                DesktopUi.button("Cancel", () -> { AtomicBoolean running = generating; if (running != null) running.set(true); })));
        page.add(progress);
        return DesktopUi.scroll(page);
    }

    private void generate(String seconds, boolean relax, JLabel progress) throws Exception {
        ensureIdle();
        // The search time text is turned into a millisecond budget by GenerationOptions.
        long budget = GenerationOptions.budgetMillis(seconds);
        // The worker gets its own copy to read, so the event thread's school can be replaced
        // without affecting the search.
        Model.School source = SchoolStore.copy(school);
        AtomicBoolean cancel = new AtomicBoolean();
        // Set before the thread starts, so ensureIdle refuses edits from this point on.
        generating = cancel;
        // Integer division gives whole seconds: a budget of 60000 ms reads "up to 60 s".
        progress.setText("Generating… up to " + budget / 1000 + " s. Other edits wait until it ends.");
        Thread worker = new Thread(() -> {
            TimetableEngine.Result result = null;
            Exception failure = null;
            try {
                // The relax box picks between a strict search and one that may fall back to grid
                // exceptions.
                result = new TimetableEngine().generate(source, budget, cancel::get,
                        relax ? TimetableEngine.Mode.RELAX_IF_NEEDED : TimetableEngine.Mode.STRICT);
            } catch (Exception e) { failure = e; }
            // Final copies of the outcome, so the invokeLater lambda can capture them.
            TimetableEngine.Result done = result;
            Exception error = failure;
            SwingUtilities.invokeLater(() -> {
                // Cleared on the event thread before the result is handled, which lets edits and a
                // new generation run again.
                generating = null;
                progress.setText(" ");
                // A worker failure is rethrown inside safe, so it reaches the user as an error
                // dialog like any other.
                safe(() -> { if (error != null) throw error; generated(source, done, cancel.get()); });
            });
        }, "routine-generation");
        // A daemon thread does not keep the process alive, so quitting does not wait for the
        // search.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Four outcomes: an unchanged routine, a new routine offered for saving, a cancelled or empty
     * result, or a partial routine offered as a draft.
     */
    private void generated(Model.School source, TimetableEngine.Result result, boolean cancelled) throws Exception {
        if (result.success() && result.unchanged) {
            message("Routine unchanged", result.message);
        } else if (result.success()) {
            if (!DesktopUi.confirm(this, "Apply the generated routine?", result.message
                    + "\n\nReplace the saved routine with it? Unconfirmed cover plans are cleared; confirmed history stays.")) return;
            Model.School next = SchoolStore.copy(school);
            // The new lessons go into a copy of the current school, and cover plans are
            // invalidated because they were made for the old routine.
            next.lessons = result.lessons;
            CoverHistory.invalidatePlans(next);
            // The extra copy runs SchoolStore's checks on the finished school before it is saved.
            save(SchoolStore.copy(next));
            message("Routine saved", result.message);
        } else if (cancelled || result.partial.isEmpty()) {
            message(cancelled ? "Generation cancelled" : "No routine found", result.message);
        } else if (DesktopUi.confirm(this, "No complete routine found", result.message
                + "\n\nOpen the best partial routine in the editor as a draft? Unplaced cards wait in the parking tray with notes; "
                + "the saved routine is unchanged until you apply.")) {
            // The draft is built against source, the school the search ran on, and written
            // atomically before the editor page is built afresh.
            DesktopFiles.atomicWrite(draftFile, new DraftSession(source, result).json().toString().getBytes(StandardCharsets.UTF_8));
            showPage("Routine editor");
        }
    }

    // ---- Routine editor -------------------------------------------------------------------

    /** Saves the routine applied on the board and reopens the editor on it. */
    void applyBoard(Model.School applied) throws Exception {
        // The applied school is copied before saving, and the draft file is deleted whatever
        // changed, since its cards are now the saved routine.
        save(SchoolStore.copy(applied));
        Files.deleteIfExists(draftFile);
        showPage("Routine editor");
        notifyStatus("Routine applied and saved.");
    }

    /**
     * Routine export goes through the Print page.
     */
    void exportRoutine() { showPage("Print"); }

    // ---- Print ----------------------------------------------------------------------------

    private JComponent printPage() {
        // The saved options fill the form; edits reach the school only through Save print
        // settings.
        Model.PrintOptions saved = school.print;
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("Wall-print layouts"));
        page.add(DesktopUi.note("Preview the wall routines of the saved routine. Desktop PDF saving and printing are unavailable: "
                + "export a JSON backup and save or print the PDF in SchoolRoutine for Android."));
        JPanel form = DesktopUi.form();
        JComboBox<String> paper = new JComboBox<>(new String[] {"A4", "A3", "A2", "A1", "Letter"});
        paper.setSelectedItem(saved.paper);
        JComboBox<String> language = new JComboBox<>(Languages.NAMES);
        language.setSelectedIndex(Languages.index(saved.language));
        JCheckBox landscape = check("Landscape", saved.landscape), times = check("Show period times", saved.showPeriodTimes),
                fit = check("Fit long text", saved.fitText), matrix = check("All rows in one matrix", saved.matrix),
                split = check("Split the matrix across pages", saved.splitMatrix),
                custom = check("Custom printed day names", saved.customDayNames);
        JTextField rows = DesktopUi.input(saved.matrixRows), subject = DesktopUi.input(saved.subjectSize),
                main = DesktopUi.input(saved.mainSize), label = DesktopUi.input(saved.labelSize), margin = DesktopUi.input(saved.margin);
        List<JTextField> days = new ArrayList<>();
        JPanel dayRow = DesktopUi.row();
        for (int d = 0; d < 7; d++) {
            JTextField day = DesktopUi.input(saved.dayNames[d]);
            day.setColumns(9);
            days.add(day);
            dayRow.add(day);
        }
        DesktopUi.field(form, "Paper", DesktopUi.row(paper, landscape));
        DesktopUi.field(form, "Language", DesktopUi.row(language));
        DesktopUi.field(form, "Layout", DesktopUi.row(times, fit, matrix, split));
        DesktopUi.field(form, "Matrix rows per page (0 = fit)", DesktopUi.row(rows));
        DesktopUi.field(form, "Subject / main / label text size", DesktopUi.row(subject, main, label));
        DesktopUi.field(form, "Margin", DesktopUi.row(margin));
        JPanel dayNames = DesktopUi.column();
        dayNames.add(custom);
        dayNames.add(dayRow);
        DesktopUi.field(form, "Day names, Monday first", dayNames);
        for (JTextField f : new JTextField[] {rows, subject, main, label, margin}) f.setColumns(5);
        page.add(form);
        // Reads the form into a copy of the school; the final copy runs SchoolStore's own checks.
        java.util.concurrent.Callable<Model.School> read = () -> {
            Model.School copy = SchoolStore.copy(school);
            Model.PrintOptions p = copy.print;
            p.paper = (String) paper.getSelectedItem();
            p.landscape = landscape.isSelected();
            // The selected index is read through Languages.CODES, relying on CODES and NAMES
            // listing the languages in the same order.
            p.language = Languages.CODES[language.getSelectedIndex()];
            p.showPeriodTimes = times.isSelected();
            p.fitText = fit.isSelected();
            p.matrix = matrix.isSelected();
            p.splitMatrix = split.isSelected();
            p.matrixRows = DesktopUi.integer(rows.getText(), 0, 300, "Matrix rows per page");
            p.subjectSize = DesktopUi.integer(subject.getText(), 4, 96, "Subject text size");
            p.mainSize = DesktopUi.integer(main.getText(), 4, 96, "Main text size");
            p.labelSize = DesktopUi.integer(label.getText(), 4, 96, "Label text size");
            p.margin = DesktopUi.integer(margin.getText(), 6, 60, "Margin");
            p.customDayNames = custom.isSelected();
            // Day names are saved trimmed, whether or not custom names are switched on.
            for (int d = 0; d < 7; d++) p.dayNames[d] = days.get(d).getText().trim();
            return SchoolStore.copy(copy);
        };
        // The kind order is used as an index into PdfExporter.Mode.values() when previewing, so it
        // must match the order of those modes.
        JComboBox<String> kind = new JComboBox<>(new String[] {"Class", "Teacher", "Day"});
        JComboBox<String> which = new JComboBox<>();
        // ids runs parallel to the items of which: null stands for All, and a day is stored as its
        // number in text, such as "4" for Friday.
        List<String> ids = new ArrayList<>();
        Runnable choices = () -> {
            which.removeAllItems();
            ids.clear();
            which.addItem("All");
            ids.add(null);
            if (kind.getSelectedIndex() == 0) for (String c : school.classes) { which.addItem(c); ids.add(c); }
            if (kind.getSelectedIndex() == 1) for (Model.Teacher t : school.teachers) { which.addItem(t.name); ids.add(t.id); }
            // Days with no periods are left out of the day choices.
            if (kind.getSelectedIndex() == 2) for (int d = 0; d < 7; d++) if (school.dayPeriods[d] > 0) { which.addItem(Model.DAYS[d]); ids.add("" + d); }
        };
        choices.run();
        kind.addActionListener(e -> choices.run());
        JPanel images = DesktopUi.column();
        page.add(DesktopUi.row(DesktopUi.primary("Save print settings", () -> safe(() -> {
                    ensureIdle();
                    save(read.call());
                    notifyStatus("Print settings saved.");
                })), DesktopUi.button("PDF / print…", this::showAndroidPdfHandoff)));
        page.add(DesktopUi.row(new JLabel("Layout"), kind, which, DesktopUi.button("Preview", () -> safe(() -> {
            // The preview reads the form through read, so unsaved settings can be previewed
            // without saving them.
            VectorDocument document = new PdfExporter(read.call()).document(PdfExporter.Mode.values()[kind.getSelectedIndex()],
                    ids.get(which.getSelectedIndex()));
            images.removeAll();
            for (int i = 0; i < document.pages.size(); i++) {
                JLabel image = new JLabel(new ImageIcon(document.preview(i, 960)));
                image.setBorder(new EmptyBorder(0, 0, 12, 0));
                images.add(image);
            }
            images.revalidate();
            images.repaint();
            // The count of pages previewed goes to the status line.
            notifyStatus(document.pages.size() + " page(s) previewed.");
        }))));
        page.add(images);
        return DesktopUi.scroll(page);
    }

    private static JCheckBox check(String text, boolean value) {
        JCheckBox box = new JCheckBox(text, value);
        box.setOpaque(false);
        return box;
    }

    /** Desktop PDF output is refused by design; the JSON backup carries the routine to Android. */
    public void showAndroidPdfHandoff() {
        // Confirming runs the same export as the Backup page.
        if (DesktopUi.confirm(this, "PDF and printing", "Desktop PDF saving and printing are unavailable. "
                + "Export a JSON backup, import it in SchoolRoutine for Android, and save or print the PDF there.\n\n"
                + "Export the JSON backup now?")) safe(this::exportBackup);
    }

    void exportBackup() throws Exception {
        // Runs of characters other than ASCII letters and digits become one hyphen, so "A&B School
        // 2" suggests "A-B-School-2.json".
        Path target = choose(true, "SchoolRoutine backup", "json", school.name.replaceAll("[^A-Za-z0-9]+", "-") + ".json");
        if (target == null) return;
        // toString(2) indents the JSON by two spaces per level, and the write replaces the file
        // atomically.
        DesktopFiles.atomicWrite(target, SchoolStore.encode(school).toString(2).getBytes(StandardCharsets.UTF_8));
        message("Backup exported", target.toString());
    }

    /** Replaces the school with a backup after a confirm; decode's messages are shown as they are. */
    void importBackup(Path file) throws Exception {
        ensureIdle();
        Model.School next;
        // The stream is closed before the confirm, and a decode failure ends the import there, so
        // nothing is replaced.
        try (InputStream in = Files.newInputStream(file)) { next = SchoolStore.decode(SchoolStore.readText(in)); }
        replaceSchool("Import backup?", "Replace the current school with \"" + next.name + "\" from " + file
                + "? The current data is replaced; export a backup first if you need it.", next);
    }

    /** After a confirm, next becomes the school, the draft is dropped and the page shown is rebuilt. */
    private void replaceSchool(String title, String question, Model.School next) throws Exception {
        // Declining returns before the save, so the current school and draft stay as they were.
        if (!DesktopUi.confirm(this, title, question)) return;
        save(next);
        // The draft is dropped whatever its baseline, since it was built for the school being
        // replaced.
        Files.deleteIfExists(draftFile);
        showPage(menu.getSelectedValue());
    }

    // ---- Statistics, Reminders, Backup ----------------------------------------------------

    private JComponent statisticsPage() {
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("Statistics"));
        page.add(DesktopUi.note("Periods per weekday in the saved routine • " + school.lessons.size() + " lessons placed • "
                + Rules.exceptionCount(school) + " grid exception(s) recorded"));
        List<Integer> days = new ArrayList<>();
        // Only days with periods become columns; the default school open Monday to Friday gives
        // five.
        for (int d = 0; d < 7; d++) if (school.dayPeriods[d] > 0) days.add(d);
        JComboBox<String> teacher = new JComboBox<>();
        for (Model.Teacher t : school.teachers) teacher.addItem(t.name);
        JComboBox<String> schoolClass = new JComboBox<>(school.classes.toArray(new String[0]));
        JPanel teacherTable = DesktopUi.column(), classTable = DesktopUi.column();
        // Written as a Save so it may throw, which lets safe wrap it when a combo box changes.
        DesktopUi.Save showTeacher = () -> {
            teacherTable.removeAll();
            if (teacher.getSelectedIndex() >= 0) {
                // The selected index picks the teacher because the combo box was filled in
                // school.teachers order.
                TeacherStatistics stats = new TeacherStatistics(school, school.teachers.get(teacher.getSelectedIndex()).id);
                List<Object[]> rows = new ArrayList<>();
                // One row per class and one per subject, each with its weekly sum, followed by a
                // total row over all days.
                stats.classes.forEach((name, counts) -> rows.add(statisticsRow(days, "Class", name, counts, TeacherStatistics.sum(counts))));
                stats.subjects.forEach((name, counts) -> rows.add(statisticsRow(days, "Subject", name, counts, TeacherStatistics.sum(counts))));
                rows.add(statisticsRow(days, "All", "Total", stats.daily, stats.total));
                teacherTable.add(statisticsTable(days, rows));
            }
            teacherTable.revalidate();
            teacherTable.repaint();
        };
        DesktopUi.Save showClass = () -> {
            classTable.removeAll();
            if (schoolClass.getSelectedIndex() >= 0) {
                ClassStatistics stats = new ClassStatistics(school, (String) schoolClass.getSelectedItem());
                classTable.add(DesktopUi.note(stats.allotted + " periods a week allotted • " + stats.total + " placed"));
                List<Object[]> rows = new ArrayList<>();
                // Lessons, capacity and free rows come first, then one row per teacher and per
                // subject of the class.
                rows.add(statisticsRow(days, "Day", "Lessons", stats.daily, stats.total));
                rows.add(statisticsRow(days, "Day", "Capacity", stats.capacity, stats.slots));
                rows.add(statisticsRow(days, "Day", "Free", stats.free, stats.freeTotal));
                stats.teachers.forEach((id, counts) -> rows.add(statisticsRow(days, "Teacher",
                        school.teacher(id).name, counts, TeacherStatistics.sum(counts))));
                stats.subjects.forEach((name, counts) -> rows.add(statisticsRow(days, "Subject", name, counts, TeacherStatistics.sum(counts))));
                classTable.add(statisticsTable(days, rows));
            }
            classTable.revalidate();
            classTable.repaint();
        };
        teacher.addActionListener(e -> safe(showTeacher));
        schoolClass.addActionListener(e -> safe(showClass));
        page.add(DesktopUi.row(new JLabel("Teacher"), teacher));
        page.add(teacherTable);
        page.add(DesktopUi.row(new JLabel("Class"), schoolClass));
        page.add(classTable);
        // Both tables are built once here for the combo boxes' initial selections; later
        // selections rebuild them through the listeners.
        safe(showTeacher);
        safe(showClass);
        return DesktopUi.scroll(page);
    }

    /**
     * counts is indexed by day number, and only the open days are copied: with five open days a
     * row has kind, name, five counts and the total, eight cells in all.
     */
    private static Object[] statisticsRow(List<Integer> days, String kind, String name, int[] counts, int total) {
        Object[] row = new Object[days.size() + 3];
        row[0] = kind;
        row[1] = name;
        for (int k = 0; k < days.size(); k++) row[k + 2] = counts[days.get(k)];
        row[row.length - 1] = total;
        return row;
    }

    /** A table tall enough for all its rows, so the page scrolls as a whole. */
    private static JComponent statisticsTable(List<Integer> days, List<Object[]> rows) {
        // Headers line up with statisticsRow: "By", an empty name header, one per open day, then
        // "Total".
        String[] names = new String[days.size() + 3];
        names[0] = "By";
        names[1] = "";
        for (int k = 0; k < days.size(); k++) names[k + 2] = Model.DAYS[days.get(k)];
        names[names.length - 1] = "Total";
        JTable table = DesktopUi.table(names, DesktopUi.rows(rows));
        // The viewport is exactly as tall as its rows, so the table needs no scrolling of its own.
        table.setPreferredScrollableViewportSize(new Dimension(900, table.getRowHeight() * rows.size()));
        JScrollPane pane = new JScrollPane(table) {
            // Capping the maximum height at the preferred height keeps a layout that honours
            // maximum sizes from stretching the table.
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
        };
        pane.setBorder(new EmptyBorder(0, 0, 12, 0));
        return pane;
    }

    private JComponent remindersPage() {
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("Reminders"));
        page.add(DesktopUi.note("While SchoolRoutine runs, a toast shows shortly before each period of the chosen teacher, "
                + "dated cover periods included. Closing the window keeps it running in the system tray when there is one."));
        JPanel form = DesktopUi.form();
        // Both boxes start from the saved settings; changes take effect only through Save
        // reminders.
        JCheckBox on = check("Show reminders", school.reminders), sound = check("Play a sound", school.reminderSound);
        JComboBox<String> teacher = new JComboBox<>();
        for (Model.Teacher t : school.teachers) {
            teacher.addItem(t.name);
            // The saved teacher is preselected; when no teacher matches, the combo box keeps its
            // first teacher selected, and that teacher is what a save would store.
            if (t.id.equals(school.reminderTeacher)) teacher.setSelectedIndex(teacher.getItemCount() - 1);
        }
        JTextField minutes = DesktopUi.input(school.leadMinutes);
        minutes.setColumns(5);
        DesktopUi.field(form, "Reminders", on);
        DesktopUi.field(form, "Teacher", DesktopUi.row(teacher));
        DesktopUi.field(form, "Sound", sound);
        DesktopUi.field(form, "Minutes ahead (0–60)", DesktopUi.row(minutes));
        page.add(form);
        page.add(DesktopUi.row(DesktopUi.primary("Save reminders", () -> safe(() -> {
            ensureIdle();
            Model.School next = SchoolStore.copy(school);
            next.reminders = on.isSelected();
            // An empty id stands for no teacher chosen when the list is empty.
            next.reminderTeacher = teacher.getSelectedIndex() < 0 ? "" : school.teachers.get(teacher.getSelectedIndex()).id;
            next.reminderSound = sound.isSelected();
            next.leadMinutes = DesktopUi.integer(minutes.getText(), 0, 60, "Minutes ahead");
            save(SchoolStore.copy(next));
            notifyStatus("Reminder settings saved.");
            // The reminders are told only after the new settings are saved.
            reminders.changed();
            // The page is rebuilt so the next reminder line below reflects the new settings.
            showPage("Reminders");
        })), DesktopUi.button("Test reminder", () -> reminders.test(sound.isSelected()))));
        // Computed once when the page is built, in the default time zone, skipping reminders
        // already delivered.
        NextReminder.Event next = NextReminder.find(school, System.currentTimeMillis(), TimeZone.getDefault(), reminders.delivered());
        page.add(DesktopUi.note(next == null ? "No reminder is due in the coming week." : "Next reminder: "
                + (next.provisional ? "provisional cover, " : "") + "class " + next.schoolClass + " • " + next.subject
                + ", period " + (next.period + 1) + ", " + new SimpleDateFormat("EEEE d MMMM 'at' HH:mm").format(new Date(next.start))));
        return DesktopUi.scroll(page);
    }

    private JComponent backupPage() {
        JPanel page = DesktopUi.column();
        page.add(DesktopUi.title("Backup"));
        page.add(DesktopUi.note("A JSON backup holds the whole school: setup, routine, print and reminder settings, cover plans "
                + "and their history. SchoolRoutine for Android imports the same file. Importing a backup or loading the "
                + "sample school replaces the current school."));
        page.add(DesktopUi.row(DesktopUi.primary("Export backup…", () -> safe(this::exportBackup)),
                DesktopUi.button("Import backup…", () -> safe(() -> {
                    // An open dialog needs no default name, so null is passed.
                    Path file = choose(false, "SchoolRoutine backup", "json", null);
                    if (file != null) importBackup(file);
                })),
                DesktopUi.button("Load sample school", () -> safe(() -> {
                    ensureIdle();
                    // The sample is copied before it replaces the school; importBackup makes its
                    // own ensureIdle check.
                    replaceSchool("Load the sample school?", "Replace the current school with the sample school? "
                            + "The current data is replaced; export a backup first if you need it.", SchoolStore.copy(SchoolStore.demo()));
                }))));
        page.add(DesktopUi.note("Data folder: " + directory));
        return DesktopUi.scroll(page);
    }
}
