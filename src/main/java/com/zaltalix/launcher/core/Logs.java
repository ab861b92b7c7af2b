/*
 * Sends the launcher's java.util.logging output to launcher.log in the logs folder as well as to
 * the console, and rotates log files so that a few older copies are kept as file.1, file.2 and
 * so on.
 */
package com.zaltalix.launcher.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/** The launcher's log files. */
public final class Logs {

    /** A launcher log past this size is rotated at the next start. */
    private static final long ROTATE_BYTES = 1024 * 1024;

    private Logs() {}

    /** Adds launcher.log in logsDir to the root logger; never throws. */
    public static void install(Path logsDir) {
        try {
            Files.createDirectories(logsDir);
            Path file = logsDir.resolve("launcher.log");
            if (Files.isRegularFile(file) && Files.size(file) > ROTATE_BYTES) {
                rotate(file, 3);
            }
            Handler handler = new StreamHandler(Files.newOutputStream(file,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND), new SimpleFormatter()) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }
            };
            Logger.getLogger("").addHandler(handler);
        } catch (IOException | RuntimeException e) {
            System.err.println("Logging to " + logsDir + " is unavailable: " + e);
        }
    }

    /** file becomes file.1, file.1 becomes file.2, and so on up to keep old copies; best effort. */
    public static void rotate(Path file, int keep) {
        try {
            for (int i = keep - 1; i >= 1; i--) {
                Path older = file.resolveSibling(file.getFileName() + "." + i);
                if (Files.exists(older)) {
                    Files.move(older, file.resolveSibling(file.getFileName() + "." + (i + 1)),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (keep >= 1 && Files.exists(file)) {
                Files.move(file, file.resolveSibling(file.getFileName() + ".1"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("Could not rotate " + file + ": " + e);
        }
    }
}
