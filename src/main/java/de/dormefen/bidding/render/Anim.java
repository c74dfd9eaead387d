package de.dormefen.bidding.render;

import de.dormefen.bidding.config.ModConfig;

/**
 * Easing-Kurven und kleine Zeitrechnungen für die Oberfläche.
 *
 * <p>Mit ausgeschalteten Animationen ({@link #enabled()} liefert {@code false}) steht jeder Wert
 * sofort am Ende: Fortschritt 1, hochgezählte Zahlen am Ziel, {@link Smooth} springt auf das Ziel.
 */
public final class Anim {

    private Anim() {}

    /** Der Animationsschalter aus der Config. */
    public static boolean enabled() {
        return ModConfig.get().animations;
    }

    /** Begrenzt auf 0..1; NaN zählt als 0. */
    public static float clamp01(float v) {
        // NaN fails both comparisons, so it is caught explicitly instead of passing through.
        if (Float.isNaN(v) || v <= 0f) return 0f;
        return Math.min(v, 1f);
    }

    /**
     * Linearer Fortschritt 0..1 seit {@code startMs} über {@code durationMs}. Example: started
     * 130 ms ago with a duration of 260 gives 0.5. Without animations, or with a duration of 0 or
     * less, the result is 1 at once.
     */
    public static float progress(long startMs, long durationMs) {
        if (!enabled() || durationMs <= 0) return 1f;
        return clamp01((System.currentTimeMillis() - startMs) / (float) durationMs);
    }

    /** Schnell starten, sanft auslaufen: 1 - (1 - t)³. At t = 0.5 this gives 0.875. */
    public static float easeOutCubic(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    /**
     * Auslaufen mit kurzem Überschwingen über 1 hinaus. The peak is about 1.1 near t = 0.6; the
     * ends are exactly 0 and 1.
     */
    public static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float u = clamp01(t) - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /** Langsam an, schnell durch die Mitte, langsam aus. At t = 0.25 this gives 0.0625. */
    public static float easeInOutCubic(float t) {
        float x = clamp01(t);
        if (x < 0.5f) return 4f * x * x * x;
        float u = -2f * x + 2f;
        return 1f - u * u * u / 2f;
    }

    /**
     * Zeitversetzter Einstieg eines Listeneintrags: entry {@code index} starts
     * {@code index * stepMs} after {@code baseMs} and eases in over {@code durationMs}. Example:
     * index 2 with step 50 starts 100 ms after the base.
     */
    public static float stagger(long baseMs, int index, long stepMs, long durationMs) {
        return easeOutCubic(progress(baseMs + Math.max(0, index) * stepMs, durationMs));
    }

    /** Zählt von 0 auf {@code target} hoch, eased over {@code durationMs} from {@code startMs}. */
    public static long countUp(long startMs, long durationMs, long target) {
        return countUp(startMs, durationMs, target, 1);
    }

    /**
     * Wie {@link #countUp(long, long, long)}, aber in Schritten von {@code step}, so a money
     * amount in cents can count in whole units. Example: 12345 with step 100 at an eased 0.5
     * shows round(61.725) × 100 = 6200. The exact target appears once the time is up.
     */
    public static long countUp(long startMs, long durationMs, long target, long step) {
        float t = progress(startMs, durationMs);
        if (t >= 1f) return target;
        double eased = easeOutCubic(t);
        if (step <= 1) return Math.round(target * eased);
        long shown = Math.round(target / (double) step * eased) * step;
        // Rounding up in steps could pass the target, e.g. 190 in steps of 100 at 0.8 gives 200;
        // the target caps it.
        return target >= 0 ? Math.min(target, shown) : Math.max(target, shown);
    }

    /**
     * Gleitet einem Ziel exponentiell nach (framerate-unabhängig). The first call jumps to the
     * target, so a new row or counter does not fly in from 0. Speed is the rate per second: with
     * 14 about 75 % of the gap closes in 0.1 s.
     */
    public static final class Smooth {
        private double value;
        private long lastNanos;
        private boolean started;

        public double update(double target, double speed) {
            long now = System.nanoTime();
            if (!started || !enabled() || !Double.isFinite(value)) {
                started = true;
                lastNanos = now;
                value = target;
                return value;
            }
            // A clock that steps backwards counts as no time passed.
            double dt = Math.max(0, (now - lastNanos) / 1_000_000_000.0);
            lastNanos = now;
            double k = 1 - Math.exp(-Math.max(0, speed) * dt);
            value += (target - value) * k;
            // The tail is cut off so the value settles exactly on the target.
            if (Math.abs(target - value) < 1e-3) value = target;
            return value;
        }
    }
}
