/*
 * Draws a checkbox row: an 18 px box sprite chosen from the selection and hover state, a label
 * starting 28 px in, and an optional muted hint line below. Activation toggles the selection
 * before the inherited handling runs.
 */
package com.zaltalix.launcher.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.accessibility.AccessibleRole;

/** A checkbox sprite with a label and an optional hint line below it. */
final class CheckRow extends Widget implements Widget.Toggle {
    private final String label;
    private final String hint;
    private boolean selected;

    CheckRow(String label, String hint) {
        super(label, AccessibleRole.CHECK_BOX);
        this.label = label;
        this.hint = hint;
    }

    @Override
    void fire() {
        selected = !selected;
        repaint();
        // The state is toggled first, so anything run by super.fire sees the new value.
        super.fire();
    }

    void setSelected(boolean selected) {
        // This sets the state without calling fire, so programmatic changes trigger no action.
        this.selected = selected;
        repaint();
    }

    @Override
    public boolean selected() {
        return selected;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hints(g);
        String art = selected ? (hover ? "check_onhover.png" : "check_on.png")
                : (hover ? "check_hover.png" : "check_off.png");
        Art.draw(g, art, 0, 1, 18, 18);
        paintFocus(g, 0, 1, 18, 18, 4);
        g.setFont(Theme.sans(13f));
        FontMetrics fm = g.getFontMetrics();
        // The label is fitted to the width left of the checkbox.
        Theme.shadowed(g, Theme.fit(fm, label, getWidth() - 28), 28f, 10 + fm.getAscent() / 2f - 1,
                Theme.PARCHMENT, 0.45);
        if (hint != null) {
            g.setFont(Theme.sans(11.5f));
            g.setColor(Theme.MUTED);
            // The hint baseline is fixed at 34 px, so the row needs about that height to show it.
            g.drawString(Theme.fit(g.getFontMetrics(), hint, getWidth() - 28), 28, 34);
        }
        g.dispose();
    }
}
