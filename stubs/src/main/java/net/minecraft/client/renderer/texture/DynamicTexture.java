// Stand-in for a texture filled from memory (DynamicTexture), written for this project's stand-in host.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage image) { this.pixels = image; }

    public NativeImage getPixels() { return pixels; }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
