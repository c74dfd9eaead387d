// Stand-in for Fabric API's HudElement (net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
