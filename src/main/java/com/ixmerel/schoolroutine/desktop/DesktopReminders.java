/*
 * Shows desktop toast reminders shortly before school periods and records which ones were already
 * shown, so a restart doesn't repeat them. A Swing timer checks every five seconds for periods
 * today and tomorrow. Each event whose trigger time has passed but whose period hasn't started is
 * shown once. Its key goes into a set that is pruned and written atomically to
 * reminder-delivered.properties in the owner's folder. An optional tray icon reopens the window or
 * quits the app.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.NextReminder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class DesktopReminders implements AutoCloseable {
    private final DesktopFrame owner;
    private final Timer timer;
    /**
     * Keys of reminders already shown, loaded from the history file at start and written back
     * after each new delivery.
     */
    private final Set<String> sent = new LinkedHashSet<>();
    private final Path history;
    private TrayIcon tray;

    public DesktopReminders(DesktopFrame owner, Image icon) {
        this.owner = owner;
        this.history = owner.directory.resolve("reminder-delivered.properties");
        try {
            Properties history = new Properties();
            if (Files.exists(this.history)) {
                try (InputStream input = Files.newInputStream(this.history)) { history.load(input); }
            }
            // Any read failure is ignored and leaves the set empty, so reminders still inside
            // their window could be shown again.
            sent.addAll(history.stringPropertyNames());
        } catch (Exception ignored) { }
        if (SystemTray.isSupported() && icon != null) {
            try {
                PopupMenu popup = new PopupMenu();
                MenuItem open = new MenuItem("Open SchoolRoutine");
                MenuItem exit = new MenuItem("Exit");
                open.addActionListener(event -> show());
                exit.addActionListener(event -> SwingUtilities.invokeLater(owner::quit));
                popup.add(open);
                popup.add(exit);
                tray = new TrayIcon(icon, "SchoolRoutine Desktop", popup);
                tray.setImageAutoSize(true);
                tray.addActionListener(event -> show());
                SystemTray.getSystemTray().add(tray);
            } catch (Exception trayError) { tray = null; }
        }
        // Swing timers fire on the event thread, so tick can touch Swing components and the
        // owner's state directly.
        timer = new Timer(5000, event -> tick());
        timer.start();
    }

    private void show() {
        SwingUtilities.invokeLater(() -> {
            owner.setVisible(true); owner.setState(Frame.NORMAL); owner.toFront();
        });
    }

    public boolean hasTray() { return tray != null; }
    /**
     * Returns a copy, so callers can't change the delivered set.
     */
    public Set<String> delivered() { return new LinkedHashSet<>(sent); }
    /**
     * Runs a check at once instead of waiting up to five seconds for the next tick.
     */
    public void changed() { tick(); }

    public void test(boolean sound) { display("SchoolRoutine", "Test reminder. Keep SchoolRoutine running for period reminders.", sound); }

    private void display(String title, String message, boolean sound) {
        if (sound) Toolkit.getDefaultToolkit().beep();
        // Non-focusable always-on-top toast in the bottom-right corner, hidden after ten seconds.
        JWindow toast = new JWindow();
        toast.setFocusableWindowState(false);
        toast.setAlwaysOnTop(true);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesktopUi.TEAL, 2),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        panel.setBackground(Color.WHITE);
        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        panel.add(heading, BorderLayout.NORTH);
        JTextArea text = new JTextArea(message, 3, 36);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        panel.add(text, BorderLayout.CENTER);
        toast.add(panel);
        toast.pack();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For example, usable bounds of 0,0 1920×1040 and a 400×150 toast give x = 1504 and y =
        // 874. That places the toast 16 px from the bottom-right corner of the area that excludes
        // the taskbar.
        toast.setLocation(bounds.x + bounds.width - toast.getWidth() - 16,
                bounds.y + bounds.height - toast.getHeight() - 16);
        toast.setVisible(true);
        Timer hide = new Timer(10000, event -> toast.dispose());
        hide.setRepeats(false);
        hide.start();
        owner.notifyStatus(message);
    }

    private void tick() {
        if (!owner.school.reminders) return;
        long now = System.currentTimeMillis();
        for (NextReminder.Event event : events(owner.school, now)) {
            // A reminder fires only between its trigger time and the period start. With a start of
            // 09:00 and a trigger of 08:55, a tick at 08:57 shows it, and a tick at 09:00 or later
            // skips it.
            if (event.start <= now || event.trigger > now || sent.contains(event.key)) continue;
            // The key is recorded and saved before display, so a later failure can't cause a
            // repeat.
            sent.add(event.key); persist();
            display(event.provisional ? "Provisional school period" : "School period",
                    "Class " + event.schoolClass + " • " + event.subject + " at "
                            + new SimpleDateFormat("HH:mm").format(new Date(event.start)),
                    owner.school.reminderSound);
        }
    }

    static List<NextReminder.Event> events(Model.School school, long now) {
        // Seconds and milliseconds are zeroed to the current minute. Offsets 0 and 1 cover today
        // and tomorrow, and each day is a clone, so adding a day leaves the base calendar
        // unchanged.
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(now); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        List<NextReminder.Event> result = new ArrayList<>();
        for (int offset = 0; offset < 2; offset++) {
            Calendar day = (Calendar) calendar.clone(); day.add(Calendar.DATE, offset);
            result.addAll(NextReminder.onDate(school, day));
        }
        return result;
    }

    private void persist() {
        // Fourteen days in milliseconds is 1,209,600,000. The text after a key's last colon is
        // read as epoch milliseconds, and a key whose value is older than that or doesn't parse is
        // dropped.
        long oldest = System.currentTimeMillis() - 14L * 86_400_000L;
        sent.removeIf(key -> {
            try { return Long.parseLong(key.substring(key.lastIndexOf(':') + 1)) < oldest; }
            catch (Exception corrupted) { return true; }
        });
        Properties history = new Properties(); for (String key : sent) history.setProperty(key, "delivered");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            history.store(output, "Local reminders already delivered");
            DesktopFiles.atomicWrite(this.history, output.toByteArray());
        } catch (Exception error) { owner.notifyStatus("Reminder history could not be saved: " + error.getMessage()); }
    }

    @Override public void close() {
        // Stops the checks and removes the tray icon; the history file is left as it is.
        timer.stop();
        if (tray != null) SystemTray.getSystemTray().remove(tray);
    }
}
