// Stand-in for Fabric API's ClientCommandRegistrationCallback (net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.HolderLookup;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(ls -> (d, r) -> ls.forEach(l -> l.register(d, r)));

    /**
     * Fabric API passes a CommandBuildContext here; this stub passes a HolderLookup.Provider.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, HolderLookup.Provider registryAccess);
}
