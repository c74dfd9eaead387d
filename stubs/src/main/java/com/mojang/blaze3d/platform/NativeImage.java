// Stand-in for an off-heap RGBA image (NativeImage), written for this project's stand-in host.
package com.mojang.blaze3d.platform;

/** Keeps only the size; pixels are not stored. */
public class NativeImage implements AutoCloseable {
    private final int width, height;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixel(int x, int y, int argb) { }

    @Override public void close() { }
}
