/*
 * Builds a tabbed settings screen for the in-world board: init lays out three tab buttons, the
 * option rows for the chosen tab and a bottom action bar, and renderContent draws the panel,
 * title, a card around the rows, the widgets and a toast. Option rows read ModConfig through
 * suppliers, and most clicks change the config and call ModConfig.save() at once; the Enabled rows
 * hand off to WorldAuctionPanelRenderer.toggleOrPlace instead. State fixed when init runs, such as
 * the selected tab's highlight and the demo button, is refreshed by calling rebuildWidgets, which
 * reruns init. init must run before renderContent, because it sets the card bounds that
 * renderContent reads.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.gui.widget.OptionRow;
import de.dormefen.bidding.hud.WorldAuctionPanelRenderer;
import de.dormefen.bidding.render.UiDraw;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Settings for the in-world advertising board. Toggles and cycles read the live config and save it
 * directly on every change.
 *
 * <p>Alle Optionen sind in drei Tabs (Alle / Platz / Anzeige) gegliedert; die aktiven Optionen
 * werden in einer Karte unterhalb des Tab-Umschalters angeordnet.
 */
public final class WorldBoardSettingsScreen extends BiddingScreen {

    /** 0 = Alle, 1 = Platz, 2 = Anzeige. */
    private int activeTab = 0;
    /**
     * Top edge of the options card, set in init and read by renderContent to draw the card.
     */
    private int cardTop;
    /**
     * Bottom edge of the card, taken from the row cursor after the last row, so the card fits
     * however many rows the active tab added rather than a fixed height.
     */
    private int cardBottom;

    /**
     * Passes the translated title and the nullable parent to BiddingScreen; widgets are built
     * later, in init.
     */
    public WorldBoardSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.world.settings.title"), parent);
    }

    @Override
    protected void init() {
        // Runs before any position is worked out; every coordinate below is an offset from px, py,
        // pw or ph.
        layoutPanel(480, 264);
        // Fetched once per init; every supplier and click handler below captures this reference,
        // and each rebuild fetches it again.
        ModConfig config = ModConfig.get();

        // ── Tab-Umschalter (oben rechts in der Kopfzeile) ─────────────────────────────────────
        final int tabY = py + 8;
        final int tabW = 92;
        final int tabGap = 4;
        // Right-aligns the tab strip: 3 × 92 + 2 × 4 = 284, so the tabs start at px + pw - 296 and
        // the last one ends at px + pw - 12.
        final int tabsStartX = px + pw - 12 - (3 * tabW + 2 * tabGap);
        addRenderableWidget(new ModernButton(tabsStartX, tabY, tabW, 16,
                Component.translatable("bidding.world.tab.all"),
                this.activeTab == 0 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> {
                    // The SELECTED variant and the set of rows are chosen only while init runs, so
                    // each tab handler stores its index and calls rebuildWidgets to rerun init;
                    // activeTab is a field that init never resets, so the choice survives the
                    // rebuild.
                    this.activeTab = 0;
                    this.rebuildWidgets();
                }));
        addRenderableWidget(new ModernButton(tabsStartX + tabW + tabGap, tabY, tabW, 16,
                Component.translatable("bidding.world.tab.placement"),
                this.activeTab == 1 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> {
                    this.activeTab = 1;
                    this.rebuildWidgets();
                }));
        addRenderableWidget(new ModernButton(tabsStartX + (tabW + tabGap) * 2, tabY, tabW, 16,
                Component.translatable("bidding.world.tab.optics"),
                this.activeTab == 2 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> {
                    this.activeTab = 2;
                    this.rebuildWidgets();
                }));

        // ── Optionsbereich (Karte) ────────────────────────────────────────────────────────────
        this.cardTop = py + 28;
        // Used only by the All tab to size its rows; it lies 10 px above the action bar at py + ph
        // - 24.
        final int cardBottomMax = py + ph - 34;
        // Rows are inset 14 px on each side, while the card is drawn at px + 10 with width pw -
        // 20, which leaves a 4 px margin between the card edge and the rows.
        final int rowX = px + 14;
        final int rowW = pw - 28;
        // Row cursor: the first row sits 5 px below cardTop, and y grows by step after every row,
        // including the last, which the cardBottom calculation relies on.
        int y = this.cardTop + 5;

        // Any activeTab value other than 1 or 2 falls through to the All branch.
        if (this.activeTab == 1) {
            // PLATZ: Größe, intelligente Ausrichtung, Sichtweite + Ein/Aus-Schalter
            final int rowH = 18;
            final int step = 25;
            // Locale.ROOT keeps the decimal point a dot, so the replace can match: 1.0 formats as
            // "1.00×" and becomes "1.0×", while 1.25 stays "1.25×" and 1.5 stays "1.50×".
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.scale"),
                    Component.translatable("bidding.world.opt.scale.tip"),
                    () -> Component.literal(String.format(Locale.ROOT, "%.2f×", config.worldPanelScale)
                            .replace(".00×", ".0×")),
                    () -> {
                        // Every change in this screen is saved right after the mutation, so
                        // nothing waits for the screen to close.
                        config.cycleWorldPanelScale();
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.smart_fit"),
                    Component.translatable("bidding.world.opt.smart_fit.tip"),
                    () -> config.worldPanelSmartFit,
                    () -> {
                        config.worldPanelSmartFit = !config.worldPanelSmartFit;
                        ModConfig.save();
                    }));
            y += step;
            // The label is one of four bands picked by distanceLabel, not the raw number.
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.distance"),
                    Component.translatable("bidding.world.opt.distance.tip"),
                    () -> distanceLabel(config.worldPanelDistance),
                    () -> {
                        config.cycleWorldPanelDistance();
                        ModConfig.save();
                    }));
            y += step;
            // Unlike the other toggles, the click is not flipped and saved here; it goes wholly to
            // WorldAuctionPanelRenderer.toggleOrPlace, while the shown state still comes from
            // config.worldPanelEnabled.
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.enabled"),
                    Component.translatable("bidding.world.opt.enabled.tip"),
                    () -> config.worldPanelEnabled,
                    WorldAuctionPanelRenderer::toggleOrPlace));
            // With four rows of step 25 starting at cardTop + 5, y ends at cardTop + 105, so
            // cardBottom becomes cardTop + 109.
            y += step;
        } else if (this.activeTab == 2) {
            // ANZEIGE: Rahmen, Effekte, Spin, HUD, Demo, Sprache
            final int rowH = 17;
            // Six rows at step 22 leave a 5 px gap under each 17 px row; y ends at cardTop + 137
            // and cardBottom at cardTop + 141.
            final int step = 22;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.snake"),
                    Component.translatable("bidding.world.opt.snake.tip"),
                    () -> config.worldPanelChasingBorder,
                    () -> {
                        config.worldPanelChasingBorder = !config.worldPanelChasingBorder;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.effects"),
                    Component.translatable("bidding.world.opt.effects.tip"),
                    () -> config.worldPanelEffects,
                    () -> {
                        config.worldPanelEffects = !config.worldPanelEffects;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.spin"),
                    Component.translatable("bidding.world.opt.spin.tip"),
                    () -> config.worldPanelSpinItem,
                    () -> {
                        config.worldPanelSpinItem = !config.worldPanelSpinItem;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.hide_hud"),
                    Component.translatable("bidding.world.opt.hide_hud.tip"),
                    () -> config.worldPanelHideHud,
                    () -> {
                        config.worldPanelHideHud = !config.worldPanelHideHud;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.demo"),
                    Component.translatable("bidding.world.opt.demo.tip"),
                    () -> config.worldPanelDemo,
                    () -> {
                        config.worldPanelDemo = !config.worldPanelDemo;
                        ModConfig.save();
                        // The rebuild keeps the Optics tab open because activeTab is kept, and it
                        // recreates these rows from the same config.
                        this.rebuildWidgets();
                    }));
            y += step;
            // languageLabel maps the stored code to one of three labels, with anything
            // unrecognised shown as the automatic option.
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.language"),
                    Component.translatable("bidding.world.opt.language.tip"),
                    () -> languageLabel(config.advertiseLanguage),
                    () -> {
                        config.cycleAdvertiseLanguage();
                        ModConfig.save();
                    }));
            y += step;
        } else {
            // ALLE: alle 10 Optionen in einer Liste, Reihenhöhe passt sich dem verfügbaren Platz an
            final int rowCount = 10;
            // Space for ten rows between the card's top padding and cardBottomMax; this works out
            // to ph - 70 once both are expanded.
            final int availH = cardBottomMax - (this.cardTop + 8);
            // Step is clamped to 17..20: availH 194 gives 19, availH 150 gives 15 and is raised to
            // 17, and availH 240 gives 24 and is capped at 20.
            final int step = Math.max(17, Math.min(20, availH / rowCount));
            // Row height is the step minus a 3 px gap, but never below 14; since step is at least
            // 17, this floor only matters if the clamp above changes.
            final int rowH = Math.max(14, step - 3);

            // This list holds the same rows and handlers as the Placement and Optics tabs, with
            // Enabled moved first, so a handler changed in one tab must also be changed here.
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.enabled"),
                    Component.translatable("bidding.world.opt.enabled.tip"),
                    () -> config.worldPanelEnabled,
                    WorldAuctionPanelRenderer::toggleOrPlace));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.scale"),
                    Component.translatable("bidding.world.opt.scale.tip"),
                    () -> Component.literal(String.format(Locale.ROOT, "%.2f×", config.worldPanelScale)
                            .replace(".00×", ".0×")),
                    () -> {
                        config.cycleWorldPanelScale();
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.smart_fit"),
                    Component.translatable("bidding.world.opt.smart_fit.tip"),
                    () -> config.worldPanelSmartFit,
                    () -> {
                        config.worldPanelSmartFit = !config.worldPanelSmartFit;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.distance"),
                    Component.translatable("bidding.world.opt.distance.tip"),
                    () -> distanceLabel(config.worldPanelDistance),
                    () -> {
                        config.cycleWorldPanelDistance();
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.snake"),
                    Component.translatable("bidding.world.opt.snake.tip"),
                    () -> config.worldPanelChasingBorder,
                    () -> {
                        config.worldPanelChasingBorder = !config.worldPanelChasingBorder;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.effects"),
                    Component.translatable("bidding.world.opt.effects.tip"),
                    () -> config.worldPanelEffects,
                    () -> {
                        config.worldPanelEffects = !config.worldPanelEffects;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.spin"),
                    Component.translatable("bidding.world.opt.spin.tip"),
                    () -> config.worldPanelSpinItem,
                    () -> {
                        config.worldPanelSpinItem = !config.worldPanelSpinItem;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.hide_hud"),
                    Component.translatable("bidding.world.opt.hide_hud.tip"),
                    () -> config.worldPanelHideHud,
                    () -> {
                        config.worldPanelHideHud = !config.worldPanelHideHud;
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.demo"),
                    Component.translatable("bidding.world.opt.demo.tip"),
                    () -> config.worldPanelDemo,
                    () -> {
                        config.worldPanelDemo = !config.worldPanelDemo;
                        ModConfig.save();
                        // Same rebuild as in the Optics tab, so the All list stays open after the
                        // demo flag flips.
                        this.rebuildWidgets();
                    }));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.language"),
                    Component.translatable("bidding.world.opt.language.tip"),
                    () -> languageLabel(config.advertiseLanguage),
                    () -> {
                        config.cycleAdvertiseLanguage();
                        ModConfig.save();
                    }));
            // After ten rows y sits between cardTop + 175 and cardTop + 205, depending on the
            // clamped step.
            y += step;
        }
        // y already stands one step past the last row's top, so the card reaches step + 4 below
        // that row's top.
        this.cardBottom = y + 4;

        // ── Aktionsleiste ─────────────────────────────────────────────────────────────────────
        final int btnY = py + ph - 24;
        // The place button spans px + 10 to px + 220; the demo button starts 6 px later at px +
        // 226, and Done is right-aligned to end at px + pw - 10.
        addRenderableWidget(new ModernButton(px + 10, btnY, 210, 18,
                Component.translatable("bidding.world.place_here"), ModernButton.Variant.PRIMARY, b -> {
            // A toast appears only when placement reports success; on false, this screen shows
            // nothing.
            if (WorldAuctionPanelRenderer.placeInFrontOfPlayer()) {
                toastSuccess(Component.translatable("bidding.world.placed_toast"));
            }
        }).tooltip(Component.translatable("bidding.world.place_here.tip")));

        // This label and variant are fixed when init runs, so the demo button and the Demo rows
        // must call rebuildWidgets after flipping the flag. The option rows read the config
        // through suppliers and pick up changes without a rebuild.
        addRenderableWidget(new ModernButton(px + 226, btnY, 130, 18,
                Component.literal(config.worldPanelDemo ? "👁 Demo: AN" : "👁 Demo: AUS"),
                config.worldPanelDemo ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL,
                b -> {
                    config.worldPanelDemo = !config.worldPanelDemo;
                    ModConfig.save();
                    this.rebuildWidgets();
                }));

        // Apart from the Enabled rows, every change was already saved when it was made, so closing
        // adds no save of its own.
        addRenderableWidget(new ModernButton(px + pw - 100, btnY, 90, 18,
                Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS,
                b -> onClose()));
    }

    /**
     * Maps a distance to four bands with inclusive upper bounds: 2.4 is near, 2.5 and 3.0 are
     * compact, 3.5 and 3.8 are normal, and 4.0 is far; NaN fails every comparison and also lands
     * on far.
     */
    private static Component distanceLabel(float dist) {
        if (dist <= 2.4f) {
            return Component.translatable("bidding.world.dist.near");
        }
        if (dist <= 3.0f) {
            return Component.translatable("bidding.world.dist.compact");
        }
        if (dist <= 3.8f) {
            return Component.translatable("bidding.world.dist.normal");
        }
        return Component.translatable("bidding.world.dist.far");
    }

    /**
     * The match ignores case, so "DE_DE" counts as German; null or any other code falls through to
     * the automatic label, because equalsIgnoreCase returns false for null.
     */
    private static Component languageLabel(String lang) {
        if ("de_de".equalsIgnoreCase(lang)) {
            return Component.translatable("bidding.world.lang.de");
        }
        if ("en_us".equalsIgnoreCase(lang)) {
            return Component.translatable("bidding.world.lang.en");
        }
        return Component.translatable("bidding.world.lang.auto");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Fetched again on each frame rather than reusing the reference captured in init.
        ModConfig c = ModConfig.get();
        // Drawn first, so the title, card, widgets and toast all paint over it.
        UiDraw.panel(g, px, py, pw, ph);

        // The title sits in the same header band as the tab buttons at py + 8, on the left while
        // the tabs are right-aligned.
        g.text(this.font, Component.literal("▣ ").append(Component.translatable("bidding.world.settings.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Karte um alle aktiven Optionen (Tab-Inhalt)
        UiDraw.card(g, px + 10, this.cardTop, pw - 20, this.cardBottom - this.cardTop, c.accent());

        // The card is drawn before the widgets so the rows appear on it, using the bounds from the
        // last init; the toast is drawn after them so it lies on top, at py + ph - 46, which is 22
        // px above the action bar at py + ph - 24.
        renderWidgets(g, mouseX, mouseY, delta);

        // Toast direkt über der Aktionsleiste.
        drawToast(g, px + pw / 2, py + ph - 46);
    }
}
