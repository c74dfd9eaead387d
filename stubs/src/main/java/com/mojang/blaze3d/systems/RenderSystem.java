// Stand-in for the render thread globals (RenderSystem), written for this project's stand-in host.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuSamplerCache SAMPLER_CACHE = new GpuSamplerCache();

    private RenderSystem() { }

    public static GpuSamplerCache getSamplerCache() { return SAMPLER_CACHE; }
}
