// Stand-in for the game's HoverEvent (net.minecraft.network.chat.HoverEvent), written for this project's stand-in host.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

public interface HoverEvent {
    record ShowItem(ItemStack item) implements HoverEvent {}
    record ShowEntity(String name) implements HoverEvent {}
}
