/*
 * Starts a made-up runtime through Relauncher.start: the child gets the bootstrapped flag, the
 * class path, the main class and the arguments, and a child that fails at once fails the start.
 * Needs Linux or macOS (shell scripts).
 */
package com.zaltalix.launcher.boot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelauncherTest {
    @TempDir
    Path temp;

    private void start(Path home, String... args) throws IOException {
        Relauncher.start(new Platform("linux", "x64", temp), home, temp.resolve("launcher.jar"),
                "com.zaltalix.launcher.Bootstrap", args, temp.resolve("logs").resolve("console.log"),
                10_000, new BootLog(null));
    }

    @Test
    void theChildGetsTheFlagClassPathMainClassAndArguments() throws Exception {
        Path seen = temp.resolve("args.txt");
        start(FakeJava.make(temp.resolve("jre"), "printf '%s\\n' \"$@\" > '" + seen + "'"),
                "--demo", "two words");
        assertEquals(List.of("-Dzaltalix.bootstrapped=1", "-cp", temp.resolve("launcher.jar").toString(),
                "com.zaltalix.launcher.Bootstrap", "--demo", "two words"), Files.readAllLines(seen));
    }

    @Test
    void aChildThatFailsAtOnceFailsTheStart() throws Exception {
        Path home = FakeJava.make(temp.resolve("jre"),
                "echo 'Error: Could not find or load main class' >&2\nexit 1");
        IOException failure = assertThrows(IOException.class, () -> start(home));
        assertTrue(failure.getMessage().contains("Could not find or load main class"), failure.getMessage());
    }
}
