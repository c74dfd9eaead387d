/*
 * Lets the user set up nine auction slots, one selected at a time, each with an item set of up to
 * four squares plus worth, minimum bid, duration and mode, and start or control auctions from
 * them. init derives all layout coordinates from the panel rectangle and builds every widget from
 * the AuctionManager's selected slot; most actions then call rebuildWidgets, which clears the
 * widgets and runs init again, so the widgets always reflect current slot and manager state.
 * renderContent draws everything that is not a widget (cards, item squares, inventory or search
 * grid, previews, slot tab overlays) from the same coordinates that mouseClicked and mouseScrolled
 * hit-test. Items come from the main hand, the player inventory or a searchable catalog cached in
 * a static field. Slot settings are persisted through SlotStorage.save when an auction or playlist
 * starts and when the screen is removed.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionSlot;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.config.SlotStorage;
import de.dormefen.bidding.gui.widget.GlassEditBox;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.gui.widget.ModernButton.Variant;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.ItemShowcase;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;
import de.dormefen.bidding.util.Plural;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Haupt-Einrichtungsscreen. Verwaltet <b>neun unabhängige Slots</b>.
 * Jeder Slot enthält einen Satz aus bis zu vier Items sowie Worth, Min-Bid,
 * Laufzeit und Kaufmodus. Die linke Karte zeigt nur den gerade gewählten Slot.
 */
public final class AuctionSetupScreen extends BiddingScreen {
    /**
     * Side length in pixels of one inventory or search grid cell; cells are drawn and hit-tested
     * at CELL - 1, so neighbouring cells keep a one-pixel gap.
     */
    private static final int CELL = 18;
    /**
     * Side length of each item-set square; the four squares start 25 pixels apart, so together
     * they span 3 * 25 + 22 = 97 pixels, the width of the sold overlay in renderContent.
     */
    private static final int BOX = 22;
    /**
     * Horizontal distance between slot tabs: tab i starts at px + 12 + i * 24 and is 21 pixels
     * wide, and the status text begins after the ninth tab at px + 12 + 9 * 24 + 4.
     */
    private static final int TAB_STEP = 24;
    /** Das Inventar hat genau neun Spalten. */
    private static final int GRID_COLUMNS = 9;
    /**
     * Preset durations in seconds, one button each; refreshDurationButtons pairs button i with
     * DURATIONS[i], so this order must match the order in which init adds the buttons.
     */
    private static final int[] DURATIONS = {30, 45, 60, 120, 300, 600};
    /**
     * Vertical spacing of the duration buttons (15 pixels high plus a 3-pixel gap), also used to
     * place the current-duration line under the last preset.
     */
    private static final int DURATION_STEP = 18;
    private static final int SLOT_TAB_H = 18;

    /** Gecachter Item-Katalog (Suche) – einmal aus dem Creative-Tab, nicht pro Frame. */
    private static List<ItemStack> catalog;

    /**
     * Setzt den Suchkatalog zurück. Der Katalog hängt an welt-bezogenen
     * {@code enabledFeatures}/Registry-Daten und wird beim nächsten Zugriff neu aufgebaut.
     */
    public static void invalidateCatalog() {
        // The field is static, so clearing it affects every instance of this screen; catalog()
        // builds a fresh list on the next search.
        catalog = null;
    }

    /**
     * Index 0..3 of the selected item-set square; the constructor and init clamp it to that range,
     * and selectSlot resets it to 0.
     */
    private int selectedBox = 0;
    /**
     * Only read by init, so it survives rebuildWidgets; setPickerMode relies on that to rebuild
     * with the other picker shown.
     */
    private boolean searchMode = false;
    /**
     * inventoryScroll() turns -1, or any offset out of range for the current row count, into the
     * bottom-most offset before it is used.
     */
    private int inventoryScroll = -1; // -1 = immer unten (Standard)
    /**
     * Offset in result rows; reset to 0 whenever the query or picker mode changes and clamped to
     * the valid range in drawSearchGrid.
     */
    private int searchScroll = 0;
    /**
     * Kept across rebuilds so init can put the same text back into the newly created search box.
     */
    private String searchQuery = "";
    private List<ItemStack> searchResults = List.of();

    private EditBox worthBox;
    private EditBox minBidBox;
    private EditBox secondsBox;
    private EditBox searchBox;

    /**
     * Layout coordinates computed in init and read by rendering and click handling; mouse y values
     * are shifted by openOffsetY before they are compared with them.
     */
    private int lx, lw, rx, rw, tabsY, cardTop, cardBottom, boxesY, pickerTabsY, areaY, areaH, gridY, gridRows, paramY, paramStep, previewY;
    /**
     * wideRight means parameters and durations fit side by side; durationTab selects the duration
     * tab in the narrow layout and is forced to false in the wide one.
     */
    private boolean wideRight, durationTab;
    private int paramW, durX, durW, durY, rightTabsY;
    /**
     * Auction state at the last init; tick compares it with the live state to decide when to
     * rebuild.
     */
    private AuctionState lastState;
    /**
     * Kept so renderContent can update its label every frame, since the cooldown text changes
     * without any rebuild.
     */
    private ModernButton advertiseButton;
    /**
     * Set by init when the full footer labels do not fit; renderContent then keeps using the short
     * advertise label.
     */
    private boolean compactFooter;

    /**
     * Built in DURATIONS order, so entry i belongs to preset DURATIONS[i].
     */
    private final List<ModernButton> durationButtons = new ArrayList<>();
    /**
     * Slot tab buttons in slot order; drawSlotTabs updates the tooltip of tab i from manager slot
     * i.
     */
    private final List<ModernButton> slotTabs = new ArrayList<>();
    /** Signatur des letzten Slot-Tooltips pro Reiter – Tooltip-Komponenten nur bei Änderung neu bauen. */
    private final String[] slotTabSignatures = new String[9];
    // Geglättete Reiter-Markierungen (schieben zu Auswahl/Breite statt zu springen).
    private final Anim.Smooth pickMarkX = new Anim.Smooth(), pickMarkW = new Anim.Smooth();
    /**
     * Marker animation for the parameter/duration tabs, used only in the narrow layout.
     */
    private final Anim.Smooth rightMarkX = new Anim.Smooth(), rightMarkW = new Anim.Smooth();
    /** Parameter + Modus-Button, die nur im Parametern-Reiter (bzw. ganz rechts breit) sichtbar sind. */
    private final List<AbstractWidget> paramWidgets = new ArrayList<>();

    /**
     * Opens on the slot the manager already has selected, with the first item square chosen.
     */
    public AuctionSetupScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.setup.title"), parent);
    }

    public AuctionSetupScreen(@Nullable Screen parent, int selectedBox) {
        this(parent);
        // Clamped to the four square indices; 7 becomes 3 and -2 becomes 0.
        this.selectedBox = Math.max(0, Math.min(3, selectedBox));
    }

    /**
     * Looked up on every call instead of being cached, so code running after selectSlot sees the
     * new selection.
     */
    private static AuctionManager manager() {
        return AuctionManager.get();
    }

    /**
     * Widget callbacks call slot() when clicked rather than capturing the slot from init, so they
     * always act on the currently selected slot.
     */
    private static AuctionSlot slot() {
        return manager().selectedSlot();
    }

    /**
     * Runs on open and on every rebuildWidgets; widget lists and tooltip signatures are cleared
     * first so nothing from the previous layout survives, while selectedBox, searchMode,
     * searchQuery and the scroll offsets are kept so the view looks the same after a rebuild.
     */
    @Override
    protected void init() {
        SlotStorage.resolvePending();
        // All later coordinates are offsets from px, py, pw and ph, so the panel rectangle must be
        // laid out before anything else.
        layoutPanel(620, 320);
        AuctionManager manager = manager();
        AuctionSlot slot = slot();
        selectedBox = Math.max(0, Math.min(3, selectedBox));
        // Recorded after the slot and manager are read so tick triggers the next rebuild only on a
        // later state change.
        lastState = manager.state();
        durationButtons.clear();
        paramWidgets.clear();
        slotTabs.clear();
        // New tab buttons have no tooltip yet, so clearing the cached signatures forces
        // updateSlotTooltip to build one for each.
        Arrays.fill(slotTabSignatures, null);

        // Zwei-Spalten-Layout innerhalb der Karten.
        lw = 176;
        // Left column sits 7 pixels inside the left card, which renderContent draws from px + 10
        // with width lw + 6 = 182.
        lx = px + 17;
        // rx works out to px + 201; the right card is drawn from rx - 7 = px + 194, just after the
        // left card ends at px + 192.
        rx = px + 10 + lw + 8 + 7;
        // The right column keeps 17 pixels to the panel's right edge; a pw of 620 would give rw =
        // 402.
        rw = px + pw - 17 - rx;
        int tabW = 21;
        tabsY = py + 27;
        cardTop = py + 47;
        cardBottom = py + ph - 30;
        boxesY = cardTop + 15;             // "ITEM SET" + vier Quadrate + shared -/+ -button
        pickerTabsY = cardTop + 69;        // Wahl-Reiter direkt über dem aktiven Bereich
        areaY = cardTop + 85;              // Bereich unter den Reitern
        areaH = cardBottom - 5 - areaY;
        // Duration column width is 30 percent of rw clamped to 96..120; rw 402 gives 121, clamped
        // to 120.
        int durationW = Math.max(96, Math.min(120, Math.round(rw * 0.3f)));
        // The wide layout needs at least 204 pixels for the parameters; rw 402 leaves 402 - 120 -
        // 8 = 274, while rw 307 leaves only 307 - 96 - 8 = 203 and falls back to tabs.
        wideRight = rw - durationW - 8 >= 204;
        // The tab choice only exists in the narrow layout, so the wide layout clears it and both
        // groups show.
        if (wideRight) {
            durationTab = false;
        }
        // In the narrow layout parameters and durations share the whole column and are shown one
        // at a time.
        paramW = wideRight ? rw - durationW - 8 : rw;
        durW = wideRight ? durationW : Math.min(rw, 150);
        durX = wideRight ? rx + paramW + 8 : rx;
        // Row of the parameter/duration tabs, drawn and clicked only in the narrow layout.
        rightTabsY = cardTop + 3;
        paramStep = wideRight ? 21 : 20;   // schmale Spalte etwas enger, damit alles nutzbar bleibt
        // The narrow layout starts the parameters 4 pixels lower to leave room under the tab row
        // at cardTop + 3.
        paramY = wideRight ? cardTop + 15 : cardTop + 19;
        int durationY = cardTop + 15;
        // Narrow durations start 10 pixels below paramY, leaving space for the section label drawn
        // at durY - 10.
        durY = wideRight ? durationY : (paramY + 10);
        // Vorschau liegt immer im Parametern-Reiter-Bereich unter tatsächlich belegter Parameterhöhe.
        previewY = paramY + 3 * paramStep + (wideRight ? 26 : 23);

        // Neun Slot-Reiter; der gewählte ist hervorgehoben.
        for (int i = 0; i < 9; i++) {
            final int index = i;
            // Each callback captures its own copy of the index; the button labels stay empty
            // because drawSlotTabs paints the number and an item preview over them.
            slotTabs.add(addRenderableWidget(new ModernButton(px + 12 + i * TAB_STEP, tabsY, tabW, SLOT_TAB_H,
                    Component.empty(), i == manager.selectedSlotIndex() ? Variant.PRIMARY : Variant.NEUTRAL,
                    b -> selectSlot(index))));
        }

        // Items-Bereich: vier Quadrate, eine gemeinsame Mengenanzeige und -steuerung sowie Löschen.
        int ax = lx + 100 + 2;
        // Shift changes the amount by 10 instead of 1; changeAmount refuses when the selected
        // square is empty.
        addRenderableWidget(new ModernButton(ax, boxesY, 13, 12, Component.literal("−"),
                Variant.NEUTRAL, b -> changeAmount(b.shiftHeld() ? -10 : -1))
                .tooltip(Component.translatable("bidding.setup.amount.tooltip")));
        addRenderableWidget(new ModernButton(lx + 162 - 13, boxesY, 13, 12, Component.literal("+"),
                Variant.NEUTRAL, b -> changeAmount(b.shiftHeld() ? 10 : 1))
                .tooltip(Component.translatable("bidding.setup.amount.tooltip")));
        // The clear button spans from ax to lx + 162, 60 pixels, under the minus and plus buttons,
        // and empties only the selected square.
        addRenderableWidget(new ModernButton(ax, boxesY + 14, lx + 162 - ax, 10,
                Component.translatable("bidding.setup.clear"), Variant.NEUTRAL, b -> {
                    slot().clearItem(selectedBox);
                    toastSuccess(Component.translatable("bidding.setup.cleared"));
                }));
        // Copies the main-hand stack into the selected square through putItem.
        addRenderableWidget(new ModernButton(lx, cardTop + 52, 162, 13,
                Component.translatable("bidding.setup.from_hand"), Variant.PRIMARY, b -> takeFromMainHand()));

        // The search box is always created and added but only visible in search mode, so its text
        // is restored from searchQuery on each rebuild.
        searchBox = new GlassEditBox(font, lx, areaY - 1, 162, 14, Component.translatable("bidding.setup.search.hint"))
                .hint(Component.literal("⌕ ").append(Component.translatable("bidding.setup.search.hint")));
        searchBox.setMaxLength(48);
        searchBox.setValue(searchQuery);
        // Every edit stores the query, jumps back to the first result row and filters the catalog
        // again.
        searchBox.setResponder(text -> {
            searchQuery = text;
            searchScroll = 0;
            refreshSearch();
        });
        searchBox.visible = searchMode;
        addRenderableWidget(searchBox);

        // In search mode the grid starts 15 pixels lower, below the search box at areaY - 1.
        gridY = searchMode ? areaY + 15 : areaY;
        // Rows of 18 pixels that fit between gridY and cardBottom - 5, at least one; 100 pixels
        // give 5 rows.
        gridRows = Math.max(1, (cardBottom - 5 - gridY) / CELL);
        // Filtering again here makes the results match the restored query after a rebuild.
        if (searchMode) {
            refreshSearch();
        }

        // Parameter & Dauer: breit → zweispaltig; schmal → Reiter (ein Platz für Auktionsparameter oder Dauerwahl).
        int boxW = Math.min(92, Math.max(56, paramW - 82 - 74));
        int boxX = rx + 82;
        // A worth of 0 shows as an empty field and an empty field stores 0; any other text is
        // stored only when NumberParser.parseAmount returns 0 or more, so a negative result counts
        // as invalid and leaves the slot unchanged.
        worthBox = addParamBox(boxX, paramY, boxW, slot.worth() > 0 ? Money.input(slot.worth()) : "",
                Component.translatable("bidding.setup.worth.hint"), s -> s.isBlank() || NumberParser.parseAmount(s) >= 0,
                value -> {
                    long parsedWorth = value.isBlank() ? 0 : NumberParser.parseAmount(value);
                    if (parsedWorth >= 0) {
                        slot().setWorth(parsedWorth);
                    }
                });
        // Minimum bid has no blank case: the field starts with a formatted amount and its value is
        // stored only when parsing yields 0 or more.
        minBidBox = addParamBox(boxX, paramY + paramStep, boxW, Money.input(slot.minBid()), Component.literal("150k"),
                s -> NumberParser.parseAmount(s) >= 0,
                value -> {
                    long parsedMinimum = NumberParser.parseAmount(value);
                    if (parsedMinimum >= 0) {
                        slot().setMinBid(parsedMinimum);
                    }
                });
        // Seconds must parse to a positive value; zero or negative results are rejected by the
        // validator and not stored.
        secondsBox = addParamBox(boxX, paramY + 2 * paramStep, boxW, String.valueOf(slot.seconds()),
                Component.literal("120"), s -> NumberParser.parseSeconds(s) > 0,
                value -> {
                    int parsedSeconds = NumberParser.parseSeconds(value);
                    if (parsedSeconds > 0) {
                        slot().setSeconds(parsedSeconds);
                    }
                    // Runs even when the input is invalid, so the preset buttons always reflect
                    // the seconds stored in the slot.
                    refreshDurationButtons();
                });
        // The mode button cycles the slot's mode and relabels itself; being in paramWidgets, it
        // hides together with the fields when the narrow duration tab is active.
        paramWidgets.add(addRenderableWidget(new ModernButton(boxX, paramY + 3 * paramStep, Math.min(paramW - 82, 170), 15,
                slot.mode().displayName(), Variant.SELECTED, b -> {
                    AuctionSlot currentSlot = slot();
                    currentSlot.setMode(currentSlot.mode().next());
                    b.setMessage(currentSlot.mode().displayName());
                }).tooltip(Component.translatable("bidding.setup.mode.tooltip"))));

        // Feste 18-Pixel-Rasterzeilen für die Dauerwahl.
        for (int seconds : DURATIONS) {
            // Each button goes below the ones already added: 30 s at durY, 45 s at durY + 18, up
            // to 600 s at durY + 90.
            int buttonY = durY + durationButtons.size() * DURATION_STEP;
            durationButtons.add(addRenderableWidget(new ModernButton(durX, buttonY, durW, 15, durationLabel(seconds, false),
                    Variant.NEUTRAL, b -> chooseDuration(seconds))));
        }
        // Marks the preset equal to the slot's current seconds, if any.
        refreshDurationButtons();
        // Visibility can only be applied once every parameter and duration widget exists.
        applyRightTab();

        // Kopfleiste: Icon-Buttons, von rechts nach links angeordnet.
        int headerX = px + pw - 10 - plaqueWidth() - 4;
        // Header buttons are placed from right to left; each call returns the right edge for the
        // next one.
        headerX = headerButton(headerX, Component.literal("⚙"), "bidding.settings.title", Variant.NEUTRAL,
                () -> minecraft.gui.setScreen(new BiddingSettingsScreen(this)));
        headerX = headerButton(headerX, Component.literal("★"), "bidding.show.button.tooltip", Variant.NEUTRAL,
                () -> minecraft.gui.setScreen(new LiveShowScreen(this)));
        headerX = headerButton(headerX, Component.literal("📡"), "bidding.calibration.screen_title", Variant.NEUTRAL,
                () -> minecraft.gui.setScreen(new CalibrationScreen(this)));
        headerX = headerButton(headerX, Component.literal("☰"), "bidding.history.button", Variant.NEUTRAL,
                () -> minecraft.gui.setScreen(new AuctionHistoryScreen(this)));
        headerX = headerButton(headerX, Component.literal("HUD"), "bidding.setup.hud_editor", Variant.NEUTRAL,
                () -> minecraft.gui.setScreen(new HudEditorScreen(this)));

        // Zurück zum Live-Screen, solange eine Auktion existiert und nicht im Leerlauf ist.
        boolean hasLiveAuction = manager.auction() != null && manager.state() != AuctionState.IDLE;
        // The live shortcut goes furthest left and exists only while an auction exists in a
        // non-idle state.
        if (hasLiveAuction) {
            headerButton(headerX, Component.literal("▶ Live"), "bidding.setup.open_live", Variant.PRIMARY,
                    () -> minecraft.gui.setScreen(new AuctionLiveScreen(null)));
        }

        // Footer buttons are created with x and width 0 and placed further down once their widths
        // are known.
        int footerY = py + ph - 24;
        boolean running = manager.state() == AuctionState.RUNNING;
        ModernButton start = new ModernButton(0, footerY, 0, 18,
                Component.literal("▶ ").append(Component.translatable("bidding.setup.start")),
                Variant.SUCCESS, b -> startAuction());
        // Starting while an auction is running requires a confirmation click.
        if (running) {
            start.confirm(Component.translatable("bidding.setup.start_confirm"));
        }
        // Cancelling is possible only for a non-idle auction and always asks for confirmation.
        ModernButton cancel = new ModernButton(0, footerY, 0, 18,
                Component.literal("✖ ").append(Component.translatable("bidding.setup.cancel_auction")),
                Variant.DANGER, b -> cancelAuction())
                .confirm(Component.translatable("bidding.button.confirm"))
                .tooltip(Component.translatable("bidding.setup.cancel_auction.tooltip"))
                .enabled(hasLiveAuction);
        // Advertising is enabled only while an auction is running.
        advertiseButton = new ModernButton(0, footerY, 0, 18, advertiseLabel(),
                Variant.PRIMARY, b -> advertise())
                .tooltip(advertiseTooltip())
                .enabled(running);
        // Auto-Playlist: starten oder die laufende stoppen.
        AuctionPlaylist playlist = AuctionPlaylist.get();
        // The button is chosen by whether a playlist is active at build time; a successful stop
        // rebuilds so the start variant replaces it, and the start variant is disabled while a
        // single auction runs.
        ModernButton playlistButton = playlist.active()
                ? new ModernButton(0, footerY, 0, 18,
                Component.literal("■ ").append(Component.translatable("bidding.playlist.stop_short", playlist.started(), playlist.total())),
                Variant.WARNING, b -> {
            if (playlist.stop()) {
                toastSuccess(Component.translatable("bidding.playlist.stopped"));
                rebuildWidgets();
            }
        }).confirm(Component.translatable("bidding.button.confirm"))
                .tooltip(Component.translatable("bidding.playlist.stop.tooltip"))
                : new ModernButton(0, footerY, 0, 18,
                Component.literal("▶▶ ").append(Component.translatable("bidding.playlist.start")),
                Variant.SUCCESS, b -> startPlaylist())
                .tooltip(Component.translatable("bidding.playlist.start.tooltip",
                        NumberParser.formatClock(ModConfig.get().playlistPauseSeconds)))
                .enabled(!running);  // Listenlauf und Einzelauktion schließen sich aus
        // Footer-Aktionen in fester Reihenfolge; bei Platzmangel Kurzbeschriftungen.
        List<ModernButton> footerActions = List.of(start, playlistButton, cancel, advertiseButton);
        int closeW = 64;
        int footerGap = 5;
        int[] footerWidths = new int[footerActions.size()];
        int footerWanted = 0;
        for (int i = 0; i < footerActions.size(); i++) {
            // Wanted width is the label width plus 18 pixels of padding.
            footerWidths[i] = font.width(footerActions.get(i).getMessage()) + 18;
            footerWanted += footerWidths[i];
        }
        // Room for the four actions after 24 pixels of margins, the 64-pixel close button, the gap
        // before it and three gaps between actions: pw - 108, e.g. 512 for a pw of 620.
        int footerAvailable = pw - 24 - closeW - footerGap - footerGap * (footerActions.size() - 1);
        // Too little room switches start, cancel and advertise to short labels and measures again;
        // the playlist label stays as it is.
        compactFooter = footerWanted > footerAvailable;
        if (compactFooter) {
            start.setMessage(Component.literal("▶ ").append(Component.translatable("bidding.setup.start.short")));
            start.tooltip(Component.translatable("bidding.setup.start"));
            cancel.setMessage(Component.literal("✖ ").append(Component.translatable("bidding.setup.cancel_auction.short")));
            advertiseButton.setMessage(shortAdvertiseLabel());
            footerWanted = 0;
            for (int i = 0; i < footerActions.size(); i++) {
                footerWidths[i] = font.width(footerActions.get(i).getMessage()) + 18;
                footerWanted += footerWidths[i];
            }
        }
        // One scale for all four actions, capped at 1.4: 512 available for 400 wanted gives 1.28,
        // while 600 wanted gives about 0.85 and shrinks them.
        float footerScale = Math.min(1.4f, (float) footerAvailable / Math.max(1, footerWanted));
        int fx = px + 12;
        for (int i = 0; i < footerActions.size(); i++) {
            // No action button drops below 24 pixels, whatever the scale.
            int width = Math.max(24, Math.round(footerWidths[i] * footerScale));
            ModernButton action = footerActions.get(i);
            action.setX(fx);
            action.setWidth(width);
            addRenderableWidget(action);
            fx += width + footerGap;
        }
        // Close sits flush with the right margin, so the actions fill the space to its left.
        addRenderableWidget(new ModernButton(px + pw - 12 - closeW, footerY, closeW, 18,
                Component.translatable("bidding.button.close"), Variant.NEUTRAL, b -> onClose()));
    }

    /** Kurze Ankündigungsbeschriftung für enge Auflösungen; während eines Cooldowns die Restsekunden. */
    private static Component shortAdvertiseLabel() {
        // The remaining cooldown in milliseconds is rounded up to whole seconds: 1500 shows "2s"
        // and 1 shows "1s".
        long cooldown = AuctionManager.get().advertiseCooldownMs();
        // Outside a cooldown only the icon depends on ghostMode; the text is the same.
        if (cooldown > 0L) {
            return Component.literal("✉ " + ((cooldown + 999L) / 1000L) + "s");
        }
        return Component.literal(ModConfig.get().ghostMode ? "✖ " : "✉ ")
                .append(Component.translatable("bidding.live.advertise.short"));
    }

    /** Kopfleisten-Knopf rechts ausgerichtet; gibt die nächste (weiter links liegende) Position zurück. */
    private int headerButton(int rightX, Component label, String tooltipKey, Variant variant, Runnable action) {
        // Width is the label width plus 10; a 20-pixel label gives a 30-pixel button at rightX -
        // 30, and the next button ends 3 pixels further left.
        int width = font.width(label) + 10;
        addRenderableWidget(new ModernButton(rightX - width, py + 7, width, 14, label, variant, b -> action.run())
                .tooltip(Component.translatable(tooltipKey)));
        return rightX - width - 3;
    }

    /**
     * Multiples of 60 use the minutes key, so 60 gives 1, 120 gives 2 and 600 gives 10, while 30
     * and 45 stay in seconds.
     */
    private static Component durationLabel(int seconds, boolean selected) {
        // Minuten-/Sekundenvariante gehören zur plural-sicheren Duration-Familie.
        Component text = seconds % 60 == 0
                ? Plural.of("bidding.setup.duration.minutes", seconds / 60)
                : Plural.of("bidding.setup.duration.seconds", seconds);
        return selected ? Component.literal("✔ ").append(text) : text;
    }

    /**
     * Both the slot and the seconds field are set so the stored value and the field text agree.
     */
    private void chooseDuration(int seconds) {
        slot().setSeconds(seconds);
        secondsBox.setValue(String.valueOf(seconds));
        refreshDurationButtons();
    }

    /**
     * A preset counts as selected only on an exact match, so a custom 90 seconds marks none of
     * them.
     */
    private void refreshDurationButtons() {
        int currentSeconds = slot().seconds();
        for (int i = 0; i < durationButtons.size(); i++) {
            boolean selected = DURATIONS[i] == currentSeconds;
            ModernButton button = durationButtons.get(i);
            button.setVariant(selected ? Variant.PRIMARY : Variant.NEUTRAL);
            button.setMessage(durationLabel(DURATIONS[i], selected));
        }
    }

    /** Zeigt im Parametern-Reiter die Auktionsparameter, ansonsten die Dauerwahl; breit beides. */
    private void applyRightTab() {
        // The wide layout shows both groups; the narrow layout shows exactly one of them.
        boolean showParams = wideRight || !durationTab;
        boolean showDurations = wideRight || durationTab;
        for (AbstractWidget widget : paramWidgets) {
            widget.visible = showParams;
        }
        for (ModernButton button : durationButtons) {
            button.visible = showDurations;
        }
        // Fokussiertes, nun ausgeblendetes Feld sauber abwählen.
        if (!showParams && getFocused() instanceof EditBox focused && paramWidgets.contains(focused)) {
            setFocused(null);
        }
    }

    /**
     * Clicking the already active tab does nothing, so the click sound plays only on a real
     * switch.
     */
    private void setRightTab(boolean durations) {
        if (durationTab == durations) {
            return;
        }
        durationTab = durations;
        applyRightTab();
        AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
    }

    /** Startet die AutoPlaylist und öffnet bei Erfolg sofort den Live-Screen. */
    private void startPlaylist() {
        // Slot-Inhalte sofort speichern – falls die Einrichtung gleich schließt.
        SlotStorage.save();
        // A result above 0 opens the live screen; 0 or less is reported as an empty playlist.
        if (BiddingModClient.startPlaylist(manager().selectedSlotIndex()) > 0) {
            minecraft.gui.setScreen(new AuctionLiveScreen(null));
        } else {
            toastError(Component.translatable("bidding.playlist.empty"));
        }
    }

    /** Bricht die aktuelle Auktion ab und baut den Screen neu auf. */
    private void cancelAuction() {
        // The rebuild happens only on success and re-evaluates which footer buttons are enabled
        // for the new state.
        if (manager().cancel()) {
            toastSuccess(Component.translatable("bidding.command.cancelled"));
            rebuildWidgets();
        }
    }

    /**
     * Each field joins paramWidgets so applyRightTab can hide it; text is limited to 24
     * characters, the validator goes to GlassEditBox and the responder stores accepted values.
     */
    private EditBox addParamBox(int x, int y, int width, String value, Component hint,
                                Predicate<String> validator, Consumer<String> responder) {
        GlassEditBox box = new GlassEditBox(font, x, y, width, 16, hint).hint(hint).validator(validator);
        box.setMaxLength(24);
        box.setValue(value);
        box.setResponder(responder);
        paramWidgets.add(box);
        return addRenderableWidget(box);
    }

    @Override
    public void tick() {
        // init stores the new state in lastState, so each state change causes one rebuild rather
        // than one per tick.
        if (manager().state() != lastState) {
            rebuildWidgets();  // Start/Cancel/Ausverkauf-Reset → Schutzlogik neu auswerten
        }
    }

    /**
     * Saving here covers every way of leaving the screen, including opening another screen from
     * the header.
     */
    @Override
    public void removed() {
        // Slot-Einstellungen speichern, auch wenn der Screen ohne onClose() entfernt wird.
        SlotStorage.save();
    }

    // ---- Suchkatalog (über den vanilla-Suchindex, alle Mod-Items inklusive) ----

    private List<ItemStack> catalog() {
        // Built lazily on the first search and again whenever the cached list is null or empty;
        // entries are copies of the creative search tab's non-empty display items.
        if (catalog == null || catalog.isEmpty()) {
            List<ItemStack> collected = new ArrayList<>();
            ClientLevel level = minecraft.level;
            // Any runtime exception while building the creative tabs is logged and the registry
            // fallback below is used instead.
            try {
                if (level != null) {
                    // The tab contents are rebuilt for the level's enabled features and registries
                    // before the search tab is read; without a level nothing is collected here.
                    CreativeModeTabs.tryRebuildTabContents(level.enabledFeatures(), false, level.registryAccess());
                    for (ItemStack stack : CreativeModeTabs.searchTab().getDisplayItems()) {
                        if (!stack.isEmpty()) {
                            collected.add(stack.copy());
                        }
                    }
                }
            } catch (RuntimeException ex) {
                BiddingModClient.LOGGER.warn("[Bidding] Creative-Katalog nicht verfügbar – nutze Item-Registry.", ex);
            }
            // The fallback lists every registered item except air, as a default stack each.
            if (collected.isEmpty()) {
                // Fallback: die Registry selbst durchsuchen.
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item != Items.AIR) {
                        collected.add(new ItemStack(item));
                    }
                }
            }
            // Stored in the static field, so later screens reuse the list until invalidateCatalog
            // clears it.
            catalog = collected;
        }
        return catalog;
    }

    private void refreshSearch() {
        // The query is trimmed and lowercased with the root locale; an empty query keeps the whole
        // catalog.
        String query = searchQuery.trim().toLowerCase(Locale.ROOT);
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : catalog()) {
            if (query.isEmpty() || matches(stack, query)) {
                result.add(stack);
            }
        }
        searchResults = result;
    }

    private static boolean matches(ItemStack stack, String query) {
        try {
            // The lowercased display name is checked first, so "sword" finds every item whose name
            // contains it.
            if (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Otherwise the registry path is checked with spaces turned into underscores, so
            // "diamond sword" finds the path "diamond_sword" whatever the display language.
            return key.getPath().contains(query.replace(' ', '_'));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // ---- Aktionen ----

    private void selectSlot(int index) {
        // A rebuild is needed because tab variants, field values and the mode label come from the
        // selected slot in init; the item square returns to 0.
        manager().selectSlot(index);
        selectedBox = 0;
        rebuildWidgets();
    }

    /**
     * Choosing the current mode again does nothing and causes no rebuild.
     */
    private void setPickerMode(boolean search) {
        if (searchMode == search) {
            return;
        }
        // The rebuild recreates searchBox, so focus can only be given after it.
        searchMode = search;
        searchScroll = 0;
        rebuildWidgets();
        if (search) {
            setFocused(searchBox);
        }
    }

    private void changeAmount(int delta) {
        // Amounts are only changed on a filled square; an empty one gives an error toast.
        if (slot().item(selectedBox) == null) {
            toastError(Component.translatable("bidding.setup.no_item_selected"));
            return;
        }
        slot().changeAmount(selectedBox, delta);
    }

    private void takeFromMainHand() {
        // Without a player the hand counts as empty.
        ItemStack hand = minecraft.player != null ? minecraft.player.getMainHandItem() : ItemStack.EMPTY;
        if (hand == null || hand.isEmpty()) {
            toastError(Component.translatable("bidding.setup.hand_empty"));
            return;
        }
        // A main-hand item always goes into the selected square, never the first free one.
        putItem(hand, false);
    }

    /**
     * Übernimmt einen Stack in den Auktionsslot (Anzahl in den Satz). Mit {@code addToSet} wandert er
     * in den ersten freien Platz statt in den ausgewählten.
     */
    private void putItem(ItemStack stack, boolean addToSet) {
        AuctionSlot slot = slot();
        // A slot marked as consumed is cleared before the new item is placed.
        if (slot.isConsumed()) {
            slot.clearIfConsumed();
        }
        // Without addToSet, or when firstFreeIndex finds no free square (below 0), the selected
        // square is overwritten.
        int target = selectedBox;
        if (addToSet) {
            int free = slot.firstFreeIndex();
            if (free >= 0) {
                target = free;
            }
        }
        // The item is stored with SlotStorage's current registries, and the selection then follows
        // the target so the amount controls act on the new item.
        slot.setItem(target, stack, SlotStorage.currentRegistries());
        selectedBox = target;
        toastSuccess(Component.translatable("bidding.setup.item_taken", stack.getHoverName()));
        AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
    }

    /**
     * Mirrors the field validators: blank or non-negative worth, non-negative minimum bid and
     * positive seconds; invalid text is never stored, so starting is refused instead of using
     * older slot values.
     */
    private boolean fieldsValid() {
        boolean worthOk = worthBox.getValue().isBlank() || NumberParser.parseAmount(worthBox.getValue()) >= 0;
        return worthOk && NumberParser.parseAmount(minBidBox.getValue()) >= 0
                && NumberParser.parseSeconds(secondsBox.getValue()) > 0;
    }

    private void startAuction() {
        if (!fieldsValid()) {
            toastError(Component.translatable("bidding.setup.invalid_fields"));
            return;
        }
        AuctionManager manager = manager();
        // NO_ITEMS and INVALID_DURATION give error toasts; STARTED saves the slots and switches to
        // the live screen.
        switch (manager.startFromSlot(manager.selectedSlotIndex())) {
            case NO_ITEMS -> toastError(Component.translatable("bidding.setup.no_items"));
            case INVALID_DURATION -> toastError(Component.translatable("bidding.setup.invalid_fields"));
            case STARTED -> {
                // Konfiguration unmittelbar speichern.
                SlotStorage.save();
                minecraft.gui.setScreen(new AuctionLiveScreen(null));
            }
            // Any other result leaves the screen as it is without a toast.
            default -> {
            }
        }
    }

    // ---- Rendern ----

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Drawing order matters: panel and cards first, then labels and grids, then widgets, then
        // slot tab overlays, toast and item tooltip; the mouse y is shifted by openOffsetY and
        // rounded so hover tests match the click tests in mouseClicked.
        ModConfig c = ModConfig.get();
        AuctionManager manager = manager();
        AuctionSlot slot = slot();
        int my = Math.round(mouseY - openOffsetY());

        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("⚙ ").append(Component.translatable("bidding.setup.title")).withStyle(ChatFormatting.BOLD),
                px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Zwei Bereichskarten: links Items, rechts Parameter und Dauer.
        UiDraw.card(g, px + 10, cardTop, lw + 6, cardBottom - cardTop, c.accent());
        // The right card starts 7 pixels left of rx and ends 10 pixels before the panel's right
        // edge.
        UiDraw.card(g, rx - 7, cardTop, px + pw - 10 - (rx - 7), cardBottom - cardTop, c.accentSecondary());

        // Status des gewählten Slots rechts neben den Reitern.
        int textX = px + 12 + 9 * TAB_STEP + 4;
        // The status text gets whatever width remains right of the nine tabs and is ellipsized to
        // it.
        int textW = px + pw - 12 - textX;
        // Sold takes precedence over ready, and the colour follows the same order (gold, success,
        // muted); slot numbers are shown counting from 1.
        Component status = slot.isConsumed()
                ? Component.translatable("bidding.setup.slot_sold", manager.selectedSlotIndex() + 1)
                : slot.hasItems()
                ? Component.translatable("bidding.setup.slot_ready", manager.selectedSlotIndex() + 1, slot.items().size())
                : Component.translatable("bidding.setup.slot_empty", manager.selectedSlotIndex() + 1);
        g.text(font, UiDraw.ellipsize(font, status, textW),
                textX, tabsY + 5, slot.isConsumed() ? c.gold() : (slot.hasItems() ? c.success() : c.muted()), true);

        // Links: vier Quadrate, eine Mengenanzeige und getrennte Wahl-Reiter.
        sectionLabel(g, Component.translatable("bidding.setup.item_set"), lx, cardTop + 5, c.muted());
        ItemStack hovered = ItemStack.EMPTY;
        for (int i = 0; i < 4; i++) {
            // The last hovered square wins, and a hovered picker cell further down overrides it.
            ItemStack hover = drawSetBox(g, slot, i, lx + i * 25, boxesY, mouseX, my);
            if (!hover.isEmpty()) {
                hovered = hover;
            }
        }
        // The sold overlay covers exactly the four squares, 97 pixels wide.
        if (slot.isConsumed()) {
            int completedW = 97;
            g.fill(lx, boxesY, lx + completedW, boxesY + BOX, 0x90000000);
            UiDraw.centered(g, font, Component.translatable("bidding.setup.sold").withStyle(ChatFormatting.BOLD),
                    lx + completedW / 2, boxesY + 7, c.gold());
        }
        // Mengenanzeige mittig zwischen Minus- und Plus-Knopf.
        int ax = lx + 100 + 2;
        // The amount is centred at lx + 132, midway between the minus button's right edge (lx +
        // 115) and the plus button's left edge (lx + 149).
        SlotItem selectedItem = slot.item(selectedBox);
        Component amountText = Component.literal(selectedItem != null ? "×" + selectedItem.amount() : "–").withStyle(ChatFormatting.BOLD);
        UiDraw.centered(g, font, amountText, (ax + 13 + lx + 162 - 13) / 2, boxesY + 2, selectedItem != null ? c.gold() : c.muted());
        // Without an item in the selected square the line says whether the slot has pending items
        // or nothing is selected.
        Component selectedName = selectedItem != null
                ? selectedItem.stack().getStyledHoverName()
                : Component.translatable(slot.hasPendingItems() ? "bidding.setup.pending_items" : "bidding.setup.no_item_selected");
        UiDraw.marquee(g, font, selectedName, lx, cardTop + 41, 162,
                selectedItem != null ? c.text() : c.muted(), true);

        Component inventoryTab = Component.translatable("bidding.setup.tab.inventory");
        Component searchTab = Component.translatable("bidding.setup.tab.search");
        int inventoryTabW = font.width(inventoryTab) + 12;
        // The marker moves towards the active tab: the inventory tab at lx, or the search tab at
        // lx plus the inventory tab's width plus 3.
        tabMark(g, pickMarkX, pickMarkW, searchMode ? lx + inventoryTabW + 3 : lx,
                searchMode ? font.width(searchTab) + 12 : inventoryTabW, pickerTabsY, 14, c.accent());
        int tabX = lx;
        // pickerTab returns its width so the search tab starts 3 pixels after it, the same
        // geometry mouseClicked tests.
        tabX += pickerTab(g, false, inventoryTab, tabX, mouseX, my) + 3;
        pickerTab(g, true, searchTab, tabX, mouseX, my);
        // Only the active picker is drawn, and a hovered cell there replaces a hovered square.
        ItemStack pickerHovered = searchMode ? drawSearchGrid(g, mouseX, my) : drawInventory(g, mouseX, my);
        if (!pickerHovered.isEmpty()) {
            hovered = pickerHovered;
        }

        // Rechts breit: Parameter links + Dauerwahl rechts; schmal: Reiter zwischen Parametern und Dauer.
        if (wideRight) {
            // The wide layout labels both columns and draws a faint divider from cardTop + 4 to
            // the bottom of the last duration row.
            sectionLabel(g, Component.translatable("bidding.setup.parameters"), rx, cardTop + 5, c.muted());
            sectionLabel(g, Component.translatable("bidding.setup.duration.title"), durX, cardTop + 5, c.muted());
            g.fill(durX - 5, cardTop + 4, durX - 4, durY + DURATIONS.length * DURATION_STEP, 0x18ffffff);
        } else {
            Component parameterTab = Component.translatable("bidding.setup.tab.parameters");
            Component durationTab = Component.translatable("bidding.setup.duration.choose");
            int parameterTabW = font.width(parameterTab) + 12;
            // this.durationTab is the field, because the local Component named durationTab hides
            // it in this block.
            tabMark(g, rightMarkX, rightMarkW, this.durationTab ? rx + parameterTabW + 3 : rx,
                    this.durationTab ? font.width(durationTab) + 12 : parameterTabW, rightTabsY, 14, c.accentSecondary());
            int rightTabX = rx;
            rightTabX += rightTab(g, false, parameterTab, rightTabX, mouseX, my) + 3;
            rightTab(g, true, durationTab, rightTabX, mouseX, my);
        }

        // Labels and previews show under the same condition under which applyRightTab shows the
        // parameter widgets.
        if (wideRight || !durationTab) {
            // Spaltenbündig rechts von den Eingaben: Wertvorschau, keine lange unbeschriftete Eingabezeile.
            int afterW = worthBox.getX() + worthBox.getWidth() + 6;
            // The preview column runs from 6 pixels right of the input to the end of the parameter
            // column.
            int afterX = rx + paramW;
            int infoW = afterX - afterW;
            paramRow(g, "bidding.setup.worth", paramY, afterW, infoW, amountPreview(worthBox.getValue(), true));
            paramRow(g, "bidding.setup.min_bid", paramY + paramStep, afterW, infoW, amountPreview(minBidBox.getValue(), false));
            paramRow(g, "bidding.setup.seconds", paramY + 2 * paramStep, afterW, infoW, secondsPreview(secondsBox.getValue()));
            // Only the label is drawn here; the mode button itself is a widget drawn by
            // renderWidgets.
            g.text(font, Component.translatable("bidding.setup.mode"), rx, paramY + 3 * paramStep + 4, c.text(), true);
            drawSlotPreview(g, slot);
        }

        // Dauerwahl: breit immer sichtbar; schmal als zweiter Reiter mit ausgewähltem Status.
        if (wideRight || durationTab) {
            // In the narrow layout the label goes above the buttons; the wide layout drew its
            // labels earlier.
            if (!wideRight) {
                sectionLabel(g, Component.translatable("bidding.setup.duration.title"), durX, durY - 10, c.muted());
            }
            // The current-duration line goes one pixel under the last preset and only if its
            // 7-pixel height fits above cardBottom - 3.
            int statusY = durY + DURATIONS.length * DURATION_STEP + 1;
            if (statusY + 7 <= cardBottom - 3) {
                Component current = Component.translatable("bidding.setup.duration.current",
                        NumberParser.formatClock(slot.seconds()));
                // Ellipsized at durW / 0.75 because it is drawn at 0.75 scale; durW 120 allows 160
                // unscaled pixels.
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, current, Math.round(durW / 0.75f)), durX, statusY, 0.75f,
                        c.muted(), false);
            }
        }

        if (advertiseButton != null) {
            // Updated every frame so the cooldown seconds count down without a rebuild.
            advertiseButton.setMessage(compactFooter ? shortAdvertiseLabel() : advertiseLabel());
        }

        renderWidgets(g, mouseX, mouseY, delta);

        // Drawn after the widgets so numbers and previews appear on top of the tab buttons.
        drawSlotTabs(g, manager);
        // Toast über dem Footer, mittig in der rechten Spalte.
        drawToast(g, rx + rw / 2, py + ph - 52);

        // The tooltip is placed at the unshifted mouse position, although hover was tested with
        // the shifted y.
        if (!hovered.isEmpty()) {
            g.setTooltipForNextFrame(font, hovered, mouseX, mouseY);
        }
    }

    /**
     * The active tab gets no background of its own, only the animated marker from tabMark; the
     * width is returned so the caller can place the next tab.
     */
    private int pickerTab(GuiGraphicsExtractor g, boolean search, Component label, int x, int mouseX, int mouseY) {
        ModConfig c = ModConfig.get();
        boolean active = searchMode == search;
        int w = font.width(label) + 12;
        int h = 14;
        boolean hovered = UiDraw.inside(mouseX, mouseY, x, pickerTabsY, w, h);
        if (!active) {
            UiDraw.roundRect(g, x, pickerTabsY, w, h, hovered ? 0x25ffffff : 0x12ffffff);
        }
        g.text(font, label, x + 6, pickerTabsY + 3, active ? 0xffffffff : (hovered ? c.text() : c.muted()), false);
        return w;
    }

    /**
     * Same drawing as pickerTab, for the narrow-layout parameter and duration tabs at rightTabsY.
     */
    private int rightTab(GuiGraphicsExtractor g, boolean duration, Component label, int x, int mouseX, int mouseY) {
        ModConfig c = ModConfig.get();
        boolean active = durationTab == duration;
        int w = font.width(label) + 12;
        int h = 14;
        boolean hovered = UiDraw.inside(mouseX, mouseY, x, rightTabsY, w, h);
        if (!active) {
            UiDraw.roundRect(g, x, rightTabsY, w, h, hovered ? 0x25ffffff : 0x12ffffff);
        }
        g.text(font, label, x + 6, rightTabsY + 3, active ? 0xffffffff : (hovered ? c.text() : c.muted()), false);
        return w;
    }

    /**
     * Returns the item's display stack only when the square is both hovered and filled; empty
     * squares show "?" when the slot has pending items and "+" otherwise, and the count is drawn
     * only for amounts above 1.
     */
    private ItemStack drawSetBox(GuiGraphicsExtractor g, AuctionSlot slot, int index, int x, int y, int mouseX, int mouseY) {
        ModConfig c = ModConfig.get();
        boolean selected = index == selectedBox;
        boolean hovered = UiDraw.inside(mouseX, mouseY, x, y, BOX, BOX);

        if (selected) {
            // weicher Leuchtrand als gestaffelter Halo (randlos) statt harter Kastenkante
            UiDraw.glow(g, x, y, BOX, BOX, c.accent(), 72);
        }
        // verglaster Slot: halbtransparenter Grund + Glanzkante oben,
        // im Accent gerahmt wenn gewählt
        UiDraw.roundRect(g, x, y, BOX, BOX, selected ? UiDraw.withAlpha(c.accent(), 0x45)
                : (hovered ? 0x2affffff : 0x55000000));
        g.fill(x + 1, y, x + BOX - 1, y + 1, UiDraw.withAlpha(0xffffff, selected ? 0x50 : 0x1a)); // Glanzkante
        UiDraw.roundOutline(g, x, y, BOX, BOX,
                selected ? c.accent() : (hovered ? 0x70ffffff : 0x30ffffff)); // Accent bei Auswahl, heller bei Hover, sonst dezente Kante

        SlotItem item = slot.item(index);
        if (item != null) {
            g.item(item.stack(), x + 3, y + 3);
            g.itemDecorations(font, item.stack(), x + 3, y + 3, item.amount() > 1 ? String.valueOf(item.amount()) : null);
            return hovered ? item.displayStack() : ItemStack.EMPTY;
        }
        UiDraw.centered(g, font, Component.literal(slot.hasPendingItems() ? "?" : "+"), x + BOX / 2, y + 7, 0x60ffffff);
        return ItemStack.EMPTY;
    }

    /**
     * Cells that cellPosition reports as scrolled out are skipped; the selected hotbar slot gets
     * an outline in the secondary accent.
     */
    private ItemStack drawInventory(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ModConfig c = ModConfig.get();
        Inventory inventory = minecraft.player != null ? minecraft.player.getInventory() : null;
        int selectedHotbarSlot = inventory != null ? inventory.getSelectedSlot() : -1;
        ItemStack hovered = ItemStack.EMPTY;
        // Indices 0..8 are the hotbar and 9..35 the storage rows, matching the mapping in
        // cellPosition.
        for (int index = 0; index < 36; index++) {
            int[] cell = cellPosition(index);
            if (cell == null) {
                continue;
            }
            boolean hover = UiDraw.inside(mouseX, mouseY, cell[0], cell[1], CELL - 1, CELL - 1);
            g.fill(cell[0], cell[1], cell[0] + CELL - 1, cell[1] + CELL - 1,
                    hover ? 0x50ffffff : 0x40000000);
            if (index == selectedHotbarSlot) {
                UiDraw.roundOutline(g, cell[0] - 1, cell[1] - 1, CELL + 1, CELL + 1, c.accentSecondary());
            }
            ItemStack stack = inventory != null ? inventory.getItem(index) : ItemStack.EMPTY;
            if (stack != null && !stack.isEmpty()) {
                g.item(stack, cell[0] + 1, cell[1] + 1);
                g.itemDecorations(font, stack, cell[0] + 1, cell[1] + 1);
                if (hover) {
                    hovered = stack;
                }
            }
        }
        // Scrollleiste nur, wenn nicht alle vier Reihen passen.
        int visible = inventoryRows();
        // With 2 visible rows: track 36 pixels, thumb max(8, 36 * 2 / 4) = 18, and offset 1 of 2
        // puts it at gridY + 18 * 1 / 2 = gridY + 9.
        if (visible < 4) {
            int trackH = visible * CELL;
            int thumbH = Math.max(8, trackH * visible / 4);
            int thumbY = gridY + (trackH - thumbH) * inventoryScroll() / Math.max(1, 4 - visible);
            int scrollX = lx + GRID_COLUMNS * CELL + 2;
            g.fill(scrollX, gridY, scrollX + 1, gridY + trackH, 0x20ffffff);
            g.fill(scrollX, thumbY, scrollX + 1, thumbY + thumbH, UiDraw.withAlpha(c.accent(), 0xc0));
        } else if (gridY + 4 * CELL + 12 <= cardBottom) {
            // Hinweis nur, wenn unter dem Inventar Platz ist.
            List<FormattedCharSequence> lines = font.split(Component.translatable("bidding.setup.inventory.hint"),
                    Math.round(GRID_COLUMNS * CELL / 0.7f));
            // Hint lines are drawn at 0.7 scale, wrapped at 162 / 0.7, about 231 unscaled pixels,
            // 7 pixels apart, and stop before passing cardBottom - 3.
            int nextY = gridY + 4 * CELL + 6;
            for (FormattedCharSequence line : lines) {
                if (nextY + 6 > cardBottom - 3) {
                    break;
                }
                g.pose().pushMatrix();
                g.pose().translate(lx, nextY);
                g.pose().scale(0.7f, 0.7f);
                g.text(font, line, 0, 0, 0xff64748b, false);
                g.pose().popMatrix();
                nextY += 7;
            }
        }
        return hovered;
    }

    /** Sichtbare Inventarzeilen: alle vier, sonst höchstens drei mit Scrollleiste. */
    private int inventoryRows() {
        // All four rows need 4 * 18 + 3 = 75 pixels including the gap above the hotbar; otherwise
        // 1 to 3 rows of 18, e.g. 40 pixels give 2.
        int available = cardBottom - 5 - gridY;
        if (available >= 75) {
            return 4;
        }
        return Math.max(1, Math.min(3, available / CELL));
    }

    /** Scroll-Offset in Anzeigezeilen; -1 bedeutet "unten" (Hotbar sichtbar). */
    private int inventoryScroll() {
        // Writes the clamped value back into the field; with 2 visible rows -1 becomes offset 2,
        // showing the last storage row and the hotbar.
        int maxScroll = 4 - inventoryRows();
        if (inventoryScroll < 0 || inventoryScroll > maxScroll) {
            inventoryScroll = maxScroll;
        }
        return inventoryScroll;
    }

    /** Bildschirmposition für einen Inventarindex – {@code null} wenn gescrollt unsichtbar. */
    private int[] cellPosition(int index) {
        // The hotbar (0..8) is shown as the bottom row 3 and storage 9..35 as rows 0..2; index 20
        // maps to row 1, column 2, and only the full four-row view adds a 3-pixel gap above the
        // hotbar.
        int displayRow = index < 9 ? 3 : (index - 9) / 9;
        int column = index < 9 ? index : (index - 9) % 9;
        if (inventoryRows() == 4) {
            return new int[]{lx + column * CELL, gridY + displayRow * CELL + (displayRow == 3 ? 3 : 0)};
        }
        int visibleRow = displayRow - inventoryScroll();
        if (visibleRow < 0 || visibleRow >= inventoryRows()) {
            return null;
        }
        return new int[]{lx + column * CELL, gridY + visibleRow * CELL};
    }

    /** Inventarindex unter der Maus oder -1. */
    private int inventoryIndexAt(double mx, double my) {
        // Uses the same positions as drawInventory, so only visible cells can be hit.
        for (int index = 0; index < 36; index++) {
            int[] cell = cellPosition(index);
            if (cell != null && UiDraw.inside(mx, my, cell[0], cell[1], CELL - 1, CELL - 1)) {
                return index;
            }
        }
        return -1;
    }

    /** Ergebnisraster der Suche; scrollbar, wenn mehr Zeilen als Platz vorhanden sind. */
    private ItemStack drawSearchGrid(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Row count rounds up, so 20 results need 3 rows; clamping searchScroll to 0..totalRows -
        // gridRows here is also what bounds wheel scrolling from above.
        ModConfig c = ModConfig.get();
        int total = searchResults.size();
        int totalRows = (total + GRID_COLUMNS - 1) / GRID_COLUMNS;
        searchScroll = Math.max(0, Math.min(searchScroll, Math.max(0, totalRows - gridRows)));
        ItemStack hovered = ItemStack.EMPTY;
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                // With searchScroll 2, row 0 column 4 shows result 2 * 9 + 4 = 22; cells past the
                // last result keep their dark background without hover.
                int index = (row + searchScroll) * GRID_COLUMNS + column;
                int cellX = lx + column * CELL;
                int cellY = gridY + row * CELL;
                boolean hover = UiDraw.inside(mouseX, mouseY, cellX, cellY, CELL - 1, CELL - 1);
                g.fill(cellX, cellY, cellX + CELL - 1, cellY + CELL - 1,
                        hover && index < total ? 0x50ffffff : 0x30000000);
                if (index < total) {
                    ItemStack stack = searchResults.get(index);
                    g.item(stack, cellX + 1, cellY + 1);
                    if (hover) {
                        hovered = stack;
                    }
                }
            }
        }
        if (total == 0) {
            UiDraw.centered(g, font, Component.translatable("bidding.setup.search.empty"), lx + CELL * GRID_COLUMNS / 2, gridY + 20, c.muted());
        }
        if (totalRows > gridRows) {
            int trackH = gridRows * CELL;
            // With 5 visible of 20 total rows: track 90 pixels, thumb max(8, 90 * 5 / 20) = 22.
            int thumbH = Math.max(8, trackH * gridRows / totalRows);
            int thumbY = gridY + (trackH - thumbH) * searchScroll / Math.max(1, totalRows - gridRows);
            int scrollX = lx + GRID_COLUMNS * CELL + 2;
            g.fill(scrollX, gridY, scrollX + 1, gridY + trackH, 0x20ffffff);
            g.fill(scrollX, thumbY, scrollX + 1, thumbY + thumbH, UiDraw.withAlpha(c.accent(), 0xc0));
        }
        return hovered;
    }

    /**
     * Gives -1 outside the grid and also for cells past the last result.
     */
    private int searchIndexAt(double mx, double my) {
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                int cellX = lx + column * CELL;
                int cellY = gridY + row * CELL;
                if (UiDraw.inside(mx, my, cellX, cellY, CELL - 1, CELL - 1)) {
                    int index = (row + searchScroll) * GRID_COLUMNS + column;
                    return index < searchResults.size() ? index : -1;
                }
            }
        }
        return -1;
    }

    /** Kompakte Parameterzeile: Label, Eingabefeld (in {@link #init}) und Wertvorschau. */
    private void paramRow(GuiGraphicsExtractor g, String labelKey, int y, int infoX, int infoW, @Nullable Component info) {
        // The label is cut at 78 pixels so it ends before the input at rx + 82; the preview needs
        // more than 10 pixels and a non-null value.
        g.text(font, UiDraw.ellipsize(font, Component.translatable(labelKey), 78), rx, y + 4,
                ModConfig.get().text(), true);
        if (infoW > 10 && info != null) {
            g.text(font, UiDraw.ellipsize(font, info, infoW), infoX, y + 4, 0xffffffff, true);
        }
    }

    /**
     * Blank worth returns null so paramRow draws no preview; a negative parse result shows the
     * invalid text in the danger colour.
     */
    private Component amountPreview(String value, boolean allowBlank) {
        ModConfig c = ModConfig.get();
        if (allowBlank && value.isBlank()) {
            return null;
        }
        long parsed = NumberParser.parseAmount(value);
        return parsed >= 0
                ? Component.literal("= " + Money.format(parsed)).withColor(c.success())
                : Component.translatable("bidding.setup.invalid").withColor(c.danger());
    }

    /**
     * Positive seconds are shown as a clock through formatClock; anything else is marked invalid.
     */
    private Component secondsPreview(String value) {
        ModConfig c = ModConfig.get();
        int parsed = NumberParser.parseSeconds(value);
        return parsed > 0
                ? Component.literal("= " + NumberParser.formatClock(parsed)).withColor(c.success())
                : Component.translatable("bidding.setup.invalid").withColor(c.danger());
    }

    /**
     * Unterer Bereich unter den Parametern: Slot-Karte und optionale Textvorschau passen sich restlichem
     * Kartenraum an; alle Koordinaten laufen strikt gegen {@code cardBottom}, nie in den Footer.
     */
    private void drawSlotPreview(GuiGraphicsExtractor g, AuctionSlot slot) {
        // Needs at least 30 pixels between previewY and the bottom; an empty slot shows the guide
        // only when no items are pending, otherwise just the divider.
        ModConfig c = ModConfig.get();
        int x = rx, w = paramW, bottom = cardBottom - 4, y = previewY;
        if (y + 30 > bottom) {
            return;
        }
        // Trenner direkt über der Vorschau.
        g.fill(x, y - 4, x + w, y - 3, 0x18ffffff);
        if (slot.items().isEmpty()) {
            if (!slot.hasPendingItems()) {
                drawEmptySlotGuide(g, x, y, w, bottom);
            }
            return;
        }
        // Slotkarte nur, wenn sie vollständig in den Restraum passt.
        int cardH = 40;
        // The card and its label need 50 pixels; if they do not fit, only the text preview is
        // tried.
        if (y + 10 + cardH <= bottom) {
            sectionLabel(g, Component.translatable("bidding.setup.preview.card"), x, y, c.muted());
            y += 10;
            // The card shows the first item; further items appear as a "+n" count after the name.
            SlotItem item = slot.items().getFirst();
            // Slotkarte im HUD-Stil: Panel, Akzentverlauf und Item-Kachel
            UiDraw.roundRect(g, x, y, w, cardH, UiDraw.withAlpha(c.panel(), 200));
            g.fillGradient(x + 1, y + 1, x + w - 1, y + cardH / 2, UiDraw.withAlpha(c.accent(), 34), 0);
            UiDraw.roundOutline(g, x, y, w, cardH, UiDraw.withAlpha(c.accent(), 128));
            UiDraw.hGradient(g, x + 2, y, w - 4, 2, c.accent(), c.accentSecondary()); // sanfter Akzentverlauf statt harter Zweitfarbspur
            // Dunkle Kachel mit Lichtfleck hinter dem Item.
            UiDraw.roundRect(g, x + 4, y + 4, 32, 32, 0x40000000);
            UiTextures.spot(g, x + 20, y + 20, 15, UiDraw.withAlpha(c.accent(), 85));
            // The showcase receives the item origin transformed through the current pose, its size
            // scaled by the pose's x scale, and the current time.
            Vector2f itemOrigin = g.pose().transformPosition(x + 5, y + 4, new Vector2f());
            ItemShowcase.draw(g, item.displayStack(), Math.round(itemOrigin.x), Math.round(itemOrigin.y),
                    Math.round(30f * g.pose().m00()), System.currentTimeMillis());
            int textX = x + 42;
            int textW = x + w - 5 - textX;
            MutableComponent nameGold = item.stack().getStyledHoverName().copy()
                    .withStyle(ChatFormatting.BOLD)
                    .append(Component.literal("  ×" + item.amount()).withColor(c.gold()));
            if (slot.items().size() > 1) {
                // Three items add " +2".
                nameGold.append(Component.literal(" +" + (slot.items().size() - 1)).withColor(c.accent()));
            }
            UiDraw.marquee(g, font, nameGold, textX, y + 5, textW, c.text(), true);
            // Wertezeile: Mindestgebot · Laufzeit · Modus.
            Component valueLine = Component.translatable("bidding.hud.min_short", Money.format(slot.minBid())).withColor(c.gold())
                    .append(Component.literal("  ·  ").withColor(0xff475569))
                    .append(Component.literal("⏱ " + NumberParser.formatClock(slot.seconds())).withColor(c.text()))
                    .append(Component.literal("  ·  ").withColor(0xff475569))
                    .append(slot.mode().shortName().copy().withColor(c.accentSecondary()));
            // Text drawn at 0.8 scale is ellipsized at width / 0.8, so it fits the column after
            // scaling. Example: textW 100 allows 125 unscaled pixels.
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, valueLine, java.lang.Math.round(textW / 0.8f)), textX, y + 17,
                    0.80f, 0xffffffff, true);
            Component secondLine = slot.worth() > 0
                    ? Component.translatable("bidding.live.worth_line", Money.format(slot.worth()))
                    .withColor(c.accentSecondary())
                    : Component.translatable("bidding.setup.preview.hint").withColor(c.muted());
            // The second line shows the worth when it is above 0, otherwise a hint, at 0.7 scale.
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, secondLine, java.lang.Math.round(textW / 0.7f)),
                    textX, y + 28, 0.70f, 0xffffffff, false);
            y += cardH + 6;
        }
        // Textvorschau (0.8): die Ankündigungszeile, umgebrochen auf die Spaltenbreite.
        if (y + 18 > bottom) {
            // The text preview needs 18 pixels, the label plus one line.
            return;
        }
        sectionLabel(g, Component.translatable("bidding.setup.preview"), x, y, c.muted());
        // The player's name fills the streamer part of the preview; without a player the literal
        // "Streamer" is used.
        String streamer = minecraft.player != null ? minecraft.player.getName().getString() : "Streamer";
        // Uses the manager's advertisement formatter with the slot's items, minimum bid and
        // seconds; the two remaining arguments are passed as null and 0.
        String previewText = AuctionManager.formatAdvertisement(ModLang.advertiseLanguage(), slot.items(),
                slot.minBid(), null, 0L, slot.seconds(), streamer);
        // Wrapped at w / 0.8 because lines are drawn at 0.8 scale, 8 pixels apart, until the next
        // one would pass the bottom.
        List<FormattedCharSequence> lines = font.split(Component.literal(previewText), Math.round(w / 0.8f));
        int lineY = y + 10;
        for (FormattedCharSequence line : lines) {
            if (lineY + 8 > bottom) {
                break;
            }
            g.pose().pushMatrix();
            g.pose().translate(x, lineY);
            g.pose().scale(0.8f, 0.8f);
            g.text(font, line, 0, 0, c.accentSecondary(), false);
            g.pose().popMatrix();
            lineY += 8;
        }
    }

    /** Kompakte Start-Anleitung, solange der gewählte Slot keine Items trägt. */
    private void drawEmptySlotGuide(GuiGraphicsExtractor g, int x, int y, int w, int bottom) {
        // The guide is at most 62 pixels high and is skipped below 30.
        ModConfig c = ModConfig.get();
        int h = Math.min(bottom - y, 62);
        if (h < 30) {
            return;
        }
        // This factor scales the alpha of the outline, the plus square and the plus sign together.
        float pulse = 0.6f + 0.4f * UiDraw.pulse(2400);
        UiDraw.roundRect(g, x, y, w, h, 0x1a000000);
        UiDraw.roundOutline(g, x, y, w, h, UiDraw.withAlpha(c.accent(), java.lang.Math.round(80 * pulse)));
        // The plus square is at most 34 pixels and 10 pixels smaller than the guide; a 62-pixel
        // guide uses 34.
        int planeSize = java.lang.Math.min(h - 10, 34);
        int planeX = x + 6;
        int planeY = y + (h - planeSize) / 2;
        UiDraw.roundRect(g, planeX, planeY, planeSize, planeSize, UiDraw.withAlpha(c.accent(), java.lang.Math.round(24 + 24 * pulse)));
        UiDraw.roundOutline(g, planeX, planeY, planeSize, planeSize, UiDraw.withAlpha(c.accent(), java.lang.Math.round(96 + 80 * pulse)));
        UiDraw.scaledCentered(g, font, Component.literal("+"), planeX + planeSize / 2f, planeY + planeSize / 2f - 6f,
                1.5f, UiDraw.withAlpha(c.text(), java.lang.Math.round(144 + 80 * pulse)));
        int textX = planeX + planeSize + 8;
        int textW = x + w - 6 - textX;
        // The text block is centred for a 40-pixel body, with a 4-pixel minimum; h 62 starts it 11
        // pixels down.
        int guideY = y + java.lang.Math.max(4, (h - 40) / 2);
        Component heading = Component.translatable("bidding.setup.empty.title",
                        manager().selectedSlotIndex() + 1)
                .withStyle(ChatFormatting.BOLD);
        g.text(font, UiDraw.ellipsize(font, heading, textW), textX, guideY, c.text(), true);
        guideY += 12;
        for (int step = 1; step <= 3 && guideY + 7 <= y + h - 2; step++, guideY += 9) {
            Component line = Component.literal(step + "  ").withStyle(ChatFormatting.BOLD).withColor(c.accent())
                    .append(Component.translatable("bidding.setup.empty.step" + step)
                            .withStyle(style -> style.withBold(false)).withColor(c.muted()));
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, line, Math.round(textW / 0.75f)), textX, guideY, 0.75f, 0xffffffff, false);
        }
    }

    /** Zeichnet Item-Vorschau, Slotnummer und Verkauft-Markierung auf die Slot-Reiter. */
    private void drawSlotTabs(GuiGraphicsExtractor g, AuctionManager manager) {
        ModConfig c = ModConfig.get();
        // Pass 1: Item-Vorschauen; danach neue Ebene, damit Nummern und Markierungen darüber liegen.
        boolean previewDrawn = false;
        // This pass also refreshes each tab's tooltip, which rebuilds only when the slot content
        // changed.
        for (int i = 0; i < 9; i++) {
            AuctionSlot tabSlot = manager.slot(i);
            int x = px + 12 + i * TAB_STEP;
            if (tabSlot.hasItems()) {
                previewDrawn = true;
                g.pose().pushMatrix();
                g.pose().translate(x + 6, tabsY + 4);
                g.pose().scale(0.75f, 0.75f);
                g.item(tabSlot.items().getFirst().stack(), 0, 0);
                g.pose().popMatrix();
            }
            if (i < slotTabs.size()) {
                updateSlotTooltip(slotTabs.get(i), tabSlot, i);
            }
        }
        if (previewDrawn) {
            // A new stratum is opened only when a preview was drawn, so numbers and sold marks sit
            // above the item renders.
            g.nextStratum();
        }
        for (int i = 0; i < 9; i++) {
            AuctionSlot tabSlot = manager.slot(i);
            int x = px + 12 + i * TAB_STEP;
            boolean selected = i == manager.selectedSlotIndex();
            Component slotNumber = Component.literal(String.valueOf(i + 1)).withStyle(ChatFormatting.BOLD);
            if (tabSlot.hasItems()) {
                // A filled tab shows a small number in the corner to leave room for the preview;
                // an empty tab centres the number.
                UiDraw.scaled(g, font, slotNumber, x + 2.5f, tabsY + 2f, 0.6f, selected ? 0xffffffff : c.text(), true);
                if (tabSlot.isConsumed()) {
                    // Sold tabs are darkened and get a gold check mark.
                    UiDraw.roundRect(g, x + 1, tabsY + 1, TAB_STEP - 5, SLOT_TAB_H - 2, 0x80000000);
                    UiDraw.scaledCentered(g, font, Component.literal("✔").withStyle(ChatFormatting.BOLD),
                            x + 10.5f, tabsY + 5, 0.9f, c.gold());
                }
            } else {
                UiDraw.centered(g, font, slotNumber, x + 11, tabsY + 5, selected ? 0xffffffff : 0xff94a3b8);
            }
        }
    }

    /**
     * The signature joins every item's describe() text, each followed by '|', plus the consumed
     * flag, e.g. "a|b|false" for two unsold items; the tooltip is rebuilt only when it differs
     * from the stored one.
     */
    private void updateSlotTooltip(ModernButton tab, AuctionSlot tabSlot, int index) {
        StringBuilder signature = new StringBuilder();
        for (SlotItem item : tabSlot.items()) {
            signature.append(item.describe()).append('|');
        }
        signature.append(tabSlot.isConsumed());
        String value = signature.toString();
        if (value.equals(slotTabSignatures[index])) {
            return;
        }
        slotTabSignatures[index] = value;
        var tip = Component.translatable("bidding.setup.slot_tooltip", index + 1).copy();
        if (tabSlot.isConsumed()) {
            // The sold line comes right after the heading, before the item lines.
            tip.append(Component.literal("\n")).append(Component.translatable("bidding.setup.sold").withStyle(ChatFormatting.GOLD));
        }
        for (SlotItem item : tabSlot.items()) {
            tip.append(Component.literal("\n" + item.amount() + "× ").withStyle(ChatFormatting.GRAY))
                    .append(item.stack().getHoverName());
        }
        tab.tooltip(tip);
    }

    // ---- Eingabe ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; everything below tests the shifted mouse position against
        // the layout computed in init.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        double mx = event.x();
        double my = event.y() - openOffsetY();

        int inventoryWidth = font.width(Component.translatable("bidding.setup.tab.inventory")) + 12;
        int searchWidth = font.width(Component.translatable("bidding.setup.tab.search")) + 12;
        // Tab widths are computed the same way as when drawing, so clicks hit what is shown.
        if (UiDraw.inside(mx, my, lx, pickerTabsY, inventoryWidth, 14)) {
            setPickerMode(false);
            return true;
        }
        if (UiDraw.inside(mx, my, lx + inventoryWidth + 3, pickerTabsY, searchWidth, 14)) {
            setPickerMode(true);
            return true;
        }
        // The right tabs exist only in the narrow layout.
        if (!wideRight) {
            int parameterTabWidth = font.width(Component.translatable("bidding.setup.tab.parameters")) + 12;
            int durationTabWidth = font.width(Component.translatable("bidding.setup.duration.choose")) + 12;
            if (UiDraw.inside(mx, my, rx, rightTabsY, parameterTabWidth, 14)) {
                setRightTab(false);
                return true;
            }
            if (UiDraw.inside(mx, my, rx + parameterTabWidth + 3, rightTabsY, durationTabWidth, 14)) {
                setRightTab(true);
                return true;
            }
        }

        // Clicking a square clears focus so the digit hotkeys work again; a right click (button 1)
        // empties the square before selecting it.
        for (int i = 0; i < 4; i++) {
            if (UiDraw.inside(mx, my, lx + i * 25, boxesY, BOX, BOX)) {
                setFocused(null);
                if (event.button() == 1) {
                    slot().clearItem(i);
                    toastSuccess(Component.translatable("bidding.setup.cleared"));
                }
                selectedBox = i;
                AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
                return true;
            }
        }

        // In search mode shift puts the result into the first free square.
        if (searchMode) {
            int index = searchIndexAt(mx, my);
            if (index >= 0) {
                putItem(searchResults.get(index), event.hasShiftDown());
                return true;
            }
        } else {
            int index = inventoryIndexAt(mx, my);
            if (index >= 0) {
                setFocused(null);
                // A click on an empty inventory cell is still consumed but changes nothing.
                ItemStack stack = minecraft.player != null ? minecraft.player.getInventory().getItem(index) : ItemStack.EMPTY;
                if (stack != null && !stack.isEmpty()) {
                    putItem(stack, event.hasShiftDown());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double my = mouseY - openOffsetY();
        // Wheel up (positive scrollY) lowers the offset; here it is only floored at 0, and
        // drawSearchGrid applies the upper bound on the next frame. The area includes 4 extra
        // pixels for the scrollbar.
        if (searchMode && UiDraw.inside(mouseX, my, lx, gridY, GRID_COLUMNS * CELL + 4, gridRows * CELL)) {
            searchScroll = Math.max(0, searchScroll - (int) Math.signum(scrollY));
            return true;
        }
        if (!searchMode && inventoryRows() < 4
                && UiDraw.inside(mouseX, my, lx, gridY, GRID_COLUMNS * CELL + 4, inventoryRows() * CELL)) {
            // inventoryScroll() resolves -1 first, so the first wheel-up from the bottom view
            // moves to maxScroll - 1; the result is clamped both ways.
            inventoryScroll = Math.max(0, Math.min(4 - inventoryRows(), inventoryScroll() - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Hotkeys apply only while no text field is focused, so digits can be typed into the
        // parameters.
        if (!(getFocused() instanceof EditBox)) {
            var key = event.key();
            // GLFW number keys are consecutive, so key minus KEY_1 gives slot 0..8; the keypad
            // block works the same way.
            if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9) {
                selectSlot(key - org.lwjgl.glfw.GLFW.GLFW_KEY_1);
                return true;
            }
            if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_KP_9) {
                selectSlot(key - org.lwjgl.glfw.GLFW.GLFW_KEY_KP_1);
                return true;
            }
            // Die Setup-Taste schließt den Screen wieder; in Eingabefeldern bleibt sie normale Eingabe.
            if (BiddingModClient.setupKey != null && BiddingModClient.setupKey.matches(event)) {
                onClose();
                return true;
            }
            // An action hotkey can change auction state, so a handled one rebuilds the widgets.
            if (BiddingModClient.handleActionHotkey(event)) {
                rebuildWidgets();
                return true;
            }
        }
        return super.keyPressed(event);
    }
}
