// Stand-in for the picture-in-picture renderer base (PictureInPictureRenderer), written for this project's stand-in host.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** The host never renders to textures; subclasses are only constructed. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }

    public abstract Class<T> getRenderStateClass();
    protected abstract void renderToTexture(T state, PoseStack pose);
    protected abstract String getTextureLabel();
    protected float getTranslateY(int height, int guiScale) { return height; }

    @Override public void close() { }
}
