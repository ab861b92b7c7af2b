/*
 * Base for the launcher's custom-painted controls. A mouse listener tracks hover and press, a
 * focus listener repaints, and either a completed left click or Space/Enter runs the one Runnable
 * set through onAction. Subclasses paint from the hover and pressed flags and from isEnabled, and
 * call paintFocus to draw the keyboard ring. Implementing Toggle makes assistive technologies
 * report a checked state.
 */
package com.zaltalix.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Shared interaction plumbing: hover and press tracking, hand cursor, keyboard activation and
 * accessibility.
 */
abstract class Widget extends JComponent {
    /** Exposes selection state to assistive technologies. */
    interface Toggle {
        /**
         * Read each time the state set is queried; CHECKED is added only while this returns true.
         */
        boolean selected();
    }

    /**
     * Written by the mouse listener on the event thread and read by subclasses while painting.
     */
    protected boolean hover;
    protected boolean pressed;
    /**
     * A no-op default, so fire is harmless before onAction is called.
     */
    private Runnable action = () -> {};
    private final AccessibleRole role;

    Widget(String accessibleName, AccessibleRole role) {
        this.role = role;
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        getAccessibleContext().setAccessibleName(accessibleName);

        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            // Clearing pressed on exit means dragging off and releasing elsewhere does not fire.
            @Override public void mouseExited(MouseEvent e) { hover = false; pressed = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && isEnabled()) { pressed = true; repaint(); }
            }
            @Override public void mouseReleased(MouseEvent e) {
                // Fires only if the press started here, the pointer is still inside and the widget
                // is still enabled; the flags are reset and a repaint queued before the action
                // runs.
                boolean fire = pressed && hover && isEnabled();
                pressed = false;
                repaint();
                if (fire) fire();
            }
        };
        addMouseListener(mouse);

        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });

        AbstractAction activate = new AbstractAction() {
            // The keyboard path bypasses the pressed flag, so it checks enabled itself and shows
            // no pressed state.
            @Override public void actionPerformed(ActionEvent e) { if (Widget.this.isEnabled()) fire(); }
        };
        // Bound WHEN_FOCUSED, so the keys act only while this widget owns focus.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("SPACE"), "activate");
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "activate");
        getActionMap().put("activate", activate);
    }

    /**
     * Replaces any earlier action; only one is kept.
     */
    void onAction(Runnable action) { this.action = action; }

    void fire() { action.run(); }

    @Override
    public void setEnabled(boolean enabled) {
        // Skips redundant calls; the cursor switches so that the pointer shows whether a click
        // would act.
        if (enabled == isEnabled()) return;
        super.setEnabled(enabled);
        setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    void setAccessibleName(String name) { getAccessibleContext().setAccessibleName(name); }

    /** Draw a visible focus ring so keyboard operation is discoverable. */
    protected void paintFocus(Graphics2D g, double x, double y, double w, double h, double arc) {
        // The ring sits 2.5 px outside the given bounds, with the arc widened by 5 so it stays
        // concentric. A wide faint stroke goes under a thin bright one, and g's stroke and colour
        // are left changed.
        if (!isFocusOwner()) return;
        g.setStroke(new BasicStroke(3f));
        g.setColor(Theme.alpha(Theme.GOLD_HI, 0.22));
        g.draw(new RoundRectangle2D.Double(x - 2.5, y - 2.5, w + 5, h + 5, arc + 5, arc + 5));
        g.setStroke(new BasicStroke(1.2f));
        g.setColor(Theme.alpha(Theme.GOLD_HI, 0.9));
        g.draw(new RoundRectangle2D.Double(x - 2.5, y - 2.5, w + 5, h + 5, arc + 5, arc + 5));
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Created on first use and kept in JComponent's accessibleContext field; the role is read
        // from the widget on every query.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
                @Override public AccessibleRole getAccessibleRole() { return Widget.this.role; }

                @Override
                public AccessibleStateSet getAccessibleStateSet() {
                    var states = super.getAccessibleStateSet();
                    if (Widget.this instanceof Toggle t && t.selected()) {
                        states.add(AccessibleState.CHECKED);
                    }
                    return states;
                }
            };
        }
        return accessibleContext;
    }
}
