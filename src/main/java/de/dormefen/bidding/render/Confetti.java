/*
 * Draws two procedural effects from elapsed time alone: a confetti burst that turns into steady
 * rain, and blinking star points on an elliptical ring. Every particle's path, color, size and
 * timing comes from hash of its index, so no particle state is kept and the same phaseMs always
 * gives the same frame.
 */
package de.dormefen.bidding.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Prozeduraler Konfetti-Regen und Sterne-Funkeln. */
public final class Confetti {
    private Confetti() {
    }

    /** Konfettifarben, reihum pro Partikel vergeben. */
    private static final int[] COLORS = {
        0xFFF5B83D, 0xFFA855F7, 0xFF06B6D4, 0xFF34D399, 0xFFEF4444, 0xFFFFFFFF, 0xFFFFE14D,
    };

    public static void draw(GuiGraphicsExtractor g, int panelWidth, int rainH,
                            float kickX, float kickY, long phaseMs, int count, float intensity) {
        if (!Anim.enabled() || intensity <= 0f || panelWidth <= 0) {
            return;
        }
        float secs = phaseMs / 1000f;
        for (int i = 0; i < count; i++) {
            // Four independent pseudo-random values per particle, each in [0, 1); the stride of 7
            // keeps one particle's inputs apart from its neighbours'.
            float h1 = hash(i * 7 + 1), h2 = hash(i * 7 + 2), h3 = hash(i * 7 + 3),
                h4 = hash(i * 7 + 4);
            float a = intensity;
            float x, y;
            // Even indices belong to the burst and odd ones to the rain, so count is split roughly
            // half and half.
            if (i % 2 == 0) {
                // Anfangs-Burst: gedaempfter Kick (ease-out) + Schwerkraft, in alle Richtungen.
                float vx = (h1 - 0.5f) * 2f * (140f + 160f * h4);
                float vy = -(120f + 210f * h2);
                float k = 1.8f;                               // Daempfung
                // Integral of an exponentially damped velocity, so the offset approaches vx / 1.8
                // instead of growing without bound.
                float decay = (1f - (float) Math.exp(-k * secs)) / k;
                x = kickX + vx * decay;
                y = kickY + vy * decay + 60f * secs * secs;   // Schwerkraft faengt den Bogen ein
                // Once gravity has pulled a burst particle below the rain area, or after 6 s, it
                // is skipped for good.
                if (y > rainH + 12 || secs > 6f) {
                    continue;
                }
                if (secs > 4f) {
                    // Linear fade over the last two seconds; at secs = 5 the alpha is halved.
                    a *= Math.max(0f, (6f - secs) / 2f);      // 2 s Fade-out
                }
            } else {
                // Dauerregen: Partikel fallen von oben herein.
                float start = 0.35f + h3 * 0.8f;
                // Rain particles appear one by one between 0.35 s and 1.15 s.
                if (secs < start) {
                    continue;
                }
                float fall = 34f + 52f * h2;
                float span = rainH + 20f;
                // Modulo wraps the fall so y loops from -10 to rainH + 10 and each particle
                // re-enters from the top.
                y = ((secs - start) * fall + h4 * 30f) % span - 10f;
                x = h1 * panelWidth + (float) Math.sin(secs * (1.2f + h3) + i) * 7f;
            }
            int c = UiDraw.withAlpha(COLORS[i % COLORS.length], Math.round(255 * a));
            // Particles whose alpha rounded to zero are not drawn.
            if (c >>> 24 != 0) {
                float spin = secs * (2.5f + 4.0f * h3) * (h4 > 0.5f ? 1f : -1f);
                float tw = (float) Math.cos(secs * (3.0f + 3.0f * h2) + i); // Kippen = Flackern
                int wpx = i % 3 == 0 ? 2 : 3;
                int hpx = i % 2 == 0 ? 4 : 5;
                g.pose().pushMatrix();
                g.pose().translate(x, y);
                g.pose().rotate(spin);
                // Squashing the width by the absolute cosine fakes a flip around the vertical
                // axis; 0.15 keeps the piece from vanishing.
                g.pose().scale(Math.max(0.15f, Math.abs(tw)), 1f);
                // Centred rectangle: for hpx = 5 it spans -2 to 3 vertically.
                g.fill(-wpx, -hpx / 2, wpx, hpx - hpx / 2, c);
                g.pose().popMatrix();
            }
        }
    }

    /** Elliptisch verteilte, blinkende Sterne. */
    public static void sparkles(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry,
                                int count, int color, long phaseMs, float intensity) {
        if (!Anim.enabled() || intensity <= 0f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            float period = 1300f + 700f * hash(i * 5 + 11);
            // Each star gets its own period of 1300 to 2000 ms and a start offset, giving a phase
            // in [0, 1) whose sine rises to 1 and falls back.
            float phase = ((phaseMs + hash(i * 5 + 12) * period) % period) / period;
            float b = (float) Math.sin(phase * Math.PI);              // glatter Blink-Puls
            if (b < 0.15f) {
                continue;
            }
            // Neue Position pro Puls, sonst blinkt ein Stern immer am selben Fleck.
            int epoch = (int) ((phaseMs + hash(i * 5 + 12) * period) / period);
            float ang = (float) (hash(i * 5 + 13 + epoch * 31) * Math.PI * 2.0);
            // Radius factor 0.65 to 1 keeps stars in a band near the ellipse edge.
            float rr = 0.65f + 0.35f * hash(i * 5 + 14 + epoch * 17);
            int x = Math.round(cx + (float) Math.cos(ang) * rx * rr);
            int y = Math.round(cy + (float) Math.sin(ang) * ry * rr);
            int s = b > 0.7f ? 2 : 1;                                 // Spitze = hellster Stern
            int c = UiDraw.withAlpha(color, Math.round(255 * intensity * b));
            g.fill(x - s, y, x + s + 1, y + 1, c);
            g.fill(x, y - s, x + 1, y + s + 1, c);
        }
    }

    /**
     * Fractional part of a scaled sine, a deterministic value in [0, 1) for each integer.
     */
    static float hash(int n) {
        double v = Math.sin(n * 12.9898) * 43758.5453;
        return (float) (v - Math.floor(v));
    }
}
