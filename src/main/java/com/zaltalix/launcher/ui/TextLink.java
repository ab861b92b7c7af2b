/*
 * Draws a text-only link announced as a hyperlink. It shares the bold 12.5 pt font between
 * painting and preferredWidth, so the bounds its owner sets from preferredWidth match the drawn
 * text.
 */
package com.zaltalix.launcher.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.accessibility.AccessibleRole;

/** A small text link, underlined while hovered. */
final class TextLink extends Widget {
    private final String label;

    TextLink(String label) { super(label, AccessibleRole.HYPERLINK); this.label = label; }

    @Override protected void paintComponent(Graphics graphics) {
        var g = (Graphics2D) graphics.create();
        Theme.hints(g);
        g.setFont(Theme.sansBold(12.5f));
        FontMetrics fm = g.getFontMetrics();
        // The baseline centres the font's full height in the component.
        float baseline = (getHeight() - fm.getHeight()) / 2f + fm.getAscent();
        int width = fm.stringWidth(label);

        // The focus ring reaches 3 px past the text on each side, so it can extend beyond the
        // component's left edge.
        paintFocus(g, -3, 1, width + 6, getHeight() - 2, 6);
        // Disabled wins over hover, so a disabled link never turns gold or underlines.
        g.setColor(!isEnabled() ? Theme.MUTED : hover ? Theme.GOLD_HI : Theme.TEAL);
        g.drawString(label, 0, baseline);
        if (hover && isEnabled()) {
            g.draw(new Line2D.Double(0, baseline + 2.5, width, baseline + 2.5));
        }
        g.dispose();
    }

    /**
     * Uses the component's own metrics, so it works before the first paint. The extra 2 px keep
     * the last glyph from being clipped.
     */
    int preferredWidth() { return getFontMetrics(Theme.sansBold(12.5f)).stringWidth(label) + 2; }
}
