/*
 * Starts the installed client from a LaunchSpec and lets callers read its log back and wait for it
 * to exit. start rotates the log before each launch, then appends the new run's combined output to
 * it. readLog returns the tail of that file, and exitWithin gives a bounded wait, so a caller can
 * pair an early exit code with the log text.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Logs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.concurrent.TimeUnit;

/**
 * Starts the client directly, with its output and errors appended to a rotated log file and its
 * input taken from the null device.
 */
public final class ClientProcess {
    private ClientProcess() {}

    /** Launches the client with its working directory and a log it owns. */
    public static Process start(LaunchSpec spec, Path logFile) throws IOException {
        Files.createDirectories(logFile.getParent());
        // Rotation runs before the redirect opens the file for appending, so the file is never
        // rotated while the new process is writing to it. The 3 is the count passed to
        // Logs.rotate.
        Logs.rotate(logFile, 3);
        // Standard error is merged into the same file. Input comes from the null device, so the
        // client reads end-of-input instead of waiting on a pipe that nobody writes to.
        ProcessBuilder builder = new ProcessBuilder(spec.command())
                .directory(spec.workingDirectory().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                .redirectInput(ProcessBuilder.Redirect.from(
                        new File(System.getProperty("os.name", "").startsWith("Windows") ? "NUL" : "/dev/null")));
        // Removes inherited Java option and classpath variables so the player's environment cannot
        // change the client's JVM flags.
        JavaRuntime.cleanEnvironment(builder);
        return builder.start();
    }

    /** The last 64 KiB of the client's log, or an empty string when it cannot be read. Never throws. */
    public static String readLog(Path logFile) {
        try {
            byte[] all = Files.readAllBytes(logFile);
            // Example: a 100,000-byte log starts reading at offset 34,464. A cut at a byte offset
            // can split a multi-byte UTF-8 character, and the decoder replaces that fragment
            // instead of failing.
            int from = Math.max(0, all.length - 65536);
            return new String(all, from, all.length - from, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Waits up to the given time for the process to exit; empty if it is still running. */
    public static OptionalInt exitWithin(Process process, long millis) throws InterruptedException {
        // exitValue is called only after waitFor reports that the process exited, so it cannot
        // throw IllegalThreadStateException.
        return process.waitFor(millis, TimeUnit.MILLISECONDS)
                ? OptionalInt.of(process.exitValue()) : OptionalInt.empty();
    }
}
