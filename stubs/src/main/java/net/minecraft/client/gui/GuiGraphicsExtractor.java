// Stand-in for the GUI draw-call collector (GuiGraphicsExtractor), written for this project's stand-in host.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Draws nothing; keeps every text, item name and tooltip it is asked to draw, in order. */
public class GuiGraphicsExtractor {
    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<String> texts = new ArrayList<>();
    private final List<Vector2f> positions = new ArrayList<>();

    /**
     * The default size is a fixed 480 by 270, whereas the game's version takes the GUI-scaled
     * window size.
     */
    public GuiGraphicsExtractor() { this(480, 270); }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<String> texts() { return texts; }

    /** Where each text was drawn on the screen, in the order of {@link #texts()}. */
    public List<Vector2f> positions() { return positions; }

    private void keep(String s, int x, int y) {
        if (s == null || s.isBlank()) return;
        texts.add(StringUtil.stripColor(s));
        positions.add(pose.transformPosition(x, y, new Vector2f()));
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { }
    /**
     * Scissor calls are ignored, so text outside a clipped area is still recorded.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { }
    public void disableScissor() { }

    /**
     * Fills and blits draw nothing, unlike the game, which queues them for rendering.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) { }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { keep(text, x, y); }
    public void text(Font font, String text, int x, int y, int color) { keep(text, x, y); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { if (text != null) keep(text.getString(), x, y); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { if (text != null) keep(text.getString(), x, y); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) keep(stack.getHoverName().getString(), x, y);
    }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { itemDecorations(font, stack, x, y, null); }
    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack == null || stack.isEmpty()) return;
        if (countText != null) keep(countText, x, y);
        else if (stack.getCount() != 1) keep(String.valueOf(stack.getCount()), x, y);
    }

    /**
     * Tooltips are recorded at once rather than deferred to the end of the frame.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { if (text != null) keep(text.getString(), x, y); }
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) { item(stack, x, y); }
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        if (lines != null) for (Component c : lines) if (c != null) keep(c.getString(), x, y);
    }
}
