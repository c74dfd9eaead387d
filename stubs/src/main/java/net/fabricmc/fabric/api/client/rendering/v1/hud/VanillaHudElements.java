// Stand-in for Fabric API's VanillaHudElements (net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    private VanillaHudElements() {}
}
