// Stand-in for the game's Item (net.minecraft.world.item.Item), written for this project's stand-in host.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String name;
    private final Rarity rarity;
    private final int maxDamage;
    private final boolean foil;

    public Item(String name, Rarity rarity, int maxDamage, boolean foil) {
        this.name = name;
        this.rarity = rarity;
        this.maxDamage = maxDamage;
        this.foil = foil;
    }

    /**
     * A literal English name here, whereas the game gives translatable text that follows the
     * chosen language.
     */
    public Component getName() { return Component.literal(name); }

    public Rarity rarity() { return rarity; }

    public int maxDamage() { return maxDamage; }

    public boolean foil() { return foil; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public String toString() { return name; }
}
