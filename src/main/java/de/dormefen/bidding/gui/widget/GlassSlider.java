/*
 * Maps a 0..1 slider position onto a real range, optionally snapped to a step, and keeps the label
 * in sync with that value. The constructor converts the starting real value to a position with
 * normalize. Each later value is read back through realValue, which updateMessage uses for the
 * label, applyValue passes to the onChange callback, and the renderer shows at the right edge. The
 * custom render draws a hover-lit background, the label and value text, a gradient-filled track
 * and a knob. It reads the position directly for the fill width.
 */
package de.dormefen.bidding.gui.widget;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiDraw;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Slider that maps its 0..1 position onto a real [min, max] range, optionally
 * snapped to a step. The label ("Name: value") refreshes via updateMessage and
 * every change is reported through the onChange callback.
 */
public final class GlassSlider extends AbstractSliderButton {
    private final Component label;
    private final double min, max, step;
    private final DoubleFunction<Component> formatter;
    private final DoubleConsumer onChange;
    private final Anim.Smooth hover = new Anim.Smooth();

    public GlassSlider(int x, int y, int width, Component label, double min, double max, double step,
                       double current, DoubleFunction<Component> formatter, DoubleConsumer onChange) {
        // Height is fixed at 20, enough for the text row at y+3 and the track at y+14.
        super(x, y, width, 20, label, normalize(current, min, max));
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.formatter = formatter;
        this.onChange = onChange;
        // Runs last because the message needs label and formatter, which are only assigned above.
        updateMessage();
    }

    public GlassSlider tooltip(Component tooltip) {
        setTooltip(Tooltip.create(tooltip));
        return this;
    }

    /**
     * Clamps into [0, 1]. For example, v=15 with a range of 10..20 gives 0.5, and v=25 gives 1.
     */
    private static double normalize(double v, double min, double max) {
        if (max <= min) return 0; // empty or inverted range
        return Math.max(0, Math.min(1, (v - min) / (max - min)));
    }

    public double realValue() {
        double v = min + (max - min) * value;
        // Snaps to multiples of step counted from zero, not from min. With a range of 0..10, step
        // 0.5 and position 0.37: 3.7/0.5 = 7.4, which rounds to 7 and gives 3.5.
        if (step > 0) v = Math.round(v / step) * step; // snap to step
        // Keeps a snapped value inside the range. With a range of 0..10, step 4 and position 1:
        // 10/4 = 2.5 rounds to 3, giving 12, which is clamped to 10.
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void updateMessage() {
        setMessage(label.copy().append(": ").append(formatter.apply(realValue())));
    }

    @Override
    protected void applyValue() {
        // The callback receives the snapped, clamped value, not the raw position.
        onChange.accept(realValue());
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth();
        float hov = (float) hover.update(isHoveredOrFocused() ? 1 : 0, 14);
        // Background, brightening with hover.
        UiDraw.roundRect(g, x, y, w, getHeight(), UiDraw.withAlpha(0xFFFFFF, Math.round(6 + 20 * hov)));
        if (hov > 0.05f) g.fill(x + 2, y + 1, x + w - 2, y + 2, UiDraw.withAlpha(0xFFFFFF, Math.round(37 * hov)));

        Component valueText = formatter.apply(realValue());
        int valueW = font.width(valueText);
        // Leaves room for the value text plus 16 px: 6 on the left, 6 on the right and a 4 px gap.
        Component shownLabel = UiDraw.ellipsize(font, label, w - valueW - 16);
        g.text(font, shownLabel, x + 6, y + 3, c.text(), false);
        g.text(font, valueText, x + w - valueW - 6, y + 3, c.accentSecondary(), true);

        int trackX = x + 6, trackW = w - 12, trackY = y + 14;
        UiDraw.roundRect(g, trackX, trackY, trackW, 4, 0xFF0F172A, 2);
        // Filled segment: accent → secondary accent gradient.
        int filled = Math.max(4, Math.round(trackW * (float) value));
        UiDraw.roundRect(g, trackX, trackY, filled, 4, c.accent(), 2);
        // The gradient is inset 2 px from each end so it stays inside the rounded corners. It is
        // skipped when the fill is 8 px or less, because nothing useful would remain.
        if (filled > 8) UiDraw.hGradient(g, trackX + 2, trackY, filled - 4, 4, c.accent(), c.accentSecondary());
        // Puts a secondary-colour cap on the last 6 px of the fill, clamped so it never starts
        // left of the track.
        UiDraw.roundRect(g, Math.max(trackX, trackX + filled - 6), trackY, Math.min(6, filled), 4, c.accentSecondary(), 2);
        // Knob: shadowed disc with a glow while hovered or focused.
        int knobCx = trackX + filled - 1, knobCy = trackY + 2;
        if (isHoveredOrFocused()) UiDraw.glow(g, knobCx - 5, knobCy - 5, 11, 11, c.accent(), Math.round(80 * hov));
        UiDraw.circle(g, knobCx, knobCy + 1, 5, 0x55000000);
        UiDraw.circle(g, knobCx, knobCy, 5, UiDraw.withAlpha(c.accent(), isHoveredOrFocused() ? 0xFF : 0xA0));
        UiDraw.circle(g, knobCx, knobCy, 4, UiDraw.lerpColor(0xFFCBD5E1, 0xFFFFFFFF, hov));
        handleCursor(g);
    }
}
