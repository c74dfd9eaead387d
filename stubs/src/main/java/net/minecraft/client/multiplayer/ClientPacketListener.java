// Stand-in for the game's connection to a server (net.minecraft.client.multiplayer.ClientPacketListener),
// written for this project's stand-in host: the player list, and what the client sends, printed through the host.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;

public class ClientPacketListener {
    private final ServerData serverData;
    private final Map<String, PlayerInfo> players = new ConcurrentHashMap<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();

    public ClientPacketListener(ServerData serverData) {
        this.serverData = serverData;
    }

    public ServerData getServerData() { return serverData; }

    public void addPlayer(String name) {
        players.put(name.toLowerCase(Locale.ROOT), new PlayerInfo(new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name)));
    }

    public void clearPlayers() { players.clear(); }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }

    public void sendChat(String message) {
        sent.add(message);
        Minecraft.out.accept("[sent chat] " + message);
    }

    public void sendCommand(String command) {
        sent.add("/" + command);
        Minecraft.out.accept("[sent command] /" + command);
    }

    /** What the client sent to the server, commands with their slash. */
    public List<String> sent() { return sent; }
}
