/*
 * Loads sprite images from resources, converts them to premultiplied ARGB and caches them, then
 * draws them at their exact device-pixel size. The private draw works out the destination
 * rectangle in device pixels from the current transform. It then looks up or builds a pre-scaled
 * copy for that size and blits it under an identity transform, so no second resampling happens.
 * Scaled copies come from resample, which halves repeatedly before a final step, or from nine,
 * which slices a scaled source into a 3×3 grid. Sources are cached forever, while scaled copies
 * live in a small least-recently-used cache shared by all callers.
 */
package com.zaltalix.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Loads, caches and places the sprite assets. Sources are fetched once as premultiplied
 * ARGB and each distinct on-screen size is prepared once and reused.
 */
final class Art {
    /**
     * A ConcurrentHashMap filled through computeIfAbsent. An entry is added only when loading
     * succeeds, so a failed load is tried again on the next call.
     */
    private static final Map<String, BufferedImage> SOURCES = new ConcurrentHashMap<>();
    /**
     * The map is access-ordered (third constructor argument true), so the eldest entry is the
     * least recently used one; it is evicted once more than 160 sizes are held. LinkedHashMap is
     * not thread-safe, which is why every access is inside synchronized (SCALED).
     */
    private static final Map<String, BufferedImage> SCALED = new LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > 160;
        }
    };

    private Art() {
    }

    static BufferedImage image(String name) {
        return SOURCES.computeIfAbsent(name, n -> {
            // Names are resolved under the art directory on the classpath. A missing resource
            // reaches the caller as an UncheckedIOException.
            try (InputStream in = Art.class.getResourceAsStream("/zaltalix/art/" + n)) {
                if (in == null) {
                    throw new IOException("missing art " + n);
                }
                BufferedImage raw = ImageIO.read(in);
                // Redrawing into a fresh TYPE_INT_ARGB_PRE image gives every source the same pixel
                // format, whatever ImageIO returned.
                BufferedImage argb = new BufferedImage(raw.getWidth(), raw.getHeight(),
                        BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D g = argb.createGraphics();
                g.drawImage(raw, 0, 0, null);
                g.dispose();
                return argb;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Paints a named image into a rectangle. */
    static void draw(Graphics2D g, String name, double x, double y, double w, double h) {
        draw(g, image(name), name, x, y, w, h, null, 1f);
    }

    /** As {@link #draw(Graphics2D, String, double, double, double, double)}, at an alpha. */
    static void draw(Graphics2D g, String name, double x, double y, double w, double h, float alpha) {
        draw(g, image(name), name, x, y, w, h, null, alpha);
    }

    /**
     * Paints a named image 9-sliced: corners keep their size while the edges and middle
     * stretch. The insets are scaled by {@code cornerScale} and the current transform scale.
     */
    static void drawNine(Graphics2D g, String name, Insets insets, double cornerScale,
                         double x, double y, double w, double h) {
        draw(g, image(name), name, x, y, w, h, new Nine(insets, cornerScale), 1f);
    }

    private record Nine(Insets insets, double cornerScale) {
    }

    private static void draw(Graphics2D g, BufferedImage src, String key, double x, double y,
                             double w, double h, Nine nine, float alpha) {
        AffineTransform t = g.getTransform();
        // A sheared or rotated transform has no axis-aligned device rectangle, so the source is
        // drawn through the transform without caching, still at the asked alpha.
        if (t.getShearX() != 0 || t.getShearY() != 0) {
            Composite old = g.getComposite();
            if (alpha < 1f) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, alpha)));
            }
            g.drawImage(src, (int) x, (int) y, (int) w, (int) h, null);
            g.setComposite(old);
            return;
        }
        double sx = t.getScaleX();
        double sy = t.getScaleY();
        // Both edges are rounded and the size is taken as their difference, so neighbouring
        // rectangles share edges without gaps. Example: scale 1.5, no translation, x 1 and w 3
        // give dx = round(1.5) = 2 and a right edge of round(6) = 6, so dw is 4.
        int dx = (int) Math.round(t.getTranslateX() + x * sx);
        int dy = (int) Math.round(t.getTranslateY() + y * sy);
        int dw = (int) Math.round(t.getTranslateX() + (x + w) * sx) - dx;
        int dh = (int) Math.round(t.getTranslateY() + (y + h) * sy) - dy;
        // Empty or flipped rectangles, which occur when the scale is zero or negative, draw
        // nothing.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // The key holds the device size. Nine-sliced entries also include the insets, corner scale
        // and sx, because the corner size depends on these even at the same dw×dh.
        String cacheKey = key + "@" + dw + "x" + dh + (nine == null ? "" : "#" + nine.insets + nine.cornerScale + "/" + sx);
        BufferedImage scaled;
        synchronized (SCALED) {
            scaled = SCALED.get(cacheKey);
            if (scaled == null) {
                // Images are built inside the lock, so two threads never build the same key twice.
                // Other callers wait while a build runs.
                scaled = nine == null ? resample(src, dw, dh) : nine(src, nine.insets, nine.cornerScale * sx, dw, dh);
                SCALED.put(cacheKey, scaled);
            }
        }
        // The cached image already has device size, so it is drawn under an identity transform at
        // dx, dy. The transform and composite are restored afterwards.
        g.setTransform(new AffineTransform());
        Composite old = g.getComposite();
        if (alpha < 1f) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, alpha)));
        }
        g.drawImage(scaled, dx, dy, null);
        g.setComposite(old);
        g.setTransform(t);
    }

    /** Downscales by repeated bilinear halving, then a final bicubic step to the exact size. */
    static BufferedImage resample(BufferedImage src, int w, int h) {
        BufferedImage current = src;
        int cw = src.getWidth();
        int ch = src.getHeight();
        // Halving continues only while both halves still reach the target. Example 256→20: 128,
        // 64, 32, then one bicubic step from 32 to 20. When upscaling, the loop does not run.
        while (cw / 2 >= w && ch / 2 >= h) {
            cw /= 2;
            ch /= 2;
            current = step(current, cw, ch, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        // When halving lands exactly on the target, as in 256→16, that image is returned as it is.
        // A source already at the target size still gets a bicubic copy, so a new image is always
        // returned.
        return cw == w && ch == h && current != src
                ? current
                : step(current, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static BufferedImage step(BufferedImage src, int w, int h, Object interpolation) {
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h),
                BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Src replaces the destination pixels, alpha included, instead of blending with them.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Builds a 9-sliced image of exactly {@code w}x{@code h} from a source and insets. */
    private static BufferedImage nine(BufferedImage src, Insets in, double scale, int w, int h) {
        // The whole source is scaled first, so the insets, multiplied by the same scale, line up
        // with it.
        BufferedImage s = resample(src, Math.max(1, (int) Math.round(src.getWidth() * scale)),
                Math.max(1, (int) Math.round(src.getHeight() * scale)));
        int l = (int) Math.round(in.left * scale);
        int r = (int) Math.round(in.right * scale);
        int t = (int) Math.round(in.top * scale);
        int b = (int) Math.round(in.bottom * scale);
        // The left and right insets are clamped to fit the width, and the top and bottom to fit
        // the height. For example, width 30 with both insets at 18 gives 15 and 15, leaving no
        // middle column.
        l = Math.min(l, w / 2);
        r = Math.min(r, w - l);
        t = Math.min(t, h / 2);
        b = Math.min(b, h - t);
        int sw = s.getWidth();
        int sh = s.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // These are the column and row edges for the destination and the scaled source. Corner
        // cells have the same size in both, so only the edges and the middle are stretched.
        int[] dxs = {0, l, w - r, w}, sxs = {0, l, sw - r, sw};
        int[] dys = {0, t, h - b, h}, sys = {0, t, sh - b, sh};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Cells with zero width or height in either image are skipped.
                if (dxs[i + 1] <= dxs[i] || dys[j + 1] <= dys[j] || sxs[i + 1] <= sxs[i] || sys[j + 1] <= sys[j]) {
                    continue;
                }
                g.drawImage(s, dxs[i], dys[j], dxs[i + 1], dys[j + 1], sxs[i], sys[j], sxs[i + 1], sys[j + 1], null);
            }
        }
        g.dispose();
        return out;
    }
}
