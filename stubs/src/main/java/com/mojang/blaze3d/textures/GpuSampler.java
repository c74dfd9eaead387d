// Stand-in for a texture sampler (GpuSampler), written for this project's stand-in host.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) { }
