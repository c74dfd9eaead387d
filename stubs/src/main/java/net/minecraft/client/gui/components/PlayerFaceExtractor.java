// Stand-in for the player face drawer (PlayerFaceExtractor), written for this project's stand-in host.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() { }

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF6B4F3A);
    }
}
