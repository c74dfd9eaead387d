/*
 * Base class for the mod's screens. layoutPanel centers a panel and stores its bounds in px, py,
 * pw and ph, which subclasses use in init and renderContent. The final extractRenderState scales
 * and shifts everything around the screen center while the open animation runs. It fades surface
 * opacity, passes the cursor to renderContent mapped back into that transform, and logs a single
 * render failure before falling back to an error line. Subclasses call renderWidgets and drawToast
 * from renderContent, so both are drawn inside the same transform. toast stores a message that
 * drawToast shows for 2600 ms.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Branding;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Shared base for the mod's screens: centered panel layout, open animation,
 * dimmed background, branding plaque and toast.
 */
public abstract class BiddingScreen extends Screen {

    public static final String AUTHOR = "ExampleAuthor";

    /**
     * Length of the open animation that drives the scale, the offset and the fades.
     */
    private static final long OPEN_ANIMATION_MS = 260L;

    @Nullable protected final Screen parent;
    /**
     * Panel bounds; they stay 0 until a subclass calls layoutPanel.
     */
    protected int px, py, pw, ph;

    /**
     * Set when the instance is constructed, so a re-init after a resize does not restart the open
     * animation.
     */
    private final long openedAtMs = System.currentTimeMillis();
    /**
     * Null until toast is called; drawToast skips drawing while it is null.
     */
    private Component toast;
    private int toastColor;
    private long toastStartMs;
    private long toastUntilMs;
    /** One-shot guard so a deterministic render bug is logged once, not per frame. */
    private boolean renderErrorLogged;

    protected BiddingScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    protected void layoutPanel(int maxW, int maxH) {
        // Keeps an 8 px margin on each side but never goes below 200x160. A 300-wide window gives
        // min(284, 320) = 284. The menu size setting scales the wanted size first.
        float size = ModConfig.get().menuScaleFactor();
        // The scale setting is applied before the clamps; with a 1.25 factor, a 320 request
        // becomes 400, then it is capped at the window width minus 16.
        this.pw = Math.max(200, Math.min(this.width - 16, Math.round(maxW * size)));
        this.ph = Math.max(160, Math.min(this.height - 16, Math.round(maxH * size)));
        // Integer halves center the panel; an odd leftover pixel goes to the right or bottom side.
        this.px = (this.width - this.pw) / 2;
        this.py = (this.height - this.ph) / 2;
    }

    protected long openedAtMs() { return this.openedAtMs; }

    protected float rawOpenProgress() { return Anim.progress(this.openedAtMs, OPEN_ANIMATION_MS); }

    protected float openProgress() { return Anim.easeOutCubic(rawOpenProgress()); }

    protected float openScale() {
        float p = rawOpenProgress();
        // Returns exactly 1 once the animation is done, so the equality checks in the transform
        // code can skip the matrix work.
        return p >= 1f ? 1f : 0.88f + 0.12f * Anim.easeOutBack(p);
    }

    protected float openOffsetY() {
        // The panel slides up from 10 px below its final position to 0 as the open progress rises.
        return (1f - openProgress()) * 10f;
    }

    /**
     * Inverts the scale about the horizontal center: width 400, scale 0.9 and screenX 290 give 200
     * + 90 / 0.9 = 300. Scales at or below 0.01 are passed through to avoid dividing by near zero.
     */
    public double transformMouseX(double screenX) {
        float scale = openScale();
        if (scale <= 0.01f || scale == 1f) return screenX;
        float cx = this.width / 2f;
        return cx + (screenX - cx) / scale;
    }

    public double transformMouseY(double screenY) {
        float scale = openScale();
        float offset = openOffsetY();
        if ((scale <= 0.01f || scale == 1f) && offset == 0f) return screenY;
        float cy = this.height / 2f;
        // Inverts translate(cx, cy + offset), then scale, then translate(-cx, -cy): screen = cy +
        // offset + (y - cy) * scale, solved here for y.
        return cy + (screenY - cy - offset) / scale;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        float scale = openScale();
        float offset = openOffsetY();
        float alpha = openProgress();
        float cx = this.width / 2f;
        float cy = this.height / 2f;

        // The push happens before the try block and the pop is in finally, so every exit path,
        // including the error return, restores the matrix.
        g.pose().pushMatrix();
        if (scale != 1f || offset != 0f) {
            g.pose().translate(cx, cy + offset);
            g.pose().scale(scale, scale);
            g.pose().translate(-cx, -cy);
        }

        // Panel surfaces fade in together with the animation; the finally block resets opacity to
        // 1 so later drawing does not inherit the fade.
        UiDraw.setSurfaceOpacity(ModConfig.get().panelOpacity * alpha);
        try {
            // Content is drawn with the cursor mapped into the animated transform.
            int transformedMouseX = Math.round((float) transformMouseX(mouseX));
            int transformedMouseY = Math.round((float) transformMouseY(mouseY));
            renderContent(g, transformedMouseX, transformedMouseY, delta);
        } catch (RuntimeException e) {
            // Fail soft: one logged stack trace instead of a render-exception
            // dump every single frame.
            if (!this.renderErrorLogged) {
                this.renderErrorLogged = true;
                BiddingModClient.LOGGER.error("[Bidding] Fehler beim Zeichnen von {}",
                        getClass().getSimpleName(), e);
            }
            UiDraw.centered(g, this.font, Component.translatable("bidding.error.render"),
                    this.width / 2, this.height / 2, 0xFFEF4444);
            // Even after a failure, the standard widgets are still drawn, using the untransformed
            // mouse position.
            super.extractRenderState(g, mouseX, mouseY, delta);
            return;
        } finally {
            UiDraw.setSurfaceOpacity(1f);
            g.pose().popMatrix();
        }
    }

    protected abstract void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /**
     * Draws the screen's widgets through the standard Screen rendering; subclasses pass in the
     * mouse coordinates they received, which are already transformed.
     */
    protected void renderWidgets(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The panorama is drawn only when no world is loaded, for example when the screen is
        // opened from the title screen.
        if (this.minecraft.level == null) {
            extractPanorama(g, delta);
        }
        // Blur failures are ignored; the overlay below is drawn either way.
        if (ModConfig.get().blurBackground) {
            try { extractBlurredBackground(g); } catch (IllegalStateException ignored) { }
        }
        int dim = ModConfig.get().overlay();
        // The overlay's alpha ramps from 35% to 100% of the configured alpha; a configured 0x80
        // starts at round(128 * 0.35) = 45.
        int animatedAlpha = Math.round((dim >>> 24) * (0.35f + 0.65f * openProgress()));
        g.fill(0, 0, this.width, this.height, UiDraw.withAlpha(dim, animatedAlpha));
        // Ambient top and bottom gradients add depth while keeping the center of
        // the world readable.
        g.fillGradient(0, 0, this.width, Math.min(this.height / 3, 100), 0x50000000, 0x00000000);
        g.fillGradient(0, Math.max(0, this.height - 100), this.width, this.height, 0x00000000, 0x60000000);
    }

    /** Small translucent branding plaque, used identically on every screen. */
    protected void drawPlaque(GuiGraphicsExtractor g, int rightX, int y) {
        ModConfig c = ModConfig.get();
        Component text = plaqueText();
        // Width comes from plaqueWidth, so subclasses can reserve exactly that space when they
        // place headers.
        int w = plaqueWidth(), x = rightX - w, h = 14;
        UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(0x0C0816, 0x88));
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h / 2, UiDraw.withAlpha(c.gold(), 0x2A), 0);
        g.fill(x + 2, y, x + w - 2, y + 1, UiDraw.withAlpha(c.gold(), 0x80));
        UiDraw.roundOutline(g, x, y, w, h, UiDraw.withAlpha(c.gold(), 0xB5));
        g.text(this.font, text, x + 5, y + 3, 0xFFFFFFFF, true);
    }

    protected int plaqueWidth() { return this.font.width(plaqueText()) + 10; }

    private Component plaqueText() {
        return Branding.plaque(ModConfig.get().gold());
    }

    /** Segment-tab underline: a rounded accent bar animated at `y`. */
    protected static void tabMark(GuiGraphicsExtractor g, Anim.Smooth markX, Anim.Smooth markW,
                                  int targetX, int targetW, int y, int h, int color) {
        // Both Smooth values move toward their targets with the same rate argument, so the bar's
        // position and width settle together.
        int x = Math.round((float) markX.update(targetX, 16));
        int w = Math.round((float) markW.update(targetW, 16));
        UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(color, 0x50));
        UiDraw.roundOutline(g, x, y, w, h, UiDraw.withAlpha(color, 0xD0));
        g.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, color);
    }

    /** Scaled bold section caption. */
    protected void sectionLabel(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        UiDraw.scaled(g, this.font, text.copy().withStyle(ChatFormatting.BOLD), x, y, 0.75f, color);
    }

    /* ---------- Toast ---------- */

    /** Reusable success/error toast with a count-down progress bar. */
    protected void toast(Component message, int color) {
        this.toast = message;
        this.toastColor = color;
        this.toastStartMs = System.currentTimeMillis();
        // The duration must match the 2600 divisor in drawToast, or the countdown bar will not
        // start full.
        this.toastUntilMs = this.toastStartMs + 2600L;
    }

    protected void toastSuccess(Component message) {
        toast(message, ModConfig.get().success());
    }

    protected void toastError(Component message) {
        toast(message, ModConfig.get().danger());
    }

    /** Fires one auction advertisement and toasts the outcome. */
    protected void advertise() {
        // Any other result falls into the empty default branch and shows no toast.
        switch (AuctionManager.get().advertise()) {
            case SENT -> toastSuccess(Component.translatable("bidding.advertise.sent"));
            case COOLDOWN -> toastError(Component.translatable("bidding.advertise.cooldown"));
            case GHOST_MODE -> toastError(Component.translatable("bidding.advertise.ghost"));
            case NOT_RUNNING -> toastError(Component.translatable("bidding.advertise.not_running"));
            case NOT_CONNECTED -> toastError(Component.translatable("bidding.advertise.not_connected"));
            default -> { }
        }
    }

    /** Live label for the advertise button: cooldown clock or the state icon. */
    protected static Component advertiseLabel() {
        long cooldown = AuctionManager.get().advertiseCooldownMs();
        return cooldown > 0
                ? Component.translatable("bidding.live.advertise.cooldown", (cooldown + 999) / 1000)
                : Component.literal(ModConfig.get().ghostMode ? "✖ " : "✉ ")
                        .append(Component.translatable("bidding.live.advertise"));
    }

    /** Tooltip matching the button's current state. */
    protected static Component advertiseTooltip() {
        return Component.translatable(ModConfig.get().ghostMode
                ? "bidding.live.advertise.ghost_tooltip" : "bidding.live.advertise.tooltip");
    }

    protected void drawToast(GuiGraphicsExtractor g, int centerX, int y) {
        long now = System.currentTimeMillis();
        // An expired toast is not cleared; it is only skipped until the next toast call replaces
        // it.
        if (this.toast == null || now > this.toastUntilMs) return;
        float in = Anim.easeOutBack(Anim.progress(this.toastStartMs, 220L));
        long left = this.toastUntilMs - now;
        // Alpha stays at 255 until the last 510 ms and then fades linearly; 200 ms left gives 100.
        int alpha = (int) Math.min(255, left / 2);
        int w = this.font.width(this.toast) + 18;
        int x = centerX - w / 2;
        int h = 16;
        int ty = Math.round(y + (1f - in) * 8f);
        UiDraw.glow(g, x, ty, w, h, this.toastColor, Math.min(80, alpha / 2));
        UiDraw.roundRect(g, x, ty, w, h, UiDraw.withAlpha(0xFF0C0916, Math.min(0xF2, alpha)));
        g.fill(x + 2, ty + 1, x + w - 2, ty + 2, UiDraw.withAlpha(0x00FFFFFF, Math.min(0x35, alpha / 3)));
        UiDraw.roundOutline(g, x, ty, w, h, UiDraw.withAlpha(this.toastColor, alpha));
        // The bar shrinks with the time left; w = 100 with 1300 ms left gives 96 * 0.5 = 48 px.
        int barW = Math.round((w - 4) * (left / 2600f));
        g.fill(x + 2, ty + h - 1, x + 2 + barW, ty + h, UiDraw.withAlpha(this.toastColor, alpha));
        // Text alpha is floored at 32 so the message stays faintly readable until the toast ends.
        g.text(this.font, this.toast, x + 9, ty + 4, UiDraw.withAlpha(0xFFFFFFFF, Math.max(32, alpha)), true);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { this.minecraft.gui.setScreen(this.parent); }
}
