// Stand-in for a vertex sink (VertexConsumer), written for this project's stand-in host.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setLight(int packedLight);
    VertexConsumer setUv(float u, float v);
}
