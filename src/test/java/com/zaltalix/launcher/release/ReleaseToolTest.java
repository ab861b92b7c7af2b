/*
 * The release job: keygen, publish of a client build made by the stand-in script, and verify,
 * then the faults verify and publish must catch.
 */
package com.zaltalix.launcher.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltalix.launcher.TestReleases;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One release is published into host before all tests and shared by them. Tests that damage files
 * publish their own copy instead.
 */
class ReleaseToolTest {
    @TempDir static Path dir;
    static TestReleases release;
    static Path host;

    @BeforeAll
    static void publish() throws Exception {
        release = new TestReleases(dir, "1.0.0");
        host = dir.resolve("host");
        // run returns the process exit code: 0 on success.
        assertEquals(0, ReleaseTool.run(release.publishArgs(host)));
    }

    /**
     * Prints to System.out and returns only the exit code; publishedReleaseVerifies captures the
     * output instead.
     */
    private static int verify(Path host, Path publicKey) {
        return new ReleaseTool(System.out).execute(new String[] {"verify", "--host", host.toString(),
                "--public-key", publicKey.toString()});
    }

    @Test
    void publishedReleaseVerifies() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = new ReleaseTool(new PrintStream(out)).execute(new String[] {"verify", "--host", host.toString(),
                "--public-key", release.publicKey.toString()});
        assertEquals(0, code);
        // The output line is the only place the blob count shows up; this publish yields four.
        assertTrue(out.toString().contains("signature OK, 4 blobs OK"), out.toString());
    }

    @Test
    void verifyRefusesAChangedBlobAndAnotherKey() throws Exception {
        Path copy = dir.resolve("changed");
        // A separate copy, so flipping a byte below cannot break host for the other tests.
        assertEquals(0, ReleaseTool.run(release.publishArgs(copy)));
        TestReleases other = new TestReleases(dir.resolve("other"), "1.0.0");
        // The same release checked against another fixture's public key fails with code 1.
        assertEquals(1, verify(copy, other.publicKey));

        try (Stream<Path> blobs = Files.list(copy.resolve("blobs"))) {
            // Takes whichever blob is listed first. Flipping one bit of any blob changes its hash,
            // so verify must fail.
            Path blob = blobs.findFirst().orElseThrow();
            byte[] bytes = Files.readAllBytes(blob);
            bytes[0] ^= 1;
            Files.write(blob, bytes);
        }
        assertEquals(1, verify(copy, release.publicKey));
    }

    @Test
    void publishRefusesAForeignKeyAnOldSequenceAndAMinimumAboveTheLauncher() throws Exception {
        TestReleases other = new TestReleases(dir.resolve("foreign"), "1.0.0");
        String[] mismatched = release.publishArgs(dir.resolve("mismatched"));
        // Swaps only the value after --public-key, so it no longer matches the private key;
        // publish refuses with code 1.
        mismatched[List.of(mismatched).indexOf("--public-key") + 1] = other.publicKey.toString();
        assertEquals(1, ReleaseTool.run(mismatched));

        // Republishing into the already published host with --sequence 5 is refused with code 2,
        // not the 1 given for a key mismatch.
        assertEquals(2, ReleaseTool.run(release.publishArgs(host, "--sequence", "5")));

        // Without a new launcher jar the previous launcher 1.0.0 stays, so 2.0.0 can't be its minimum.
        List<String> keepJar = new ArrayList<>(List.of(release.publishArgs(host, "--launcher-minimum", "2.0.0")));
        // Removes both the --launcher-jar flag and the path after it.
        keepJar.subList(keepJar.indexOf("--launcher-jar"), keepJar.indexOf("--launcher-jar") + 2).clear();
        assertEquals(2, ReleaseTool.run(keepJar.toArray(String[]::new)));
    }
}
