// Stand-in for the game's client world (net.minecraft.client.multiplayer.ClientLevel), written for this project's stand-in host.
package net.minecraft.client.multiplayer;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }

    public FeatureFlagSet enabledFeatures() { return new FeatureFlagSet(); }
}
