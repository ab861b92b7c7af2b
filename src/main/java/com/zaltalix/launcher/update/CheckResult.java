/*
 * Closed set of update-check outcomes, so a switch over it can be exhaustive. Each case carries
 * what the caller needs next: a manifest, a plan to apply, or a failure message.
 */
package com.zaltalix.launcher.update;

/** Outcome of a launcher update check. */
public sealed interface CheckResult
        permits CheckResult.Ready,
                CheckResult.UpdateNeeded,
                CheckResult.Offline,
                CheckResult.RestartRequired,
                CheckResult.Failed {
    record Ready(VerifiedManifest installed) implements CheckResult {}

    record UpdateNeeded(Plan plan) implements CheckResult {}

    /**
     * Keeps the installed manifest next to the reason the check could not complete.
     */
    record Offline(VerifiedManifest installed, String reason) implements CheckResult {}

    record RestartRequired(VerifiedManifest latest) implements CheckResult {}

    /** The check failed; {@code downloadUrl} may point to a manual download. */
    record Failed(String message, String downloadUrl) implements CheckResult {}
}
