// Stand-in for the 3D transform stack (PoseStack), written for this project's stand-in host.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(stack.peek().pose))); }

    public void popPose() {
        if (stack.size() > 1) stack.pop();
    }

    public Pose last() { return stack.peek(); }
    public boolean isEmpty() { return stack.size() == 1; }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }
    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); }

    /**
     * Carries only the position matrix, while the game's Pose also keeps a normal matrix that
     * scale and mulPose update.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
    }
}
