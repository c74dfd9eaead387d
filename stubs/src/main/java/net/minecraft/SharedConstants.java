// Stand-in for the game's SharedConstants (net.minecraft.SharedConstants), written for this project's stand-in host.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return new WorldVersion("26.1.2");
    }

    public record WorldVersion(String name) {}
}
