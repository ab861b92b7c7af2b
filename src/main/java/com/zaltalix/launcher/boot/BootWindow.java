/*
 * Implements JavaProvisioner.Ui: the provisioner pushes stage text and byte counts and polls for
 * cancellation, while the bootstrap opens and closes the frame around it. All Swing work goes
 * through onEdt, so progress can be reported from any thread. The cancel flag and the last stage
 * and percent are shared between that thread and the event thread. Without a display every method
 * falls back to stderr lines. showHelp is static, so it works with no progress window at all.
 */
package com.zaltalix.launcher.boot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The Swing progress window shown while a Java runtime is downloaded, and the
 * help dialog shown when the launcher cannot get one. In a headless session
 * both report to stderr instead.
 */
public final class BootWindow implements JavaProvisioner.Ui {

    /**
     * Palette shared by the widget helpers of both the progress window and the help dialog.
     */
    static final Color NAVY = new Color(0x13233a);
    static final Color NAVY_DEEP = new Color(0x0c1728);
    static final Color GOLD = new Color(0xd9b46a);
    static final Color TEXT = new Color(0xe9dcc0);
    static final Color MUTED = new Color(0x9aa7b8);
    static final Color TEAL = new Color(0x3fc1b5);

    /**
     * Written on the event thread by the Cancel button or the close box, and read by the
     * provisioner through cancelled(), hence atomic.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Fixed when the instance is created. Every instance method returns early or writes to stderr
     * while it is true.
     */
    private final boolean headless = GraphicsEnvironment.isHeadless();
    /**
     * frame, stage and bar are built on the event thread in open() and stay null before that,
     * which is why every user null-checks them.
     */
    private JFrame frame;
    private JLabel stage;
    private JProgressBar bar;
    /**
     * Remembered from stage() so that bytes() can rebuild the label with a size suffix.
     */
    private volatile String lastStage = "";
    /**
     * -2 matches no value bytes() can compute (-1 or 0 to 1000), so the first call is never
     * skipped.
     */
    private volatile int lastPercent = -2;

    public void open() {
        if (headless) return;
        onEdt(() -> {
            try {
                // Look-and-feel failures are ignored; the window is then built with whatever look
                // is active.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ignored) {}
            frame = new JFrame("ZALTALIX");
            // The close box does not dispose the window. It only sets the cancel flag, like the
            // Cancel button, and close() disposes the frame later.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

            JPanel panel = panel();
            JLabel title = title("Preparing ZALTALIX");
            JLabel body = text("<html><div style='width:360px'>This computer's Java is too old for "
                    + "ZALTALIX, so the launcher is fetching its own copy of Java " + JavaProvisioner.MAJOR
                    + ". It is only used by ZALTALIX and doesn't change anything else on this "
                    + "computer. This happens once.</div></html>", 13, TEXT);

            stage = text("Starting…", 12, MUTED);
            // Pinning the label's height to 18 pixels keeps the layout steady as its text changes
            // length.
            stage.setPreferredSize(new Dimension(380, 18));
            stage.setMinimumSize(new Dimension(380, 18));
            stage.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));

            // The 0 to 1000 range matches the tenths of a percent computed in bytes(). The bar
            // stays indeterminate until a total is known.
            bar = new JProgressBar(0, 1000);
            bar.setIndeterminate(true);
            bar.setForeground(GOLD);
            bar.setBackground(NAVY_DEEP);
            bar.setBorder(BorderFactory.createLineBorder(new Color(0x2c3e57)));
            bar.setPreferredSize(new Dimension(380, 10));

            JButton cancel = button("Cancel", false);
            cancel.addActionListener(e -> cancel());

            JPanel middle = column(body, gap(14), stage, gap(6), bar);
            JPanel south = new JPanel(new BorderLayout());
            south.setOpaque(false);
            south.add(cancel, BorderLayout.EAST);

            panel.add(title, BorderLayout.NORTH);
            panel.add(middle, BorderLayout.CENTER);
            panel.add(south, BorderLayout.SOUTH);

            frame.setContentPane(panel);
            frame.pack();
            frame.setResizable(false);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Runs on the event thread. After it, stage() and bytes() stop overwriting the "Cancelling…"
     * text. Stopping the work is up to whoever polls cancelled().
     */
    private void cancel() {
        cancelled.set(true);
        if (stage != null) stage.setText("Cancelling…");
    }

    /**
     * Does nothing when open() never built a frame.
     */
    public void close() {
        if (headless) return;
        onEdt(() -> {
            if (frame != null) frame.dispose();
        });
    }

    @Override
    public void stage(String text) {
        // Recorded even when headless or cancelled, for later use by bytes().
        lastStage = text;
        if (headless) {
            System.err.println("[ZALTALIX] " + text);
            return;
        }
        onEdt(() -> {
            if (stage != null && !cancelled.get()) stage.setText(text);
            // Each new stage puts the bar back into indeterminate mode until the next byte count
            // arrives.
            if (bar != null) bar.setIndeterminate(true);
        });
    }

    @Override
    public void bytes(final long done, final long total) {
        // Progress in tenths of a percent, capped at 1000. A total of zero or less gives -1.
        // Example: 30 MB of 120 MB gives 31457280 × 1000 / 125829120 = 250.
        final int percent = total > 0 ? (int) Math.min(1000, done * 1000 / total) : -1;
        // A repeat of the previous value is dropped before any printing or event-thread work.
        if (percent == lastPercent) return;
        lastPercent = percent;
        if (headless) {
            // Prints only at whole tens of percent: 100 becomes "10%" and 1000 becomes "100%". A
            // step the counts jump past is never printed.
            if (percent >= 0 && percent % 100 == 0) {
                System.err.println("[ZALTALIX]   " + (percent / 10) + "%");
            }
            return;
        }
        onEdt(() -> {
            if (bar == null) return;
            bar.setIndeterminate(percent < 0);
            if (percent >= 0) bar.setValue(percent);
            if (stage != null && !cancelled.get() && percent >= 0) {
                // Whatever follows "(" in the stage text, or else the ellipsis, is replaced by the
                // size suffix. For example, "Downloading Java…" becomes "Downloading Java…  30 of
                // 120 MB".
                String base = lastStage.contains("(")
                        ? lastStage.substring(0, lastStage.indexOf('(')).trim()
                        : lastStage.replace("…", "");
                // Shifting right by 20 divides by 1,048,576 and truncates, so 1.9 MB shows as 1.
                stage.setText(base + "…  " + (done >> 20) + " of " + (total >> 20) + " MB");
            }
        });
    }

    @Override
    public boolean cancelled() {
        return cancelled.get();
    }

    /**
     * A modal failure dialog with the reason, a link to the installer when one
     * is given, a link to Java 21, and a button that copies the details.
     * Headless, the same goes to stderr.
     */
    public static void showHelp(String headline, String reason, String installerUrl, String javaUrl,
                                String details) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("ZALTALIX: " + headline + " " + reason);
            // A null installerUrl leaves out the installer line here and both installer parts of
            // the dialog.
            if (installerUrl != null) System.err.println("  Windows installer (Java included): " + installerUrl);
            System.err.println("  Java 21 (free): " + javaUrl);
            return;
        }
        try {
            // The dialog is modal, so invokeAndWait returns only after it has been closed; the
            // caller's exit code follows the player's dismissal.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                } catch (Exception ignored) {}
                // Has no owner frame, so it can be shown when no progress window exists.
                JDialog dialog = new JDialog((Frame) null, "ZALTALIX", true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                JPanel panel = panel();

                StringBuilder html = new StringBuilder("<html><div style='width:380px'>")
                        .append(escape(reason)).append("<br><br>");
                if (installerUrl != null) {
                    html.append("<b>Easiest:</b> download the <b>ZALTALIX installer</b> instead. "
                            + "It includes everything it needs, Java too.<br><br>");
                }
                html.append("Or install <b>Java ").append(JavaProvisioner.MAJOR)
                        .append("</b> (free, from Eclipse Adoptium), then open this file again.");
                html.append("</div></html>");

                JComponent links = column();
                if (installerUrl != null) {
                    links.add(link("Download the ZALTALIX installer  →", installerUrl));
                }
                links.add(gap(4));
                links.add(link("Get Java 21 (Adoptium)  →", javaUrl));

                JButton copy = button("Copy details", false);
                // Copies the caller's plain details text unchanged, including any stack trace.
                copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(details), null));
                JButton close = button("Close", true);
                close.addActionListener(e -> dialog.dispose());

                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
                buttons.setOpaque(false);
                buttons.add(copy);
                buttons.add(close);

                JPanel south = new JPanel(new BorderLayout(0, 16));
                south.setOpaque(false);
                south.add(links, BorderLayout.NORTH);
                south.add(buttons, BorderLayout.EAST);

                panel.add(title(headline), BorderLayout.NORTH);
                panel.add(text(html.toString(), 13, TEXT), BorderLayout.CENTER);
                panel.add(south, BorderLayout.SOUTH);

                dialog.setContentPane(panel);
                // Pressing Enter triggers Close.
                dialog.getRootPane().setDefaultButton(close);
                dialog.pack();
                dialog.setResizable(false);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            });
        } catch (Exception stillNoToolkit) {
            // Any failure to build or show the dialog still puts the headline and reason on
            // stderr.
            System.err.println("ZALTALIX: " + headline + " " + reason);
        }
    }

    // ── Widgets ───────────────────────────────────────────

    private static JPanel panel() {
        // Common frame for both windows: a navy background, a 2-pixel gold line, then inner
        // padding.
        JPanel panel = new JPanel(new BorderLayout(0, 14));
        panel.setBackground(NAVY);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(GOLD, 2),
                BorderFactory.createEmptyBorder(22, 26, 20, 26)));
        return panel;
    }

    private static JButton button(String label, boolean primary) {
        JButton b = new JButton(label);
        // BasicButtonUI replaces the look-and-feel painter, so the flat background set below is
        // what gets drawn.
        b.setUI(new BasicButtonUI());
        b.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Flat colours, with a lighter shade on rollover.
        Color face = primary ? GOLD : new Color(0x1c2f49);
        Color hover = primary ? new Color(0xf0d58f) : new Color(0x263c5a);
        b.setBackground(face);
        b.setForeground(primary ? NAVY_DEEP : TEXT);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(primary ? new Color(0x5b4219) : new Color(0x8a7444)),
                BorderFactory.createEmptyBorder(7, 18, 7, 18)));
        // The listener runs on every model change, including rollover in and out, and picks the
        // colour from the current rollover state.
        b.getModel().addChangeListener(e -> b.setBackground(b.getModel().isRollover() ? hover : face));
        return b;
    }

    private static JLabel title(String t) {
        JLabel l = new JLabel(t);
        l.setForeground(GOLD);
        l.setFont(new Font(Font.SERIF, Font.BOLD, 20));
        return l;
    }

    private static JLabel text(String html, int size, Color colour) {
        JLabel l = new JLabel(html);
        l.setForeground(colour);
        l.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        // BoxLayout columns line children up by alignmentX, so labels are set to the left edge.
        l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel link(String text, String url) {
        JLabel l = new JLabel(text);
        l.setForeground(TEAL);
        l.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.setToolTipText(url);
        l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        l.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                try {
                    // Any exception here falls back to the clipboard, including a malformed
                    // address or a desktop without browse support.
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception noBrowser) {
                    // Without a browser, put the address on the clipboard instead.
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(url), null);
                }
            }
        });
        return l;
    }

    private static JPanel column(JComponent... children) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (JComponent child : children) {
            // Every child passed in is forced to the left edge so that BoxLayout does not offset
            // them against each other.
            child.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            panel.add(child);
        }
        return panel;
    }

    /**
     * A transparent filler with a fixed height that may only stretch sideways.
     */
    private static JComponent gap(int height) {
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        gap.setPreferredSize(new Dimension(1, height));
        gap.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return gap;
    }

    static String escape(String s) {
        // The ampersand is replaced first, so the entities produced by the later replacements are
        // not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void onEdt(Runnable r) {
        // On the event thread the task runs at once. Otherwise it is queued and this returns
        // without waiting, so open() can return before the frame exists.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
