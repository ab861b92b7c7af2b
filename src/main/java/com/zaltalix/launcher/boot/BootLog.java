/*
 * Writes bootstrap progress lines to stderr and, optionally, to a file that is rotated by size.
 * Each call opens and closes the file, so no handle is held and the instance needs no closing.
 */
package com.zaltalix.launcher.boot;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The bootstrap's log: every line goes to stderr and, when a file is given,
 * is appended to it with a timestamp.
 */
public final class BootLog {

    private final Path file;

    public BootLog(Path file) {
        this.file = file;
    }

    /** One line, timestamped, written by open-append-close every time. */
    public synchronized void line(String text) {
        System.err.println("[ZALTALIX] " + text);
        // A null file gives a log that writes only to stderr.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Keep one previous file once this one passes 256 KiB.
            if (Files.isRegularFile(file) && Files.size(file) > 256 * 1024) {
                // The rotated copy takes the file name plus ".1" and replaces any older copy, so
                // at most two files exist. The size check runs before writing, so a file can pass
                // 256 KiB by one line.
                Files.move(file, file.resolveSibling(file.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            try (Writer out = Files.newBufferedWriter(file,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date()) + "  " + text + System.lineSeparator());
            }
        } catch (IOException | RuntimeException ignored) {
            // Logging failures never stop the bootstrap.
        }
    }

    public Path file() {
        return file;
    }
}
