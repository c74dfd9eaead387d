/*
 * Builds a two-card settings panel that edits the shared ModConfig instance in place and shows the
 * result immediately. init lays out theme chips, ten hex colour boxes, effect sliders, a currency
 * box and an animation toggle, and records cell positions in fields that renderContent later reads
 * to draw swatches, theme strips and the scaled HUD preview. Every edit writes straight into the
 * config and calls refreshPalette, and theme, dim and reset changes push values back into the
 * boxes through syncBoxes. The config is saved when reset runs and when the screen is removed.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.config.ThemePresets;
import de.dormefen.bidding.gui.widget.GlassEditBox;
import de.dormefen.bidding.gui.widget.GlassSlider;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.gui.widget.OptionRow;
import de.dormefen.bidding.hud.AuctionHudRenderer;
import de.dormefen.bidding.render.UiDraw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Design studio: themes, a colour palette with hex entry, opacity/effect sliders and a live, scaled HUD preview. */
public final class DesignScreen extends BiddingScreen {
    /**
     * Accepts exactly 6 or 8 hex digits with an optional leading '#', so "#FF8800" and "80FF8800"
     * match while "#FFF" and "#FF88001" do not.
     */
    private static final Pattern HEX = Pattern.compile("#?(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    @FunctionalInterface
    private interface ColorSetter {
        void set(ModConfig.Colors colors, String value);
    }

    /**
     * Binds a translation-key suffix to read and write access for one field of ModConfig.Colors,
     * so boxes and swatches can treat all ten colours by list index.
     */
    private record ColorSlot(String key, Function<ModConfig.Colors, String> getter, ColorSetter setter) {
    }

    /**
     * The order matters: index i places a slot in column i / 5 and row i % 5, and the same index
     * links each entry of colorBoxes back to its slot.
     */
    private static final List<ColorSlot> COLORS = List.of(
            new ColorSlot("accent", c -> c.accent, (c, v) -> c.accent = v),
            new ColorSlot("accent_secondary", c -> c.accentSecondary, (c, v) -> c.accentSecondary = v),
            new ColorSlot("gold", c -> c.gold, (c, v) -> c.gold = v),
            new ColorSlot("success", c -> c.success, (c, v) -> c.success = v),
            new ColorSlot("danger", c -> c.danger, (c, v) -> c.danger = v),
            new ColorSlot("text", c -> c.text, (c, v) -> c.text = v),
            new ColorSlot("muted", c -> c.muted, (c, v) -> c.muted = v),
            new ColorSlot("panel", c -> c.panel, (c, v) -> c.panel = v),
            new ColorSlot("card", c -> c.card, (c, v) -> c.card = v),
            new ColorSlot("overlay", c -> c.overlay, (c, v) -> c.overlay = v));

    private final List<EditBox> colorBoxes = new ArrayList<>();
    /**
     * Filled by init and read by renderContent, so the positions drawn each frame match the
     * widgets built for the current screen size.
     */
    private final List<int[]> colorCells = new ArrayList<>(); // x, y, w, slotIndex
    private final List<int[]> themeCells = new ArrayList<>(); // x, y, w, themeIndex
    private int leftX, leftW, rightX, rightW;
    private int themesY, colorsY, slidersY, previewY;
    private int colorStep, colorBoxW, currencyY;
    /**
     * True only while syncBoxes runs, so onColorEdited can ignore responder calls caused by
     * programmatic setValue.
     */
    private boolean syncing;

    public DesignScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.design.title"), parent);
    }

    @Override
    protected void init() {
        // The px, py, pw and ph values read below are used only after this call.
        layoutPanel(520, 320);
        ModConfig config = ModConfig.get();
        // init runs again whenever the widgets are rebuilt, so the cached lists are cleared first
        // to avoid stale or duplicate cells.
        colorBoxes.clear();
        colorCells.clear();
        themeCells.clear();

        leftX = px + 10;
        // With pw = 520 this gives round(490 * 0.56) = 274 for the left card and 520 - 274 - 30 =
        // 216 for the right card, with 10 px margins and gap.
        leftW = Math.round((pw - 30) * 0.56f);
        rightX = leftX + leftW + 10;
        rightW = pw - leftW - 30;
        // Short panels use tighter row steps so all rows still fit vertically.
        boolean compact = ph < 245;
        int themeStep = compact ? 20 : 22;
        colorStep = compact ? 16 : 19;
        int sliderStep = compact ? 21 : 23;

        // Theme chips (4 per row).
        themesY = py + 40;
        int perRow = 4;
        // With leftW = 274 this gives (274 - 12 - 12) / 4 = 62 px per chip, with a 4 px gap
        // between chips.
        int chipW = (leftW - 12 - (perRow - 1) * 4) / perRow;
        for (int i = 0; i < ThemePresets.ALL.size(); i++) {
            ThemePresets.Theme theme = ThemePresets.ALL.get(i);
            int cx = leftX + 6 + (i % perRow) * (chipW + 4);
            int cy = themesY + (i / perRow) * themeStep;
            // Each chip row is themeStep tall, but the button sits 3 px lower so renderContent can
            // draw a 2 px theme colour strip above it.
            themeCells.add(new int[]{cx, cy, chipW, i});
            addRenderableWidget(new ModernButton(cx, cy + 3, chipW, 16,
                    Component.translatable("bidding.theme." + theme.key()), ModernButton.Variant.NEUTRAL,
                    b -> applyTheme(theme))
                    .tooltip(Component.translatable("bidding.theme." + theme.key())));
        }

        // Colour palette (2 columns × 5 rows).
        colorsY = themesY + 2 * themeStep + (compact ? 20 : 22);
        // With leftW = 274 each column is (274 - 18) / 2 = 128 px wide, and the box is min(66, 76)
        // = 66 px.
        int cellW = (leftW - 12 - 6) / 2;
        int boxW = Math.min(66, cellW - 52);
        colorBoxW = boxW;
        for (int i = 0; i < COLORS.size(); i++) {
            ColorSlot slot = COLORS.get(i);
            int cx = leftX + 6 + (i / 5) * (cellW + 6);
            int cy = colorsY + (i % 5) * colorStep;

            EditBox box = new GlassEditBox(font, cx + cellW - boxW - 14, cy, boxW, 15,
                    Component.translatable("bidding.design.color." + slot.key()))
                    .validator(v -> HEX.matcher(v.strip()).matches());
            box.setMaxLength(9); // #AARRGGBB
            // Setting the value before the responder is attached keeps the initial fill from
            // reaching onColorEdited.
            box.setValue(slot.getter().apply(config.colors));
            box.setResponder(value -> onColorEdited(slot, box, value));
            box.setTooltip(Tooltip.create(Component.translatable("bidding.design.color." + slot.key())));
            addRenderableWidget(box);
            colorBoxes.add(box);
            colorCells.add(new int[]{cx, cy, cellW, i});
        }

        // Effect sliders.
        slidersY = py + 40;
        int sy = slidersY;
        addRenderableWidget(new GlassSlider(rightX + 6, sy, rightW - 12,
                Component.translatable("bidding.design.hud_opacity"), 0.15, 1.0, 0.05,
                config.hudOpacity, v -> Component.literal(Math.round(v * 100) + " %"),
                v -> config.hudOpacity = (float) v)
                .tooltip(Component.translatable("bidding.design.hud_opacity.tooltip")));
        sy += sliderStep;
        addRenderableWidget(new GlassSlider(rightX + 6, sy, rightW - 12,
                Component.translatable("bidding.design.menu_opacity"), 0.3, 1.0, 0.05,
                config.panelOpacity, v -> Component.literal(Math.round(v * 100) + " %"),
                v -> config.panelOpacity = (float) v)
                .tooltip(Component.translatable("bidding.design.menu_opacity.tooltip")));
        sy += sliderStep;
        // The dim slider starts at the overlay's alpha byte, for example 0xAA = 170, which gives
        // 170 / 255 ≈ 0.67. The fallback is used when the stored overlay string does not parse.
        int overlayAlpha = (ModConfig.parseColor(config.colors.overlay, 0xAA08020D) >>> 24) & 0xFF;
        addRenderableWidget(new GlassSlider(rightX + 6, sy, rightW - 12,
                Component.translatable("bidding.design.dim"), 0.0, 1.0, 0.05,
                overlayAlpha / 255.0, v -> Component.literal(Math.round(v * 100) + " %"),
                this::setDim)
                .tooltip(Component.translatable("bidding.design.dim.tooltip")));
        sy += sliderStep;
        addRenderableWidget(new GlassSlider(rightX + 6, sy, rightW - 12,
                Component.translatable("bidding.design.celebration"), 3.0, 30.0, 1.0,
                config.winnerCelebrationSeconds, v -> Component.literal(Math.round(v) + " s"),
                v -> config.winnerCelebrationSeconds = (int) Math.round(v))
                .tooltip(Component.translatable("bidding.design.celebration.tooltip")));

        // Currency symbol + animation toggle.
        sy += sliderStep + 2;
        EditBox currency = new GlassEditBox(font, rightX + rightW - 6 - 34, sy, 34, 15,
                Component.translatable("bidding.design.currency"))
                .validator(v -> !v.isBlank());
        currency.setMaxLength(4);
        currency.setValue(config.currencySymbol);
        // Blank input is ignored so the symbol is never empty. Non-blank input is stored stripped.
        currency.setResponder(value -> {
            if (!value.isBlank()) {
                config.currencySymbol = value.strip();
            }
        });
        addRenderableWidget(currency);
        currencyY = sy;
        sy += compact ? 17 : 19;
        addRenderableWidget(OptionRow.toggle(rightX + 4, sy, rightW - 8, compact ? 13 : 15,
                Component.translatable("bidding.design.animations"),
                Component.translatable("bidding.design.animations.tooltip"),
                () -> ModConfig.get().animations,
                () -> ModConfig.get().animations = !ModConfig.get().animations));

        // Preview band + bottom buttons.
        previewY = sy + (compact ? 20 : 24);
        int by = py + ph - 24;
        addRenderableWidget(new ModernButton(px + 12, by, 90, 18,
                Component.translatable("bidding.design.reset"), ModernButton.Variant.WARNING,
                b -> resetDefaults())
                .confirm(Component.translatable("bidding.button.confirm")));
        addRenderableWidget(new ModernButton(px + 12 + 95, by, 90, 18,
                Component.translatable("bidding.setup.hud_editor"), ModernButton.Variant.PRIMARY,
                b -> minecraft.gui.setScreen(new HudEditorScreen(this))));
        addRenderableWidget(new ModernButton(px + pw - 12 - 80, by, 80, 18,
                Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS,
                b -> onClose()));
    }

    /** The dim slider shows/edits the alpha of the overlay colour (its RGB is kept). */
    private void setDim(double v) {
        // Only the alpha byte changes. For example, v = 0.5 rounds to 128 (0x80), so an overlay of
        // #AA08020D becomes #8008020D.
        ModConfig config = ModConfig.get();
        int rgb = ModConfig.parseColor(config.colors.overlay, 0xAA08020D) & 0x00_FF_FF_FF;
        // Clamps v to 0..1 so the shifted alpha always fits in one byte.
        int alpha = (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
        config.colors.overlay = hex((alpha << 24) | rgb);
        config.refreshPalette();
        // Refreshes the overlay box so its text shows the new alpha.
        syncBoxes();
    }

    /** Applies a colour to its slot as soon as it parses, stored as #AARRGGBB. */
    private void onColorEdited(ColorSlot slot, EditBox box, String value) {
        // Skips values pushed by syncBoxes, which are already in the config and need no rewrite.
        if (syncing) {
            return;
        }
        String v = value.strip();
        // Partial input such as "#FF8" is not applied; the config keeps its last valid value until
        // the text forms a full 6- or 8-digit code.
        if (!HEX.matcher(v).matches()) {
            return; // still typing or invalid
        }
        int parsed = ModConfig.parseColor(v, 0xFFFFFFFF);
        // The stored value is re-formatted by hex, so typed input is saved as uppercase #AARRGGBB.
        slot.setter().set(ModConfig.get().colors, hex(parsed));
        ModConfig.get().refreshPalette();
    }

    private void applyTheme(ThemePresets.Theme theme) {
        // theme.applyTo changes only the colours; opacity and other settings stay as they are.
        theme.applyTo(ModConfig.get().colors);
        ModConfig.get().refreshPalette();
        // Without this the boxes would still show the old colours, and the next keystroke in any
        // box would apply its stale value on top of the theme.
        syncBoxes();
        toastSuccess(Component.translatable("bidding.design.theme_applied",
                Component.translatable("bidding.theme." + theme.key())));
    }

    private void resetDefaults() {
        ModConfig config = ModConfig.get();
        // A fresh Colors object replaces every colour. currencySymbol, animations and crispText
        // are left as they are.
        config.colors = new ModConfig.Colors();
        config.hudOpacity = 0.85f;
        config.panelOpacity = 0.95f;
        config.winnerCelebrationSeconds = 10;
        config.refreshPalette();
        ModConfig.save();
        // Rebuilding re-runs init, so the sliders and boxes read the restored values.
        rebuildWidgets();
        toastSuccess(Component.translatable("bidding.design.reset_done"));
    }

    /** Push current colours into the boxes without any responder side effect. */
    private void syncBoxes() {
        // The flag is cleared in finally so a failure in setValue cannot leave onColorEdited
        // disabled.
        syncing = true;
        try {
            for (int i = 0; i < colorBoxes.size(); i++) {
                EditBox box = colorBoxes.get(i);
                box.setValue(COLORS.get(i).getter().apply(ModConfig.get().colors));
            }
        } finally {
            syncing = false;
        }
    }

    private static String hex(int argb) {
        // Locale.ROOT keeps the digits ASCII, and %08X keeps leading zeros, so 0x0000FF00 becomes
        // "#0000FF00".
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    @Override
    public void removed() {
        // Saves on every exit path, including the Done button, since onClose removes the screen.
        ModConfig.save();
        super.removed();
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("\uD83C\uDFA8 ").append(Component.translatable("bidding.design.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Left card: themes + palette.
        int leftBottom = colorsY + 5 * colorStep + 4;
        UiDraw.card(g, leftX, py + 28, leftW, leftBottom - (py + 28), c.accent());
        sectionLabel(g, Component.translatable("bidding.design.section.themes"), leftX + 6, py + 32, c.muted());

        // Colour strips under each theme chip.
        for (int[] cell : themeCells) {
            ThemePresets.Theme theme = ThemePresets.ALL.get(cell[3]);
            int a = ModConfig.parseColor(theme.accent(), 0xFFFFFFFF);
            int b = ModConfig.parseColor(theme.accentSecondary(), 0xFFFFFFFF);
            // A 2 px gradient from the theme's accent to its secondary accent, drawn in the gap
            // left above each chip button.
            UiDraw.hGradient(g, cell[0] + 2, cell[1], cell[2] - 4, 2, a, b);
        }

        sectionLabel(g, Component.translatable("bidding.design.section.colors"), leftX + 6, colorsY - 10, c.muted());
        for (int[] cell : colorCells) {
            ColorSlot slot = COLORS.get(cell[3]);
            int color = ModConfig.parseColor(slot.getter().apply(c.colors), 0xFFFFFFFF);
            // Truncate the label to the space left of the box at the label scale, then draw at 0.75.
            int labelRoom = Math.round((cell[2] - colorBoxW - 14 - 3) / 0.75f);
            Component name = UiDraw.ellipsize(font,
                    Component.translatable("bidding.design.color." + slot.key()), labelRoom);
            UiDraw.scaled(g, font, name, cell[0], cell[1] + 4, 0.75f, c.text(), false);
            // Swatch drawn over a checkerboard so transparency stays visible.
            int sx = cell[0] + cell[2] - 11;
            // Four 5×5 squares form a light/dark checkerboard behind the 10×10 swatch, so a
            // translucent colour shows the pattern through it.
            g.fill(sx, cell[1] + 2, sx + 5, cell[1] + 7, 0xFF888888);
            g.fill(sx + 5, cell[1] + 7, sx + 10, cell[1] + 12, 0xFF888888);
            g.fill(sx + 5, cell[1] + 2, sx + 10, cell[1] + 7, 0xFF444444);
            g.fill(sx, cell[1] + 7, sx + 5, cell[1] + 12, 0xFF444444);
            g.fill(sx, cell[1] + 2, sx + 10, cell[1] + 12, color);
            UiDraw.roundOutline(g, sx - 1, cell[1] + 1, 12, 12, 0x70FFFFFF);
        }
        // The hint is drawn only if its line fits above the bottom button row at py + ph - 24.
        if (leftBottom + 13 <= py + ph - 24) {
            UiDraw.scaled(g, font, UiDraw.ellipsize(font,
                            Component.translatable("bidding.design.hint"), Math.round((leftW - 12) / 0.7f)),
                    leftX + 6, leftBottom + 6, 0.7f, c.muted(), false);
        }

        // Right card: effects + live preview.
        UiDraw.card(g, rightX, py + 28, rightW, py + ph - 32 - (py + 28), c.accentSecondary());
        sectionLabel(g, Component.translatable("bidding.design.section.effects"), rightX + 6, py + 32, c.muted());
        g.text(font, Component.translatable("bidding.design.currency"), rightX + 11, currencyY + 4, c.text(), false);

        // Live scaled HUD preview; with crisp text the scale snaps to whole GUI-scale pixel steps.
        int availW = rightW - 12;
        int availH = (py + ph - 36) - (previewY + 10);
        // The scale never exceeds 1, and shrinks to fit the smaller of the width and height
        // ratios.
        float scale = Math.min(1f, Math.min(availW / (float) AuctionHudRenderer.width(),
                availH / (float) AuctionHudRenderer.height()));
        boolean fits = scale >= 0.2f;
        if (ModConfig.get().crispText) {
            int gs = UiDraw.guiScale();
            // Snaps to whole device pixels. For example, scale 0.6 at GUI scale 3 gives floor(1.8)
            // = 1 step, so the scale becomes 1/3. The 1e-4 keeps float error from dropping an
            // exact step such as 2/3 × 3 down to 1.
            int steps = (int) Math.floor(scale * gs + 1e-4f);
            // Zero steps means the HUD cannot be drawn even one device pixel per unit, so the
            // preview is skipped. The scale set on the next line is then unused.
            fits = steps >= 1;
            scale = Math.max(1, steps) / (float) gs;
        }
        if (fits && availH >= 24) {
            sectionLabel(g, Component.translatable("bidding.design.section.preview"), rightX + 6, previewY, c.muted());
            int hudW = Math.round(AuctionHudRenderer.width() * scale);
            int hx = rightX + 6 + (availW - hudW) / 2;
            int sceneTop = previewY + 9;
            UiDraw.hGradient(g, rightX + 6, sceneTop, availW, availH / 2, 0xFF3B6EA5, 0xFF6FA8DC);
            // The bottom band takes availH - availH / 2 so an odd height is still fully covered.
            UiDraw.hGradient(g, rightX + 6, sceneTop + availH / 2, availW, availH - availH / 2, 0xFF3F7F2E, 0xFF5D9C3A);
            AuctionHudRenderer.draw(g, hx, sceneTop + 1, scale, true);
        }

        // Widgets are drawn after the cards so they appear on top of them.
        renderWidgets(g, mouseX, mouseY, delta);
        // The toast is drawn last so it overlays both cards and the widgets.
        drawToast(g, px + pw / 2, py + ph - 46);
    }
}
