/*
 * Shows a themed modal message box with a single OK button. show builds an undecorated
 * application-modal JDialog and paints the whole face in an anonymous content component. It places
 * the OK button by hand and wires the Escape key. Because the dialog is modal, setVisible(true)
 * blocks the caller until OK, Escape or any other path disposes the dialog.
 */
package com.zaltalix.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A small hand-built message modal: the gold rule, the display-face title and
 * a parchment body, closed by a painted OK.
 */
final class NoticeDialog {
    private NoticeDialog() {}

    static void show(Window owner, String title, String message) {
        // APPLICATION_MODAL blocks input to every other window of the application, not only the
        // owner.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setUndecorated(true);
        dialog.setIconImages(LauncherApp.icons());

        int w = 440, h = 220;
        // The gold rule, title and body are painted text and images only. The OK button is the
        // sole child component.
        ArtButton ok = new ArtButton("button", "OK",
                Theme.tracked(Theme.sansBold(14), 0.16f), Theme.INK, Theme.INK, 0.4);
        // Disposing the dialog is what ends the modal wait in show.
        ok.onAction(dialog::dispose);

        JComponent content = new JComponent() {
            @Override protected void paintComponent(Graphics graphics) {
                var g = (Graphics2D) graphics.create();
                Theme.hints(g);
                g.setPaint(new GradientPaint(0, 0, Theme.NIGHT_2, 0, h, Theme.NIGHT));
                g.fillRect(0, 0, w, h);
                g.setColor(Theme.GOLD);
                g.setStroke(new BasicStroke(1.5f));
                // The 1.5 px border is inset by half its width so the whole stroke stays inside
                // the 440 x 220 bounds. The fainter inner rule sits 5.5 px in.
                g.draw(new Rectangle2D.Double(0.75, 0.75, w - 1.5, h - 1.5));
                g.setColor(Theme.alpha(Theme.GOLD, 0.35));
                g.draw(new Rectangle2D.Double(5.5, 5.5, w - 11, h - 11));
                Art.draw(g, "emblem.png", 26, 24, 40, 40);

                g.setFont(Theme.display(23));
                Theme.shadowed(g, title, 80, 52, Theme.GOLD_HI, 0.6);
                g.setFont(Theme.sans(13.5f));
                FontMetrics fm = g.getFontMetrics();
                // The body text starts at x = 80 and wraps to 334 px, leaving 26 px on the right.
                // At most four lines are drawn, at baselines 84, 103, 122 and 141, which stays
                // above the button.
                List<String> lines = Theme.wrap(fm, message, w - 106, 4);
                for (int i = 0; i < lines.size(); i++) {
                    Theme.shadowed(g, lines.get(i), 80, 84 + i * 19, Theme.PARCHMENT, 0.5);
                }
                g.dispose();
            }
        };
        // With no layout manager the button keeps the bounds set below.
        content.setLayout(null);
        content.setBackground(Color.BLACK);
        // Button height follows the button art's 546 x 100 proportions.
        int bw = 180, bh = (int) Math.round(bw * 100 / 546.0);
        ok.setBounds(w - bw - 22, h - bh - 18, bw, bh);
        content.add(ok);

        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component inside holds
        // focus.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        content.getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { dialog.dispose(); }
        });

        dialog.setContentPane(content);
        dialog.setSize(w, h);
        dialog.setLocationRelativeTo(owner);
        dialog.addWindowListener(new WindowAdapter() {
            // Focus is requested once the window is actually open, because before that
            // requestFocusInWindow has no showing window to land in.
            @Override public void windowOpened(WindowEvent e) { ok.requestFocusInWindow(); }
        });
        dialog.setVisible(true);
    }
}
