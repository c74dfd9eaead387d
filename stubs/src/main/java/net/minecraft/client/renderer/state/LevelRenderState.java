// Stand-in for the extracted world state of a frame (LevelRenderState), written for this project's stand-in host.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();

    public LevelRenderState() { }
}
