/*
 * Value record for one slot entry. The compact constructor normalizes every instance, so of and
 * withAmount get the same clamping, e.g. of on a 64-item stack gives amount 64, and an amount of
 * 12000 becomes 9999.
 */
package de.dormefen.bidding.auction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * One item type plus its per-auction count ({@code 1..9999}). The stored stack copy always has count 1;
 * the count is kept separately.
 */
public record SlotItem(ItemStack stack, int amount) {
    public static final int MAX_AMOUNT = 9_999;

    public SlotItem {
        // A null stack becomes EMPTY instead of failing.
        stack = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        amount = Math.max(1, Math.min(MAX_AMOUNT, amount));
    }

    /**
     * A null source yields an empty item with amount 1.
     */
    public static SlotItem of(final ItemStack source) {
        return new SlotItem(source, source == null ? 1 : source.getCount());
    }

    public boolean isEmpty() { return this.stack.isEmpty(); }
    public SlotItem withAmount(final int newAmount) { return new SlotItem(this.stack, newAmount); }
    public ItemStack displayStack() { return this.stack.copy(); }

    /**
     * null for an empty stack or when the registry lookup throws.
     */
    public String itemId() {
        try {
            return this.stack.isEmpty() ? null
                    : BuiltInRegistries.ITEM.getKey(this.stack.getItem())
                            .toString();
        } catch (final RuntimeException exception) {
            return null;
        }
    }

    public String describe() { return this.amount + "x " + this.stack.getHoverName().getString(); }
}
