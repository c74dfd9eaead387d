// Stand-in for the game's DataComponents (net.minecraft.core.component.DataComponents), written for this project's stand-in host.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = type("custom_name");
    public static final DataComponentType<ItemLore> LORE = type("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type("enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = type("stored_enchantments");

    private DataComponents() {}

    /**
     * Types here are bare identifiers put in no registry, unlike the game's, which are registered.
     */
    private static <T> DataComponentType<T> type(String name) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name));
    }
}
