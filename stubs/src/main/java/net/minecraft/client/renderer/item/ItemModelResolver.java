// Stand-in for the item model lookup (ItemModelResolver), written for this project's stand-in host.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public ItemModelResolver() { }

    public void updateForTopItem(TrackingItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, Object owner, int seed) {
        state.stack = stack == null || stack.isEmpty() ? null : stack;
    }
}
