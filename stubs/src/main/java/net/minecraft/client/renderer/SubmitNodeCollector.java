// Stand-in for the world draw submission sink (SubmitNodeCollector), written for this project's stand-in host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/** Draws nothing; keeps submitted text (and submitted item names) in order, so the host can print what a world board shows. */
public class SubmitNodeCollector implements OrderedSubmitNodeCollector {
    private final List<String> texts = new ArrayList<>();

    public SubmitNodeCollector() { }

    public List<String> texts() { return texts; }

    public void keepText(String text) { if (text != null && !text.isBlank()) texts.add(text); }

    /** All layers share this collector. */
    public OrderedSubmitNodeCollector order(int order) { return this; }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) { }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        if (text != null) keepText(text.getString());
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
