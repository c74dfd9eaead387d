// Stand-in for the game's ResolvableProfile (net.minecraft.world.item.component.ResolvableProfile), written for this project's stand-in host.
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name);
    }
}
