package de.dormefen.bidding.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Übersetzte Einzahl/Mehrzahl (Schlüssel tragen immer die Suffixe
 * {@code .one} / {@code .many}).
 */
public final class Plural {
    private Plural() {}

    /** Wählt {@code key.one} für genau 1, sonst {@code key.many}; die Anzahl ist das Argument. */
    public static MutableComponent of(String key, long count) {
        // Only exactly 1 picks ".one"; 0 and negative counts use ".many".
        return Component.translatable(key + (count == 1 ? ".one" : ".many"), count);
    }
}
