package de.dormefen.bidding.render;

import de.dormefen.bidding.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Gemeinsame Zeichenhelfer der Oberfläche: Farbrechnung (ARGB), gerundete Flächen, Schein, Text in
 * beliebiger Größe, Kürzen und Laufschrift, Trefferprüfung sowie die wiederkehrenden Bausteine
 * (Panel, Karte, Chip, Medaille, Podest).
 *
 * <p>Glatte Formen kommen als vorberechnete Texturen aus {@link UiTextures}. Meldet diese einen
 * Fehlschlag, zeichnet der Helfer dieselbe Form aus einfachen Rechtecken.
 */
public final class UiDraw {

    /** Standard-Eckradius, wie in {@link UiCanvas#RADIUS}. */
    private static final int RADIUS = UiCanvas.RADIUS;

    /** Auslassungszeichen beim Kürzen. */
    private static final String ELLIPSIS = "…";

    /** Chips: Höhe, Innenabstand links und rechts, Textgröße. */
    private static final int CHIP_H = 10, CHIP_PAD = 5;
    private static final float CHIP_TEXT = 0.75f;

    /** Laufschrift: Pause an jedem Ende und Geschwindigkeit in Pixeln pro Sekunde. */
    private static final long MARQUEE_PAUSE_MS = 1200L;
    private static final int MARQUEE_SPEED = 30;

    /**
     * Global opacity for surfaces, 0..1. Screens and the HUD set it around their drawing and
     * restore it afterwards; {@link #surface}, {@link #panel} and {@link #card} read it.
     */
    private static float surfaceOpacity = 1f;

    private UiDraw() {}

    // --- Farben ----------------------------------------------------------------------------------

    /** Ersetzt das Alpha; {@code alpha} is clamped to 0..255. Example: (0x123456, 128) → 0x80123456. */
    public static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return a << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Mischt zwei ARGB-Farben kanalweise, alpha included. {@code t} is clamped to 0..1, so 0 gives
     * {@code a} and 1 gives {@code b}. Example: 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF808080.
     */
    public static int lerpColor(int a, int b, float t) {
        float f = Float.isNaN(t) ? 0f : Math.max(0f, Math.min(1f, t));
        int ca = lerpChannel(a >>> 24, b >>> 24, f);
        int cr = lerpChannel((a >> 16) & 0xFF, (b >> 16) & 0xFF, f);
        int cg = lerpChannel((a >> 8) & 0xFF, (b >> 8) & 0xFF, f);
        int cb = lerpChannel(a & 0xFF, b & 0xFF, f);
        return ca << 24 | cr << 16 | cg << 8 | cb;
    }

    private static int lerpChannel(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    /** Aktuelle Flächendeckkraft (0..1). */
    public static float surfaceOpacity() {
        return surfaceOpacity;
    }

    /** Setzt die Flächendeckkraft; clamped to 0..1, NaN counts as 1. */
    public static void setSurfaceOpacity(float opacity) {
        surfaceOpacity = Float.isNaN(opacity) ? 1f : Math.max(0f, Math.min(1f, opacity));
    }

    /**
     * Flächenfarbe mit der aktuellen Deckkraft: the colour's own alpha times
     * {@link #surfaceOpacity()}. Example: 0x40000000 at opacity 0.5 gives 0x20000000.
     */
    public static int surface(int color) {
        return withAlpha(color, Math.round((color >>> 24) * surfaceOpacity));
    }

    // --- Skalierung ------------------------------------------------------------------------------

    /** GUI-Skalierung des Fensters (mindestens 1). */
    public static int guiScale() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getWindow() != null) {
                return Math.max(1, (int) Math.round(mc.getWindow().getGuiScale()));
            }
        } catch (RuntimeException ignored) {
            // Kein Fenster: Skalierung 1.
        }
        return 1;
    }

    /**
     * HUD-Skalierung, mit scharfer Schrift ({@code crispText}) auf ganze GUI-Pixelstufen gerundet,
     * so one GUI pixel covers a whole number of screen pixels. Example: at GUI scale 3, 0.9 becomes
     * round(2.7) / 3 = 1.0 and 1.333 gives 4 / 3. At least one step is kept, so the result is never
     * 0. Without crisp text the scale is returned unchanged.
     */
    public static float crispScale(float scale) {
        if (!ModConfig.get().crispText) return scale;
        int gs = guiScale();
        int steps = Math.max(1, Math.round(scale * gs));
        return steps / (float) gs;
    }

    /**
     * Die Textgröße, mit der {@link #scaled} tatsächlich zeichnet. With crisp text the requested
     * scale steps down so one font pixel covers a whole number of screen pixels under the current
     * pose (its x scale times the GUI scale). The step is only taken if it costs at most an eighth
     * of the size, and never upwards, so text stays within the width its caller measured.
     * Examples at GUI scale 4 and pose scale 1: 0.8 gives floor(3.2) / 4 = 0.75; 0.7 would drop
     * to 0.5 and stays 0.7. Without crisp text the scale is unchanged.
     */
    public static float textScale(GuiGraphicsExtractor g, float scale) {
        if (!ModConfig.get().crispText || !(scale > 0f)) return scale;
        float k = Math.abs(g.pose().m00()) * guiScale();
        // A collapsed or broken pose leaves nothing to snap to.
        if (!(k > 0.01f) || !Float.isFinite(k)) return scale;
        // The small epsilon keeps float error from dropping a whole step, e.g. 0.75 × 4.
        int steps = (int) Math.floor(scale * k + 1e-3f);
        if (steps < 1) return scale;
        float snapped = steps / k;
        return snapped >= scale * (7f / 8f) ? snapped : scale;
    }

    // --- Formen ----------------------------------------------------------------------------------

    /** Gerundete Fläche mit Radius 3. */
    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        roundRect(g, x, y, w, h, color, RADIUS);
    }

    /** Gerundete Fläche; the radius is held to half the shorter side. */
    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int radius) {
        if (w <= 0 || h <= 0 || color >>> 24 == 0) return;
        if (UiTextures.mask(g, UiTextures.MASK_ROUND_RECT, x, y, w, h, color, radius)) return;
        // Rückfall: small shapes get a plain rectangle, like UiCanvas.
        if (w < 4 || h < 4 || radius <= 0) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        int r = Math.max(1, Math.min(radius, Math.min(w, h) / 2));
        g.fill(x, y + r, x + w, y + h - r, color);
        // The top and bottom r rows are filled row by row, each inset by the arc. No pixel is
        // blended twice.
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, color);
        }
    }

    /** Gerundeter Rand (1 px) mit Radius 3. */
    public static void roundOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        roundOutline(g, x, y, w, h, color, RADIUS);
    }

    /** Gerundeter Rand (1 px); outlines under 4 px are not drawn in the fallback, as in UiCanvas. */
    public static void roundOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int radius) {
        if (w <= 0 || h <= 0 || color >>> 24 == 0) return;
        if (UiTextures.mask(g, UiTextures.MASK_ROUND_OUTLINE, x, y, w, h, color, radius)) return;
        if (w < 4 || h < 4) return;
        int r = Math.max(1, Math.min(Math.max(1, radius), Math.min(w, h) / 2));
        g.fill(x + r, y, x + w - r, y + 1, color);
        g.fill(x + r, y + h - 1, x + w - r, y + h, color);
        g.fill(x, y + r, x + 1, y + h - r, color);
        g.fill(x + w - 1, y + r, x + w, y + h - r, color);
        // Row i of a corner runs from its own inset to the inset of the row above it, so the arc
        // stays connected. Example r = 3: row 0 covers columns 1-2, rows 1 and 2 column 0.
        int previous = r;
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            int end = Math.max(inset + 1, previous);
            g.fill(x + inset, y + i, x + end, y + i + 1, color);
            g.fill(x + w - end, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - 1 - i, x + end, y + h - i, color);
            g.fill(x + w - end, y + h - 1 - i, x + w - inset, y + h - i, color);
            previous = inset;
        }
    }

    /** Abstand des Bogens vom Rand in Zeile {@code row} (0 = äußerste) bei Radius {@code r}. */
    private static int cornerInset(int r, int row) {
        // Measured at the row's centre. Example r = 3: row 0 lies 2.5 from the arc centre, so the
        // arc is sqrt(9 - 6.25) ≈ 1.66 wide there and the inset is round(1.34) = 1.
        double dy = r - (row + 0.5);
        double dx = Math.sqrt(Math.max(0, r * r - dy * dy));
        return (int) Math.round(r - dx);
    }

    /**
     * Weicher Schein um eine Fläche, 3 px nach außen. {@code alpha} sets the innermost strength;
     * colour 0 with some alpha gives a dark drop shadow.
     */
    public static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        if (a == 0 || w <= 0 || h <= 0) return;
        if (UiTextures.mask(g, UiTextures.MASK_GLOW, x, y, w, h, withAlpha(color, a))) return;
        // Rückfall wie UiCanvas.glow: three rings, the alpha halving per ring (200, 100, 50).
        for (int i = 1; i <= 3; i++) {
            roundOutline(g, x - i, y - i, w + i * 2, h + i * 2, withAlpha(color, a >> (i - 1)), RADIUS + i);
        }
    }

    /** Waagerechter Verlauf von {@code left} nach {@code right}. */
    public static void hGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int left, int right) {
        if (w <= 0 || h <= 0) return;
        if (UiTextures.hGradient(g, x, y, w, h, left, right)) return;
        // Rückfall: at most 64 bands, each in the colour at its centre. Example: w = 200 gives
        // bands 4 px wide.
        int band = Math.max(1, (w + 63) / 64);
        for (int i = 0; i < w; i += band) {
            int bw = Math.min(band, w - i);
            float t = w <= 1 ? 0f : (i + bw / 2f) / w;
            g.fill(x + i, y, x + i + bw, y + h, lerpColor(left, right, t));
        }
    }

    /** Gefüllter Kreis um ({@code cx}, {@code cy}); it spans 2r + 1 pixels, centred on cx. */
    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        if (color >>> 24 == 0) return;
        if (r < 1) {
            g.fill(cx, cy, cx + 1, cy + 1, color);
            return;
        }
        if (UiTextures.disc(g, cx, cy, r, color)) return;
        ellipseFallback(g, cx, cy, r, r, color);
    }

    /** Gefüllte Ellipse; the texture first, else rows of rectangles. */
    private static void ellipse(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        if (color >>> 24 == 0 || rx < 1 || ry < 1) return;
        if (UiTextures.ellipse(g, cx, cy, rx, ry, color)) return;
        ellipseFallback(g, cx, cy, rx, ry, color);
    }

    private static void ellipseFallback(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        // The texture covers 2r + 1 pixels, so the edge lies at r + 0.5 from the centre pixel.
        double ex = rx + 0.5, ey = ry + 0.5;
        for (int dy = -ry; dy <= ry; dy++) {
            double f = 1 - (dy * dy) / (ey * ey);
            if (f <= 0) continue;
            int half = (int) Math.floor(ex * Math.sqrt(f) - 0.5);
            if (half < 0) continue;
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * Krone, unten auf {@code y} stehend und {@code size} breit um {@code cx} (two thirds as tall,
     * at least 6 px).
     */
    public static void crown(GuiGraphicsExtractor g, int cx, int y, int size, int color) {
        if (color >>> 24 == 0) return;
        int w = Math.max(6, size);
        int h = Math.max(6, w * 2 / 3);
        int x = cx - w / 2;
        int top = y - h;
        if (UiTextures.mask(g, UiTextures.MASK_CROWN, x, top, w, h, color)) return;
        // Rückfall mit derselben Form wie die Maske: a base bar and three spikes, the middle one
        // taller.
        int spike = Math.max(1, w / 6);
        int mid = w / 2;
        g.fill(x, y - 2, x + w, y, color);
        g.fill(x, y - 5, x + spike, y - 2, color);
        g.fill(x + mid - spike / 2 - 1, y - 6, x + mid + spike / 2 + 1, y - 2, color);
        g.fill(x + w - spike, y - 5, x + w, y - 2, color);
    }

    // --- Text ------------------------------------------------------------------------------------

    /** Text in beliebiger Größe, mit Schatten. */
    public static void scaled(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale, int color) {
        scaled(g, font, text, x, y, scale, color, true);
    }

    /**
     * Text in beliebiger Größe ab ({@code x}, {@code y}). The size actually drawn is
     * {@link #textScale}, so callers that right-align measure with that.
     */
    public static void scaled(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale,
                              int color, boolean shadow) {
        drawAt(g, font, text, x, y, textScale(g, scale), color, shadow);
    }

    /** Text in beliebiger Größe, waagerecht um {@code cx} zentriert, mit Schatten. */
    public static void scaledCentered(GuiGraphicsExtractor g, Font font, Component text, float cx, float y,
                                      float scale, int color) {
        float s = textScale(g, scale);
        drawAt(g, font, text, cx - font.width(text) * s / 2f, y, s, color, true);
    }

    /** Text in normaler Größe, waagerecht um {@code cx} zentriert, mit Schatten. */
    public static void centered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        g.text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    /** Zeichnet mit genau dieser Größe; the pose is restored even if drawing fails. */
    private static void drawAt(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale,
                               int color, boolean shadow) {
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y);
            g.pose().scale(scale, scale);
            g.text(font, text, 0, 0, color, shadow);
        } finally {
            g.pose().popMatrix();
        }
    }

    /**
     * Kürzt Text auf {@code maxWidth} Pixel (gemessen mit {@code font.width}) und hängt „…“ an.
     * Text that fits is returned as it is. Styles of the kept parts stay, and the ellipsis takes
     * the style of the part it cuts. Example, 6 px per character: "Diamantschwert" at 40 px gives
     * "Diama…" (5 × 6 + 6 = 36). A width below the ellipsis itself gives empty text.
     */
    public static Component ellipsize(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        List<Style> styles = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        text.visit((style, part) -> {
            styles.add(style);
            parts.add(part);
            return Optional.empty();
        }, Style.EMPTY);

        MutableComponent out = Component.literal("");
        int used = 0;
        for (int i = 0; i < parts.size(); i++) {
            Style style = styles.get(i);
            String part = parts.get(i);
            int dotsW = font.width(styled(ELLIPSIS, style));
            int partW = font.width(styled(part, style));
            // The whole text is known not to fit, so room for the ellipsis is kept throughout.
            if (used + partW + dotsW <= maxWidth) {
                out.append(styled(part, style));
                used += partW;
                continue;
            }
            if (used + dotsW > maxWidth) {
                // Not even the ellipsis fits after what is kept.
                return used == 0 ? Component.literal("") : out.append(styled(ELLIPSIS, style));
            }
            // Longest prefix, counted in code points so no surrogate pair is split, that still
            // leaves room for the ellipsis.
            int lo = 0, hi = part.codePointCount(0, part.length());
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                String prefix = part.substring(0, part.offsetByCodePoints(0, mid));
                if (used + font.width(styled(prefix, style)) + dotsW <= maxWidth) lo = mid;
                else hi = mid - 1;
            }
            String kept = part.substring(0, part.offsetByCodePoints(0, lo)).stripTrailing();
            return out.append(styled(kept + ELLIPSIS, style));
        }
        // Only reached if the parts measure narrower than the whole, e.g. through rounding.
        Style last = styles.isEmpty() ? Style.EMPTY : styles.get(styles.size() - 1);
        return out.append(styled(ELLIPSIS, last));
    }

    private static MutableComponent styled(String text, Style style) {
        return Component.literal(text).withStyle(ignored -> style);
    }

    /**
     * Einzeiliger Text, der bei Überlänge hin und her läuft: it waits at each end for 1.2 s and
     * moves at 30 px per second, clipped to {@code maxWidth}. Text that fits is drawn plainly;
     * with animations off, overlong text is shortened with „…“ instead.
     */
    public static void marquee(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int maxWidth,
                               int color, boolean shadow) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        if (!Anim.enabled() || maxWidth <= 0) {
            g.text(font, ellipsize(font, text, maxWidth), x, y, color, shadow);
            return;
        }
        float offset = marqueeOffset(w - maxWidth, System.currentTimeMillis());
        // The clip reaches 1 px above the line and below it, for the shadow.
        g.enableScissor(x, y - 1, x + maxWidth, y + 10);
        try {
            drawAt(g, font, text, x - offset, y, 1f, color, shadow);
        } finally {
            g.disableScissor();
        }
    }

    /** Wie {@link #marquee}, aber um {@code cx} zentriert; overlong text fills the width around cx. */
    public static void marqueeCentered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int maxWidth,
                                       int color, boolean shadow) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, cx - w / 2, y, color, shadow);
            return;
        }
        marquee(g, font, text, cx - maxWidth / 2, y, maxWidth, color, shadow);
    }

    /**
     * Verschiebung der Laufschrift: pause, out, pause, back. Example: 60 px too wide takes 2 s
     * each way, so one cycle lasts 2 × (1.2 + 2) = 6.4 s.
     */
    private static float marqueeOffset(int overflow, long now) {
        long travel = Math.max(300L, overflow * 1000L / MARQUEE_SPEED);
        long cycle = 2 * (MARQUEE_PAUSE_MS + travel);
        long t = now % cycle;
        if (t < MARQUEE_PAUSE_MS) return 0f;
        t -= MARQUEE_PAUSE_MS;
        if (t < travel) return overflow * Anim.easeInOutCubic(t / (float) travel);
        t -= travel;
        if (t < MARQUEE_PAUSE_MS) return overflow;
        t -= MARQUEE_PAUSE_MS;
        return overflow * (1f - Anim.easeInOutCubic(t / (float) travel));
    }

    // --- Treffer und Zeit ------------------------------------------------------------------------

    /** Liegt der Punkt im Rechteck? Left and top edges count as inside, right and bottom do not. */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Sanftes Pulsieren 0..1..0 über {@code periodMs} (a cosine, 0 at the start of each period).
     * With animations off it stays at 1.
     */
    public static float pulse(long periodMs) {
        if (!Anim.enabled() || periodMs <= 0) return 1f;
        float phase = (System.currentTimeMillis() % periodMs) / (float) periodMs;
        return 0.5f - 0.5f * (float) Math.cos(phase * 2 * Math.PI);
    }

    /**
     * Ein weißer Lichtstreif, der in der ersten Hälfte jeder Periode über die Fläche zieht (then
     * rests). {@code alpha} is the brightness at the middle of the streak. Nothing is drawn with
     * animations off.
     */
    public static void sweep(GuiGraphicsExtractor g, int x, int y, int w, int h, long periodMs, int alpha) {
        if (!Anim.enabled() || w <= 0 || h <= 0 || alpha <= 0 || periodMs <= 0) return;
        float t = (System.currentTimeMillis() % periodMs) / (float) periodMs * 2f;
        if (t >= 1f) return;
        // The streak starts fully left of the area and ends fully right of it. Example: w = 100
        // gives a 25 px streak.
        int band = Math.max(8, Math.min(40, w / 4));
        int start = x - band + Math.round((w + band) * t);
        for (int i = 0; i < band; i++) {
            int px = start + i;
            if (px < x || px >= x + w) continue;
            // Triangle profile: brightest in the middle of the streak.
            float d = 1f - Math.abs((i + 0.5f) / band * 2f - 1f);
            int a = Math.round(Math.min(255, alpha) * d);
            if (a > 0) g.fill(px, y, px + 1, y + h, withAlpha(0xFFFFFF, a));
        }
    }

    /**
     * Lichtstrahlen um ({@code cx}, {@code cy}), {@code radius} lang: twelve rays alternating
     * between {@code alphaA} (full length) and {@code alphaB} (four fifths), each fading to 0 at
     * its tip. They turn once every 24 s of {@code timeMs}; with animations off they stand still.
     */
    public static void rays(GuiGraphicsExtractor g, float cx, float cy, int radius, int color,
                            int alphaA, int alphaB, long timeMs) {
        if (radius <= 0 || (alphaA <= 0 && alphaB <= 0)) return;
        int count = 12;
        float spin = Anim.enabled() ? (float) (Math.floorMod(timeMs, 24_000L) / 24_000.0 * 2 * Math.PI) : 0f;
        g.pose().pushMatrix();
        try {
            g.pose().translate(cx, cy);
            for (int i = 0; i < count; i++) {
                int alpha = Math.min(255, i % 2 == 0 ? alphaA : alphaB);
                if (alpha <= 0) continue;
                int length = i % 2 == 0 ? radius : Math.round(radius * 0.8f);
                g.pose().pushMatrix();
                g.pose().rotate(spin + (float) (i * 2 * Math.PI / count));
                // Four segments, each wider and fainter than the last, give a tapered wedge.
                // Example radius 80: the tip is about 2 × 10 px wide.
                for (int s = 0; s < 4; s++) {
                    int x0 = length * s / 4, x1 = length * (s + 1) / 4;
                    int half = Math.max(1, Math.round(radius * 0.13f * (s + 1) / 4f));
                    int a0 = Math.round(alpha * (1f - s / 4f));
                    int a1 = Math.round(alpha * (1f - (s + 1) / 4f));
                    hGradient(g, x0, -half, x1 - x0, half * 2, withAlpha(color, a0), withAlpha(color, a1));
                }
                g.pose().popMatrix();
            }
        } finally {
            g.pose().popMatrix();
        }
    }

    // --- Bausteine -------------------------------------------------------------------------------

    /**
     * Das Hauptpanel eines Bildschirms: shadow, panel colour, accent wash at the top, outline and
     * an accent bar. Everything follows {@link #surfaceOpacity()}, so the panel fades in with the
     * screen.
     */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        ModConfig c = ModConfig.get();
        float o = surfaceOpacity;
        glow(g, x, y, w, h, 0, Math.round(90 * o));
        roundRect(g, x, y, w, h, surface(c.panel()));
        g.fillGradient(x + 1, y + 1, x + w - 1, y + Math.min(h - 1, 60), withAlpha(c.accent(), Math.round(26 * o)), 0);
        roundOutline(g, x, y, w, h, withAlpha(c.accent(), Math.round(0x70 * o)));
        hGradient(g, x + 3, y, w - 6, 2, withAlpha(c.accent(), Math.round(255 * o)),
                withAlpha(c.accentSecondary(), Math.round(255 * o)));
    }

    /**
     * Eine Karte im Panel, getönt mit {@code color}: card colour, a faint tint at the top, a thin
     * top edge and the outline, all following {@link #surfaceOpacity()}.
     */
    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        ModConfig c = ModConfig.get();
        float o = surfaceOpacity;
        roundRect(g, x, y, w, h, surface(c.card()));
        g.fillGradient(x + 1, y + 1, x + w - 1, y + Math.min(h - 1, 24), withAlpha(color, Math.round(30 * o)), 0);
        g.fill(x + 3, y, x + w - 3, y + 1, withAlpha(color, Math.round(0xB0 * o)));
        roundOutline(g, x, y, w, h, withAlpha(color, Math.round(0x55 * o)));
    }

    /** Breite eines Chips: the label at 0.75 plus 5 px on each side. */
    public static int chipWidth(Font font, Component label) {
        return Math.round(font.width(label) * CHIP_TEXT) + 2 * CHIP_PAD;
    }

    /** Kleiner 10 px hoher Knopf mit Text, {@link #chipWidth} breit; hover lights it up. */
    public static void chip(GuiGraphicsExtractor g, Font font, Component label, int x, int y, int color, boolean hover) {
        int w = chipWidth(font, label);
        if (hover) glow(g, x, y, w, CHIP_H, color, 0x50);
        roundRect(g, x, y, w, CHIP_H, withAlpha(color, hover ? 0x66 : 0x30));
        roundOutline(g, x, y, w, CHIP_H, withAlpha(color, hover ? 0xFF : 0xA0));
        float s = textScale(g, CHIP_TEXT);
        // Digits and capitals are 7 font pixels tall, so the line is centred on that.
        drawAt(g, font, label, x + (w - font.width(label) * s) / 2f, y + (CHIP_H - 7 * s) / 2f, s,
                hover ? 0xFFFFFFFF : lerpColor(color, 0xFFFFFFFF, 0.65f), false);
    }

    /** Medaillenfarbe: 1 the theme's gold, 2 silver, 3 bronze, any other rank slate. */
    public static int medalColor(int rank) {
        return switch (rank) {
            case 1 -> ModConfig.get().gold();
            case 2 -> 0xFFCBD5E1;
            case 3 -> 0xFFD9925B;
            default -> 0xFF475569;
        };
    }

    /** Runde Medaille mit Platzziffer um ({@code cx}, {@code cy}), Radius {@code r}. */
    public static void medal(GuiGraphicsExtractor g, Font font, int cx, int cy, int rank, int r) {
        int color = medalColor(rank);
        circle(g, cx, cy + 1, r, 0x55000000);
        circle(g, cx, cy, r, color);
        // Below radius 3 there is no room for a digit.
        if (r < 3) return;
        Component n = Component.literal(String.valueOf(rank));
        // Example: r = 4 gives 0.67; a two-digit rank shrinks further to fit the disc.
        float s = Math.min(r / 6f, (2 * r - 1f) / Math.max(1, font.width(n) - 1));
        s = textScale(g, s);
        int textColor = rank >= 1 && rank <= 3 ? 0xFF1A1423 : 0xFFFFFFFF;
        drawAt(g, font, n, cx + 0.5f - (font.width(n) - 1) * s / 2f, cy + 0.5f - 3.5f * s, s, textColor, false);
    }

    /**
     * Platzkästchen mit der Nummer, senkrecht um {@code cy} zentriert, ab {@code x}. Place 0 shows
     * „–“ (below the minimum). Places 1-3 take the medal colours. Returns the drawn width.
     */
    public static int placeBox(GuiGraphicsExtractor g, Font font, int x, int cy, int place) {
        Component label = Component.literal(place > 0 ? String.valueOf(place) : "–");
        int h = 11;
        int w = Math.max(11, Math.round(font.width(label) * 0.75f) + 6);
        int y = cy - h / 2;
        boolean podium = place >= 1 && place <= 3;
        int color = place > 0 ? medalColor(place) : 0xFF475569;
        roundRect(g, x, y, w, h, withAlpha(color, podium ? 0x50 : 0x30));
        roundOutline(g, x, y, w, h, withAlpha(color, podium ? 0xC0 : 0x60));
        float s = textScale(g, 0.75f);
        drawAt(g, font, label, x + (w - font.width(label) * s) / 2f + 0.5f, y + (h - 7 * s) / 2f, s,
                podium ? lerpColor(color, 0xFFFFFFFF, 0.5f) : 0xFFCBD5E1, false);
        return w;
    }

    /**
     * Podest unter einem Gegenstand im Feld ({@code x}, {@code top}, {@code size}²): a soft light
     * behind the item and a tinted plate near the bottom, with a shadow below it.
     */
    public static void podium(GuiGraphicsExtractor g, int x, int top, int size, int color) {
        if (size <= 0) return;
        int cx = x + size / 2;
        // The light is optional; without its texture the podium simply has none.
        UiTextures.spot(g, cx, top + size / 2, Math.max(1, Math.round(size * 0.6f)), withAlpha(color, 0x38));
        int baseY = top + Math.round(size * 0.86f);
        int rx = Math.max(3, Math.round(size * 0.46f));
        int ry = Math.max(1, Math.round(size * 0.12f));
        ellipse(g, cx, baseY + 2, rx, ry, 0x60000000);
        ellipse(g, cx, baseY, rx, ry, withAlpha(lerpColor(color, 0xFF000000, 0.55f), 0xD0));
        ellipse(g, cx, baseY - 1, Math.max(1, rx - 2), Math.max(1, ry - 1), withAlpha(color, 0x70));
    }
}
