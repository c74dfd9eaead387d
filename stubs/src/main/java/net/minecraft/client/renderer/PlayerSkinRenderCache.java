// Stand-in for the client's player skin cache (PlayerSkinRenderCache), written for this project's stand-in host.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/** Never downloads: every profile gets a default skin. */
public class PlayerSkinRenderCache {
    public PlayerSkinRenderCache() { }

    public RenderInfo getOrDefault(ResolvableProfile profile) { return new RenderInfo(DefaultPlayerSkin.getDefaultSkin()); }

    public record RenderInfo(PlayerSkin playerSkin) { }
}
