/*
 * Builds a panel for running a live auction show: init lays out option rows that edit ModConfig
 * fields through callbacks, records the y positions of the section cards, explanation lines and
 * status line, and adds control buttons chosen by whether the playlist is active. renderContent
 * draws the cards, explanations and a status line at those recorded positions, reading the config,
 * AuctionPlaylist and AuctionManager on every frame. tick compares the playlist's active and
 * paused flags and the auction state with the values captured by the last init, and rebuilds the
 * widgets when any of them differs. Config changes are saved when the screen is removed.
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
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.gui.widget.OptionRow;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Dedicated to show operation during live bidding: auction behavior, looping and the current show status.
 */
public final class LiveShowScreen extends BiddingScreen {
    /**
     * Vertical distance between option rows. init resets it to 17 in compact mode or 25 otherwise.
     */
    private int step = 25;
    private boolean compact;
    /**
     * The supplier is evaluated at draw time, so an explanation follows the config value right
     * after a cycle or toggle without rebuilding widgets.
     */
    private record Explanation(int y, Supplier<Component> text) {}

    /**
     * Cleared at the start of each init, so repeated rebuilds do not stack duplicate explanations.
     */
    private final List<Explanation> explanations = new ArrayList<>();
    private int auctionTop;
    private int auctionBottom;
    private int playlistTop;
    private int playlistBottom;
    /**
     * Y of the status line; the playlist buttons sit 12 pixels below it.
     */
    private int statusY;
    /** Last observed playlist state - to react to start/stop/pause changes. */
    private boolean lastActive;
    private boolean lastPaused;
    /** Last observed auction state - to react to auction state changes. */
    private AuctionState lastState;
    /**
     * Null while the playlist is inactive, because only the active layout creates it;
     * renderContent checks for null before using it.
     */
    private ModernButton pauseButton;

    public LiveShowScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.show.title"), parent);
    }

    @Override
    protected void init() {
        // On small windows the rows get tighter and the long explanations are hidden so that
        // all buttons (including "Session summary" and "Done") fit inside the panel.
        compact = height - 16 < 239;
        step = compact ? 17 : 25;
        layoutPanel(470, compact ? 196 : 239);

        ModConfig config = ModConfig.get();
        AuctionPlaylist playlist = AuctionPlaylist.get();
        // rebuildWidgets runs init again, so stale entries and the old pause button are dropped
        // here. The last* snapshots are taken in the same pass that builds the buttons, so tick
        // compares against the state those buttons were built for.
        explanations.clear();
        pauseButton = null;
        lastActive = playlist.active();
        lastPaused = playlist.paused();
        lastState = AuctionManager.get().state();

        int x = px + 14;
        int w = pw - 28;
        int rowH = 14;

        //=====Auction behaviour
        auctionTop = py + 28;
        // Rows start 13 pixels below the section top, leaving room for the section label drawn at
        // auctionTop + 4.
        int y = auctionTop + 13;
        // Shows the Off text when snipeProtectSeconds is zero or negative, otherwise the value
        // followed by " s".
        addRenderableWidget(OptionRow.cycle(x, y, w, rowH, Component.translatable("bidding.show.snipe"),
                Component.translatable("bidding.show.snipe.tooltip"),
                () -> config.snipeProtectSeconds <= 0 ? Component.translatable("bidding.settings.state.off")
                        : Component.literal(config.snipeProtectSeconds + " s"),
                config::cycleSnipeProtect));
        // The explanation sits at y + 16. With step 25 there are 9 pixels before the next row;
        // with step 17 only 1 pixel is left.
        explanations.add(new Explanation(y + rowH + 2,
                () -> config.snipeProtectSeconds > 0
                        ? Component.translatable("bidding.show.snipe.on", config.snipeProtectSeconds)
                        : Component.translatable("bidding.show.snipe.off")));
        y += step;
        // The toggle flips countdownCalls directly on the shared config object; it is written to
        // disk only in removed.
        addRenderableWidget(OptionRow.toggle(x, y, w, rowH, Component.translatable("bidding.show.calls"),
                Component.translatable("bidding.show.calls.tooltip"),
                () -> config.countdownCalls, () -> config.countdownCalls = !config.countdownCalls));
        explanations.add(new Explanation(y + rowH + 2,
                () -> Component.translatable(config.countdownCalls ? "bidding.show.calls.on" : "bidding.show.calls.off")));
        y += step;
        // Each winner command is shown with a leading "/" and the commands are joined by " · ".
        addRenderableWidget(OptionRow.cycle(x, y, w, rowH, Component.translatable("bidding.show.winner_commands"),
                Component.translatable("bidding.show.winner_commands.tooltip"),
                () -> Component.literal(String.join(" · ",
                        config.winnerCommandList().stream().map(c -> "/" + c).toList())),
                config::cycleWinnerCommands));
        explanations.add(new Explanation(y + rowH + 2,
                () -> Component.translatable("bidding.show.winner_commands.explain")));
        // One pixel short of where a next row would start, so the auction card ends before the
        // 6-pixel gap to the playlist card.
        auctionBottom = y + step - 1;

        playlistTop = auctionBottom + 6;
        y = playlistTop + 13;
        addRenderableWidget(OptionRow.cycle(x, y, w, rowH, Component.translatable("bidding.show.pause"),
                Component.translatable("bidding.show.pause.tooltip"),
                () -> Component.literal(NumberParser.formatClock(config.playlistPauseSeconds)),
                config::cyclePlaylistPause));
        explanations.add(new Explanation(y + rowH + 2, () -> Component.translatable("bidding.show.pause.explain")));

        statusY = y + step + 1;
        int by = statusY + 12;
        int innerW = w - 8;
        // Enabled only when no auction is RUNNING and at least one slot is prepared. The label
        // shows selectedSlotIndex + 1, so index 0 reads as slot 1.
        if (!playlist.active()) {
            // No show running: a single full-width start button.
            addRenderableWidget(new ModernButton(x + 4, by, innerW, 16,
                    Component.literal("▶▶ ").append(Component.translatable("bidding.playlist.start_from",
                            AuctionManager.get().selectedSlotIndex() + 1)),
                    ModernButton.Variant.SUCCESS, b -> startPlaylist())
                    .tooltip(Component.translatable("bidding.playlist.start.tooltip",
                            NumberParser.formatClock(config.playlistPauseSeconds)))
                    .enabled(AuctionManager.get().state() != AuctionState.RUNNING
                            && preparedSlots() > 0));
        } else {
            // Three buttons share innerW with two 5-pixel gaps. If innerW were 434, bw = 424 / 3 =
            // 141 and the stop button gets 434 − 292 = 142, so it absorbs the rounding remainder.
            int bw = (innerW - 10) / 3;
            addRenderableWidget(new ModernButton(x + 4, by, bw, 16,
                    Component.literal("⏭ ").append(Component.translatable("bidding.playlist.next")),
                    ModernButton.Variant.SUCCESS, b -> {
                // Rebuilds only on success; a refused skip just shows an error toast.
                if (playlist.skipWait()) {
                    toastSuccess(Component.translatable("bidding.playlist.skipped"));
                    rebuildWidgets();
                } else toastError(Component.translatable("bidding.playlist.cannot_skip"));
            }).enabled(AuctionManager.get().state() != AuctionState.RUNNING));
            // The label is swapped right after toggling, so the click gives feedback before tick
            // notices the paused change and rebuilds.
            pauseButton = addRenderableWidget(new ModernButton(x + 4 + bw + 5, by, bw, 16,
                    pauseLabel(), ModernButton.Variant.WARNING,
                    b -> { playlist.togglePause(); b.setMessage(pauseLabel()); }));
            addRenderableWidget(new ModernButton(x + 4 + 2 * (bw + 5), by, innerW - 2 * (bw + 5), 16,
                    Component.literal("■ ").append(Component.translatable("bidding.playlist.stop")),
                    ModernButton.Variant.DANGER, b -> {
                // Runs only after the confirm step. A false result from stop leaves the screen
                // unchanged and shows no toast.
                if (playlist.stop()) {
                    toastSuccess(Component.translatable("bidding.playlist.stopped"));
                    rebuildWidgets();
                }
            }).confirm(Component.translatable("bidding.button.confirm")));
        }
        // Covers the 16-pixel button row plus 6 pixels of padding below it.
        playlistBottom = by + 22;

        // The footer lives inside the panel (py+ph).
        int fy = py + ph - 24;
        addRenderableWidget(new ModernButton(px + 10, fy, 150, 18,
                Component.literal("📊 ").append(Component.translatable("bidding.summary.button")),
                ModernButton.Variant.PRIMARY,
                b -> minecraft.gui.setScreen(new SessionSummaryScreen(this))));
        addRenderableWidget(new ModernButton(px + pw - 10 - 90, fy, 90, 18,
                Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS,
                b -> onClose()));
    }

    /**
     * Static and reads the playlist each call, so any caller gets the current paused state.
     */
    private static Component pauseLabel() {
        return AuctionPlaylist.get().paused()
                ? Component.literal("▶ ").append(Component.translatable("bidding.playlist.resume"))
                : Component.literal("❚❚ ").append(Component.translatable("bidding.playlist.pause"));
    }

    /**
     * Uses the same prepared test as status: the slot has items and is not consumed.
     */
    private static int preparedSlots() {
        int count = 0;
        for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) {
            AuctionSlot slot = AuctionManager.get().slot(i);
            if (slot.hasItems() && !slot.isConsumed()) count++;
        }
        return count;
    }

    /** Starts the show from the selected slot and switches to the live screen. */
    private void startPlaylist() {
        // Persist what was just adjusted in the editor before the playlist starts.
        SlotStorage.save();
        // A positive return switches to the live screen with no parent; zero or less keeps this
        // screen and shows the empty-playlist error.
        if (BiddingModClient.startPlaylist(AuctionManager.get().selectedSlotIndex()) > 0) {
            minecraft.gui.setScreen(new AuctionLiveScreen(null));
        } else {
            toastError(Component.translatable("bidding.playlist.empty"));
        }
    }

    @Override
    public void tick() {
        // Rebuild the buttons when the playlist or auction state changed.
        AuctionPlaylist playlist = AuctionPlaylist.get();
        // The snapshots are refreshed only by init. A rebuild therefore resets them, so each
        // change triggers exactly one rebuild.
        if (playlist.active() != lastActive || playlist.paused() != lastPaused
                || AuctionManager.get().state() != lastState) {
            rebuildWidgets();
        }
    }

    @Override
    public void removed() {
        // removed runs whenever this screen is replaced or closed. Edits are therefore saved also
        // when moving on to the summary or live screen.
        ModConfig.save();
    }

    /**
     * Example while inactive: if slots 0 and 2 are prepared, the text receives count 2 and the
     * one-based list "1, 3".
     */
    private Component status(ModConfig c) {
        AuctionPlaylist playlist = AuctionPlaylist.get();
        if (!playlist.active()) {
            // List the numbers of the prepared slots.
            StringBuilder slots = new StringBuilder();
            for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) {
                AuctionSlot slot = AuctionManager.get().slot(i);
                if (slot.hasItems() && !slot.isConsumed()) {
                    if (!slots.isEmpty()) slots.append(", ");
                    slots.append(i + 1);
                }
            }
            return slots.isEmpty()
                    ? Component.translatable("bidding.show.status.none").withColor(c.muted())
                    : Component.translatable("bidding.show.status.ready", preparedSlots(), slots.toString())
                    .withColor(c.muted());
        }
        MutableComponent line = Component.translatable("bidding.show.status.running",
                playlist.started(), playlist.total()).withStyle(ChatFormatting.BOLD).withColor(c.success());
        // Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, 1000 ms gives 1, 0 ms
        // gives 0. A negative value selects the after-current text. A paused playlist overrides
        // both.
        long remaining = playlist.remainingMs(System.currentTimeMillis());
        List<SlotItem> next = playlist.nextItems();
        if (!next.isEmpty()) {
            line.append(Component.literal("  ·  ").withColor(0xFF475569));
            Component when = playlist.paused()
                    ? Component.translatable("bidding.next.paused")
                    : remaining >= 0L
                    ? Component.literal(NumberParser.formatClock((int) ((remaining + 999L) / 1000L)))
                    : Component.translatable("bidding.show.status.after_current");
            line.append(Component.translatable("bidding.show.status.next",
                    next.getFirst().stack().getHoverName(), when).withColor(c.text()));
        } else {
            line.append(Component.literal("  ·  ").withColor(0xFF475569))
                    .append(Component.translatable("bidding.show.status.last").withColor(c.muted()));
        }
        return line;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("★ ").append(Component.translatable("bidding.show.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Card heights come from the bounds recorded in init, so card sizes follow compact mode
        // and the active or inactive button row.
        UiDraw.card(g, px + 10, auctionTop, pw - 20, auctionBottom - auctionTop, c.accent());
        sectionLabel(g, Component.translatable("bidding.show.section.auction"), px + 16, auctionTop + 4, c.muted());
        UiDraw.card(g, px + 10, playlistTop, pw - 20, playlistBottom - playlistTop, c.accentSecondary());
        sectionLabel(g, Component.translatable("bidding.show.section.playlist"), px + 16, playlistTop + 4, c.muted());
        // On short screens the small explanations make way for the status + buttons.
        for (Explanation e : compact ? List.<Explanation>of() : explanations) {
            UiDraw.scaled(g, font,
                    UiDraw.ellipsize(font, e.text().get(), Math.round((pw - 40) / 0.75f)),
                    px + 19, e.y(), 0.75f, c.muted(), false);
        }
        UiDraw.scaled(g, font,
                UiDraw.ellipsize(font, status(c), Math.round((pw - 40) / 0.8f)),
                px + 19, statusY, 0.8f, 0xFFFFFFFF, false);
        // Refreshing the label every frame keeps it right when pause is toggled elsewhere between
        // tick checks.
        if (pauseButton != null) pauseButton.setMessage(pauseLabel());
        renderWidgets(g, mouseX, mouseY, delta);

        // Toast above the footer, inside the panel.
        drawToast(g, px + pw / 2, py + ph - 46);
    }
}
