// Stand-in for the game's FeatureFlagSet (net.minecraft.world.flag.FeatureFlagSet), written for this project's stand-in host.
package net.minecraft.world.flag;

public record FeatureFlagSet() {
}
