// Stand-in for a player's inventory (Inventory), written for this project's stand-in host.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/** 36 slots (0-8 the hotbar) and the selected hotbar slot. */
public class Inventory {
    public static final int SIZE = 36;
    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return SIZE; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < SIZE) items[slot] = stack == null ? ItemStack.EMPTY : stack; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelectedItem() { return items[selected]; }
}
