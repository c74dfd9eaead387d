// Stand-in for the shared texture samplers (GpuSamplerCache), written for this project's stand-in host.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class GpuSamplerCache {
    private final Map<FilterMode, GpuSampler> clamp = new EnumMap<>(FilterMode.class), repeat = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) { return clamp.computeIfAbsent(filter, f -> new GpuSampler(f, false)); }
    public GpuSampler getRepeat(FilterMode filter) { return repeat.computeIfAbsent(filter, f -> new GpuSampler(f, true)); }
}
