/*
 * Software ARGB raster for drawing UI shapes before upload: filled and gradient rectangles,
 * rounded rectangles and outlines with anti-aliased corners, and a soft glow made of stacked
 * outlines. Every drawing call ends in fill or corner, which clip to the canvas and composite
 * through blend, so later calls paint over earlier ones.
 */
package de.dormefen.bidding.render;

/**
 * Software-Raster fuer glattere Formen: anti-aliased Eckradien und weiche Glow-Layer.
 */
public final class UiCanvas {
    /**
     * Default corner radius in pixels for roundRect and roundOutline.
     */
    public static final int RADIUS = 3;

    public final int w;
    public final int h;
    /**
     * Row-major ARGB pixels, index y * w + x, initially fully transparent.
     */
    public final int[] px;

    public UiCanvas(int w, int h) {
        // Sizes are clamped to at least 1 so the pixel array is never empty.
        this.w = Math.max(1, w);
        this.h = Math.max(1, h);
        this.px = new int[this.w * this.h];
    }

    /**
     * Corners are normalised and clipped; the upper bounds are exclusive, and fully transparent
     * colors draw nothing.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        if (x1 < x0) { int t = x0; x0 = x1; x1 = t; }
        if (y1 < y0) { int t = y0; y0 = y1; y1 = t; }
        x0 = Math.max(0, x0);
        x1 = Math.min(w, x1);
        y0 = Math.max(0, y0);
        y1 = Math.min(h, y1);
        if (x0 >= x1 || y0 >= y1 || color >>> 24 == 0) {
            return;
        }
        for (int y = y0; y < y1; y++) {
            int row = y * w;
            for (int x = x0; x < x1; x++) {
                px[row + x] = blend(px[row + x], color);
            }
        }
    }

    /** Vertikaler Verlauf (oben -> unten). */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        int span = Math.max(1, y1 - y0);
        for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
            // Dividing by span - 1 makes the last row exactly the bottom color; rows outside the
            // canvas are skipped but still keep their position in the gradient.
            float t = span <= 1 ? 0f : (float) (y - y0) / (span - 1);
            fill(x0, y, x1, y + 1, UiDraw.lerpColor(top, bottom, t));
        }
    }

    /** Horizontaler Verlauf (links -> rechts). */
    public void hGradient(int x, int y, int width, int height, int left, int right) {
        for (int i = 0; i < width; i++) {
            // One column per step, from exactly left at i = 0 to exactly right at the last column.
            float t = width <= 1 ? 0f : (float) i / (width - 1);
            fill(x + i, y, x + i + 1, y + height, UiDraw.lerpColor(left, right, t));
        }
    }

    public void roundRect(int x, int y, int width, int height, int color) {
        roundRect(x, y, width, height, color, RADIUS);
    }

    public void roundRect(int x, int y, int width, int height, int color, int radius) {
        // Too small for rounded corners, so a plain rectangle is drawn.
        if (width < 4 || height < 4) {
            fill(x, y, x + width, y + height, color);
            return;
        }
        // Radius is clamped to half the shorter side so opposite corners never overlap.
        radius = Math.max(1, Math.min(radius, Math.min(width, height) / 2));
        // Top band, full middle band and bottom band leave only the four radius-square corners,
        // which corner fills.
        fill(x + radius, y, x + width - radius, y + radius, color);
        fill(x, y + radius, x + width, y + height - radius, color);
        fill(x + radius, y + height - radius, x + width - radius, y + height, color);
        corner(x, y, radius, color, false, 0, 0);
        corner(x + width - radius, y, radius, color, false, 1, 0);
        corner(x, y + height - radius, radius, color, false, 0, 1);
        corner(x + width - radius, y + height - radius, radius, color, false, 1, 1);
    }

    public void roundOutline(int x, int y, int width, int height, int color) {
        roundOutline(x, y, width, height, color, RADIUS);
    }

    public void roundOutline(int x, int y, int width, int height, int color, int radius) {
        // Unlike roundRect, tiny sizes draw no outline at all.
        if (width < 4 || height < 4) {
            return;
        }
        radius = Math.max(1, Math.min(radius, Math.min(width, height) / 2));
        // One-pixel straight edges between the corners, then the four arc corners as rings.
        fill(x + radius, y, x + width - radius, y + 1, color);
        fill(x + radius, y + height - 1, x + width - radius, y + height, color);
        fill(x, y + radius, x + 1, y + height - radius, color);
        fill(x + width - 1, y + radius, x + width, y + height - radius, color);
        corner(x, y, radius, color, true, 0, 0);
        corner(x + width - radius, y, radius, color, true, 1, 0);
        corner(x, y + height - radius, radius, color, true, 0, 1);
        corner(x + width - radius, y + height - radius, radius, color, true, 1, 1);
    }

    /** Drei Outline-Layer nach aussen mit abnehmender Deckkraft, als weicher Schein. */
    public void glow(int x, int y, int width, int height, int color, int alpha) {
        // Each ring is one pixel further out with half the previous alpha, e.g. 120, 60, 30, and a
        // radius grown by the same offset so the rings stay concentric.
        for (int i = 1; i <= 3; i++) {
            roundOutline(x - i, y - i, width + i * 2, height + i * 2,
                UiDraw.withAlpha(color, alpha >> (i - 1)), RADIUS + i);
        }
    }

    /** Anti-aliased Viertelkreis (gefuellt oder als Ring) per 4x4-Supersampling. */
    private void corner(int ox, int oy, int radius, int color, boolean ring, int right, int bottom) {
        int alpha = color >>> 24;
        if (alpha == 0) {
            return;
        }
        int samples = 4;
        for (int dy = 0; dy < radius; dy++) {
            for (int dx = 0; dx < radius; dx++) {
                int cover = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // Mirroring dx and dy lets one arc formula, centred at (radius, radius),
                        // serve all four corners.
                        double fx = right == 1 ? radius - 1 - dx : dx;
                        double fy = bottom == 1 ? radius - 1 - dy : dy;
                        double px = fx + (sx + 0.5) / samples;
                        double py = fy + (sy + 0.5) / samples;
                        double dist = Math.hypot(radius - px, radius - py);
                        // Rings count only samples within one pixel of the arc edge.
                        if (dist <= radius && (!ring || dist > radius - 1)) {
                            cover++;
                        }
                    }
                }
                if (cover != 0) {
                    // Coverage of 16 subsamples scales the alpha, e.g. 8 of 16 at alpha 255 gives
                    // 128.
                    int a = Math.round(alpha * cover / (float) (samples * samples));
                    int x = ox + dx;
                    int y = oy + dy;
                    // Corner pixels are clipped here because they bypass fill.
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        px[y * w + x] = blend(px[y * w + x], (a << 24) | (color & 0xFFFFFF));
                    }
                }
            }
        }
    }

    /**
     * Source-over compositing of straight, not premultiplied, ARGB colors; e.g. white at alpha 128
     * over opaque black gives alpha 255 with channels 128.
     */
    public static int blend(int dst, int src) {
        int sa = src >>> 24;
        if (sa == 255) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        int da = dst >>> 24;
        // Over a transparent pixel the source is taken unchanged.
        if (da == 0) {
            return src;
        }
        float sourceAlpha = sa / 255f;
        float destWeight = (da / 255f) * (1f - sourceAlpha);
        float outAlpha = sourceAlpha + destWeight;
        if (outAlpha <= 0f) {
            return 0;
        }
        int r = Math.round((((src >> 16) & 0xFF) * sourceAlpha + ((dst >> 16) & 0xFF) * destWeight) / outAlpha);
        int gr = Math.round((((src >> 8) & 0xFF) * sourceAlpha + ((dst >> 8) & 0xFF) * destWeight) / outAlpha);
        int b = Math.round(((src & 0xFF) * sourceAlpha + (dst & 0xFF) * destWeight) / outAlpha);
        return (Math.round(outAlpha * 255f) << 24) | (r << 16) | (gr << 8) | b;
    }
}
