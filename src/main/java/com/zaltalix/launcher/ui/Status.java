/*
 * Holds one immutable snapshot of the launcher's state: a tone, the two text lines, a progress
 * value, the button label with its enabled flag, and a busy flag.
 */
package com.zaltalix.launcher.ui;

/**
 * What the launcher tells its player, as data. The indicator, the strip and
 * the button are all painted from one of these, so they can never disagree.
 */
record Status(Status.Tone tone, String headline, String detail, double progress, String action,
              boolean actionEnabled, boolean busy) {

    enum Tone { NORMAL, GOOD, WARNING, ERROR }

    /** Progress not measured yet. */
    static final double INDETERMINATE = -1;
    /**
     * NaN, unlike INDETERMINATE, compares unequal to everything including itself, so it must be
     * tested with Double.isNaN rather than ==.
     */
    static final double EMPTY = Double.NaN;
}
