// Stand-in for the game's VanillaRegistries (net.minecraft.data.registries.VanillaRegistries), written for this project's stand-in host.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;

public final class VanillaRegistries {
    private VanillaRegistries() {}

    public static HolderLookup.Provider createLookup() {
        return HolderLookup.Provider.BUILT_IN;
    }
}
