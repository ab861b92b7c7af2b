/*
 * Shows one site news item as a clickable strip. setNews stores the item and updates visibility,
 * focusability, cursor and accessible name in one place. Painting reads that stored item each
 * time. The hover or focus highlight, the gold bar colour and the link chevron all depend on
 * whether the item has a URL, so a link-less item is drawn flat and cannot take focus.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.update.SiteFeed;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.accessibility.AccessibleRole;

/**
 * The translucent news strip: a date in letter-tracked gold above the headline
 * and a two-line summary. When the news item has a link, the card is focusable
 * and exposed with the hyperlink accessible role.
 */
final class NewsCard extends Widget {
    private SiteFeed.News news;

    NewsCard() { super("News", AccessibleRole.HYPERLINK); }

    void setNews(SiteFeed.News news) {
        // A null item hides the card. The link-dependent focus and cursor settings are only turned
        // on when a URL is present.
        this.news = news;
        setVisible(news != null);
        setFocusable(news != null && news.url() != null);
        setCursor(Cursor.getPredefinedCursor(news != null && news.url() != null
                ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        if (news != null) {
            // The accessible name becomes "title, date", or just the title when the date is empty.
            // It is left unchanged for a null item.
            setAccessibleName(news.title() + (news.date().isEmpty() ? "" : ", " + news.date()));
        }
        repaint();
    }

    SiteFeed.News news() { return news; }

    @Override protected void paintComponent(Graphics graphics) {
        // Guards painting between a null setNews and the card actually hiding.
        if (news == null) return;
        // Works on a copy so the rendering hints and the rotation below do not leak into the
        // caller's Graphics. The copy is released by dispose at the end.
        var g = (Graphics2D) graphics.create();
        Theme.hints(g);
        int w = getWidth(), h = getHeight();
        boolean link = news.url() != null;
        // The highlight needs both a link and either mouse hover or keyboard focus, so plain items
        // never light up.
        boolean lit = link && (hover || isFocusOwner());
        if (lit) {
            // The fill fades from 72% opaque on the left edge to fully transparent at the right.
            g.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.NIGHT_3, 0.72),
                    w, 0, Theme.alpha(Theme.NIGHT_3, 0)));
            g.fill(new RoundRectangle2D.Double(0, 0, w, h, 8, 8));
        }
        g.setColor(lit ? Theme.GOLD_HI : Theme.alpha(Theme.GOLD, 0.65));
        // A 2 px accent bar inset 8 px from top and bottom, so with h = 90 it spans y 8 to 82.
        g.fill(new Rectangle2D.Double(0, 8, 2, h - 16));
        paintFocus(g, 0, 0, w, h, 8);
        paintText(g, w, h, lit);
        g.dispose();
    }

    private void paintText(Graphics2D g, int w, int h, boolean lit) {
        float x = 16;
        g.setFont(Theme.tracked(Theme.sansBold(10.5f), 0.14f));
        Theme.shadowed(g, news.date(), x, 19, Theme.GOLD, 0.5);
        g.setFont(Theme.display(19));
        FontMetrics fm = g.getFontMetrics();
        // The title is fitted to the width minus the 16 px indent and 34 px more, which leaves
        // room for the chevron drawn after it.
        String title = Theme.fit(fm, news.title(), w - (int) x - 34);
        Theme.shadowed(g, title, x, 40, lit ? Theme.GOLD_HI : Theme.PARCHMENT, 0.6);
        if (news.url() != null) {
            // Link chevron after the title, turned a quarter turn about its centre.
            int arrowX = (int) x + fm.stringWidth(title) + 8;
            AffineTransform t = g.getTransform();
            // The pivot (arrowX + 6.5, 34.5) is the centre of the 13 x 13 icon drawn at (arrowX,
            // 28), so it turns in place. The saved transform is restored right after.
            g.rotate(-Math.PI / 2, arrowX + 6.5, 34.5);
            Art.draw(g, lit ? "icon_chevron_hi.png" : "icon_chevron.png", arrowX, 28, 13, 13, lit ? 1f : 0.55f);
            g.setTransform(t);
        }
        g.setFont(Theme.sans(12.5f));
        // At most two summary lines fit, at baselines 59 and 75.
        List<String> lines = Theme.wrap(g.getFontMetrics(), news.summary(), w - (int) x - 12, 2);
        for (int i = 0; i < lines.size(); i++) {
            Theme.shadowed(g, lines.get(i), x, 59 + i * 16, Theme.MUTED, 0.55);
        }
    }
}
