// Stand-in for a resolved item model ready to draw (TrackingItemStackRenderState), written for this project's stand-in host.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** Holds the stack the resolver put in; submitting it records the item's name. */
public class TrackingItemStackRenderState {
    ItemStack stack;

    public TrackingItemStackRenderState() { }

    public void clear() { stack = null; }
    public boolean isEmpty() { return stack == null || stack.isEmpty(); }
    public boolean usesBlockLight() { return false; }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (!isEmpty() && collector != null) collector.keepText(stack.getHoverName().getString());
    }
}
