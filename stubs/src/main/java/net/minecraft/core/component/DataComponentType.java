// Stand-in for the game's DataComponentType (net.minecraft.core.component.DataComponentType), written for this project's stand-in host.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public record DataComponentType<T>(Identifier id) {
}
