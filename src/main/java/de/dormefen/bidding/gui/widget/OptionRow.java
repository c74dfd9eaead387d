/*
 * Provides a clickable settings row in two layouts, chosen by which supplier is set. Toggle rows,
 * built by toggle(), have a BooleanSupplier and draw an animated switch. Cycle rows, built by
 * cycle(), have a Supplier<Component> and draw the current value as a pill. Both factories use a
 * default height of 16 and enforce a minimum of 11. Pressing a row runs its Runnable and then
 * saves ModConfig. The suppliers are read on every frame, so the row shows whatever the action
 * changed without needing to be rebuilt.
 */
package de.dormefen.bidding.gui.widget;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiDraw;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Row-button option widget: a CYCLE row (label left, current value right as a
 * pill) and a TOGGLE row (label left, a knob-on-track switch at the right
 * edge). Clicking the row runs its action and saves the config.
 *
 * {@link #cycle} carries a display Supplier re-read every frame;
 * {@link #toggle} carries a BooleanSupplier for the current state.
 */
public final class OptionRow extends AbstractButton {
    /**
     * Null for cycle rows. extractContents branches on this field, and value is only dereferenced
     * when it is null.
     */
    private final BooleanSupplier state;
    private final Supplier<Component> value; // null => toggle row
    private final Runnable action;
    private final Anim.Smooth knob = new Anim.Smooth();
    private final Anim.Smooth hover = new Anim.Smooth();

    private OptionRow(int x, int y, int w, int h, Component label,
                      BooleanSupplier state, Supplier<Component> value, Runnable action) {
        super(x, y, w, h, label);
        this.state = state;
        this.value = value;
        this.action = action;
    }

    public static OptionRow toggle(int x, int y, int w, Component label, Component tooltip,
                                   BooleanSupplier state, Runnable flip) {
        return toggle(x, y, w, 16, label, tooltip, state, flip);
    }

    public static OptionRow toggle(int x, int y, int w, int h, Component label, Component tooltip,
                                   BooleanSupplier state, Runnable flip) {
        // The height is clamped to at least 11, the height of the switch track, so the track fits
        // inside the row.
        OptionRow row = new OptionRow(x, y, w, Math.max(11, h), label, state, null, flip);
        row.setTooltip(Tooltip.create(tooltip));
        return row;
    }

    public static OptionRow cycle(int x, int y, int w, Component label, Component tooltip,
                                  Supplier<Component> value, Runnable next) {
        return cycle(x, y, w, 16, label, tooltip, value, next);
    }

    public static OptionRow cycle(int x, int y, int w, int h, Component label, Component tooltip,
                                  Supplier<Component> value, Runnable next) {
        OptionRow row = new OptionRow(x, y, w, Math.max(11, h), label, null, value, next);
        row.setTooltip(Tooltip.create(tooltip));
        return row;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // The action runs before the save, so the config written to disk already holds the new
        // value.
        action.run();
        ModConfig.save();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float hov = (float) hover.update(isHoveredOrFocused() ? 1 : 0, 14);
        UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(0xFFFFFF, Math.round(6 + 20 * hov)));
        if (hov > 0.05f) UiDraw.roundRect(g, x, y + 2, 3, h - 4, UiDraw.withAlpha(c.accent(), Math.round(218 * hov)), 1);
        int controlW;
        if (state != null) {
            boolean on = state.getAsBoolean();
            // The knob position is an eased 0..1 value, so a state change slides the knob across
            // over several frames.
            float t = (float) knob.update(on ? 1 : 0, 16); // slides across, never flips
            controlW = 24;
            // The switch is vertically centred. With h=16, sy = y + 2.
            int sx = x + w - controlW - 5, sy = y + (h - 11) / 2;
            int track = UiDraw.lerpColor(0xFF1E293B, c.success(), t);
            if (t > 0.05f) UiDraw.glow(g, sx, sy, controlW, 11, c.success(), Math.round(56 * t));
            UiDraw.roundRect(g, sx, sy, controlW, 11, track, 5);
            UiDraw.roundOutline(g, sx, sy, controlW, 11,
                    UiDraw.lerpColor(0xFF334155, UiDraw.withAlpha(c.success(), 0xE0), t), 5);
            // The knob's left edge moves from sx+1 at t=0 to sx+14 at t=1. With radius 4 its
            // centre goes from sx+6 to sx+19, so it always stays inside the 24 px track.
            int kx = sx + 1 + Math.round((controlW - 11) * t);
            UiDraw.circle(g, kx + 5, sy + 6, 4, 0x55000000);
            UiDraw.circle(g, kx + 5, sy + 5, 4, 0xFFF8FAFC);
        } else {
            Component val = value.get();
            // The pill takes the text width plus 18 px of padding and arrow space, but never more
            // than half the row.
            controlW = Math.min(w / 2, font.width(val) + 18);
            int cx = x + w - controlW - 5;
            // Rows of 14 px or more get a 2 px vertical margin. With h=16, ch=12 and the corner
            // radius is min(5, 6) = 5. At h=11 there is no margin and the radius is still 5.
            int inset = h >= 14 ? 2 : 0;
            int ch = h - inset * 2;
            int bgCol = UiDraw.withAlpha(c.accentSecondary(), Math.round(40 + 48 * hov));
            int pill = Math.max(2, Math.min(5, ch / 2));
            UiDraw.roundRect(g, cx, y + inset, controlW, ch, bgCol, pill);
            UiDraw.roundOutline(g, cx, y + inset, controlW, ch,
                    UiDraw.withAlpha(c.accentSecondary(), hov > 0.5f ? 0xD0 : 0x70), pill);
            // The highlight line runs only between the rounded corners.
            g.fill(cx + pill, y + inset, cx + controlW - pill, y + inset + 1, 0x2AFFFFFF);
            Component shown = UiDraw.ellipsize(font, val, controlW - 14);
            // The text is centred, then shifted 2 px left to clear the arrow drawn 7 px from the
            // pill's right edge.
            g.text(font, shown, cx + (controlW - font.width(shown)) / 2 - 2, y + (h - 8) / 2, 0xFFFFFFFF, false);
            UiDraw.scaled(g, font, Component.literal("\u203A"), cx + controlW - 7, y + (h - 8) / 2f, 1, 0xB0FFFFFF, false);
        }
        // The label gets the space the control leaves: 7 px on the left plus a gap of about 9 px
        // before the control, which sits 5 px from the right edge.
        Component label = UiDraw.ellipsize(font, getMessage(), w - controlW - 16);
        g.text(font, label, x + 7, y + (h - 8) / 2, hov > 0.5f ? 0xFFFFFFFF : c.text(), false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration uses only the standard button text, so the toggle state or current value is
        // not announced.
        defaultButtonNarrationText(output);
    }
}
