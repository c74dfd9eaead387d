// Stand-in for Fabric API's LevelRenderContext (net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;

public record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack,
                                 SubmitNodeCollector submitNodeCollector, MultiBufferSource.BufferSource bufferSource) {
}
