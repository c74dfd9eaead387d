/*
 * Holds a fixed set of named color palettes, each a Theme record with a key and ten color strings.
 * applyTo copies a palette into a ModConfig.Colors, and matches reports whether a Colors already
 * holds exactly that palette, so a settings screen can mark the active preset. ALL is the full
 * preset list: PLUM, NEON, then six themes defined inline.
 */
package de.dormefen.bidding.config;

import java.util.List;

/** Named color palettes. Applying one writes its ten colors into a {@link ModConfig.Colors}. */
public final class ThemePresets {
    /**
     * The component order sets the constructor argument order that every preset below relies on:
     * key, then accent, accentSecondary, gold, success, danger, panel, card, overlay, text and
     * muted. Swapping two parameters silently swaps those colors in every preset.
     */
    public record Theme(String key,
                        String accent, String accentSecondary, String gold,
                        String success, String danger,
                        String panel, String card, String overlay,
                        String text, String muted) {
        /** Writes this palette into {@code colors}. */
        public void applyTo(ModConfig.Colors colors) {
            // Overwrites all ten color fields; the key is not copied into colors.
            colors.accent = accent;
            colors.accentSecondary = accentSecondary;
            colors.gold = gold;
            colors.success = success;
            colors.danger = danger;
            colors.panel = panel;
            colors.card = card;
            colors.overlay = overlay;
            colors.text = text;
            colors.muted = muted;
        }

        /** True if {@code colors} currently holds exactly this palette. */
        public boolean matches(ModConfig.Colors colors) {
            // All ten fields must match, and the check stops at the first mismatch.
            return same(colors.accent, accent) && same(colors.accentSecondary, accentSecondary)
                    && same(colors.gold, gold) && same(colors.success, success)
                    && same(colors.danger, danger) && same(colors.panel, panel)
                    && same(colors.card, card) && same(colors.overlay, overlay)
                    && same(colors.text, text) && same(colors.muted, muted);
        }

        private static boolean same(String a, String b) {
            // The comparison ignores case, so "#ffffffff" matches "#FFFFFFFF". A null value in
            // colors never matches, even when the theme's own value is null.
            return a != null && a.equalsIgnoreCase(b);
        }
    }

    /**
     * PLUM is also the first element of ALL.
     */
    public static final Theme PLUM = new Theme("plum",
            "#FFD946EF", "#FFC026D3", "#FFFACC15", "#FF34D399", "#FFEF4444",
            "#E6210A2B", "#4D3B1247", "#AA08020D", "#FFFFFFFF", "#FFF5D0FE");

    /** Violet + cyan on deep midnight. */
    public static final Theme NEON = new Theme("neon",
            "#FFA855F7", "#FF06B6D4", "#FFF5B83D", "#FF34D399", "#FFEF4444",
            "#F20B0914", "#5A1A1530", "#AA05050A", "#FFF1F5F9", "#FF94A3B8");

    /**
     * List.of returns an immutable list, so presets can't be added at runtime. Its order is the
     * order callers iterate presets in. PLUM and NEON are also public so code can refer to them by
     * name.
     */
    public static final List<Theme> ALL = List.of(PLUM, NEON,
            // Cool blue-cyan.
            new Theme("ocean",
                    "#FF3B82F6", "#FF22D3EE", "#FFFACC15", "#FF2DD4BF", "#FFF43F5E",
                    "#F2061423", "#5A0F2A40", "#AA020A12", "#FFF1F5F9", "#FF94A3B8"),
            // Warm orange-magenta.
            new Theme("sunset",
                    "#FFF97316", "#FFEC4899", "#FFFDE047", "#FF4ADE80", "#FFEF4444",
                    "#F2190B12", "#5A3A1424", "#AA0D0508", "#FFFFF7ED", "#FFFDBA74"),
            // Mint green.
            new Theme("emerald",
                    "#FF10B981", "#FF84CC16", "#FFFBBF24", "#FF34D399", "#FFF87171",
                    "#F2061710", "#5A0F2E22", "#AA020A06", "#FFF0FDF4", "#FF86EFAC"),
            // Gold on dark.
            new Theme("royal",
                    "#FFEAB308", "#FFA855F7", "#FFFDE68A", "#FF4ADE80", "#FFEF4444",
                    "#F2120E05", "#5A2E2510", "#AA0A0803", "#FFFEFCE8", "#FFD6C38B"),
            // Red and orange.
            new Theme("crimson",
                    "#FFEF4444", "#FFF97316", "#FFFBBF24", "#FF22C55E", "#FFDC2626",
                    "#F2160707", "#5A3A1212", "#AA0A0303", "#FFFEF2F2", "#FFFCA5A5"),
            // Near-greyscale.
            new Theme("mono",
                    "#FFE5E7EB", "#FF9CA3AF", "#FFFFFFFF", "#FFD1D5DB", "#FFF87171",
                    "#F20A0A0A", "#5A262626", "#AA050505", "#FFF5F5F5", "#FFA3A3A3"));

    private ThemePresets() {}
}
