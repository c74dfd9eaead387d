// Stand-in for the extracted camera of a frame (CameraRenderState), written for this project's stand-in host.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;

    public CameraRenderState() { }
}
