/*
 * Starts the desktop app. A --self-test argument runs DesktopSelfTest against a folder,
 * "verification" by default, and exits with status 1 on failure. Otherwise the app needs a
 * display, sets fonts and look-and-feel, and takes an exclusive lock on desktop.lock in the data
 * folder so only one instance uses that folder. A shutdown hook releases the lock, and the main
 * window is built on the Swing event thread.
 */
package com.ixmerel.schoolroutine.desktop;

import java.awt.GraphicsEnvironment;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class DesktopMain {
    /**
     * These are static so the channel stays open, and the lock stays held, until the process
     * exits.
     */
    private static FileChannel lockChannel;
    private static FileLock instanceLock;

    public static void configureAppearance() throws Exception {
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        // Replace every default Swing font with a fixed-size Dialog font.
        for (Object key : Collections.list(UIManager.getDefaults().keys())) {
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                UIManager.put(key, new FontUIResource("Dialog",
                        java.awt.Font.PLAIN, 14));
            }
        }
    }

    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("--self-test")) {
            try {
                DesktopSelfTest.run(args.length > 1 ? Paths.get(args[1]) : Paths.get("verification"));
            } catch (Exception error) {
                error.printStackTrace();
                System.exit(1);
            }
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("A graphical desktop is required. Use --self-test for validation.");
            System.exit(2);
        }
        try {
            configureAppearance();
            Path dataDirectory = DesktopFiles.dataDirectory();
            Files.createDirectories(dataDirectory);
            lockChannel = FileChannel.open(dataDirectory.resolve("desktop.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null instead of blocking when another process holds the lock, so a
            // second launch reports this and stops.
            instanceLock = lockChannel.tryLock();
            if (instanceLock == null) {
                JOptionPane.showMessageDialog(null, "SchoolRoutine Desktop is already running for this data folder.");
                lockChannel.close();
                return;
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try { instanceLock.release(); lockChannel.close(); } catch (Exception ignored) { }
            }));
        } catch (Exception error) {
            JOptionPane.showMessageDialog(null, error.getMessage(), "Cannot start SchoolRoutine", JOptionPane.ERROR_MESSAGE);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // The first argument, when present, is passed to DesktopFrame as a path. Any failure
            // while building the window exits with status 1.
            try { new DesktopFrame(args.length > 0 ? Paths.get(args[0]) : null).setVisible(true); }
            catch (Exception error) { DesktopUi.error(null, error); System.exit(1); }
        });
    }
}
