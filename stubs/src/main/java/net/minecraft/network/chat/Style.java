// Stand-in for the game's Style (net.minecraft.network.chat.Style), written for this project's stand-in host.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean strikethrough, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public TextColor getColor() { return color; }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, strikethrough, hoverEvent); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withColor(ChatFormatting f) { return f == null ? this : withColor(TextColor.fromLegacyFormat(f)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, strikethrough, hoverEvent); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i, strikethrough, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, strikethrough, e); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, true, hoverEvent);
            case RESET -> EMPTY;
            default -> f.isColor() ? withColor(f) : this;
        };
    }
}
