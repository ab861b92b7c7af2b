/*
 * Installs a Java runtime archive in stages. It extracts into a uniquely named staging directory
 * beside the target and, on non-Windows systems, sets executable bits. It then checks that the JVM
 * exists and is new enough, writes a marker listing every file, and only after that swaps the
 * staging directory into the runtime's place. If any step throws, the installed runtime is left as
 * it was and the staging directory is deleted. verifyFiles reads such a marker back to confirm
 * that a runtime directory is complete.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Zips;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/** Installs a downloaded runtime archive into place. */
final class RuntimeInstaller {

    /**
     * Marks a directory as a fully installed runtime. The marker records the archive digest,
     * the Java major version and the size and SHA-256 of every extracted regular file.
     */
    static final String MARKER = ".hn-runtime";

    /**
     * Limits handed to Zips.extract; 1L << 30 is 1 GiB.
     */
    private static final Zips.Limits LIMITS = new Zips.Limits(30_000, 1L << 30);

    private final InstallLayout layout;
    private final boolean windows;
    private final JavaRuntime.Probe probe;

    RuntimeInstaller(InstallLayout layout, boolean windows, JavaRuntime.Probe probe) {
        this.layout = layout;
        this.windows = windows;
        this.probe = probe;
    }

    /**
     * Extracts a verified runtime archive into a staging directory, checks that the resulting JVM
     * starts and is new enough, and only then replaces the installed runtime.
     */
    void install(Manifest.Runtime runtime, Path archive) throws IOException {
        Path target = layout.runtimeDir(runtime.id());
        // The random suffix keeps leftover or concurrent staging directories from colliding, and
        // keeping it in the target's parent directory lets the final step be a rename.
        Path staging = target.resolveSibling(runtime.id() + ".staging-" + UUID.randomUUID());
        try {
            Zips.extract(archive, staging, LIMITS);
            if (!windows) markExecutable(staging);

            Path java = JavaRuntime.executable(staging, windows, true);
            if (!Files.isRegularFile(java)) {
                throw new IOException("The Java runtime archive has no "
                        + (windows ? "bin\\javaw.exe" : "bin/java"));
            }
            // The effective version is the lower of what the archive's `release` file declares
            // and what the executed JVM reports.
            int declared = JavaRuntime.releaseFileMajor(staging);
            int actual;
            try {
                actual = probe.majorVersion(staging);
            } catch (IOException broken) {
                throw new RuntimeVersionException("The downloaded Java runtime does not start ("
                        + broken.getMessage() + ").");
            }
            // Taking the lower value means neither the release file nor the probe can pass the
            // check alone: a declared 21 with a probed 17 gives 17, which fails a requirement of
            // 21.
            int major = Math.min(declared, actual);
            if (major < runtime.javaMajor()) {
                throw new RuntimeVersionException("The downloaded Java runtime is Java " + major
                        + "; ZALTALIX needs Java " + runtime.javaMajor()
                        + " or newer. Please report this release to the ZALTALIX team.");
            }

            // The marker is written inside staging before the swap, so a runtime placed by this
            // method already carries it when it appears at the target.
            Fs.writeAtomic(staging.resolve(MARKER), marker(staging, runtime.blob().sha256(), major));

            // The old runtime is renamed aside before it is deleted, so a runtime that is still in
            // use fails at the rename, before any of its files are removed.
            Path old = null;
            if (Files.exists(target)) {
                old = target.resolveSibling(runtime.id() + ".old-" + UUID.randomUUID());
                try {
                    Fs.rename(target, old);
                } catch (IOException inUse) {
                    // A failed rename is taken to mean the runtime is still in use.
                    throw new InUseException(
                            "The game's Java runtime is in use. Close ZALTALIX and try again.", inUse);
                }
            }
            // If the new runtime can't take its place, the old one goes back before it is deleted.
            Fs.swapIn(staging, target, old);
        } finally {
            // This also runs on success, but after the final rename staging no longer exists, so
            // in practice it only cleans up failed attempts.
            if (Files.exists(staging)) Fs.deleteTree(staging);
        }
    }

    /** Marks every file in a `bin` directory and every `jspawnhelper` executable. */
    private static void markExecutable(Path home) throws IOException {
        try (Stream<Path> files = Files.walk(home)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = file.getFileName().toString();
                // A file counts as executable when its parent directory is named bin or the file
                // itself is named jspawnhelper.
                boolean executable = file.getParent().getFileName().toString().equals("bin")
                        || name.equals("jspawnhelper");
                if (executable) file.toFile().setExecutable(true);
            }
        }
    }

    private static String marker(Path home, String blobSha, int major) throws IOException {
        // The marker layout is the archive SHA-256 on line one, the Java major on line two, then
        // one line per file giving hash, size and path relative to home with forward slashes,
        // sorted by path.
        StringBuilder text = new StringBuilder(blobSha).append('\n').append(major).append('\n');
        try (Stream<Path> files = Files.walk(home)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                text.append(Hashes.sha256(file)).append(' ')
                        .append(Files.size(file)).append(' ')
                        .append(home.relativize(file).toString().replace('\\', '/')).append('\n');
            }
        }
        return text.toString();
    }

    /** `true` iff `home` is the complete runtime described by `marker`. */
    static boolean verifyFiles(Path home, String marker) {
        List<String> lines = marker.lines().toList();
        if (lines.size() < 3) return false;
        try {
            // The first two header lines are skipped; a marker with no file lines is rejected by
            // the size check above.
            for (String line : lines.subList(2, lines.size())) {
                String[] parts = line.split(" ", 3);
                if (parts.length != 3) return false;
                Path file = Fs.within(home, parts[2]);
                // Any IOException from Fs.within or Hashes.verify, or a size that does not parse,
                // makes the whole check return false.
                Hashes.verify(file, parts[0], Long.parseLong(parts[1]));
            }
            return true;
        } catch (IOException | NumberFormatException ignored) {
            return false;
        }
    }

    /** The archive does not contain a runtime that can play the current client. */
    static final class RuntimeVersionException extends PlayerFacingException {

        /**
         * Thrown when the staged JVM fails to start or reports a major version below the
         * manifest's requirement; its message reaches the player through PlayerFacingException.
         */
        RuntimeVersionException(String message) {
            super(message);
        }
    }
}
