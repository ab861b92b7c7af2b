/*
 * Draws a single choice in a row of mutually exclusive options, announced as a radio button. It
 * does not change its own selection when clicked. The owner decides the selection and pushes it
 * back through setSelected, which repaints.
 */
package com.zaltalix.launcher.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.accessibility.AccessibleRole;

/** One cell of the memory picker: a toggle drawn on the field art. */
final class SegmentButton extends Widget implements Widget.Toggle {
    /**
     * The nine-slice edge sizes passed to Art.drawNine for the field art.
     */
    private static final Insets FIELD = new Insets(14, 14, 14, 14);
    private final String label;
    private boolean selected;

    SegmentButton(String label, String accessibleName) {
        super(accessibleName, AccessibleRole.RADIO_BUTTON);
        this.label = label;
    }

    void setSelected(boolean selected) { this.selected = selected; repaint(); }
    @Override public boolean selected() { return selected; }

    @Override protected void paintComponent(Graphics graphics) {
        var g = (Graphics2D) graphics.create();
        Theme.hints(g);
        int w = getWidth(), h = getHeight();
        // Selected art wins over hover, so a hovered selected cell still shows the focus art.
        String art = selected ? "field_focus.png" : hover ? "field_hover.png" : "field_normal.png";
        Art.drawNine(g, art, FIELD, 0.5, 0, 0, w, h);
        // The focus ring is inset 1 px so it is not clipped at the component edge.
        paintFocus(g, 1, 1, w - 2, h - 2, 6);

        g.setFont(selected ? Theme.sansBold(13) : Theme.sans(13));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(selected ? Theme.GOLD_HI : Theme.PARCHMENT);
        // The label is centred horizontally. The baseline is placed so the font's full height sits
        // centred vertically.
        g.drawString(label, Theme.centered(fm, label, 0, w), (h - fm.getHeight()) / 2f + fm.getAscent());
        g.dispose();
    }
}
