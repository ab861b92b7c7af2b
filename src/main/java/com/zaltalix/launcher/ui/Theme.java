/*
 * Holds the launcher's shared colours, fonts and text helpers for custom painting. The fonts load
 * once, during class initialisation, from bundled resources and fall back to a logical font; the
 * size methods derive from those bases. The layout helpers measure with a caller-supplied
 * FontMetrics. wrap breaks text greedily and hands its last allowed line to fit. wrapBalanced
 * reruns wrap at narrower widths so the lines come out evenly long.
 */
package com.zaltalix.launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Palette, typography and small drawing helpers. */
final class Theme {
    /**
     * Not instantiable; every member is static.
     */
    private Theme() {}

    static final Color NIGHT = new Color(0x0B1626);
    static final Color NIGHT_2 = new Color(0x13233A);
    static final Color NIGHT_3 = new Color(0x1B2F4A);
    static final Color PANEL = new Color(0x152437);
    static final Color GOLD = new Color(0xD9B46A);
    static final Color GOLD_HI = new Color(0xF0D58F);
    static final Color GOLD_SHADE = new Color(0x9C7A3C);
    static final Color TEAL = new Color(0x3FC1B5);
    static final Color PARCHMENT = new Color(0xE9DCC0);
    static final Color MUTED = new Color(0x9FB0C4);
    static final Color DANGER = new Color(0xE0675A);
    static final Color INK = new Color(0x2A1C08);

    /**
     * Resolved during static initialisation; load never throws, so a missing or broken resource
     * only changes which face is used.
     */
    static final Font DISPLAY = load("CrimsonPro-Bold.ttf", "Serif", Font.BOLD);
    static final Font SANS = load("InstrumentSans-Regular.ttf", "SansSerif", Font.PLAIN);
    static final Font SANS_BOLD = load("InstrumentSans-Bold.ttf", "SansSerif", Font.BOLD);

    /**
     * A missing resource becomes an IOException so that both failure kinds reach the same
     * fallback. A created font is registered with the local graphics environment and comes back at
     * 1 pt, so callers go through the size helpers.
     */
    private static Font load(String file, String fallback, int style) {
        try (InputStream in = Theme.class.getResourceAsStream("/zaltalix/fonts/" + file)) {
            if (in == null) throw new IOException("missing " + file);
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return font;
        } catch (IOException | FontFormatException e) {
            return new Font(fallback, style, 12);
        }
    }

    /**
     * deriveFont(float) changes only the size and keeps the base style, including the 12 pt
     * fallback's style.
     */
    static Font display(float size) { return DISPLAY.deriveFont(size); }
    static Font sans(float size) { return SANS.deriveFont(size); }
    static Font sansBold(float size) { return SANS_BOLD.deriveFont(size); }

    /**
     * Tracking is a fraction of the point size, so 0.05 on a 20 pt font adds about 1 pt between
     * glyphs; kerning is switched on alongside it.
     */
    static Font tracked(Font font, float tracking) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.TRACKING, tracking);
        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        return font.deriveFont(attributes);
    }

    /**
     * Keeps the RGB, discards the original alpha and clamps a to 0..1 before scaling: 0.22 gives
     * round(56.1) = 56, 1.5 gives 255 and -0.3 gives 0.
     */
    static Color alpha(Color c, double a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                (int) Math.round(Math.max(0, Math.min(1, a)) * 255));
    }

    /**
     * Call on each Graphics2D before drawing; fractional metrics also change the widths that its
     * FontMetrics report.
     */
    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /**
     * Draws a black copy 1.2 px lower at opacity shadow, then the text itself on top; g is left
     * set to color.
     */
    static void shadowed(Graphics2D g, String text, float x, float y, Color color, double shadow) {
        g.setColor(alpha(Color.BLACK, shadow));
        g.drawString(text, x, y + 1.2f);
        g.setColor(color);
        g.drawString(text, x, y);
    }

    /**
     * Returns the left x that centres the text in [x, x + width]: x 10, width 200 and a text 80
     * wide give 10 + 60 = 70. Text wider than width starts left of x.
     */
    static float centered(FontMetrics fm, String text, float x, float width) {
        return x + (width - fm.stringWidth(text)) / 2f;
    }

    /** Shorten the text with a trailing ellipsis until it fits {@code width}. */
    static String fit(FontMetrics fm, String text, int width) {
        if (fm.stringWidth(text) <= width) return text;
        String ellipsis = "\u2026";
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end).stripTrailing() + ellipsis) > width) {
            end--;
        }
        return text.substring(0, end).stripTrailing() + ellipsis;
    }

    /**
     * Wrap like {@link #wrap}, then narrow the width as far as possible without adding lines or
     * truncating, so the lines come out evenly long.
     */
    static List<String> wrapBalanced(FontMetrics fm, String text, int width, int maxLines) {
        List<String> greedy = wrap(fm, text, width, maxLines);
        if (greedy.size() < 2 || greedy.get(greedy.size() - 1).endsWith("\u2026")) return greedy;

        int low = width / greedy.size(), high = width;
        while (low < high) {
            int mid = (low + high) / 2;
            List<String> attempt = wrap(fm, text, mid, maxLines);
            if (attempt.size() <= greedy.size()
                    && !attempt.get(attempt.size() - 1).endsWith("\u2026")) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return wrap(fm, text, high, maxLines);
    }

    /**
     * Splits on whitespace runs. A word wider than width still gets a line of its own rather than
     * being broken, so middle lines can exceed width. Empty text yields an empty list.
     */
    static List<String> wrap(FontMetrics fm, String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String candidate = line.isEmpty() ? words[i] : line + " " + words[i];
            // The non-empty check is what lets a single overlong word sit alone on a line.
            if (fm.stringWidth(candidate) > width && !line.isEmpty()) {
                // When this break would open the last permitted line, the current line and every
                // remaining word become that line, shortened by fit. With maxLines 1, the first
                // overflow already lands here.
                if (lines.size() == maxLines - 1) {
                    String rest = line + " " + String.join(" ",
                            Arrays.copyOfRange(words, i, words.length));
                    lines.add(fit(fm, rest, width));
                    return lines;
                }
                lines.add(line.toString());
                line.setLength(0);
                line.append(words[i]);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Only the final line passes through fit; the earlier lines were already within width
        // unless they hold a single long word.
        if (!line.isEmpty()) lines.add(fit(fm, line.toString(), width));
        return lines;
    }
}
