package de.dormefen.bidding.gui.widget;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiCanvas;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The button used across the whole mod: a hovered tint over a coloured fill, a top
 * highlight for a subtle bevel, an optional soft accent glow and an accent underline
 * on interaction, an animated label colour, an animated ripple on a press, and an
 * optional two-step confirm for destructive actions (the first press "arms" it, a
 * second press within the confirm window runs the action).
 *
 * <p>Colours are picked from {@link ModConfig} via {@link Variant}.
 */
public class ModernButton extends AbstractButton {
    /**
     * How long an armed confirm stays armed; after it runs out, the next press arms the button
     * again instead of running the action.
     */
    private static final long CONFIRM_WINDOW_MS = 3000L;

    /**
     * Semantic button colour. The concrete colour is resolved against
     * {@link de.dormefen.bidding.config.ModConfig#get()} on every render.
     */
    public enum Variant {
        /** Primary forward action. */
        PRIMARY,
        /** Positive / go action. */
        SUCCESS,
        /** Destructive action. */
        DANGER,
        /** Elevated value action (gold). */
        WARNING,
        /** Low-emphasis utility button (muted blue-grey). */
        NEUTRAL,
        /** A persistent toggle/tab that is on. */
        SELECTED
    }

    private final Consumer<ModernButton> action;
    private Variant variant;
    private Component confirmMessage;
    private long armedUntilMs;
    private boolean shiftHeld;
    private final Anim.Smooth hoverAnim = new Anim.Smooth();
    private long pressedAtMs;
    /**
     * A value of -1 means there is no click point, so the ripple blooms from the button's centre.
     */
    private float pressX = -1f;
    private float pressY = -1f;
    private static final long PRESS_MS = 420L;

    public ModernButton(int x, int y, int width, int height, Component message, Variant variant, Consumer<ModernButton> action) {
        super(x, y, width, height, message);
        // A null variant falls back to NEUTRAL so the colour switch in the render method never
        // sees null.
        this.variant = variant == null ? Variant.NEUTRAL : variant;
        this.action = action;
    }

    /**
     * Makes the button confirm destructive actions: the first press swaps the label to
     * {@code confirmMessage}, turns the button red and does nothing; a second press
     * within a few seconds runs the action.
     */
    public ModernButton confirm(Component confirmMessage) {
        this.confirmMessage = confirmMessage;
        return this;
    }

    /** Attaches a tooltip that appears after the vanilla hover delay. */
    public ModernButton tooltip(Component tooltip) {
        setTooltip(Tooltip.create(tooltip));
        return this;
    }

    /** Disables the button when {@code enabled} is false (renders greyed out). */
    public ModernButton enabled(boolean enabled) {
        this.active = enabled;
        return this;
    }

    /** Swaps the semantic colour, e.g. for a tab that just became selected. */
    public void setVariant(Variant variant) {
        if (variant != null) this.variant = variant;
    }

    /**
     * Disarming is driven by the clock alone, so the red colour and the confirm label revert by
     * themselves once the window ends.
     */
    private boolean armed() {
        return confirmMessage != null && System.currentTimeMillis() < armedUntilMs;
    }

    public boolean shiftHeld() {
        return shiftHeld;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The click point is stored relative to the button before super dispatches to onPress,
        // which only resets it for non-mouse input.
        pressX = (float) event.x() - getX();
        pressY = (float) event.y() - getY();
        super.onClick(event, doubleClick);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        pressedAtMs = System.currentTimeMillis();
        // Keyboard activation has no pointer, so the stale click point is cleared and the ripple
        // starts from the centre.
        if (!(input instanceof MouseButtonEvent)) { pressX = pressY = -1f; }
        // This is recorded before the action runs so the action can read it through shiftHeld(); a
        // null input counts as no shift.
        shiftHeld = input != null && input.hasShiftDown();
        // Without a confirm message every press runs the action; with one, an unarmed press only
        // arms the button and returns.
        if (confirmMessage != null && !armed()) {
            armedUntilMs = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
            return;
        }
        // Disarming before the action means the next press has to arm the button again.
        armedUntilMs = 0L;
        if (action != null) action.accept(this);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        de.dormefen.bidding.config.ModConfig c = de.dormefen.bidding.config.ModConfig.get();
        Variant effective = armed() ? Variant.DANGER : variant;
        int base = switch (effective) {
            case PRIMARY -> c.accent();
            case SUCCESS -> c.success();
            case DANGER -> c.danger();
            case WARNING -> c.gold();
            case NEUTRAL -> 0xFF64748B;   // muted blue-grey, identical for every neutral button
            case SELECTED -> c.accentSecondary();
        };

        boolean hovered = isHoveredOrFocused() && this.active;
        // Disabled buttons never count as hovered, so hoverT eases back to 0 for them.
        float hoverT = (float) hoverAnim.update(hovered ? 1.0 : 0.0, 14.0);
        boolean neutral = effective == Variant.NEUTRAL;
        boolean selected = effective == Variant.SELECTED;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // The radius is a third of the height, clamped to 2..4; for example h=20 gives 4 and h=9
        // gives 3.
        int radius = Math.max(2, Math.min(4, h / 3));

        // 1. soft accent glow + drop shadow so the button lifts off the dark panel
        if (this.active) {
            if (hoverT > 0.05f) UiDraw.glow(g, x, y, w, h, base, Math.round(82 * hoverT));
            UiDraw.roundRect(g, x, y + 1, w, h, 0x4A000000, radius);
        }

        // 2. body: a fixed sheet of dark tint plus a thin coloured wash. A SELECTED
        //    tab steps up into a stronger accent fill.
        int tintLo = selected ? 0x7A : (neutral ? 0x22 : 0x44);
        int tintHi = selected ? 0x9A : (neutral ? 0x50 : 0x78);
        // The tint interpolates with hover; a coloured button at hoverT 0.5 gets 0x44 + 52*0.5 =
        // 0x5E.
        int tint = this.active ? Math.round(tintLo + (tintHi - tintLo) * hoverT) : 0x14;
        int fill = UiCanvas.blend(UiDraw.withAlpha(0x0B0914, 0x7A), UiDraw.withAlpha(base, tint));
        UiDraw.roundRect(g, x, y, w, h, fill, radius);
        // top gloss for depth
        int gloss = Math.round(28 + 38 * hoverT);
        // The gloss alpha rises from 28 at rest to 66 at full hover.
        g.fillGradient(x + radius - 1, y + 1, x + w - radius + 1, y + Math.max(2, h / 2 + 1),
                UiDraw.withAlpha(0xFFFFFF, gloss), 0x00FFFFFF);
        // bottom shade for weight
        if (h >= 14) g.fillGradient(x + radius - 1, y + h / 2, x + w - radius + 1, y + h - 1,
                0x00000000, 0x2A000000);

        // 3. press ripple: a colour flash that blooms from the click point, then fades
        long sincePress = System.currentTimeMillis() - pressedAtMs;
        // pressedAtMs > 0 skips buttons that were never pressed, and sincePress >= 0 ignores a
        // clock that stepped backwards.
        boolean rippling = de.dormefen.bidding.render.Anim.enabled() && pressedAtMs > 0
                && sincePress >= 0 && sincePress < PRESS_MS;
        if (rippling) {
            float t = sincePress / (float) PRESS_MS;
            // The click point is clamped into the button so the ripple never starts outside it.
            int ox = Math.round(x + (pressX >= 0 ? Math.min(w, pressX) : w / 2f));
            int oy = Math.round(y + (pressY >= 0 ? Math.min(h, pressY) : h / 2f));
            // The radius eases out towards 0.9*(w+h), so a 100x20 button ends near 108, and it is
            // never below 4.
            int maxR = Math.max(4, Math.round((w + h) * 0.9f * de.dormefen.bidding.render.Anim.easeOutCubic(t)));
            // The scissor is inset by 1px so the ripple stays inside the outline; it is disabled
            // again right after the spot is drawn.
            g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
            de.dormefen.bidding.render.UiTextures.spot(g, ox, oy, maxR,
                    UiDraw.withAlpha(UiDraw.lerpColor(base, 0xFFFFFFFF, 0.55f),
                            Math.round(0x90 * (1f - t))));
            g.disableScissor();
        }

        // 4. outline: always present, but NEUTRAL ones are barely there - only the
        //    coloured buttons advertise themselves with a ring
        int outLo = neutral ? 0x58 : (selected ? 0xDC : 0x98);
        int outGain = neutral ? 0x80 : 0x67;
        // At full hover a coloured ring reaches 0x98+0x67 = 255 and a neutral one reaches 0xD8,
        // while a selected one would exceed 255, hence the min below.
        int outA  = !this.active ? 0x28 : Math.round(outLo + outGain * hoverT);
        // a selected tab's ring is lifted towards white so it stands out against
        // its fill, while still carrying its accent colour
        int outColor = selected ? UiDraw.lerpColor(base, 0xFFFFFFFF, 0.42f) : base;
        int outline = UiDraw.withAlpha(outColor, Math.min(255, outA));
        // a press flash brightens the ring toward white as the ripple blooms
        if (rippling) outline = UiDraw.lerpColor(outline, 0xFFFFFFFF, 0.6f * (1f - sincePress / (float) PRESS_MS));
        UiDraw.roundOutline(g, x, y, w, h, outline, radius);

        // 5. accent underline; neutral ones only reveal it on hover
        if (this.active && w >= 24 && (!neutral || hoverT > 0.1f)) {
            // A coloured button's underline alpha goes from 0x70 at rest to 213 at full hover; a
            // selected one holds it fixed at 0xD8.
            int a = selected ? 0xD8 : Math.round((neutral ? 0x20 : 0x70) + 101f * hoverT);
            // The underline is inset by radius+1 on each side to stay clear of the rounded
            // corners.
            int ux = x + radius + 1, uw = w - 2 * (radius + 1);
            UiDraw.hGradient(g, ux, y + h - 2, uw, 1,
                    UiDraw.withAlpha(base, a), UiDraw.withAlpha(UiDraw.lerpColor(base, 0xFFFFFFFF, 0.35f), a));
            // a soft white light passes over the button on hover
            if (hoverT > 0.25f) {
                UiDraw.sweep(g, x + 2, y + 1, w - 4, h - 2, 2200L, Math.round(56 * hoverT));
            }
        }

        // 6. label
        Font font = Minecraft.getInstance().font;
        Component label = armed() ? confirmMessage : getMessage();
        // The label is ellipsized to the width minus 6, leaving 3px of padding on each side.
        Component shown = UiDraw.ellipsize(font, label, w - 6);
        int textColor = !this.active ? 0xFF64748B : (hoverT > 0.5f ? 0xFFFFFFFF : 0xFFF1F5F9);
        // a press sinks the label 1px for the first moments, then it springs back
        int textShift = (rippling && sincePress < 140L) ? 1 : 0;
        // The label is centred horizontally on its measured width and vertically for an 8px-high
        // line.
        g.text(font, shown,
                x + (w - font.width(shown)) / 2,
                y + (h - 8) / 2 + textShift,
                textColor, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
