/*
 * Utilities for a Java home: locating its java binary, reading the major version its release file
 * declares, scrubbing Java-related environment variables from a child process, and a Probe that
 * actually runs the binary. The probe cross-checks the release file against the output of java
 * -version. A runtime whose declared and actual versions disagree is rejected with an IOException.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Versions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for a Java runtime home. The system probe runs {@code java -version} and requires its
 * reported major version to match the one in the runtime's release file.
 */
public final class JavaRuntime {
    private JavaRuntime() {}

    public static Path executable(Path home, boolean windows, boolean windowed) {
        // windowed picks javaw.exe, which opens no console window on Windows. Other platforms
        // always use "java".
        return home.resolve("bin").resolve(windows ? windowed ? "javaw.exe" : "java.exe" : "java");
    }

    public static int releaseFileMajor(Path home) throws IOException {
        Path release = home.resolve("release");
        if (!Files.isRegularFile(release)) {
            throw new IOException("The Java runtime has no release file.");
        }
        try {
            // A parse failure from Versions arrives as IllegalArgumentException and is rewrapped,
            // so callers handle only IOException.
            return Versions.javaMajor(Versions.javaVersionFromReleaseFile(Files.readString(release, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("The Java runtime's release file is unreadable: " + invalid.getMessage());
        }
    }

    public static void cleanEnvironment(ProcessBuilder builder) {
        // Names are matched case-insensitively because Windows environment names are
        // case-insensitive. These variables would otherwise inject JVM options or alter the
        // classpath or Java home of the child process.
        builder.environment().keySet().removeIf(k -> k.equalsIgnoreCase("JAVA_TOOL_OPTIONS")
                || k.equalsIgnoreCase("_JAVA_OPTIONS")
                || k.equalsIgnoreCase("JDK_JAVA_OPTIONS")
                || k.equalsIgnoreCase("CLASSPATH")
                || k.equalsIgnoreCase("JAVA_HOME"));
    }

    /**
     * Returns the major version of a runtime home, or throws when that version cannot be
     * established.
     */
    @FunctionalInterface public interface Probe { int majorVersion(Path home) throws IOException; }

    public static Probe systemProbe(boolean windows) {
        return home -> {
            // Reading the release file first fails fast on a home whose release file is missing or
            // bad, before any process starts.
            int declared = releaseFileMajor(home);
            Path javaBin = executable(home, windows, false);
            if (!Files.isRegularFile(javaBin)) {
                throw new IOException("The Java runtime is missing " + home.relativize(javaBin));
            }
            // Output goes to a temporary file rather than a pipe, so the child cannot stall on a
            // full pipe while waitFor waits. The finally block deletes the file.
            Path log = Files.createTempFile("hn-java-version", ".txt");
            Process process = null;
            String output;
            try {
                ProcessBuilder builder = new ProcessBuilder(javaBin.toString(), "-version")
                        .redirectErrorStream(true).redirectOutput(log.toFile());
                cleanEnvironment(builder);
                process = builder.start();
                // A run longer than 30 seconds becomes an IOException, and the finally block then
                // kills the process.
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    throw new IOException("java -version did not finish.");
                }
                output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            } finally {
                // The process is still alive only after a timeout or an interrupt.
                if (process != null && process.isAlive()) {
                    process.destroyForcibly();
                }
                Files.deleteIfExists(log);
            }
            // Reached only when waitFor returned true, so process is non-null and has already
            // exited.
            if (process.exitValue() != 0) {
                throw new IOException("java -version failed with exit code " + process.exitValue());
            }
            int actual;
            try {
                actual = Versions.javaMajor(Versions.javaVersionFromCommandOutput(output));
            } catch (IllegalArgumentException e) {
                throw new IOException("Could not read the Java version: " + e.getMessage());
            }
            // Example: a release file that says 21 while java -version reports 17 fails here.
            if (actual != declared) {
                throw new IOException("Java runtime reports version " + actual
                        + " but its release file says " + declared);
            }
            return actual;
        };
    }
}
