// Stand-in for the game's PlainTextContents (net.minecraft.network.chat.contents.PlainTextContents), written for this project's stand-in host.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public String resolve() { return text; }
}
