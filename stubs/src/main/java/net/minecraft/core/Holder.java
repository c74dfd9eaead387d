// Stand-in for the game's Holder (net.minecraft.core.Holder), written for this project's stand-in host.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
