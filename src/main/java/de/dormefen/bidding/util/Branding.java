package de.dormefen.bidding.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Gemeinsamer „Made by“-Stempel. */
public final class Branding {
    public static final String AUTHOR = "Quillmark";
    public static final String MADE_BY = "Made by " + AUTHOR;

    private Branding() {}

    /** Der gestempelte Schriftzug; die Farbe des Sterns kommt vom Aufrufer. */
    public static MutableComponent plaque(int starColor) {
        // The star takes the caller's color, while the author text is always white, so callers can
        // only vary the star.
        return Component.literal("✦ ").withColor(starColor)
                .append(Component.literal(MADE_BY).withStyle(ChatFormatting.WHITE));
    }
}
