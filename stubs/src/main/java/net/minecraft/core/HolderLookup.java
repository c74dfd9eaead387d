// Stand-in for the game's HolderLookup (net.minecraft.core.HolderLookup), written for this project's stand-in host.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries of a world or server; the stand-in serves the built-in ones. */
    interface Provider {
        Provider BUILT_IN = new Provider() {};
    }
}
