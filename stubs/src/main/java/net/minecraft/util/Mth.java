// Stand-in for the math helpers (Mth), written for this project's stand-in host.
package net.minecraft.util;

public final class Mth {
    private Mth() { }

    /**
     * Exact Math.sin and Math.cos here, while the game reads sine and cosine from a precomputed
     * table, so results can differ slightly.
     */
    public static float sin(double x) { return (float) Math.sin(x); }
    public static float cos(double x) { return (float) Math.cos(x); }
    public static float sqrt(float x) { return (float) Math.sqrt(x); }
    public static int floor(double x) { return (int) Math.floor(x); }
    public static int ceil(double x) { return (int) Math.ceil(x); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
