/*
 * Builds an InstallSnapshot by comparing what is on disk with a manifest, without changing
 * anything. inspect first gathers verified client files, keyed by SHA-256, from the manifest's
 * release directory and from releases named by the current and previous pointers, so copies
 * already present under an older release can be reused. It then checks, in turn, the release
 * directory, the pointer and properties files, the managed runtime, the cache and the launcher
 * jar. The shallow mode trusts a release marker for file contents, while deep hashes every file.
 * Read failures become false or null answers rather than exceptions.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.InstallLayout;
import com.zaltalix.launcher.core.Manifest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the installed state from disk and compares it with a manifest: which client files are
 * already present, whether the release, pointers, runtime, cache and launcher jar are current.
 *
 * <p>Files are matched by size and then either by a full SHA-256 (deep) or by the release marker.
 */
final class Inspector {
    private static final Logger LOG = Logger.getLogger(Inspector.class.getName());

    private final InstallLayout layout;
    /**
     * Selects the Windows executable names when locating the runtime's java binary.
     */
    private final boolean windows;
    /**
     * Opens the client's cache installer from a chosen client jar for the cache check.
     */
    private final CacheActivator.Factory caches;
    /** A runtime provided by the host, or null when the launcher manages its own. */
    private final Path hostRuntime;

    Inspector(InstallLayout layout, boolean windows, CacheActivator.Factory caches) {
        this(layout, windows, caches, null);
    }

    Inspector(InstallLayout layout, boolean windows, CacheActivator.Factory caches, Path hostRuntime) {
        this.layout = layout;
        this.windows = windows;
        this.caches = caches;
        this.hostRuntime = hostRuntime;
    }

    /**
     * Takes a snapshot of the install: verified client files from the manifest's release and any
     * release a pointer still names, plus the state of pointers, runtime, cache and launcher jar.
     */
    InstallSnapshot inspect(Manifest m, String desiredPointer, String desiredProperties,
            boolean deep) {
        // Keyed by SHA-256, so manifest entries with identical content share one path, and the
        // first directory that verifies a file wins.
        Map<String, Path> local = new HashMap<>();
        // The manifest's own release comes first in the iteration, so a file found there is
        // preferred over a copy in an older release.
        for (Path dir : candidateReleaseDirs(m)) {
            collectVerified(dir, m, deep, local);
        }
        boolean releaseComplete = releaseComplete(m, local);
        // Compares the whole file text, so any difference, even whitespace, marks the pointer as
        // not current. A missing or oversized file reads as null and never matches.
        boolean pointer = desiredPointer.equals(readSmall(layout.clientRelease()));
        boolean properties = desiredProperties.equals(readSmall(layout.clientProperties()));
        boolean runtime = runtimeReady(m, deep);
        String cacheVersion = readSmall(layout.cacheVersionFile());
        // Runs after file collection so it can use a verified client jar found in any candidate
        // release.
        Boolean usable = cacheUsable(m, local);
        // The jar's location is derived from its expected hash.
        Path jar = layout.launcherJar(m.launcher().jar().sha256());
        boolean launcherJar = verifies(jar, m.launcher().jar());
        return new InstallSnapshot(local, releaseComplete, pointer, properties, runtime,
                cacheVersion == null ? null : cacheVersion.strip(), usable, launcherJar);
    }

    /** The manifest's release plus the releases the current and previous pointers name, when the
     *  names are valid release names. */
    private Set<Path> candidateReleaseDirs(Manifest m) {
        // LinkedHashSet drops the duplicate when a pointer names the manifest's release, and keeps
        // the insertion order that gives that release priority.
        Set<Path> dirs = new LinkedHashSet<>();
        dirs.add(layout.releaseDir(m.client().release()));
        for (Path pointer : new Path[] {layout.clientRelease(), layout.previousClientRelease()}) {
            // Pointer files are properties files whose "libraries" key holds a release name.
            String release = pointerValue(pointer, "libraries");
            // Only values matching RELEASE_NAME are turned into directories; other values are
            // ignored.
            if (release != null && Manifest.RELEASE_NAME.matcher(release).matches()) {
                dirs.add(layout.releaseDir(release));
            }
        }
        return dirs;
    }

    /** Adds each manifest file found in the directory with the right size and either the right hash
     *  (deep) or a matching release marker entry. Only files the manifest names are considered. */
    private static void collectVerified(Path dir, Manifest m, boolean deep, Map<String, Path> into) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Maps file names to the blob recorded for this release; it is consulted only in the
        // shallow mode.
        Map<String, Manifest.Blob> marker = ReleaseMarker.read(dir);
        for (Manifest.ClientFile f : m.client().files()) {
            // Skips content already verified in an earlier directory.
            if (into.containsKey(f.blob().sha256())) {
                continue;
            }
            Path file = dir.resolve(f.name());
            try {
                // The size comparison is a cheap filter that runs before hashing or the marker
                // lookup.
                if (Files.isRegularFile(file) && Files.size(file) == f.blob().size()) {
                    boolean ok = deep
                            ? Hashes.sha256(file).equals(f.blob().sha256())
                            : f.blob().equals(marker.get(f.name()));
                    if (ok) {
                        into.put(f.blob().sha256(), file);
                    }
                }
            } catch (IOException unreadable) {
                LOG.fine("Skipping unreadable " + file + ": " + unreadable.getMessage());
            }
        }
    }

    private boolean releaseComplete(Manifest m, Map<String, Path> local) {
        Path dir = layout.releaseDir(m.client().release());
        // The .hn-release file marks a finished install. Without it the directory is treated as
        // incomplete.
        if (!Files.isRegularFile(dir.resolve(ReleaseMarker.FILE))) {
            return false;
        }
        for (Manifest.ClientFile f : m.client().files()) {
            Path file = local.get(f.blob().sha256());
            // Each file must be verified inside this very directory; a copy verified in an older
            // release does not count.
            if (file == null || !file.equals(dir.resolve(f.name()))) {
                return false;
            }
        }
        // The directory may hold no jars beyond the manifest's: the classpath wildcard would load them.
        try (Stream<Path> files = Files.list(dir)) {
            Set<String> jars = files.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .collect(Collectors.toSet());
            // Every manifest file was just found in this directory, so equal counts mean no extra
            // jars, provided the manifest names only distinct .jar files. Example: three manifest
            // jars plus one stray jar gives 4 against 3, so the release is incomplete.
            return jars.size() == m.client().files().size();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The managed runtime is ready when its marker names the manifest's runtime digest, the
     * executable exists and its release file reports a new enough Java; a deep check also verifies
     * its files.
     */
    boolean runtimeReady(Manifest m, boolean deep) {
        if (hostRuntime != null) {
            // A host-provided runtime is used as it is.
            return true;
        }
        Path home = layout.runtimeDir(m.runtime().id());
        try {
            // The marker is only read when it is small.
            Path markerFile = home.resolve(RuntimeInstaller.MARKER);
            // The cap is 4 MiB (4,194,304 bytes). A larger marker is treated as missing, and the
            // runtime as not ready.
            String marker = Files.isRegularFile(markerFile)
                    && Files.size(markerFile) < 4_194_304L
                    ? Files.readString(markerFile) : null;
            // The marker's first line must be the runtime archive's SHA-256, and the whole marker
            // text goes to the deep file check. The && chain stops at the first failure, so the
            // release file is read and the files are hashed only after the earlier tests pass.
            return marker != null
                    && marker.lines().findFirst().orElse("").equals(m.runtime().blob().sha256())
                    && Files.isRegularFile(JavaRuntime.executable(home, windows, true))
                    && JavaRuntime.releaseFileMajor(home) >= m.runtime().javaMajor()
                    && (!deep || RuntimeInstaller.verifyFiles(home, marker));
        } catch (IOException e) {
            return false;
        }
    }

    private Boolean cacheUsable(Manifest m, Map<String, Path> local) {
        // Looks up the verified copy of the client jar by its manifest hash.
        Path jar = local.get(m.client().file("azura-client-1.0.jar").blob().sha256());
        if (jar == null) {
            // Fall back to the client jar of the release the active pointer names.
            String active = pointerValue(layout.clientRelease(), "libraries");
            if (active != null && Manifest.RELEASE_NAME.matcher(active).matches()) {
                // This fallback jar is not verified against the manifest; it only has to exist.
                jar = layout.releaseDir(active).resolve("azura-client-1.0.jar");
            }
        }
        // Null means "unknown", which is distinct from a false returned by the installer itself.
        if (jar == null || !Files.isRegularFile(jar)) {
            return null;
        }
        // The client's own cache installer judges whether the cache on disk is usable.
        try (CacheActivator activator = caches.open(jar)) {
            return activator.usable(layout.cacheDir());
        } catch (IOException e) {
            LOG.warning("Could not check the cache with " + jar + ": " + e.getMessage());
            return null;
        }
    }

    static boolean verifies(Path file, Manifest.Blob blob) {
        try {
            // Any IOException from the verification, including one for a missing file, yields
            // false.
            Hashes.verify(file, blob.sha256(), blob.size());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String pointerValue(Path pointer, String key) {
        if (!Files.isRegularFile(pointer)) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(pointer)) {
            p.load(in);
            String v = p.getProperty(key);
            // A missing key, an unreadable file and a malformed file all give null.
            return v == null ? null : v.strip();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static String readSmall(Path file) {
        try {
            // Files above the cap are treated as absent rather than read into memory.
            if (!Files.isRegularFile(file) || Files.size(file) > 64 * 1024) {
                return null;
            }
            // readString throws an IOException on bytes that are not valid UTF-8, so such files
            // also read as null.
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
