// Stand-in for the collected GUI frame state (GuiRenderState), written for this project's stand-in host.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public GuiRenderState() { }

    public void addPicturesInPictureState(PictureInPictureRenderState state) { }
}
