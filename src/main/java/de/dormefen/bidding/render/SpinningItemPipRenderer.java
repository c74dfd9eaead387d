package de.dormefen.bidding.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.dormefen.bidding.compat.McCompat;

import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Picture-in-picture renderer for {@link SpinningItemRenderState}: renders the state's
 * item with its tilt and spin applied, block models slightly enlarged.
 */
public final class SpinningItemPipRenderer extends PictureInPictureRenderer<SpinningItemRenderState> {

    /**
     * This packed light value sets both block and sky light to their maximum, so the item is not
     * darkened.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Block models are drawn 25% larger than flat items.
     */
    private static final float BLOCK_MODEL_BOOST = 1.25f;

    private SpinningItemPipRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    public static PictureInPictureRenderer<?> create(PictureInPictureRendererRegistry.Context context) {
        return new SpinningItemPipRenderer(context.bufferSource());
    }

    @Override
    public Class<SpinningItemRenderState> getRenderStateClass() {
        return SpinningItemRenderState.class;
    }

    @Override
    protected float getTranslateY(int height, int guiScale) {
        // The origin is moved to the vertical middle so tilt and spin pivot around the item's
        // centre.
        return height / 2f;
    }

    @Override
    protected void renderToTexture(SpinningItemRenderState state, PoseStack pose) {
        TrackingItemStackRenderState item = state.item();
        // A missing or empty item leaves the texture blank.
        if (item == null || item.isEmpty()) return;
        try {
            boolean blockModel = item.usesBlockLight();
            Minecraft mc = Minecraft.getInstance();

            // Item lighting has to be set before the item is submitted, or it is shaded with
            // whatever lighting was last active.
            mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);

            // flip Y and Z into the texture's orientation, then apply the state's
            // tilt and spin around the item's centre
            pose.scale(1f, -1f, -1f);
            McCompat.mulPose(pose, Axis.XP.rotationDegrees(state.tilt()));
            McCompat.mulPose(pose, Axis.YP.rotationDegrees(state.yaw()));
            if (blockModel) pose.scale(BLOCK_MODEL_BOOST, BLOCK_MODEL_BOOST, BLOCK_MODEL_BOOST);

            FeatureRenderDispatcher dispatcher = mc.gameRenderer.getFeatureRenderDispatcher();
            item.submit(pose, dispatcher.getSubmitNodeStorage(), FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
            // This draws the submitted item now, while this renderer's texture is the target.
            dispatcher.renderAllFeatures();
        } catch (RuntimeException e) {
            // an item this renderer cannot handle disables the 3D drawer instead of
            // crashing the render thread
            ItemShowcase.disable3d(e);
        }
    }

    @Override
    protected String getTextureLabel() {
        // This label identifies the renderer's texture.
        return "bidding_spinning_item";
    }
}
