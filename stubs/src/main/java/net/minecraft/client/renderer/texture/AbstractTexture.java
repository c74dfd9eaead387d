// Stand-in for a GPU texture (AbstractTexture), written for this project's stand-in host.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;

    public GpuSampler getSampler() { return sampler; }

    @Override public void close() { }
}
