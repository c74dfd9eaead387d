// Stand-in for a GPU pipeline description (RenderPipeline), written for this project's stand-in host.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) { }
