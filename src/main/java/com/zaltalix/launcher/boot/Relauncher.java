/*
 * Starts the launcher again on a provided Java runtime. self finds the jar or classes folder a
 * class was loaded from, which becomes the new process's class path. start runs the runtime's
 * windowed java with -Dzaltalix.bootstrapped=1, a cleaned environment and its console output
 * captured in a file, then watches it for a short while: an early non-zero exit is a failure
 * quoting the start of that output, anything else counts as started. cleanEnvironment removes the
 * variables that would inject options, a class path or a Java home into a child Java.
 */
package com.zaltalix.launcher.boot;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Relaunches this program on another Java runtime. */
public final class Relauncher {

    /** Environment variables a child Java must not inherit. */
    private static final List<String> JAVA_VARIABLES = Arrays.asList(
            "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS", "CLASSPATH", "JAVA_HOME");

    /** How much of the captured output a failed start quotes. */
    private static final int QUOTE_CHARS = 600;

    private Relauncher() {}

    /** The jar, or classes folder, the class was loaded from. */
    public static Path self(Class<?> type) throws IOException {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        if (location == null) throw new IOException("Cannot tell where " + type.getName() + " was loaded from");
        try {
            return Paths.get(location.toURI());
        } catch (URISyntaxException | RuntimeException e) {
            throw new IOException("Cannot use " + location + " as a class path", e);
        }
    }

    /**
     * Starts mainClass from self on the runtime at javaHome, then waits up to surviveMillis. An
     * exit with a non-zero code within that time is an IOException; otherwise it has started.
     */
    public static void start(Platform platform, Path javaHome, Path self, String mainClass,
            String[] args, Path capturedOutput, long surviveMillis, BootLog log) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(platform.javaExecutable(javaHome, true).toString());
        command.add("-Dzaltalix.bootstrapped=1");
        command.add("-cp");
        command.add(self.toString());
        command.add(mainClass);
        command.addAll(Arrays.asList(args));

        ProcessBuilder builder = new ProcessBuilder(command);
        cleanEnvironment(builder.environment());
        Files.createDirectories(capturedOutput.toAbsolutePath().getParent());
        builder.redirectErrorStream(true).redirectOutput(capturedOutput.toFile());
        log.line("Starting " + command + ", output to " + capturedOutput);
        Process process = builder.start();
        try {
            if (!process.waitFor(surviveMillis, TimeUnit.MILLISECONDS)) {
                log.line("Started; still running after " + surviveMillis + " ms");
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        int code = process.exitValue();
        if (code != 0) {
            throw new IOException("Java " + JavaProvisioner.MAJOR + " stopped at once (exit " + code
                    + "): " + quote(capturedOutput));
        }
        log.line("Started; it has already finished with exit 0");
    }

    /** The start of the captured output, or a note that there was none. */
    private static String quote(Path capturedOutput) throws IOException {
        String text = new String(Files.readAllBytes(capturedOutput), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return "no output";
        return text.length() > QUOTE_CHARS ? text.substring(0, QUOTE_CHARS) + "\u2026" : text;
    }

    /** Removes the Java variables, their names compared ignoring case. */
    public static void cleanEnvironment(Map<String, String> environment) {
        Iterator<String> names = environment.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            for (String variable : JAVA_VARIABLES) {
                if (variable.equalsIgnoreCase(name)) {
                    names.remove();
                    break;
                }
            }
        }
    }
}
