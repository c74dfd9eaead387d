/*
 * Builds and draws the mod's settings menu with four tabs and a footer bar. init() adds the tab
 * buttons, then only the widgets of the current tab, then the footer. A tab click sets activeTab
 * and calls rebuildWidgets, which clears the widgets and runs init() again, so activeTab is the
 * only tab state kept between rebuilds. Option rows read ModConfig through suppliers when drawn,
 * and their click handlers change the single config instance and save it at once. renderContent
 * draws the card using cardTop and cardBottom, so init() must have run before the first frame.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.compat.McCompat;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.gui.widget.OptionRow;
import de.dormefen.bidding.obs.ObsOverlayServer;
import de.dormefen.bidding.render.UiDraw;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Hauptmenü mit 4 Tabs (Allgemein / Größen / Show / Module). */
public final class BiddingSettingsScreen extends BiddingScreen {

    /**
     * Index of the visible tab; only 0 to 3 are ever assigned. init() does not reset it, so the
     * chosen tab survives each rebuild.
     */
    private int activeTab = 0;
    /**
     * Set in init() and read by renderContent to size the card behind the tab content.
     */
    private int cardTop;
    private int cardBottom;

    /**
     * The parent may be null and is handed on to the superclass together with the title.
     */
    public BiddingSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.settings.title"), parent);
    }

    @Override
    protected void init() {
        // px, py, pw and ph are all read after this call, so the panel size must be set before any
        // position below is worked out.
        layoutPanel(540, 310);
        ModConfig c = ModConfig.get();

        // Tabs
        int tabY = py + 26;
        int tabGap = 4;
        int totalTabs = 4;
        // Splits the inner width into four equal tabs with three gaps between them; with pw 540
        // that is (540 - 20 - 12) / 4 = 127 pixels per tab.
        int tabW = (pw - 20  - (totalTabs - 1) * tabGap) / totalTabs;
        int tabsStartX = px + 10;
        // The tab matching activeTab is drawn SELECTED. Clicking sets the index and rebuilds, so
        // both the highlight and the card content change together.
        addRenderableWidget(new ModernButton(tabsStartX, tabY, tabW, 16,
                Component.translatable("bidding.settings.tab.general"),
                activeTab == 0 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> { activeTab = 0; rebuildWidgets(); }));
        addRenderableWidget(new ModernButton(tabsStartX + (tabW + tabGap), tabY, tabW, 16,
                Component.translatable("bidding.settings.tab.sizes"),
                activeTab == 1 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> { activeTab = 1; rebuildWidgets(); }));
        addRenderableWidget(new ModernButton(tabsStartX + (tabW + tabGap) * 2, tabY, tabW, 16,
                Component.translatable("bidding.settings.tab.show"),
                activeTab == 2 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> { activeTab = 2; rebuildWidgets(); }));
        addRenderableWidget(new ModernButton(tabsStartX + (tabW + tabGap) * 3, tabY, tabW, 16,
                Component.translatable("bidding.settings.tab.modules"),
                activeTab == 3 ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                b -> { activeTab = 3; rebuildWidgets(); }));

        // The card starts 46 pixels below the panel top, under the tabs. It ends 30 pixels above
        // the bottom, which leaves room for the footer at ph - 24.
        cardTop = py + 46;
        cardBottom = py + ph - 30;

        int rowX = px + 14;
        int rowW = pw - 28;
        // The first row sits 6 pixels inside the card, and each row then moves y down by that
        // tab's step.
        int y = cardTop + 6;

        if (activeTab == 0) {
            // ---- Allgemein ----
            int rowH = 17;
            // A step of 23 with rows 17 high leaves a 6 pixel gap. The sixth row starts at cardTop
            // + 6 + 5 * 23 = cardTop + 121.
            int step = 23;
            // The supplier is read each time the row is drawn. The runnable flips the flag and
            // saves at once, so every click is written to disk.
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.show_payments"),
                    Component.translatable("bidding.settings.show_payments.on"),
                    () -> c.showPayMessages, () -> { c.showPayMessages = !c.showPayMessages; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.action_bar"),
                    Component.translatable("bidding.settings.action_bar.on"),
                    () -> c.scanActionBar, () -> { c.scanActionBar = !c.scanActionBar; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.clear_slot"),
                    Component.translatable("bidding.settings.clear_slot.on"),
                    () -> c.clearSlotAfterAuction, () -> { c.clearSlotAfterAuction = !c.clearSlotAfterAuction; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.ghost_mode"),
                    Component.translatable("bidding.settings.ghost_mode.on"),
                    () -> c.ghostMode, () -> { c.ghostMode = !c.ghostMode; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.sounds"),
                    Component.translatable("bidding.settings.sounds.on"),
                    () -> c.sounds, () -> { c.sounds = !c.sounds; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.fetch_skins"),
                    Component.translatable("bidding.settings.fetch_skins.tip"),
                    () -> c.fetchSkinsOnline, () -> { c.fetchSkinsOnline = !c.fetchSkinsOnline; ModConfig.save(); }));
        } else if (activeTab == 1) {
            // ---- Größen ----
            int rowH = 16;
            int step = 22;
            // Unlike the other rows, this handler also calls rebuildWidgets after saving, so every
            // widget is created again once the menu size changes.
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.menu_size"),
                    Component.translatable("bidding.settings.menu_size.tip"),
                    () -> menuSizeLabel(c.menuSize),
                    () -> { c.cycleMenuSize(); ModConfig.save(); rebuildWidgets(); }));
            y += step;
            // Formats with two decimals and then shortens a trailing ".00×": 1.0 gives "1.00×" and
            // becomes "1.0×", while 1.25 stays "1.25×" and 1.5 stays "1.50×".
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.hud_scale"),
                    Component.translatable("bidding.settings.hud_scale.tip"),
                    () -> Component.literal(String.format(Locale.ROOT, "%.2f×", c.hudScale).replace(".00×", ".0×")),
                    () -> { c.cycleHudScale(); ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.hud_style"),
                    Component.translatable("bidding.settings.hud_style.tooltip"),
                    () -> Component.literal(c.hudStyle),
                    () -> { c.cycleHudStyle(); ModConfig.save(); }));
            y += step;
            // Welt-Panel Optionen
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.scale"),
                    Component.translatable("bidding.world.opt.scale.tip"),
                    () -> Component.literal(String.format(Locale.ROOT, "%.2f×", c.worldPanelScale).replace(".00×", ".0×")),
                    () -> { c.cycleWorldPanelScale(); ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.smart_fit"),
                    Component.translatable("bidding.world.opt.smart_fit.tip"),
                    () -> c.worldPanelSmartFit, () -> { c.worldPanelSmartFit = !c.worldPanelSmartFit; ModConfig.save(); }));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.world.opt.distance"),
                    Component.translatable("bidding.world.opt.distance.tip"),
                    () -> distanceLabel(c.worldPanelDistance),
                    () -> { c.cycleWorldPanelDistance(); ModConfig.save(); }));
            // Adds 3 extra pixels before the two buttons so they sit apart from the option rows.
            y += step + 3;
            // 2 Buttons nebeneinander
            int subBtnW = (rowW - 6) / 2;
            // The new screen gets this screen as its parent.
            addRenderableWidget(new ModernButton(rowX, y, subBtnW, 18, Component.translatable("bidding.setup.hud_editor"),
                    ModernButton.Variant.PRIMARY,
                    b -> McCompat.setScreen(minecraft,
                            new HudEditorScreen(this))));
            addRenderableWidget(new ModernButton(rowX + subBtnW + 6, y, subBtnW, 18,
                    Component.translatable("bidding.world.button"),
                    ModernButton.Variant.PRIMARY,
                    b -> McCompat.setScreen(minecraft,
                            new WorldBoardSettingsScreen(this)))
                            .tooltip(Component.translatable("bidding.world.button.tooltip")));

        } else if (activeTab == 2) {
            // ---- Show ----
            int rowH = 17;
            int step = 24;
            // The tooltip puts obsAddress() into the translated text, so it shows the configured
            // port.
            addRenderableWidget(OptionRow.toggle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.obs_overlay"),
                    Component.translatable("bidding.settings.obs_overlay.on", obsAddress()),
                    () -> c.obsOverlay,
                    () -> {
                        // The flag is flipped first, so applyConfig works with the new value, and
                        // only then is it saved.
                        c.obsOverlay = !c.obsOverlay;
                        ObsOverlayServer.applyConfig();
                        ModConfig.save();
                    }));
            y += step;
            // The copy button is aligned to the right edge of the row. The URL text drawn in
            // renderContent fills the space to its left.
            int copyBtnW = 160;
            addRenderableWidget(new ModernButton(rowX + rowW - copyBtnW, y, copyBtnW, 18,
                    Component.translatable("bidding.obs.copy"), ModernButton.Variant.PRIMARY, b -> copyObsLink()));
            y += step + 2;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.playlist_pause"),
                    Component.translatable("bidding.settings.playlist_pause.tip"),
                    () -> Component.literal(c.playlistPauseSeconds + " s"),
                    () -> {
                        // indexOf gives -1 when the stored value is not in the list, so next
                        // becomes 0 and the first option is chosen. From the last entry, the
                        // modulo wraps back to 0; with four options, index 3 goes to 0.
                        int idx = ModConfig.PLAYLIST_PAUSE_OPTIONS.indexOf(c.playlistPauseSeconds);
                        int next = (idx + 1) % ModConfig.PLAYLIST_PAUSE_OPTIONS.size();
                        c.playlistPauseSeconds = ModConfig.PLAYLIST_PAUSE_OPTIONS.get(next);
                        ModConfig.save();
                    }));
            y += step;
            addRenderableWidget(OptionRow.cycle(rowX, y, rowW, rowH,
                    Component.translatable("bidding.settings.winner_commands"),
                    Component.translatable("bidding.settings.winner_commands.tip"),
                    () -> Component.literal("/" + c.winnerCommands.replace(",", ", /")),
                    () -> {
                        // Same cycling rule as the pause option: an unknown preset falls back to
                        // the first entry, and the last entry wraps to the first.
                        int idx = ModConfig.WINNER_COMMAND_PRESETS.indexOf(c.winnerCommands);
                        int next = (idx + 1) % ModConfig.WINNER_COMMAND_PRESETS.size();
                        c.winnerCommands = ModConfig.WINNER_COMMAND_PRESETS.get(next);
                        ModConfig.save();
                    }));
            y += step + 8;
            addRenderableWidget(new ModernButton(rowX, y, rowW, 20,
                    Component.translatable("bidding.show.button"), ModernButton.Variant.SUCCESS,
                    b -> McCompat.setScreen(minecraft, new LiveShowScreen(this)))
                    .tooltip(Component.translatable("bidding.show.button.tooltip")));

        } else if (activeTab == 3) {
            // ---- Module ----
            int mBtnW = (rowW - 8) / 2;
            int mBtnH = 22;
            int mStep = 28;
            addRenderableWidget(new ModernButton(rowX, y, mBtnW, mBtnH,
                    Component.translatable("bidding.calibration.button"),
                    ModernButton.Variant.WARNING,
                    b -> McCompat.setScreen(minecraft, new CalibrationScreen(this)))
                    .tooltip(Component.translatable("bidding.calibration.button.tooltip")));

            // Casino — via BiddingApi-Addon-Schnittstelle (optional).
            boolean hasCasino = !BiddingApi.menus().isEmpty();
            if (hasCasino) {
                // The entry's screen function is called with this screen only when the button is
                // clicked, so the addon screen is created fresh on each click.
                var casinoEntry = BiddingApi.menus().get(0);
                addRenderableWidget(new ModernButton(rowX + mBtnW + 8, y, mBtnW, mBtnH,
                        casinoEntry.label(),
                        ModernButton.Variant.WARNING,
                        b -> McCompat.setScreen(minecraft, casinoEntry.screen().apply(this)))
                        .tooltip(casinoEntry.tooltip()));
            } else {
                // Platzhalter wenn Casino-Modul nicht installiert ist.
                addRenderableWidget(new ModernButton(rowX + mBtnW + 8, y, mBtnW, mBtnH,
                        Component.literal("🎰 Casino (Addon nicht aktiv)"),
                        ModernButton.Variant.NEUTRAL, b -> {})
                        .enabled(false));
            }
            y += mStep;
            addRenderableWidget(new ModernButton(rowX, y, mBtnW, mBtnH,
                    Component.translatable("bidding.design.button"),
                    ModernButton.Variant.PRIMARY,
                    b -> McCompat.setScreen(minecraft, new DesignScreen(this))));
            addRenderableWidget(new ModernButton(rowX + mBtnW + 8, y, mBtnW, mBtnH,
                    Component.translatable("bidding.keys.button"),
                    ModernButton.Variant.PRIMARY,
                    b -> McCompat.setScreen(minecraft, new KeyOverviewScreen(this)))
                    .tooltip(Component.translatable("bidding.keys.title")));
            y += mStep;
            addRenderableWidget(new ModernButton(rowX, y, mBtnW, mBtnH,
                    Component.translatable("bidding.history.button"),
                    ModernButton.Variant.NEUTRAL,
                    b -> McCompat.setScreen(minecraft, new AuctionHistoryScreen(this))));
            addRenderableWidget(new ModernButton(rowX + mBtnW + 8, y, mBtnW, mBtnH,
                    Component.translatable("bidding.settings.open_logs"),
                    ModernButton.Variant.NEUTRAL, b -> openLogFolder()));
        }

        // Sticky-Footer (immer sichtbar)
        int fy = py + ph - 24;
        addRenderableWidget(new ModernButton(px + 10, fy, 170, 18,
                Component.translatable("bidding.calibration.button"),
                ModernButton.Variant.WARNING,
                b -> McCompat.setScreen(minecraft, new CalibrationScreen(this)))
                .tooltip(Component.translatable("bidding.calibration.button.tooltip")));

        // Right-aligned 10 pixels from the panel edge; clicking it closes the screen through
        // onClose.
        addRenderableWidget(new ModernButton(px + pw - 10 - 90, fy, 90, 18,
                Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS, b -> onClose()));
    }

    // ============================================================
    //  Helfer
    // ============================================================

    private static Component menuSizeLabel(String size) {
        // A null size is treated as the default, and matching ignores case. Any unknown name also
        // falls back to the default label.
        return switch (size != null ? size.toUpperCase(Locale.ROOT) : "DEFAULT") {
            case "COMPACT" -> Component.translatable("bidding.settings.menu_size.compact");
            case "LARGE"   -> Component.translatable("bidding.settings.menu_size.large");
            case "XLARGE"  -> Component.translatable("bidding.settings.menu_size.xlarge");
            default        -> Component.translatable("bidding.settings.menu_size.default");
        };
    }

    /**
     * Checks the presets in order, and any value within 0.2 of one gets its named label. For
     * example, 3.3 is 0.1 from 3.4 and shows "3.4m (Standard)".
     */
    private static Component distanceLabel(float dist) {
        if (Math.abs(dist - 2.2f) < 0.2f) return Component.literal("2.2m (Nah)");
        if (Math.abs(dist - 2.8f) < 0.2f) return Component.literal("2.8m (Kompakt)");
        if (Math.abs(dist - 3.4f) < 0.2f) return Component.literal("3.4m (Standard)");
        if (Math.abs(dist - 4.2f) < 0.2f) return Component.literal("4.2m (Weit)");
        // Values that match no preset show one decimal, for example 3.1, which is about 0.3 from
        // both 2.8 and 3.4, becomes "3.1m".
        return Component.literal(String.format(Locale.ROOT, "%.1fm", dist));
    }

    private static String obsAddress() {
        return "127.0.0.1:" + ModConfig.get().obsPort + "/overlay";
    }

    private void copyObsLink() {
        // Called before the running check so the check sees the server state after the current
        // config has been applied.
        ObsOverlayServer.applyConfig();
        if (!ObsOverlayServer.running()) {
            // A FAILED status gets its own short error. In every other not-running case the user
            // is told to turn the overlay on first.
            toastError(Component.translatable(ObsOverlayServer.status() == ObsOverlayServer.Status.FAILED
                    ? "bidding.obs.failed_short" : "bidding.obs.enable_first"));
            return;
        }
        // Copies the URL the running server reports, not the address built from the config.
        minecraft.keyboardHandler.setClipboard(ObsOverlayServer.url());
        toastSuccess(Component.translatable("bidding.obs.copied"));
    }

    private void openLogFolder() {
        // Only RuntimeException is turned into an error toast; other throwables are passed on to
        // the caller.
        try {
            McCompat.openPath(AuditLog.file().getParent());
        } catch (RuntimeException e) {
            toastError(Component.translatable("bidding.settings.open_logs.failed"));
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Drawing order matters: panel, title, plaque and card come first, so the widgets and the
        // toast drawn after them appear on top.
        ModConfig c = ModConfig.get();
        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("⚙ ").append(Component.translatable("bidding.settings.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Einheitliche Kartenfläche unter den Tabs für die Optionen.
        UiDraw.card(g, px + 10, cardTop, pw - 20, cardBottom - cardTop, c.accent());

        // Only on the Show tab, the URL line is drawn 34 pixels into the card, between the overlay
        // toggle and the copy button. It uses the success color while the server runs and a fixed
        // grey otherwise.
        if (activeTab == 2) {
            String url = ObsOverlayServer.running() ? ObsOverlayServer.url() : "http://" + obsAddress();
            int statusColor = ObsOverlayServer.running() ? c.success() : 0xFF94A3B8;
            UiDraw.scaled(g, font, Component.literal("URL: " + url), px + 16, cardTop + 34, 0.75f, statusColor);
        }

        renderWidgets(g, mouseX, mouseY, delta);
        // The toast is centred horizontally and sits 46 pixels above the panel bottom, above the
        // footer buttons.
        drawToast(g, px + pw / 2, py + ph - 46);
    }
}
