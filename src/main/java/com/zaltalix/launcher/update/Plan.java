/*
 * Holds the result of comparing a verified manifest with what is installed, as a download list and
 * flags for the later download and apply steps. clientUpToDate and downloadBytes derive summaries
 * from those fields.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Manifest;

import java.util.List;

/** A decision about what to install, kept separate from the acts of downloading and applying it. */
public record Plan(
        VerifiedManifest verified,
        /** Every file the manifest names that is not already installed and verified. */
        List<Manifest.ClientFile> downloads,
        boolean installRelease,
        boolean runtimeDownload,
        boolean cacheDownload,
        boolean writePointer,
        boolean writeProperties,
        boolean launcherJar,
        /** True when a newer launcher is needed before the client can be updated. */
        boolean launcherRequired,
        boolean firstInstall) {

    public Manifest manifest() { return verified.manifest(); }

    /**
     * launcherJar is not part of this test, so a missing launcher jar alone does not make the
     * client out of date.
     */
    public boolean clientUpToDate() {
        return !launcherRequired
                && downloads.isEmpty()
                && !installRelease && !runtimeDownload && !cacheDownload
                && !writePointer && !writeProperties;
    }

    public long downloadBytes() {
        Manifest m = manifest();
        // Example: a 5,000,000-byte launcher jar with launcherRequired set gives exactly
        // 5,000,000, because no client download is counted until the launcher is updated.
        long bytes = launcherJar ? m.launcher().jar().size() : 0;
        if (launcherRequired) {
            return bytes;
        }
        // Adds each listed file's blob size; the runtime and cache archives are added only when
        // their flags are set.
        bytes += downloads.stream().mapToLong(f -> f.blob().size()).sum();
        if (runtimeDownload) bytes += m.runtime().blob().size();
        if (cacheDownload) bytes += m.cache().blob().size();
        return bytes;
    }
}
