// Stand-in for a frame buffer (RenderTarget), written for this project's stand-in host.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width = 854, height = 480;

    public RenderTarget() { }
}
