// Stand-in for the game's TextColor (net.minecraft.network.chat.TextColor), written for this project's stand-in host.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format != null && format.isColor() ? new TextColor(format.getColor()) : null;
    }

    public int getValue() { return value; }
}
