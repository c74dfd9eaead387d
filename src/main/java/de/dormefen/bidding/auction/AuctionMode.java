/*
 * Defines the two ways an auction can be run, each carrying translation keys for a full and a
 * short label. next() toggles between them, and fromString maps typed English or German tokens to
 * a mode.
 */
package de.dormefen.bidding.auction;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum AuctionMode {
    ACCUMULATED("bidding.mode.accumulated", "bidding.mode.accumulated.short"),
    SINGLE_HIGHEST("bidding.mode.single", "bidding.mode.single.short");

    private final String key;
    private final String shortKey;

    AuctionMode(String key, String shortKey) {
        this.key = key;
        this.shortKey = shortKey;
    }

    public Component displayName() {
        return Component.translatable(key);
    }

    public Component shortName() {
        return Component.translatable(shortKey);
    }

    /**
     * With only two constants this alternates: ACCUMULATED gives SINGLE_HIGHEST and SINGLE_HIGHEST
     * gives ACCUMULATED.
     */
    public AuctionMode next() {
        return this == ACCUMULATED ? SINGLE_HIGHEST : ACCUMULATED;
    }

    /**
     * Parses a language-neutral mode token (English or German aliases, case-insensitive); {@code null} when
     * the value is {@code null} or unknown.
     */
    public static AuctionMode fromString(String v) {
        if (v == null) {
            return null;
        }
        // Trimming and lowercasing with Locale.ROOT make " TOPF " match "topf" the same way under
        // any default locale.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "accumulated", "acc", "pot", "total", "sum", "summe", "topf", "sammeltopf" ->
                    ACCUMULATED;
            case "single_highest", "single", "highest", "max", "einzel", "hoechst", "höchst" ->
                    SINGLE_HIGHEST;
            default -> null;
        };
    }
}
