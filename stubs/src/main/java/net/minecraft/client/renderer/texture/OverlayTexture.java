// Stand-in for the hurt/flash overlay texture constants (OverlayTexture), written for this project's stand-in host.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() { }
}
