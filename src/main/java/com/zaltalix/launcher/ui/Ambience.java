/*
 * Draws the animated layer over the backdrop. The constructor reads spot definitions from a
 * resource list once and builds a fixed set of motes; paint is then called every frame with the
 * time in seconds. Spots are placed through a caller-supplied mapping from backdrop coordinates
 * and sized by the backdrop scale, while motes use raw component pixels. Every element's
 * brightness is a pure function of t, so no per-frame state is kept. Paint changes only the
 * graphics composite and restores it before returning.
 */
package com.zaltalix.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

/**
 * Ambient animation over the backdrop: stars, glints and lamp glows, each pulsing on
 * {@code sin(t)} of its own phase, plus a field of rising motes.
 *
 * <p>The spots are read from {@code anim.txt}: one line per element,
 * {@code kind x y size phase}; lines starting with {@code #} are skipped.
 */
final class Ambience {

    /**
     * Size is multiplied per kind in paint. Phase is in turns and is multiplied by 2π there, so
     * 0.25 shifts a pulse by a quarter cycle.
     */
    private record Spot(String kind, double x, double y, double size, double phase) {}

    /** A wandering point of light. */
    private record Mote(double x, double speed, double sway, double swayRate, double size,
                        double phase, double alpha) {}

    /**
     * Both lists are filled only in the constructor and are not changed afterwards.
     */
    private final List<Spot> spots = new ArrayList<>();
    private final List<Mote> motes = new ArrayList<>();

    Ambience() {
        try (InputStream in = Ambience.class.getResourceAsStream("/zaltalix/art/anim.txt")) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    String[] p = line.trim().split("\\s+");
                    // Comment lines are skipped rather than treated as errors, as is any line that
                    // does not have exactly five whitespace-separated fields, blank lines
                    // included.
                    if (line.startsWith("#") || p.length != 5) {
                        continue;
                    }
                    spots.add(new Spot(p[0], Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                            Double.parseDouble(p[3]), Double.parseDouble(p[4])));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A number that fails to parse also discards the spots read before it, so the list is
            // all or nothing.
            spots.clear(); // a broken asset list must never break the launcher
        }
        // A fixed seed gives the same mote field on every launch, so positions, speeds and sizes
        // never change between runs.
        Random r = new Random(4870733L);
        for (int i = 0; i < 34; i++) {
            // Ranges: x is 0–1 of the width, speed 5–14 px/s, sway 4–18 px, sway rate 0.15–0.5
            // rad/s, radius 2.4–6.9 px, phase 0–2π and base alpha 0.18–0.58.
            motes.add(new Mote(r.nextDouble(), 5 + r.nextDouble() * 9, 4 + r.nextDouble() * 14,
                    0.15 + r.nextDouble() * 0.35, 2.4 + r.nextDouble() * 4.5,
                    r.nextDouble() * Math.PI * 2, 0.18 + r.nextDouble() * 0.4));
        }
    }

    /**
     * Paints all elements. Spots are placed through {@code map}; the mote field works in
     * raw component pixels.
     */
    void paint(Graphics2D g, Function<Point2D, Point2D> map, double backdropScale,
               int width, int height, double t) {
        Composite base = g.getComposite();

        // These are fetched every frame, but Art caches loaded sources, so only the first call
        // reads a file.
        BufferedImage glint = Art.image("glint.png");
        BufferedImage glow = Art.image("glow.png");
        BufferedImage mote = Art.image("mote.png");

        for (Spot s : spots) {
            Point2D p = map.apply(new Point2D.Double(s.x, s.y));
            // Glints pulse faster than steady lights.
            double pulse = 0.5 + 0.5 * Math.sin(t * (s.kind.equals("glint") ? 2.3 : 0.9)
                    + s.phase * Math.PI * 2);
            // Pulse runs from 0 to 1. A glint's alpha of 0.35·pulse³ stays near zero for most of
            // the cycle and then flashes briefly. Stars stay between 0.15 and 0.70, and lamps only
            // breathe between 0.10 and 0.16.
            switch (s.kind) {
                case "glint" -> {
                    // A glint is a flat streak, 2×size wide and size/2 tall, centred on the mapped
                    // point. For example, size 1 at scale 1 gives a 10×2.5 px streak.
                    double size = s.size * backdropScale * 5;
                    blit(g, glint, p.getX() - size, p.getY() - size / 4, size * 2, size / 2, 0.35 * pulse * pulse * pulse);
                }
                case "star" -> {
                    double size = s.size * backdropScale * 7;
                    blit(g, glint, p.getX() - size, p.getY() - size / 4, size * 2, size / 2, 0.15 + 0.55 * pulse * pulse);
                }
                case "lamp" -> {
                    // A lamp is a square glow centred on the point, 26 px per unit of size at
                    // scale 1.
                    double size = s.size * backdropScale * 26;
                    blit(g, glow, p.getX() - size / 2, p.getY() - size / 2, size, size, 0.10 + 0.06 * pulse);
                }
                default -> { /* unknown kinds are skipped */ }
            }
        }

        for (Mote m : motes) {
            // Rise through the view and re-enter at the bottom.
            double travel = height + 40;
            // Worked example at height 600: travel is 640, so an offset of 0 puts the mote at y
            // 620, 20 px below the edge. An offset near 639 puts it at y −19, just above the top,
            // after which the modulo wraps it back to the bottom. The phase·97 term staggers motes
            // that share a speed.
            double y = height + 20 - ((t * m.speed + m.phase * 97) % travel);
            // Each mote sways sinusoidally around its fixed fraction of the width by up to sway
            // px.
            double x = m.x * width + Math.sin(t * m.swayRate + m.phase) * m.sway;
            // Fade in at the bottom and out at the top so entering and leaving is soft.
            double fade = Math.min(1.0, Math.min((height + 20 - y) / 120.0, (y + 20) / 160.0));
            double twinkle = 0.65 + 0.35 * Math.sin(t * 1.7 + m.phase * 3);
            blit(g, mote, x - m.size, y - m.size, m.size * 2, m.size * 2, m.alpha * fade * twinkle);
        }

        // blit leaves its own composite on g, so the one captured on entry is put back here.
        g.setComposite(base);
    }

    private static void blit(Graphics2D g, BufferedImage image, double x, double y, double w, double h, double alpha) {
        // Draws that would be nearly invisible are skipped, which also drops glints for much of
        // their cycle.
        if (alpha <= 0.01) {
            return;
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.min(1.0, alpha)));
        // Coordinates are rounded to whole pixels and each side is kept at least 1 px. The image
        // goes through the current transform without using Art's scale cache.
        g.drawImage(image, (int) Math.round(x), (int) Math.round(y),
                (int) Math.max(1, Math.round(w)), (int) Math.max(1, Math.round(h)), null);
    }
}
