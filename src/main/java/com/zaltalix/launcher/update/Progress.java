/*
 * One progress report for the updater window, giving a phase, a completed fraction and optional
 * byte, speed and ETA figures, and passed to a Listener callback.
 */
package com.zaltalix.launcher.update;

/** A progress event for the updater window. Negative byte counts, speed or ETA mean "unknown". */
public record Progress(
        Phase phase,
        double fraction,
        long bytesDone,
        long bytesTotal,
        double bytesPerSecond,
        long etaSeconds) {

    public enum Phase {
        DOWNLOADING,
        VERIFYING,
        INSTALLING_RUNTIME,
        INSTALLING_CLIENT,
        INSTALLING_CACHE,
        FINISHING
    }

    /** Convenience for phases with no byte accounting (verification, installation). */
    public static Progress step(Phase phase, double fraction) {
        // All four byte and timing fields are set to -1, the unknown value.
        return new Progress(phase, fraction, -1, -1, -1, -1);
    }

    @FunctionalInterface
    public interface Listener {
        void update(Progress progress);

        /**
         * A listener that ignores every update, for callers with nothing to show.
         */
        Listener NONE = p -> {};
    }
}
