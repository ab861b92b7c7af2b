/*
 * Paints a button from sprites named prefix_state.png, choosing the state on each paint from
 * enabled, pressed, hover and focus. "link" buttons are 9-sliced through Art.drawNine so their
 * corners keep their size; other buttons are stretched whole. The label is centred, with a spinner
 * before it while busy, and is drawn twice to give a one-pixel line underneath. All graphics
 * changes are made on a copy that is disposed at the end.
 */
package com.zaltalix.launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;

import javax.accessibility.AccessibleRole;

/**
 * A sprite button with normal, hover, down and disabled art (hover and focus light the
 * frame; press steps the label down one px). {@code link} buttons are drawn 9-sliced.
 */
final class ArtButton extends Widget {
    // Corners keep their decoration while the edges stretch.
    private static final Insets LINK_INSETS = new Insets(18, 18, 18, 18);

    private final String prefix;
    private final Font font;
    private final Color ink;
    private final Color inkDisabled;
    private final double artScale;
    private String label = "";
    private boolean busy;
    /**
     * Holds the nanoTime at which busy last became true; the spinner angle is measured from it.
     */
    private long busySince;

    ArtButton(String prefix, String label, Font font, Color ink, Color inkDisabled, double artScale) {
        super(label, AccessibleRole.PUSH_BUTTON);
        this.prefix = prefix;
        this.font = font;
        this.ink = ink;
        this.inkDisabled = inkDisabled;
        this.artScale = artScale;
        setLabel(label);
    }

    void setLabel(String label) {
        // An unchanged label returns early, so no repaint happens.
        if (label.equals(this.label)) {
            return;
        }
        this.label = label;
        setAccessibleName(label);
        repaint();
    }

    void setBusy(boolean busy) {
        // Only a change from false to true restarts the timer, so repeated setBusy(true) calls
        // keep the spinner turning smoothly.
        if (busy && !this.busy) {
            busySince = System.nanoTime();
        }
        this.busy = busy;
        repaint();
    }

    boolean busy() {
        return busy;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hints(g);
        int w = getWidth();
        int h = getHeight();
        // The priority is disabled first, then down, then hover or focus, then normal.
        String state = !isEnabled() ? "disabled" : pressed ? "down" : hover || isFocusOwner() ? "hover" : "normal";

        double inset;
        if (prefix.equals("link")) {
            Art.drawNine(g, prefix + "_" + state + ".png", LINK_INSETS, artScale, 0, 0, w, h);
            // The focus ring is inset from the frame edges by an amount that scales with the art.
            inset = 9 * artScale;
        } else {
            Art.draw(g, prefix + "_" + state + ".png", 0, 0, w, h);
            inset = 12 * artScale;
        }
        paintFocus(g, inset, inset, w - 2 * inset, h - 2 * inset, 6);

        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // While busy, a spinner sits left of the label and the pair is centred together.
        double spinSize = busy ? fm.getAscent() * 1.25 : 0;
        double spinGap = busy ? 10 : 0;
        // Adding spinSize and spinGap before halving shifts the label right by half the pair's
        // extra width. Example: width 200, label 80, spinner 20 and gap 10 give tx 75 and a
        // spinner x of 45, so the pair spans 45–155, centred on 100.
        float tx = (float) ((w - fm.stringWidth(label) + spinSize + spinGap) / 2.0);
        // This centres the baseline for the font's line height. Pressing moves it, and the
        // spinner, down 1 px.
        float ty = (float) ((h - fm.getHeight()) / 2.0 + fm.getAscent() + (pressed ? 1 : 0));
        if (busy) {
            paintSpinner(g, tx - spinGap - spinSize, h / 2.0 - spinSize / 2 + (pressed ? 1 : 0), spinSize);
        }
        Color c = isEnabled() ? ink : inkDisabled;
        // Enabled "button" labels get a gilt line below; other prefixes a dark one.
        if (prefix.equals("button") && isEnabled()) {
            g.setColor(Theme.alpha(Theme.GOLD_HI, 0.55));
            g.drawString(label, tx, ty + 1);
        } else if (!prefix.equals("button")) {
            g.setColor(Theme.alpha(Color.BLACK, 0.50));
            g.drawString(label, tx, ty + 1);
        }
        g.setColor(c);
        g.drawString(label, tx, ty);
        g.dispose();
    }

    /** Paints the spinner: a ring with a needle rotating over it, timed from when busy began. */
    private void paintSpinner(Graphics2D g, double x, double y, double size) {
        double t = (System.nanoTime() - busySince) / 1e9;
        // The needle turns 1.6π radians per second, which is 0.8 turns per second.
        double turn = t * Math.PI * 1.6;
        Art.draw(g, "spin_ring.png", x, y, size, size, isEnabled() ? 1f : 0.85f);
        AffineTransform base = g.getTransform();
        g.rotate(turn, x + size / 2, y + size / 2);
        // The needle is drawn straight from its source image through the rotated transform.
        g.drawImage(Art.image("spin_needle.png"), (int) Math.round(x), (int) Math.round(y),
                (int) Math.round(size), (int) Math.round(size), null);
        g.setTransform(base);
    }
}
