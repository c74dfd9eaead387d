// Stand-in for the game window (Window), written for this project's stand-in host.
package com.mojang.blaze3d.platform;

/** A window that never exists natively: handle 0, a fixed size and GUI scale. */
public class Window {
    private int width = 960, height = 540;
    private int guiScale = 2;

    public Window() { }

    public long handle() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    /** Host side: resize the stand-in window. */
    public void setSize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }
}
