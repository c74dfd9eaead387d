// Stand-in for the game's Enchantment (net.minecraft.world.item.enchantment.Enchantment), written for this project's stand-in host.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record Enchantment(Identifier id) {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** The name with the level as a roman numeral, e.g. "Sharpness V". */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        String path = enchantment.value().id().getPath().replace('_', ' ');
        String name = Character.toUpperCase(path.charAt(0)) + path.substring(1);
        return Component.literal(level >= 1 && level <= ROMAN.length ? name + " " + ROMAN[level - 1] : name + " " + level);
    }
}
