/*
 * Builds an update plan from a verified manifest and a snapshot of the local install, without
 * touching disk. Launcher versions are checked first: when the manifest's minimum launcher version
 * is above the running one, the returned plan turns every other step off. Otherwise the plan lists
 * the client files still to download and sets one flag for each component the snapshot reports as
 * stale.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Versions;

import java.util.ArrayList;
import java.util.List;

/** Turns a verified manifest plus the install state into a {@link Plan}. Pure; no I/O. */
public final class Planner {

    private Planner() {}

    public static Plan plan(VerifiedManifest verified, InstallSnapshot disk, String ownLauncherVersion,
                     boolean firstInstall) {
        Manifest m = verified.manifest();

        // Versions.compare above zero means the manifest's version is strictly higher, so an equal
        // version neither fetches a launcher nor blocks.
        boolean newerLauncher = Versions.compare(m.launcher().version(), ownLauncherVersion) > 0;
        boolean required = Versions.compare(m.launcher().minimum(), ownLauncherVersion) > 0;

        // A newer launcher jar is fetched only when it is not already on disk.
        boolean fetchLauncher = newerLauncher && !disk.launcherJarPresent();

        // Below the minimum version, nothing else may proceed.
        if (required) {
            // The ninth argument carries required and is true only on this path; the install steps
            // are all false and no downloads are listed.
            return new Plan(verified, List.of(), false, false, false, false, false,
                    fetchLauncher, true, firstInstall);
        }

        // An incomplete release downloads every file whose content is not already available locally.
        List<Manifest.ClientFile> downloads = new ArrayList<>();
        if (!disk.releaseComplete()) {
            for (Manifest.ClientFile f : m.client().files()) {
                // Files are matched by content hash, not by name, so a file already held locally
                // under another name is not fetched again.
                if (!disk.localFiles().containsKey(f.blob().sha256())) downloads.add(f);
            }
        }

        // The cache is current only when its version matches and it is not known to be unusable.
        boolean cacheCurrent = sameCacheVersion(disk.cacheVersion(), m.cache().version())
                && !Boolean.FALSE.equals(disk.cacheUsable());

        // A null cacheUsable (unknown) still counts as current, because only an explicit FALSE
        // marks the cache stale.
        return new Plan(verified, List.copyOf(downloads),
                !disk.releaseComplete(), !disk.runtimeReady(),
                !cacheCurrent, !disk.pointerCurrent(), !disk.propertiesCurrent(),
                fetchLauncher, false, firstInstall);
    }

    public static boolean sameCacheVersion(String installed, String advertised) {
        // Versions compare as numbers, so "2" and "2.0" match; a blank installed version, or text
        // on either side that does not parse, counts as different.
        if (installed == null || installed.isBlank()) return false;
        try {
            return Double.parseDouble(installed.trim()) == Double.parseDouble(advertised.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
