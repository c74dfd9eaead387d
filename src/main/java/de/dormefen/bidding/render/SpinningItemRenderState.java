/*
 * Immutable value describing one spinning 3D item for the picture-in-picture pipeline: the
 * resolved item render state, its yaw and tilt in degrees, the target screen rectangle and a model
 * scale.
 */
package de.dormefen.bidding.render;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Render-State fuer das drehende 3D-Item im PIP-Renderer.
 */
public record SpinningItemRenderState(
    TrackingItemStackRenderState item,
    float yaw,
    float tilt,
    int x0,
    int y0,
    int x1,
    int y1,
    float scale,
    @Nullable ScreenRectangle scissorArea,
    @Nullable ScreenRectangle bounds
) implements PictureInPictureRenderState {
    /**
     * Convenience constructor without a scissor area; bounds are computed from the two corners
     * with no clipping.
     */
    public SpinningItemRenderState(TrackingItemStackRenderState item, float yaw, float tilt,
                                   int x0, int y0, int x1, int y1, float scale) {
        this(item, yaw, tilt, x0, y0, x1, y1, scale, null,
            PictureInPictureRenderState.getBounds(x0, y0, x1, y1, null));
    }
}
