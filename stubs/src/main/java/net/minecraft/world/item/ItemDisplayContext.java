// Stand-in for the game's ItemDisplayContext (net.minecraft.world.item.ItemDisplayContext), written for this project's stand-in host.
package net.minecraft.world.item;

public enum ItemDisplayContext { NONE, GUI, GROUND, FIXED }
