// Stand-in for the frame renderer (GameRenderer), written for this project's stand-in host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    public GameRenderer() { }

    public Lighting getLighting() { return lighting; }
    public FeatureRenderDispatcher getFeatureRenderDispatcher() { return featureRenderDispatcher; }
}
