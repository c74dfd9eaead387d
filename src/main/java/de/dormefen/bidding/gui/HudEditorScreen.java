/*
 * Lets the player place, size and style the notification HUD on top of the running game. The
 * buttons built in init write straight into ModConfig, save, and rebuild the widgets so their
 * labels show the new state. A left press inside the HUD rectangle sets the dragging flag and a
 * grab offset; mouseDragged passes the new top-left pixel to moveTo, which clamps it and stores it
 * as screen fractions; mouseReleased clears the flag and saves. The scroll wheel, the size buttons
 * and the minus and plus keys all go through changeScale, which saves at once, while arrow-key
 * nudges are saved only when the editor closes.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.hud.AuctionHudRenderer;
import de.dormefen.bidding.render.UiDraw;

import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * In-game placement editor. The notification HUD is drawn at its current
 * position and can be dragged around with the mouse, nudged with the arrow
 * keys (Shift = x10) or resized with the scroll wheel or the size buttons.
 * Scale changes are saved immediately, positions when a drag ends or the
 * editor closes.
 */
public final class HudEditorScreen extends BiddingScreen {

    /**
     * Scale step per notch when crisp text is off; with crisp text on, changeScale uses one
     * GUI-scale unit instead.
     */
    private static final float SCALE_STEP = 0.05f;
    /**
     * Pixel distance from the horizontal centre within which a drag snaps onto it.
     */
    private static final int SNAP = 4;

    /**
     * Set by a left press on the HUD and cleared on release; moveTo also reads it to apply the
     * centre snap only during a drag.
     */
    private boolean dragging;
    /**
     * Cursor offset from the HUD's top-left corner at the moment of the press, subtracted in
     * mouseDragged so the HUD keeps its grip point instead of jumping its corner to the cursor.
     */
    private double grabX;
    private double grabY;

    public HudEditorScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.hud_editor.title"), parent);
    }

    @Override
    protected float openOffsetY() {
        return 0f;
    }

    @Override
    protected void init() {
        ModConfig c = ModConfig.get();
        int gap = 5;
        // Eight buttons in total: style, rows, visibility, crisp text, smaller, bigger, reset and
        // done.
        int fullCols = 8;
        // Shrink the buttons on small screens so the last one never falls off the right edge.
        int bw = Math.max(52, Math.min(70, (width - 16 - (fullCols - 1) * gap) / fullCols));
        // Wrap into two rows when eight buttons no longer fit side by side.
        int perRow = (width - 16) >= fullCols * bw + (fullCols - 1) * gap ? fullCols : fullCols / 2;
        // Ceiling of 8 / perRow, so one or two rows. At width 480, bw is (480-16-35)/8 = 53 and
        // 464 >= 459, so all eight fit in one row. At width 400, bw is clamped up to 52 and 384 <
        // 451, so the buttons wrap into two rows of four.
        int rows = (fullCols + perRow - 1) / perRow;
        // Each extra row lifts the first row by 22 px, so the last row always sits at height - 28.
        int baseY = height - 28 - (rows - 1) * 22;
        // Running slot index, advanced once per button, so the order of the addRenderableWidget
        // calls below sets each button's place.
        int[] idx = {0};
        Function<Integer, int[]> slot = i -> {
            int row = i / perRow;
            int col = i % perRow;
            // Button count in this index's row, used to centre a row on its own; a shorter final
            // row would be centred separately.
            int inRow = Math.min(perRow, fullCols - row * perRow);
            int startX = (width - (inRow * bw + (inRow - 1) * gap)) / 2;
            return new int[]{startX + col * (bw + gap), baseY + row * 22};
        };
        // Built-in style preset.
        int[] p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable(c.hudStyleKey()), ModernButton.Variant.SELECTED, b -> {
                    c.cycleHudStyle();
                    ModConfig.save();
                    // Rebuild so the button label picks up the new style key.
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.settings.hud_style.tooltip")));
        // Maximum number of visible notification rows.
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable("bidding.hud_editor.rows", c.hudRows), ModernButton.Variant.NEUTRAL, b -> {
                    c.cycleHudRows();
                    ModConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.settings.hud_rows.tooltip")));
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable(c.hudEnabled ? "bidding.hud_editor.visible" : "bidding.hud_editor.hidden"),
                        c.hudEnabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL, b -> {
                    // Toggles whether the HUD is shown at all; the label and colour switch between
                    // visible/SUCCESS and hidden/NEUTRAL after the rebuild.
                    c.hudEnabled = !c.hudEnabled;
                    ModConfig.save();
                    rebuildWidgets();
                }));
        // Crisp text toggle; the button shows its current state.
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable(c.crispText ? "bidding.hud_editor.crisp_on" : "bidding.hud_editor.crisp_off"),
                        c.crispText ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL, b -> {
                    c.crispText = !c.crispText;
                    ModConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.settings.crisp_text.tooltip")));
        // Only the sign of the argument matters in changeScale, so -1 and 1 mean one step down and
        // one step up.
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.literal("\u2212 ").append(Component.translatable("bidding.hud_editor.smaller")),
                        ModernButton.Variant.NEUTRAL, b -> changeScale(-1f)));
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.literal("+ ").append(Component.translatable("bidding.hud_editor.bigger")),
                        ModernButton.Variant.NEUTRAL, b -> changeScale(1f)));
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable("bidding.hud_editor.reset"), ModernButton.Variant.WARNING, b -> {
                    // Puts the HUD horizontally centred (moveTo treats 0.5 as the middle of the
                    // free width), near the top, at scale 1. No rebuild is needed because no
                    // button label depends on these values.
                    c.hudX = 0.5f;
                    c.hudY = 0.01f;
                    c.hudScale = 1f;
                    ModConfig.save();
                }));
        p = slot.apply(idx[0]++);
        addRenderableWidget(new ModernButton(p[0], p[1], bw, 18,
                        Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS, b -> onClose()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Darken the world, but let it shine through.
        g.fill(0, 0, width, height, 0x50000000);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ModConfig c = ModConfig.get();

        // Centre guides.
        g.fill(width / 2, 0, width / 2 + 1, height, 0x20FFFFFF);
        g.fill(0, height / 2, width, height / 2 + 1, 0x20FFFFFF);

        // The HUD, rendered at the configured position.
        drawPlaque(g, width - 6, 6);
        // r holds the HUD's x, y, width and height in pixels at the configured scale; the hover
        // test and the frame below use it the same way.
        int[] r = AuctionHudRenderer.position(width, height, c.hudScale);
        AuctionHudRenderer.draw(g, r[0], r[1], c.hudScale, true);

        // Dashed selection frame around the HUD.
        boolean hovering = UiDraw.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
        // Frame colour priority: gold while dragging, the secondary accent on hover, otherwise the
        // accent at alpha 0xA0.
        int frame = dragging ? c.gold() : hovering ? c.accentSecondary() : UiDraw.withAlpha(c.accent(), 0xA0);
        dashedRect(g, r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4, frame);

        // Floating instruction card.
        int cardY = r[1] + r[3] + 10;
        // The card is about 54 px tall and goes 10 px below the HUD. If it would reach into the
        // bottom 36 px, where the buttons sit, it moves above the HUD instead, but never higher
        // than y = 8.
        if (cardY + 54 > height - 36) {
            cardY = Math.max(8, r[1] - 54);
        }
        int cardW = 240;
        int cardX = (width - cardW) / 2;
        UiDraw.glow(g, cardX, cardY - 4, cardW, 52, c.accent(), 0x25);
        UiDraw.roundRect(g, cardX, cardY - 4, cardW, 52, 0xEE0B0914);
        g.fill(cardX + 2, cardY - 4, cardX + cardW - 2, cardY - 3, 0x30FFFFFF);
        UiDraw.roundOutline(g, cardX, cardY - 4, cardW, 52, UiDraw.withAlpha(c.accent(), 0x90));
        UiDraw.centered(g, font, Component.translatable("bidding.hud_editor.title").withStyle(ChatFormatting.BOLD),
                width / 2, cardY, c.text());
        UiDraw.centered(g, font, Component.translatable("bidding.hud_editor.hint"), width / 2, cardY + 12, c.muted());
        // Shows the effective scale that crispScale gives, not the raw stored value, so the
        // percentage matches what is drawn.
        UiDraw.centered(g, font, Component.translatable("bidding.hud_editor.scale",
                Math.round(UiDraw.crispScale(c.hudScale) * 100)), width / 2, cardY + 24, c.gold());
        // The preview note appears only when the HUD has no live data to show.
        if (!AuctionHudRenderer.hasLiveData()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.hud_editor.preview"),
                    width / 2f, cardY + 36, 0.75f, 0xFF64748B);
        }

        // Widgets are drawn last so they stay on top of the card and the HUD.
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a one-pixel dashed outline using 3 px dashes and 3 px gaps. Each dash is clipped to
     * the far edge, so for w = 10 the top edge gets dashes at 0–3 and 6–9 and none past x + w.
     */
    private static void dashedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        for (int i = 0; i < w; i += 6) {
            g.fill(x + i, y, Math.min(x + w, x + i + 3), y + 1, color);
            g.fill(x + i, y + h - 1, Math.min(x + w, x + i + 3), y + h, color);
        }
        for (int i = 0; i < h; i += 6) {
            g.fill(x, y + i, x + 1, Math.min(y + h, y + i + 3), color);
            g.fill(x + w - 1, y + i, x + w, Math.min(y + h, y + i + 3), color);
        }
    }

    /**
     * Steps from the effective scale, not the stored one. With crisp text off, 1.0 becomes 1.05.
     * With crisp text on at GUI scale 2, the step is 0.5, so 1.0 becomes 1.5. The result is
     * rounded to three decimals against float drift, then clamped to the configured minimum and
     * maximum.
     */
    private void changeScale(float delta) {
        ModConfig c = ModConfig.get();
        // Under crisp text a step moves the effective scale by one GUI-scale unit.
        float step = c.crispText ? 1f / UiDraw.guiScale() : SCALE_STEP;
        float current = UiDraw.crispScale(c.hudScale);
        float next = Math.round((current + Math.signum(delta) * step) * 1000f) / 1000f;
        c.hudScale = Math.max(ModConfig.HUD_MIN_SCALE, Math.min(ModConfig.HUD_MAX_SCALE, next));
        ModConfig.save();
    }

    /**
     * Takes the wanted top-left pixel and stores it as fractions of the free space, so a fraction
     * of 0 is the left or top edge and 1 is the right or bottom edge. For example, with width 400
     * and a HUD 200 px wide, maxX is 200; dragging to left = 98 is within SNAP of 100, so it
     * becomes 100 and hudX becomes 0.5. When the HUD is as wide or tall as the screen, maxX or
     * maxY is 0, and a fixed fraction is used to avoid dividing by zero. Nothing is saved here.
     */
    private void moveTo(double x, double y) {
        ModConfig c = ModConfig.get();
        int[] currentRect = AuctionHudRenderer.position(width, height, c.hudScale);
        int maxX = Math.max(0, width - currentRect[2]);
        int maxY = Math.max(0, height - currentRect[3]);
        double left = Math.max(0, Math.min(maxX, x));
        double top = Math.max(0, Math.min(maxY, y));
        // Snap the horizontal axis to the screen centre while dragging so it is reached exactly.
        if (dragging && Math.abs(left - maxX / 2.0) <= SNAP) left = maxX / 2.0;
        c.hudX = maxX == 0 ? 0.5f : (float) (left / maxX);
        c.hudY = maxY == 0 ? 0.0f : (float) (top / maxY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so pressing a button that overlaps the HUD does not start a
        // drag.
        if (super.mouseClicked(event, doubleClick)) return true;
        int[] r = AuctionHudRenderer.position(width, height, ModConfig.get().hudScale);
        // Button 0 is the left mouse button.
        if (event.button() == 0 && UiDraw.inside(event.x(), event.y(), r[0], r[1], r[2], r[3])) {
            dragging = true;
            grabX = event.x() - r[0];
            grabY = event.y() - r[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            moveTo(event.x() - grabX, event.y() - grabY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            // The dragged position is persisted only here, once per drag, not on every move.
            ModConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Scrolling anywhere on the screen resizes the HUD, and the event is consumed.
            changeScale(scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Shift makes a nudge 10 px instead of 1 px.
        int step = event.hasShiftDown() ? 10 : 1;
        // Nudges start from the current pixel rectangle and go through moveTo, so they get the
        // same clamping as dragging but no centre snap. A step of 1 or 10 px turns into a fraction
        // at the current screen size.
        int[] r = AuctionHudRenderer.position(width, height, ModConfig.get().hudScale);
        switch (event.key()) {
            case GLFW.GLFW_KEY_RIGHT -> moveTo(r[0] + step, r[1]);
            case GLFW.GLFW_KEY_LEFT -> moveTo(r[0] - step, r[1]);
            case GLFW.GLFW_KEY_DOWN -> moveTo(r[0], r[1] + step);
            case GLFW.GLFW_KEY_UP -> moveTo(r[0], r[1] - step);
            // The minus key shrinks the HUD, and either the equals key or keypad plus grows it;
            // both go through the same changeScale path as the wheel.
            case GLFW.GLFW_KEY_MINUS -> changeScale(-1);
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> changeScale(1);
            default -> {
                // Let the editor's own toggle key close it again.
                if (BiddingModClient.hudEditorKey != null && BiddingModClient.hudEditorKey.matches(event)) {
                    onClose();
                    return true;
                }
                return super.keyPressed(event);
            }
        }
        // Every handled key is consumed here; only the default branch passes keys on.
        return true;
    }

    @Override
    public void onClose() {
        // Saving on close also persists arrow-key nudges, since moveTo itself never saves.
        ModConfig.save();
        super.onClose();
    }
}
