// Stand-in for Fabric API's ClientReceiveMessageEvents (net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents), written for this project's stand-in host:
// ALLOW_GAME decides whether a server message is shown (all must allow), then GAME hears every shown one.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (m, o) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(m, o)) return false;
        return true;
    });
    public static final Event<Game> GAME = new Event<>(ls -> (m, o) -> ls.forEach(l -> l.onReceiveGameMessage(m, o)));

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
