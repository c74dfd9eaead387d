// Stand-in for a player's skin textures (PlayerSkin), written for this project's stand-in host.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public record Texture(Identifier id, Identifier texturePath) { }
}
