// Stand-in for Fabric API's ClientLifecycleEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(ls -> c -> ls.forEach(l -> l.onClientStarted(c)));
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> c -> ls.forEach(l -> l.onClientStopping(c)));

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
