// Stand-in for the game's ItemLore (net.minecraft.world.item.component.ItemLore), written for this project's stand-in host.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public List<Component> styledLines() { return lines; }
}
