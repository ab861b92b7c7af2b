/*
 * The window: LauncherView, built as LauncherApp builds it, paints its states into an image with
 * the shipped art; a missing art file fails the paint.
 */
package com.zaltalix.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zaltalix.launcher.update.Progress;
import com.zaltalix.launcher.update.SiteFeed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LauncherViewTest {
    @Test
    void theWindowPaintsWithTheShippedArt() {
        LauncherView view = new LauncherView(() -> 2.5);
        // Sizing to the preferred size lets paint lay the view out without a window.
        view.setSize(view.getPreferredSize());
        BufferedImage image = new BufferedImage(LauncherView.W, LauncherView.H, BufferedImage.TYPE_INT_ARGB);
        // The same image is painted three times, each state drawn over the last. Any exception
        // thrown while painting fails the test.
        paint(view, image);

        view.setNews(List.of(new SiteFeed.News("Title", "1 MAY 2026", URI.create("https://zaltalix.example"), "Summary")), false);
        view.setLinks(Map.of("website", URI.create("https://zaltalix.example")));
        view.setStatus(Statuses.progress(new Progress(Progress.Phase.DOWNLOADING, 0.5, 5, 10, -1, -1)));
        paint(view, image);

        view.setStatus(Statuses.failed("Update failed", "Please retry."));
        view.showSettings(true);
        paint(view, image);
        // A new TYPE_INT_ARGB image starts fully transparent. Shifting right by 24 keeps the alpha
        // byte of the centre pixel, which must now be non-zero.
        assertNotEquals(0, image.getRGB(LauncherView.W / 2, LauncherView.H / 2) >>> 24);
    }

    private static void paint(LauncherView view, BufferedImage image) {
        // A fresh Graphics2D for each paint, disposed afterwards.
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
    }
}
