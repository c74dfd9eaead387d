// Stand-in for the game's ComponentContents (net.minecraft.network.chat.ComponentContents), written for this project's stand-in host.
package net.minecraft.network.chat;

/** What a component itself says, before its siblings. */
public interface ComponentContents {
    String resolve();
}
