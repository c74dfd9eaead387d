// Stand-in for Fabric API's FabricClientCommandSource (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    default Minecraft getClient() { return Minecraft.getInstance(); }

    default void sendFeedback(Component message) { getClient().gui.getChat().addMessage(message); }

    default void sendError(Component message) { getClient().gui.getChat().addMessage(message); }
}
