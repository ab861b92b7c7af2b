/*
 * Draws the launcher's single fixed-size window and hosts its clickable children, all placed by
 * hand with a null layout. The controller pushes state in through the setters, each of which
 * stores the value and repaints, and paintComponent turns that state into a frame: the cached
 * backdrop, ambience below the title bar, the title bar, the left news column and the status
 * panel. Children paint on top, and paint() adds the border last. User input reaches the
 * controller only through the Actions passed to setActions, so buttons do nothing until it is
 * called. showSettings always toggles the popover and its scrim together.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.core.Settings;
import com.zaltalix.launcher.update.SiteFeed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The whole launcher window, painted over the bundled art.
 *
 * <p>Everything is laid out absolutely at {@value #W}x{@value #H}: the backdrop,
 * a title bar, the news column, the status panel, and a settings popover that
 * sits above everything when shown.
 */
final class LauncherView extends JComponent {

    /**
     * The fixed logical size behind every bound and coordinate below; resizing means moving each
     * hard-coded position by hand.
     */
    static final int W = 960;
    static final int H = 600;
    static final int TITLE = 36;

    /**
     * Status panel rectangle; the panel spans y 102 to 462.
     */
    private static final int PX = 520;                      // panel origin
    private static final int PY = 102;
    private static final int PW = 400;
    private static final int PH = 360;

    /**
     * The play button lands at x = 520 + (400 - 334) / 2 = 553.
     */
    private static final int BAR_W = 330;
    private static final int BAR_H = 35;
    private static final int BUTTON_W = 334;
    private static final int BUTTON_H = 61;

    /**
     * Cards are stacked every NEWS_H pixels, at y 244, 330 and 416, each 80 tall so that a 6 px
     * gap is left.
     */
    private static final int NEWS_X = 40;
    private static final int NEWS_Y = 244;
    private static final int NEWS_W = 440;
    private static final int NEWS_H = 86;

    /**
     * Link row baseline: 102 + 360 + 14 = 476, just below the panel.
     */
    private static final int LINK_Y = PY + PH + 14;
    private static final int LINK_H = 34;
    /**
     * Each pair is a key matched against the map given to setLinks, then the label; array order is
     * the left-to-right order of the row.
     */
    static final String[][] LINKS = {
            {"website", "Website"}, {"hiscores", "Hiscores"}, {"store", "Store"},
            {"vote", "Vote"}, {"discord", "Discord"},
    };

    /** What the chrome asks the window to do; the controller supplies it. */
    interface Actions {
        /**
         * Called by the play button and by Enter, the latter only when the play button is enabled
         * and the popover is closed.
         */
        void primary();

        void openLink(URI target);

        void settingsChanged(Settings settings);

        void openLogs();

        void repair();

        void minimise();

        void close();
    }

    private final Ambience ambience = new Ambience();
    /**
     * Seconds used for animation phases; read once per paintComponent so every part of a frame
     * shares one time.
     */
    private final DoubleSupplier clock;

    /**
     * Starts disabled and busy with the same label as the initial status, until the first
     * setStatus.
     */
    private final ArtButton play = new ArtButton("button", "CHECKING",
            Theme.tracked(Theme.sansBold(15f), 0.16f), Theme.INK, new Color(0x232A33), 0.60);

    private final GlyphButton settingsButton = new GlyphButton(GlyphButton.Glyph.SETTINGS, "Settings");
    private final GlyphButton minimise = new GlyphButton(GlyphButton.Glyph.MINIMISE, "Minimise");
    private final GlyphButton close = new GlyphButton(GlyphButton.Glyph.CLOSE, "Close");

    /**
     * Only three cards exist, so setNews ignores every item past the third.
     */
    private final NewsCard[] cards = {new NewsCard(), new NewsCard(), new NewsCard()};
    /**
     * Buttons are keyed by the first entry of each LINKS pair; linkTargets holds the URIs from the
     * latest setLinks and is read at click time.
     */
    private final Map<String, ArtButton> links = new LinkedHashMap<>();
    private final Map<String, URI> linkTargets = new LinkedHashMap<>();
    private final SettingsPopover popover = new SettingsPopover();
    /**
     * Covers the whole window but tints only below the title bar; the z-order set in the
     * constructor keeps it above the content and below the popover and title buttons.
     */
    private final JComponent scrim = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            // Click catcher and dimmer in one: a press below the title bar
            // dismisses the popover.
            g.setColor(Theme.alpha(Theme.NIGHT, 0.55));
            g.fillRect(0, TITLE, W, H - TITLE);
        }

        @Override
        public boolean contains(int x, int y) {
            // The title strip is not part of the scrim, so presses there reach the view's drag
            // handler.
            return y >= TITLE && super.contains(x, y);
        }
    };

    private final Timer animation;

    /**
     * Null until setActions; the Enter handler checks for this.
     */
    private Actions actions;
    /**
     * Progress -1 selects the sweeping indeterminate bar in paintBar.
     */
    private Status status = new Status(Status.Tone.NORMAL, "Checking for updates",
            "Contacting Chordhaven…", Status.INDETERMINATE, "CHECKING", false, true);
    private SiteFeed.World world = SiteFeed.World.UNKNOWN;
    /**
     * Together these pick the placeholder text that paintLeft shows when the first card is empty.
     */
    private boolean newsLoaded;
    private boolean newsFailed;
    /**
     * Never null in practice, since paintPanel calls isEmpty on it; an empty string draws no
     * footnote.
     */
    private String footnote = "";

    private BufferedImage backdrop;
    /**
     * Device scale the cached backdrop was built for; a mismatch or a null cache triggers a
     * rebuild.
     */
    private double backdropScaleX = -1;

    LauncherView(DoubleSupplier clockSeconds) {
        this.clock = clockSeconds;
        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        setFocusCycleRoot(true);
        // The view itself stays focusable so setStatus can park focus on it, but Tab traversal
        // skips it and cycles only through the children.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            protected boolean accept(Component c) {
                return c != LauncherView.this && super.accept(c);
            }
        });
        setPreferredSize(new Dimension(W, H));

        play.setBounds(PX + (PW - BUTTON_W) / 2, PY + 248, BUTTON_W, BUTTON_H);
        play.setEnabled(false);
        play.setBusy(true);
        add(play);

        // Title buttons sit at x 840, 878 and 916, filling the bar's right end up to 954.
        int tx = 840;
        for (GlyphButton b : new GlyphButton[] {settingsButton, minimise, close}) {
            b.setBounds(tx, 0, 38, TITLE);
            tx += 38;
            add(b);
        }

        for (int i = 0; i < cards.length; i++) {
            cards[i].setBounds(NEWS_X, NEWS_Y + i * NEWS_H, NEWS_W, NEWS_H - 6);
            // Clearing each card up front leaves the placeholder text showing until news arrives.
            cards[i].setNews(null);
            add(cards[i]);
        }

        int gap = 6;
        // lw = (400 + 8 - 24) / 5 = 76; the row is 5 * 76 + 4 * 6 = 404 wide, so lx = 520 + (400 -
        // 404) / 2 = 518 and the row overhangs the panel by 2 px on each side.
        int lw = (PW + 8 - gap * 4) / LINKS.length;
        int lx = PX + (PW - lw * LINKS.length - gap * 4) / 2;
        for (String[] link : LINKS) {
            ArtButton b = new ArtButton("link", link[1], Theme.sans(12.5f),
                    Theme.MUTED, Theme.alpha(Theme.MUTED, 0.45), 0.45);
            b.setBounds(lx, LINK_Y, lw, LINK_H);
            // Stays disabled until setLinks supplies a target for this key.
            b.setEnabled(false);
            lx += lw + gap;
            links.put(link[0], b);
            add(b);
        }

        // Right-aligned under the title bar, spanning x 620 to 950.
        popover.setBounds(620, TITLE + 2, SettingsPopover.WIDTH, SettingsPopover.HEIGHT);
        popover.setVisible(false);
        scrim.setBounds(0, 0, W, H);
        scrim.setVisible(false);
        scrim.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Presses on the title strip don't arrive here (see contains), so the title
                // buttons and dragging keep working while the popover is open.
                if (e.getY() >= TITLE) showSettings(false);
            }
        });
        add(popover);
        add(scrim);
        // Index 0 is topmost, so after this block the order is close, minimise, settings, popover,
        // scrim, then everything else; the title buttons stay clickable above the scrim.
        setComponentZOrder(popover, 0);
        setComponentZOrder(scrim, 1);
        for (GlyphButton b : new GlyphButton[] {settingsButton, minimise, close}) {
            setComponentZOrder(b, 0);
        }

        installInteractions();

        // Only repaints, about 30 times a second, and does not run until setAnimating(true);
        // coalescing drops ticks that queue up behind a slow paint.
        animation = new Timer(33, e -> repaint());
        animation.setCoalesce(true);
    }

    /**
     * Wires every button to the controller. The card and link handlers look up their target when
     * clicked, so later setNews or setLinks calls take effect without wiring again.
     */
    void setActions(Actions actions) {
        this.actions = actions;
        play.onAction(actions::primary);
        minimise.onAction(actions::minimise);
        close.onAction(actions::close);
        settingsButton.onAction(() -> showSettings(!popover.isVisible()));
        popover.onChange(actions::settingsChanged);
        popover.openLogs.onAction(actions::openLogs);
        // The popover closes first, so focus is moved back before the repair starts.
        popover.repair.onAction(() -> {
            showSettings(false);
            actions.repair();
        });
        for (int i = 0; i < cards.length; i++) {
            NewsCard card = cards[i];
            card.onAction(() -> {
                // Cards without news or without a url ignore clicks.
                if (card.news() != null && card.news().url() != null) {
                    actions.openLink(card.news().url());
                }
            });
        }
        links.forEach((key, button) -> button.onAction(() -> {
            URI uri = linkTargets.get(key);
            if (uri != null) actions.openLink(uri);
        }));
    }

    // -- state -------------------------------------------------------------

    void setStatus(Status status) {
        this.status = status;
        // Captured before enabling changes, because disabling the button would drop this
        // information.
        boolean playFocused = play.isFocusOwner() || isFocusOwner();
        if (!status.actionEnabled() && play.isFocusOwner()) {
            // A disabled button cannot hold the keyboard: park focus on the
            // view so it can return to the button once it is enabled again.
            requestFocusInWindow();
        }
        play.setLabel(status.action());
        play.setEnabled(status.actionEnabled());
        // Focus returns to the button only if it was on the button or parked on the view, and
        // never while the popover is open, so it is not pulled out of the settings.
        if (status.actionEnabled() && playFocused && !popover.isVisible()) {
            play.requestFocusInWindow();
        }
        play.setBusy(status.busy());
        repaint();
    }

    Status status() {
        return status;
    }

    void setWorld(SiteFeed.World world) {
        this.world = world;
        repaint();
    }

    /**
     * news must be non-null. The news counts as loaded even when the fetch failed, and cards
     * beyond its size are cleared, so two items leave the third card empty.
     */
    void setNews(List<SiteFeed.News> news, boolean failed) {
        this.newsLoaded = true;
        this.newsFailed = failed;
        for (int i = 0; i < cards.length; i++) {
            cards[i].setNews(i < news.size() ? news.get(i) : null);
        }
        repaint();
    }

    /**
     * Uses the same test as paintLeft: only the first card decides whether news is shown.
     */
    boolean hasNews() {
        return cards[0].news() != null;
    }

    /**
     * The map's entries are copied in. Keys absent from LINKS are stored but no button uses them,
     * and a button whose key is missing is disabled, so its click does nothing.
     */
    void setLinks(Map<String, URI> targets) {
        linkTargets.clear();
        linkTargets.putAll(targets);
        links.forEach((key, button) -> button.setEnabled(targets.containsKey(key)));
    }

    void setSettings(Settings settings) {
        popover.setSettings(settings);
    }

    void setFootnote(String footnote) {
        this.footnote = footnote;
        repaint();
    }

    /**
     * On open, focus moves into the popover; on close, it moves to the settings button only if it
     * was inside the popover, so focus held elsewhere is left alone.
     */
    void showSettings(boolean show) {
        popover.setVisible(show);
        scrim.setVisible(show);
        settingsButton.setActive(show);
        if (show) {
            popover.firstFocus().requestFocusInWindow();
        } else if (popover.isAncestorOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())) {
            settingsButton.requestFocusInWindow();
        }
        repaint();
    }

    boolean settingsVisible() {
        return popover.isVisible();
    }

    ArtButton playButton() {
        return play;
    }

    void setAnimating(boolean on) {
        // Guarded so that repeated calls do not restart a running timer.
        if (on && !animation.isRunning()) animation.start();
        if (!on) animation.stop();
    }

    // -- input -------------------------------------------------------------

    private void installInteractions() {
        // Bound at window level, so Enter triggers the play action wherever focus sits, unless the
        // popover is open, which keeps Enter inside the settings from launching.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "primary");
        getActionMap().put("primary", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!popover.isVisible() && play.isEnabled() && actions != null) actions.primary();
            }
        });
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "dismiss");
        getActionMap().put("dismiss", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (popover.isVisible()) showSettings(false);
            }
        });

        // Dragging starts only from the title strip; a press outside the
        // open popover also dismisses it.
        MouseAdapter mouse = new MouseAdapter() {
            // The press point within the view; null means the press started outside the title
            // strip and drags are ignored.
            private Point2D grab;

            @Override
            public void mousePressed(MouseEvent e) {
                // Only presses that reach the view itself arrive here; those outside the popover's
                // bounds close it.
                if (popover.isVisible() && !popover.getBounds().contains(e.getPoint())) {
                    showSettings(false);
                }
                grab = e.getY() < TITLE ? e.getPoint() : null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Window window = SwingUtilities.getWindowAncestor(LauncherView.this);
                if (grab == null || window == null) return;
                // Keeps the grabbed point under the cursor: a grab at (100, 10) with the cursor at
                // screen (600, 310) moves the window to (500, 300).
                window.setLocation((int) (e.getXOnScreen() - grab.getX()),
                        (int) (e.getYOnScreen() - grab.getY()));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                grab = null;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // -- paint -------------------------------------------------------------

    @Override
    public void paint(Graphics graphics) {
        // Children paint inside super.paint, after paintComponent, so they sit above the painted
        // chrome.
        super.paint(graphics);

        // The hairline border, painted after the children so nothing covers it.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(Theme.alpha(Theme.GOLD_SHADE, 0.75));
        g.draw(new Rectangle2D.Double(0, 0, W - 1.0, H - 1.0));
        g.dispose();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hints(g);
        double t = clock.getAsDouble();

        paintBackdrop(g);

        // The ambience is confined to the page below the title bar.
        Shape clip = g.getClip();
        // Saves the clip, narrows it for the ambience, then restores it so the title bar and
        // panels paint unclipped.
        g.clip(new Rectangle2D.Double(0, TITLE, W, H - TITLE));
        ambience.paint(g, this::backdropPoint, backdropScale(), W, H, t);
        g.setClip(clip);

        paintTitleBar(g);
        paintLeft(g);
        paintPanel(g, t);
        g.dispose();
    }

    private double backdropScale() {
        // Cover-fit: max(960 / 2240, 600 / 1344) = max(0.4286, 0.4464) = 0.4464, so the wallpaper
        // is drawn at 1000x600 and 20 px is cropped from each side.
        return Math.max((double) W / 2240, (double) H / 1344);
    }

    /** Where a point of the 2240x1344 wallpaper lands on screen. */
    private Point2D backdropPoint(Point2D p) {
        // With s = 0.4464 the x offset is (960 - 1000) / 2 = -20, so the wallpaper centre (1120,
        // 672) maps to (480, 300).
        double s = backdropScale();
        return new Point2D.Double((W - 2240 * s) / 2.0 + p.getX() * s,
                (H - 1344 * s) / 2.0 + p.getY() * s);
    }

    private void paintBackdrop(Graphics2D g) {
        AffineTransform t = g.getTransform();
        // The transform's X scale is the device scale; at 2.0 the cache is 1920x1200 pixels. It is
        // rebuilt only when that scale changes, such as after a move to another screen.
        double scale = t.getScaleX();
        if (backdrop == null || backdropScaleX != scale) {
            // Composited once per device scale at native resolution.
            int dw = (int) Math.round(W * scale);
            int dh = (int) Math.round(H * scale);
            BufferedImage image = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
            Graphics2D b = image.createGraphics();
            Theme.hints(b);
            b.scale(scale, scale);
            double s = backdropScale();
            double ox = (W - 2240 * s) / 2.0;
            double oy = (H - 1344 * s) / 2.0;
            Art.draw(b, "backdrop.jpg", ox, oy, 2240 * s, 1344 * s);

            // Washes over the wallpaper: a fade from the left, a fade at the
            // bottom and a vignette.
            b.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.NIGHT, 0.66), 560f, 0, Theme.alpha(Theme.NIGHT, 0.0)));
            b.fillRect(0, 0, W, H);
            b.setPaint(new GradientPaint(0, 460f, Theme.alpha(Theme.NIGHT, 0.0), 0, H, Theme.alpha(Theme.NIGHT, 0.72)));
            b.fillRect(0, 460, W, H - 460);
            b.setPaint(new RadialGradientPaint(new Point2D.Double(W * 0.62, H * 0.46), W * 0.78f,
                    new float[] {0.45f, 1f},
                    new Color[] {new Color(0, 0, 0, 0), Theme.alpha(new Color(0x050A12), 0.68)},
                    MultipleGradientPaint.CycleMethod.NO_CYCLE));
            b.fillRect(0, 0, W, H);
            b.dispose();
            backdrop = image;
            backdropScaleX = scale;
        }
        // Blit at identity in pixels, then restore: drawing the cache through
        // the scaled transform would upsample it by the scale all over again.
        g.setTransform(new AffineTransform(1, 0, 0, 1, t.getTranslateX(), t.getTranslateY()));
        g.drawImage(backdrop, 0, 0, null);
        g.setTransform(t);
    }

    private void paintTitleBar(Graphics2D g) {
        g.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.NIGHT, 0.94), 0, TITLE, Theme.alpha(Theme.NIGHT_2, 0.88)));
        g.fill(new Rectangle2D.Double(0, 0, W, TITLE));
        // The final true makes the gradient cyclic, so the gold line fades in toward the centre at
        // W / 2 and back out toward the right edge.
        g.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.GOLD, 0.0), W / 2f, 0, Theme.alpha(Theme.GOLD, 0.75), true));
        g.fill(new Rectangle2D.Double(0, TITLE - 1, W, 1));
        g.setColor(Theme.alpha(Color.BLACK, 0.45));
        g.fill(new Rectangle2D.Double(0, TITLE, W, 1));

        // Mark and wordmark are rendered trim art: they carry their own gold.
        Art.draw(g, "emblem.png", 12, 7, 22, 22);
        Art.draw(g, "wordmark.png", 42, 11, 102.78947368421052, 14);
    }

    private void paintLeft(Graphics2D g) {
        // A vignette keeps the ornate logo legible over any backdrop.
        AffineTransform t = g.getTransform();
        // A circle of radius 316.8, squashed vertically by 0.62, yields an ellipse about 634 wide
        // and 393 tall centred at (224.8, 364.4).
        g.translate(224.79999999999998, 364.4);
        g.scale(1, 0.62);
        g.setPaint(new RadialGradientPaint(new Point2D.Double(0, 0), 316.80002f, new float[] {0f, 0.55f, 1f},
                new Color[] {Theme.alpha(Theme.NIGHT, 0.62), Theme.alpha(Theme.NIGHT, 0.42), Theme.alpha(Theme.NIGHT, 0.0)}));
        g.fill(new Ellipse2D.Double(-316.8, -316.8, 633.6, 633.6));
        g.setTransform(t);

        // The logo sits at x 30, y 58, above the news header.
        Art.draw(g, "logo.png", NEWS_X - 10, NEWS_Y - 186, 450.0, 139.0909090909091);

        // News column header.
        g.setFont(Theme.tracked(Theme.sansBold(10.5f), 0.22f));
        FontMetrics fm = g.getFontMetrics();
        String header = "FROM CHORDHAVEN";
        Theme.shadowed(g, header, NEWS_X, NEWS_Y - 12, Theme.GOLD, 0.6);
        // The rule starts 12 px past the header text and fades out at the news column's right
        // edge, x 480.
        float lineX = NEWS_X + fm.stringWidth(header) + 12;
        g.setPaint(new GradientPaint(lineX, 0, Theme.alpha(Theme.GOLD, 0.6), NEWS_X + NEWS_W, 0, Theme.alpha(Theme.GOLD, 0)));
        g.fill(new Rectangle2D.Double(lineX, NEWS_Y - 16, NEWS_X + NEWS_W - lineX, 1));

        if (cards[0].news() == null) {
            g.setFont(Theme.display(18f));
            // Not loaded yet gives the waiting text; loaded and failed gives the unavailable text;
            // loaded with no items gives the empty text.
            String text = !newsLoaded ? "Gathering the harbour news…"
                    : newsFailed ? "News is unavailable right now." : "No news yet. See you on the quay.";
            Theme.shadowed(g, text, NEWS_X + 16, NEWS_Y + 36, Theme.alpha(Theme.PARCHMENT, 0.85), 0.6);
            g.setFont(Theme.sans(12.5f));
            String sub = newsFailed ? "It will be back with the next check."
                    : "Patch notes and events are posted on the website.";
            Theme.shadowed(g, sub, NEWS_X + 16, NEWS_Y + 56, Theme.MUTED, 0.6);
        }
    }

    private void paintPanel(Graphics2D g, double seconds) {
        // Drop shadow behind the slate.
        g.setColor(Theme.alpha(Color.BLACK, 0.30));
        // The shadow is inset 14 px and dropped 18 px, so only its lower part shows past the panel
        // art.
        g.fill(new RoundRectangle2D.Double(PX + 14, PY + 18, PW - 28, PH - 20, 24, 24));
        Art.draw(g, "panel.png", PX, PY, PW, PH);

        g.setFont(Theme.display(29f));
        FontMetrics fm = g.getFontMetrics();
        String title = "Welcome Aboard";
        Theme.shadowed(g, title, Theme.centered(fm, title, PX, PW), PY + 55, Theme.GOLD_HI, 0.7);

        g.setFont(Theme.sans(13f));
        fm = g.getFontMetrics();
        String sub = "Set sail from Chordhaven";
        Theme.shadowed(g, sub, Theme.centered(fm, sub, PX, PW), PY + 74, Theme.PARCHMENT, 0.6);

        paintWorld(g, PY + 118);

        int textW = 324;
        float headlineY = PY + 161;
        g.setFont(Theme.display(21f));
        fm = g.getFontMetrics();
        // Fitted to 300 px, leaving room beside the text for the tone icon.
        String headline = Theme.fit(fm, status.headline(), textW - 24);
        float hx = Theme.centered(fm, headline, PX, PW);
        if (status.tone() == Status.Tone.WARNING || status.tone() == Status.Tone.ERROR) {
            // The icon's right edge ends up 6 px before the text: hx grows by 12, and the 18 px
            // icon starts at hx - 24.
            hx += 12;   // make room for the warning glyph, then centre the pair
            Art.draw(g, status.tone() == Status.Tone.ERROR ? "icon_warn.png" : "icon_info.png",
                    hx - 16 - 8, headlineY - 16, 18, 18);
        }
        Color headColor = status.tone() == Status.Tone.ERROR ? Theme.DANGER : Theme.PARCHMENT;
        Theme.shadowed(g, headline, hx, headlineY, headColor, 0.6);

        g.setFont(Theme.sans(12.5f));
        fm = g.getFontMetrics();
        List<String> lines = Theme.wrapBalanced(fm, status.detail(), textW, 2);
        // Two lines start at y 280 and 296; a single line sits lower, at 285, to stay centred in
        // the same space.
        float detailY = lines.size() > 1 ? PY + 178 : PY + 183;
        for (int i = 0; i < lines.size(); i++) {
            Theme.shadowed(g, lines.get(i), Theme.centered(fm, lines.get(i), PX, PW), detailY + i * 16,
                    Theme.MUTED, 0.6);
        }

        // The bar frame lands at x 555, y 299, just above the play button.
        paintBar(g, PX + (PW - BAR_W) / 2.0, PY + 197, seconds);

        g.setFont(Theme.tracked(Theme.sans(10.5f), 0.30f));
        fm = g.getFontMetrics();
        String brand = "ZALTALIX  ·  A WORLD IN HARMONY";
        // Centred across the whole window rather than the panel.
        Theme.shadowed(g, brand, Theme.centered(fm, brand, 0, W), H - 16, Theme.alpha(Theme.MUTED, 0.85), 0.7);

        if (!footnote.isEmpty()) {
            g.setFont(Theme.sans(11f));
            fm = g.getFontMetrics();
            // Right-aligned, with its end 18 px from the window edge.
            Theme.shadowed(g, footnote, W - 18 - fm.stringWidth(footnote), H - 16, Theme.alpha(Theme.MUTED, 0.7), 0.7);
        }
    }

    private void paintWorld(Graphics2D g, float baseline) {
        String state;
        String players;
        Color dot;
        // online() has three states: null means unknown, and for an online world a negative player
        // count hides the count, 1 gives the singular, and 1234 gives "1,234 players".
        if (world.online() == null) {
            state = "World status unavailable";
            players = "";
            dot = Theme.MUTED;
        } else if (world.online()) {
            state = "Online";
            dot = Theme.TEAL;
            players = world.players() < 0 ? "" : world.players() == 1 ? "1 player"
                    : String.format("%,d players", world.players());
        } else {
            state = "World offline";
            players = "";
            dot = Theme.DANGER;
        }

        g.setFont(Theme.sansBold(12.5f));
        FontMetrics bold = g.getFontMetrics();
        Font regular = Theme.sans(12.5f);
        FontMetrics reg = g.getFontMetrics(regular);
        String rest = players.isEmpty() ? "" : "  ·  " + players;

        // 14 px covers the dot and its gap; the whole line is centred on the panel.
        float width = 14 + bold.stringWidth(state) + reg.stringWidth(rest);
        float x = PX + (PW - width) / 2f;
        g.setColor(Theme.alpha(dot, 0.28));
        // The 11 px halo and the 6 px dot share the centre (x + 3, baseline - 5).
        g.fill(new Ellipse2D.Double(x - 2.5, baseline - 10.5, 11, 11));
        g.setColor(dot);
        g.fill(new Ellipse2D.Double(x, baseline - 8, 6, 6));
        Theme.shadowed(g, state, x + 14, baseline, world.online() == null ? Theme.MUTED : Theme.PARCHMENT, 0.6);
        g.setFont(regular);
        Theme.shadowed(g, rest, x + 14 + bold.stringWidth(state), baseline, Theme.MUTED, 0.6);
    }

    private void paintBar(Graphics2D g, double x, double y, double seconds) {
        // Scales the bar art's own coordinates: the track starts about 13.3 px in and 13.75 px
        // down, and is about 302.9 by 7.9 px.
        double s = 0.4166666666666667;
        double cx = x + 32 * s;
        double cy = y + 33 * s;
        double cw = 727 * s;
        double ch = 19 * s;

        Art.draw(g, "bar_frame.png", x, y, BAR_W, BAR_H);

        double progress = status.progress();
        Shape clip = g.getClip();
        // Exactly -1 means indeterminate; NaN, zero or negative progress draws only the frame, and
        // values above 1 fill the whole track.
        if (progress == Status.INDETERMINATE) {
            // Indeterminate: a faint glint sweeps along the track.
            double span = cw * 0.28;
            // One sweep takes about 1.82 s (1 / 0.55); start runs from cx - span to cx + cw, so
            // the glint slides fully in and fully out.
            double phase = (seconds * 0.55) % 1.0;
            double start = cx - span + phase * (cw + span);
            g.clip(new Rectangle2D.Double(cx, cy, cw, ch));
            // The second clip intersects the first, so the glint shows only where it overlaps the
            // track.
            g.clip(new Rectangle2D.Double(start, cy, span, ch));
            Art.draw(g, "bar_fill.png", cx, cy, cw, ch, 0.55f);
            g.setClip(clip);
            Art.draw(g, "bar_head.png", start + span - 28 * s, cy + ch / 2 - 28 * s, 56 * s, 56 * s, 0.6f);
        } else if (!Double.isNaN(progress) && progress > 0) {
            double fill = cw * Math.min(1, progress);
            g.clip(new Rectangle2D.Double(cx, cy, fill, ch));
            Art.draw(g, "bar_fill.png", cx, cy, cw, ch);
            g.setClip(clip);
            // The head marks the moving edge, so it is hidden once the track is full.
            if (progress < 1) {
                Art.draw(g, "bar_head.png", cx + fill - 28 * s, cy + ch / 2 - 28 * s, 56 * s, 56 * s);
            }
        }
    }
}
