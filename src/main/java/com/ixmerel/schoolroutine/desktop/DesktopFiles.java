/*
 * Resolves where the desktop app keeps its data, and writes files so a reader sees either the old
 * content or the new content, never a partial write. Bytes go to a temporary file in the
 * destination's own folder and are forced to disk. The temporary file is then moved over the
 * target, and it is removed if any step fails.
 */
package com.ixmerel.schoolroutine.desktop;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class DesktopFiles {
    private DesktopFiles() { }

    /**
     * The order of precedence is a non-blank schoolroutine.dataDir property, then LOCALAPPDATA on
     * Windows, then a dot-folder in the user's home. The directory is not created here.
     */
    public static Path dataDirectory() {
        String override = System.getProperty("schoolroutine.dataDir");
        if (override != null && !override.trim().isEmpty()) return Paths.get(override).toAbsolutePath();
        String local = System.getenv("LOCALAPPDATA");
        if (System.getProperty("os.name", "").toLowerCase().contains("win") && local != null) {
            return Paths.get(local, "IxmeRel", "SchoolRoutine");
        }
        return Paths.get(System.getProperty("user.home"), ".schoolroutine-desktop");
    }

    public static void atomicWrite(Path destination, byte[] bytes) throws IOException {
        Path target = destination.toAbsolutePath();
        Path parent = target.getParent();
        Files.createDirectories(parent);
        // The temporary file is created in the target's own folder so the later move stays on one
        // file system, where an atomic rename is possible.
        Path temp = Files.createTempFile(parent, "routine-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notSupported) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temp);
        }
    }
}
