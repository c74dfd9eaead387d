// Stand-in for the game's RegistryOps (net.minecraft.resources.RegistryOps), written for this project's stand-in host:
// serialization ops that carry the registry lookup beside the plain ops.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public record RegistryOps<T>(DynamicOps<T> delegate, HolderLookup.Provider lookup) implements DynamicOps<T> {
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    @Override
    public DynamicOps<T> plain() { return delegate.plain(); }
}
