/*
 * Paints a small control whose glyph is chosen by an enum: a gear built as a shape, a stroked
 * line, or a cross sprite. A rounded background plate appears when the control is hovered, active
 * or focused. Only the close glyph turns that plate red on hover. setActive lets the owner keep
 * the plate lit whatever the pointer is doing.
 */
package com.zaltalix.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.accessibility.AccessibleRole;

/**
 * A small control: settings (a gear drawn in code), minimise (a line) and close (the
 * {@code icon_cross} sprite).
 */
final class GlyphButton extends Widget {
    enum Glyph {
        SETTINGS, MINIMISE, CLOSE
    }

    private final Glyph glyph;
    private boolean active;

    GlyphButton(Glyph glyph, String name) {
        super(name, AccessibleRole.PUSH_BUTTON);
        this.glyph = glyph;
        setToolTipText(null);
    }

    void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hints(g);
        int w = getWidth();
        int h = getHeight();
        // The glyphs switch to their bright colour or sprite under the same condition that shows
        // the plate.
        boolean lit = hover || active || isFocusOwner();
        if (lit) {
            g.setColor(glyph == Glyph.CLOSE && hover
                    ? Theme.alpha(Theme.DANGER, 0.28) : Theme.alpha(Theme.NIGHT_3, 0.85));
            g.fill(new RoundRectangle2D.Double(4, 5, w - 8, h - 10, 8, 8));
        }
        paintFocus(g, 4, 5, w - 8, h - 10, 8);
        double cx = w / 2.0;
        double cy = h / 2.0;
        switch (glyph) {
            case SETTINGS -> {
                g.setColor(lit ? Theme.GOLD_HI : Theme.GOLD);
                g.fill(gear(cx, cy, 7.6, 5.6, 2.6, 8));
            }
            case MINIMISE -> {
                g.setColor(lit ? Theme.GOLD_HI : Theme.GOLD);
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Double(cx - 6, cy + 0.5, cx + 6, cy + 0.5));
            }
            case CLOSE -> Art.draw(g, lit ? "icon_cross_hi.png" : "icon_cross.png", cx - 7, cy - 7, 14, 14);
        }
        g.dispose();
    }

    /** Returns a toothed-gear area (holed) centred at the given point. */
    static Area gear(double cx, double cy, double outer, double inner, double hole, int teeth) {
        Path2D p = new Path2D.Double();
        // Four vertices per tooth, in the pattern outer, outer, inner, inner, give each tooth a
        // flat top and straight flanks.
        int steps = teeth * 4;
        for (int i = 0; i < steps; i++) {
            // The half-step offset centres tooth 0 on angle zero. With 8 teeth there are 32
            // vertices 11.25° apart, and the first tooth spans −5.625° to +5.625°.
            double a = (i - 0.5) * Math.PI * 2 / steps;
            double r = (i % 4 == 0 || i % 4 == 1) ? outer : inner;
            double x = cx + Math.cos(a) * r;
            double y = cy + Math.sin(a) * r;
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
        }
        p.closePath();
        Area a = new Area(p);
        // Subtracting the circle cuts the centre hole through the filled area.
        a.subtract(new Area(new Ellipse2D.Double(cx - hole, cy - hole, hole * 2, hole * 2)));
        return a;
    }
}
