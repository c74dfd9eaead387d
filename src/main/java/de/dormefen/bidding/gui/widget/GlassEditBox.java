package de.dormefen.bidding.gui.widget;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiCanvas;
import de.dormefen.bidding.render.UiDraw;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * An {@link EditBox} that draws its own glass panel. The panel is drawn first
 * and vanilla's border is then suppressed by flipping {@link #isBordered()}
 * while the base render runs, so text, cursor and selection still render the
 * vanilla way. Focus shows as an accent glow plus a bottom glide line; invalid
 * input (per the optional validator) switches to the danger colour.
 *
 * Hint and validator chain so construction stays one expression.
 */
public class GlassEditBox extends EditBox {
    private final Anim.Smooth focusAnim = new Anim.Smooth();
    private final Anim.Smooth hoverAnim = new Anim.Smooth();
    private @Nullable Predicate<String> validator;
    /** Lets this widget suppress vanilla's border only WHILE it draws, so text /
     *  cursor / highlight keep their vanilla passes. */
    private boolean drawing;

    public GlassEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    public GlassEditBox hint(Component hint) {
        setHint(hint.copy().withColor(0xFF6B6485));
        return this;
    }

    public GlassEditBox validator(@Nullable Predicate<String> validator) {
        this.validator = validator;
        return this;
    }

    public boolean valid() {
        // A null validator means every value counts as valid.
        return validator == null || validator.test(getValue());
    }

    @Override
    public boolean isBordered() {
        // Reports no border only while the base render runs; outside drawing it gives vanilla's
        // own answer.
        return !drawing && super.isBordered();
    }

    public int getInnerWidth() {
        // Reads super.isBordered() so the text width stays the bordered value even mid-render,
        // when the override says false; a 100-wide bordered box gives 92.
        return super.isBordered() ? getWidth() - 8 : getWidth();
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!isVisible()) return;
        boolean ok = valid();
        // The glass goes down before the base render so text, cursor and selection land on top;
        // unbordered boxes get no panel.
        if (super.isBordered()) drawGlass(g, ok);
        ModConfig c = ModConfig.get();
        // text stays bright; only invalid input dims it toward danger.
        setTextColor(ok ? c.text() : UiDraw.lerpColor(c.danger(), 0xFFFFFFFF, 0.35f));
        drawing = true; // isBordered() is false here, so the border/background stay out of the way
        // The finally resets the flag even if the base render throws; otherwise isBordered() would
        // stay false and the border would vanish for good.
        try {
            super.extractWidgetRenderState(g, mouseX, mouseY, delta);
        } finally {
            drawing = false;
        }
    }

    private void drawGlass(GuiGraphicsExtractor g, boolean ok) {
        ModConfig c = ModConfig.get();
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float focus = (float) focusAnim.update(isFocused() ? 1 : 0, 14);
        float hover = (float) hoverAnim.update(isHovered() && active ? 1 : 0, 14);
        int edge = ok ? c.accent() : c.danger();

        // Soft accent (or danger) halo that blooms on focus / invalidity.
        if (focus > 0.05f || !ok) {
            // Valid input glows at 60 × focus; invalid input glows at 48 × max(focus, 0.6), so it
            // still shows at alpha 29 when unfocused.
            UiDraw.glow(g, x, y, w, h, edge, Math.round((ok ? 60 : 48) * Math.max(focus, ok ? 0 : 0.6f)));
        }

        // Dark inset fill tinted with the edge colour; the tint grows with
        // hover and focus.
        int base = UiDraw.withAlpha(0x07050C, active ? 184 : 112);
        int tint = UiDraw.withAlpha(edge, Math.round(12 + 20 * hover + 24 * focus));
        UiDraw.roundRect(g, x, y, w, h, UiCanvas.blend(base, tint));

        // Inset top-lip shadow so the field reads as recessed.
        g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x50000000);

        // Crisp outline: white-ish at rest, accent on focus, danger when invalid.
        int outline = !ok
                ? UiDraw.withAlpha(c.danger(), 0xD8)
                : UiDraw.lerpColor(UiDraw.withAlpha(0xFFFFFF, Math.round(42 + 38 * hover)),
                UiDraw.withAlpha(c.accent(), 0xE6), focus);
        UiDraw.roundOutline(g, x, y, w, h, outline);

        // A centre→outward glide line under the edge while focused.
        int line = Math.round((w - 6) * focus);
        // With w = 100 and focus 0.5, line is 47 and lx is x + 26. The halves are 23 and 24 px,
        // each brightest at the centre.
        if (line > 1) {
            int lx = x + (w - line) / 2;
            UiDraw.hGradient(g, lx, y + h - 2, line / 2, 1, UiDraw.withAlpha(edge, 64), edge);
            UiDraw.hGradient(g, lx + line / 2, y + h - 2, line - line / 2, 1, edge, UiDraw.withAlpha(edge, 64));
        }
    }
}
