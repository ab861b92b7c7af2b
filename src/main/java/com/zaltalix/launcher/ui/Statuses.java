/*
 * Maps each launcher situation to a ready-made Status. The choices made here include tone, whether
 * the button is enabled and the busy flag: waiting states disable the button and set busy, while
 * actionable ones do the reverse. Progress-driven statuses come from the progress phase. The bytes
 * and duration helpers format the sizes, speeds and times shown in the detail line.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.update.Plan;
import com.zaltalix.launcher.update.Progress;

import java.util.Locale;

/**
 * Turns each launcher state into a {@link Status} snapshot, so the wording is
 * kept in one place for every path (update, repair, offline, failure, play).
 */
final class Statuses {
    private Statuses() {}

    static Status checking() {
        return new Status(Status.Tone.NORMAL, "Checking for updates",
                "Contacting Chordhaven…", Status.INDETERMINATE, "CHECKING", false, true);
    }

    /**
     * A required launcher update wins over everything else, even a first install.
     */
    static Status update(Plan plan) {
        String size = bytes(plan.downloadBytes());
        if (plan.launcherRequired()) {
            return new Status(Status.Tone.NORMAL, "Launcher update",
                    "A new launcher is required (" + size + ").",
                    Status.EMPTY, "UPDATE", true, false);
        }
        boolean first = plan.firstInstall();
        // A zero-byte plan means nothing needs downloading, so the repair wording is shown. The
        // client version is appended only for updates, not first installs, for example "12.4 MB to
        // download · client 57".
        String detail = plan.downloadBytes() > 0
                ? size + " to download" + (first ? "" : " · client "
                        + plan.manifest().client().version())
                : "Repairing from files already on this computer.";
        return new Status(Status.Tone.NORMAL, first ? "Ready to install" : "Update available",
                detail, Status.EMPTY, first ? "INSTALL" : "UPDATE", true, false);
    }

    static Status progress(Progress progress) {
        // With no default, this switch expression must name every phase, so a new phase will not
        // compile until a case is added here.
        return switch (progress.phase()) {
            case DOWNLOADING -> {
                // Flooring keeps the label from reading 100% early: a fraction of 0.999 shows 99%.
                int percent = (int) Math.floor(progress.fraction() * 100);
                StringBuilder detail = new StringBuilder(
                        bytes(progress.bytesDone()) + " of " + bytes(progress.bytesTotal()));
                // The speed is left out while it is zero. The time left is left out while it is
                // negative.
                if (progress.bytesPerSecond() > 0) {
                    detail.append(" · ").append(bytes((long) progress.bytesPerSecond())).append("/s");
                }
                if (progress.etaSeconds() >= 0) {
                    detail.append(" · ").append(duration(progress.etaSeconds())).append(" left");
                }
                yield new Status(Status.Tone.NORMAL, "Downloading update", detail.toString(),
                        progress.fraction(), "DOWNLOADING " + percent + "%", false, true);
            }
            case VERIFYING -> installing("Verifying game files…", progress.fraction());
            case INSTALLING_RUNTIME -> installing("Installing the Java runtime…",
                    Status.INDETERMINATE);
            case INSTALLING_CLIENT -> installing("Installing the game…", Status.INDETERMINATE);
            case INSTALLING_CACHE -> installing("Installing the game cache…", Status.INDETERMINATE);
            // The finishing step always reports full progress, whatever fraction arrives.
            case FINISHING -> installing("Finishing up…", 1);
        };
    }

    private static Status installing(String detail, double progress) {
        return new Status(Status.Tone.NORMAL, "Installing", detail, progress, "INSTALLING",
                false, true);
    }

    static Status ready(int clientVersion) {
        return new Status(Status.Tone.GOOD, "Ready to set sail",
                "Client " + clientVersion + " is installed and verified.", 1, "PLAY", true, false);
    }

    static Status offline(String reason) {
        // Offline keeps PLAY enabled with full progress but uses the warning tone. The caller
        // supplies the reason as the detail.
        return new Status(Status.Tone.WARNING, "Playing offline", reason, 1, "PLAY", true, false);
    }

    static Status failed(String headline, String message) {
        // Failures have no meaningful progress, so EMPTY is used, and the button becomes RETRY.
        return new Status(Status.Tone.ERROR, headline, message, Status.EMPTY, "RETRY", true, false);
    }

    static Status launching() {
        return new Status(Status.Tone.GOOD, "Setting sail", "Starting ZALTALIX…",
                Status.INDETERMINATE, "STARTING", false, true);
    }

    static Status playingNote(String note) {
        return new Status(Status.Tone.GOOD, "Bon voyage", note, 1, "PLAY", true, false);
    }

    static Status playing() {
        return new Status(Status.Tone.GOOD, "Bon voyage", "ZALTALIX is running.", 1,
                "PLAY", true, false);
    }

    static Status restart() {
        return new Status(Status.Tone.NORMAL, "Launcher updated",
                "Restart the launcher to finish updating.", 1, "RESTART", true, false);
    }

    static Status launcherOutdated() {
        return new Status(Status.Tone.WARNING, "New launcher required",
                "This launcher is too old for the current release. Please download the new launcher.",
                Status.EMPTY, "DOWNLOAD", true, false);
    }

    /**
     * Below 1 MiB the size is shown as rounded KB with a floor of 1, so 0 shows "1 KB" and 1536
     * shows "2 KB". Below 10 MB one decimal is kept ("5.0 MB"). Up to 1024 MB whole numbers are
     * used ("50 MB"). Beyond that it is two-decimal GB, so 1536 MB gives "1.50 GB". Locale.ROOT
     * keeps a dot as the decimal separator.
     */
    static String bytes(long bytes) {
        if (bytes < 1024 * 1024) return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
        double mb = bytes / (1024.0 * 1024.0);
        if (mb < 1024) return String.format(Locale.ROOT,
                mb < 10 ? "%.1f MB" : "%.0f MB", mb);
        return String.format(Locale.ROOT, "%.2f GB", mb / 1024.0);
    }

    /**
     * 45 gives "45 s". 65 gives "1 min 05 s", since seconds are zero-padded. 3725 gives "1 h 2
     * min", with seconds dropped and minutes not padded.
     */
    static String duration(long seconds) {
        if (seconds < 60) return seconds + " s";
        if (seconds < 3600) return seconds / 60 + " min " + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + " s";
        return seconds / 3600 + " h " + seconds % 3600 / 60 + " min";
    }
}
