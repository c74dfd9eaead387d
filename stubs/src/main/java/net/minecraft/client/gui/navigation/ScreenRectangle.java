// Stand-in for a rectangle on screen (ScreenRectangle), written for this project's stand-in host.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }
}
