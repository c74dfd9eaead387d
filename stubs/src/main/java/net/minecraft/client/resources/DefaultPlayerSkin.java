// Stand-in for the built-in player skins (DefaultPlayerSkin), written for this project's stand-in host.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] SKINS = { skin("steve"), skin("alex") };

    private DefaultPlayerSkin() { }

    private static PlayerSkin skin(String name) {
        Identifier id = Identifier.withDefaultNamespace("entity/player/wide/" + name);
        return new PlayerSkin(new PlayerSkin.Texture(id, Identifier.withDefaultNamespace("textures/entity/player/wide/" + name + ".png")));
    }

    public static PlayerSkin getDefaultSkin() { return SKINS[0]; }

    /** Always the same skin for the same UUID. */
    public static PlayerSkin get(UUID uuid) { return SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)]; }
}
