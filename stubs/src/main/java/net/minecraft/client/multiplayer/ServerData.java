// Stand-in for the game's ServerData (net.minecraft.client.multiplayer.ServerData), written for this project's stand-in host.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
