// Stand-in for Fabric API's PacketSender (net.fabricmc.fabric.api.networking.v1.PacketSender), written for this project's stand-in host.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
