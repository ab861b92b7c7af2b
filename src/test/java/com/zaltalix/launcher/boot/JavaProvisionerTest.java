/*
 * Provisions a made-up Java 21 through JavaProvisioner.provision against the Adoptium stand-in,
 * run as a subprocess on 127.0.0.1 serving a small tar.gz runtime made here: a good download is
 * installed once and reused, and a download whose checksum differs from the listing installs
 * nothing. Needs Linux or macOS (shell scripts, tar).
 */
package com.zaltalix.launcher.boot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets its own temp folder, archive and standIn process, because serveARuntime runs
 * before every test and stopStandIn after it, so nothing carries over between tests.
 */
class JavaProvisionerTest {
    @TempDir
    Path temp;
    /**
     * The tar.gz this class builds and serves; the checksum test rewrites its bytes in place while
     * a download is starting.
     */
    private Path archive;
    private Process standIn;
    /**
     * Base address of the standIn server, taken from its first output line; it is handed to
     * JavaProvisioner as the place to fetch the runtime from.
     */
    private String api;

    @BeforeEach
    void serveARuntime() throws Exception {
        Path runtimes = temp.resolve("runtime");
        // The runtime folder is named jdk-21.0.5-jre, and FakeJava gives it a bin/java that
        // answers -version and otherwise exits 0.
        FakeJava.make(runtimes.resolve("jdk-21.0.5-jre"), "exit 0");
        Path archives = Files.createDirectories(temp.resolve("archives"));
        archive = archives.resolve("jre_x64_linux_21.0.5.tar.gz");
        // With -C the archive entries start at jdk-21.0.5-jre rather than at the absolute temp
        // path, so the archive unpacks into that single folder.
        Process tar = new ProcessBuilder("tar", "-czf", archive.toString(),
                "-C", runtimes.toString(), "jdk-21.0.5-jre").inheritIO().start();
        assertEquals(0, tar.waitFor());

        // Runs the source file directly with the JVM that runs the tests. redirectErrorStream
        // merges stderr into stdout so the startup line can be read from one stream.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs/adoptium/AdoptiumStandIn.java").toAbsolutePath().toString(),
                archives.toString(), "0").redirectErrorStream(true).start();
        // readLine blocks until the process prints its first line or closes its output. The
        // address is only known once that line arrives.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
        assertTrue(line != null && line.contains(" on http://127.0.0.1:"), "stand-in said: " + line);
        api = line.substring(line.indexOf(" on ") + 4);
    }

    @AfterEach
    void stopStandIn() throws InterruptedException {
        // The first test already calls stopStandIn itself. Calling destroy again on a process that
        // has exited has no effect, and waitFor then returns at once.
        standIn.destroy();
        standIn.waitFor();
    }

    private JavaProvisioner provisioner() {
        // The platform is fixed to linux and x64, matching the name of the archive served here,
        // whatever the host is. The data folder sits inside the per-test temp folder.
        JavaProvisioner provisioner = new JavaProvisioner(
                new Platform("linux", "x64", temp.resolve("data")), api, new BootLog(null));
        // Lowered to 1 so the small archive made here is not held below the provisioner's size
        // floor.
        provisioner.minSize = 1;
        return provisioner;
    }

    @Test
    void installsOnceAndThenReusesTheRuntime() throws Exception {
        JavaProvisioner provisioner = provisioner();
        CountingUi first = new CountingUi();
        Path home = provisioner.provision(first);
        assertEquals(home, provisioner.ready());
        // The last byte count reported must equal the archive's size, so progress was reported up
        // to the whole file.
        assertEquals(Files.size(archive), first.done);

        // With the server stopped, any new download would fail. A second provision that succeeds
        // must therefore reuse what the first one installed.
        stopStandIn();
        CountingUi second = new CountingUi();
        assertEquals(home, provisioner.provision(second));
        // No byte count is ever reported the second time, so done keeps its starting value of 0.
        assertEquals(0, second.done);
    }

    @Test
    void aDownloadNotMatchingTheListedChecksumInstallsNothing() throws Exception {
        JavaProvisioner provisioner = provisioner();
        // The stand-in has listed the archive by the time the download starts; changing one byte
        // then keeps its size and changes its checksum.
        CountingUi ui = new CountingUi() {
            @Override
            public void stage(String text) {
                // Only the stage whose text starts with "Downloading" tampers with the archive;
                // all other stages pass through untouched.
                if (!text.startsWith("Downloading")) return;
                try {
                    byte[] bytes = Files.readAllBytes(archive);
                    // XOR 1 flips the lowest bit of the middle byte. With 300 bytes that is index
                    // 150: the value changes but the length does not.
                    bytes[bytes.length / 2] ^= 1;
                    Files.write(archive, bytes);
                } catch (IOException e) {
                    // stage cannot throw a checked IOException, so the failure is wrapped to fail
                    // the test.
                    throw new AssertionError(e);
                }
            }
        };
        IOException failure = assertThrows(IOException.class, () -> provisioner.provision(ui));
        assertTrue(failure.getMessage().contains("checksum"), failure.getMessage());
        // After the failure no runtime counts as ready, and the check below finds no leftover
        // folder with the tested prefix in javaDir.
        assertNull(provisioner.ready());
        try (Stream<Path> left = Files.list(provisioner.javaDir())) {
            assertFalse(left.anyMatch(p -> p.getFileName().toString().startsWith("temurin")));
        }
    }

    /** Remembers the last byte count reported. */
    static class CountingUi implements JavaProvisioner.Ui {
        /**
         * Holds the latest done value passed to bytes; the total is ignored.
         */
        long done;

        @Override
        public void stage(String text) {}

        @Override
        public void bytes(long done, long total) {
            this.done = done;
        }

        @Override
        public boolean cancelled() {
            // Never asks to cancel, so provisioning runs until it succeeds or throws.
            return false;
        }
    }
}
