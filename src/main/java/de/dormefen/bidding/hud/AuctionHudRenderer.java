/*
 * Draws the auction overlay on the in-game HUD each frame. extractRenderState reads ModConfig and
 * AuctionManager state and picks what to show: the queued-item capsule, the live board, bid
 * popups, live stamps or the winner celebration. draw builds the board by turning live manager
 * data, or a demo for previews, into a View record and handing it to one of four layouts chosen by
 * the hudStyle string. width, height and position compute the matching screen rectangle. State
 * kept across frames is the last capsule rectangle, the smoothed leader amount and a flag so
 * render errors are logged once.
 */
package de.dormefen.bidding.hud;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.BiddingScreen;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.Confetti;
import de.dormefen.bidding.render.ItemShowcase;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Branding;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the live auction HUD, the "next up" playlist capsule, bid popups
 * and the winner celebration overlay.
 */
public final class AuctionHudRenderer implements HudElement {

    /**
     * Sizes are in unscaled HUD units; position and the style methods multiply them by the crisp
     * HUD scale to get screen pixels. The compact and wide styles are fixed boxes, while the board
     * and tall styles fix only their width here and derive their height from the configured row
     * count.
     */
    public static final int COMPACT_WIDTH = 236;
    public static final int COMPACT_HEIGHT = 50;
    /** Fixed width of the Live-Site board. */
    public static final int BOARD_WIDTH = 214;
    /**
     * Equals what height() returns for the board style with three ranking rows: 102 + 3 × 11 + 27
     * = 162.
     */
    public static final int BOARD_HEIGHT = 162;
    public static final int WIDE_WIDTH = 470;
    public static final int WIDE_HEIGHT = 58;
    public static final int TALL_WIDTH = 132;

    /**
     * Height of one ranking row; the board and tall heights grow by this much per configured row,
     * and drawRankRows steps its rows by it.
     */
    private static final int ROW_H = 11;
    /**
     * Y offset where the ranking rows begin in the board style; the header, item block and leader
     * card sit above it. BOARD_FOOTER is the space kept below the rows for the footer line and
     * plaque.
     */
    private static final int BOARD_TOP = 102;
    private static final int BOARD_FOOTER = 27;
    /**
     * Same split for the tall style: rows start lower because the item podium and title block are
     * stacked above the leader card.
     */
    private static final int TALL_TOP = 134;
    private static final int TALL_FOOTER = 24;

    /**
     * Window after a leader change during which the leader card and the compact outline flash,
     * fading linearly to nothing.
     */
    private static final long NEW_LEAD_FLASH_MS = 1400;
    /**
     * Lifetime of one bid popup: older transactions are skipped, and the last 500 ms of this span
     * fade the popup out.
     */
    private static final long POPUP_MS = 3600;
    private static final int WINNER_YELLOW = 0xFFFFE14D;
    /**
     * One smoother shared by every leader-amount draw (drawLeaderBox and drawCompact, live or
     * preview), so the displayed amount eases between values across frames as a single animation
     * state.
     */
    private static final Anim.Smooth LEADER_AMOUNT = new Anim.Smooth();

    /**
     * Set by the first caught render failure and never cleared here, so later failures are
     * swallowed without logging.
     */
    private static boolean errorLogged;

    /**
     * Runs once per HUD frame. It gates on config, player and screen, draws the capsule when no
     * auction HUD is needed, then draws the board, popups, stamps and celebration. Each block
     * catches its own RuntimeException so a failure in one still lets the next run.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        // Cleared first every frame so nextUpRect() reports null unless drawNextUp actually drew
        // the capsule in this frame.
        nextUpRect = null;
        Minecraft mc = Minecraft.getInstance();
        ModConfig cfg = ModConfig.get();
        if (!cfg.hudEnabled || mc.player == null || mc.gui == null) return;
        Screen screen = mc.gui.screen();
        // The full bidding screen shows the same data, so the HUD stays off while it is open.
        if (screen instanceof BiddingScreen) return;
        if (cfg.worldPanelHideHud && WorldAuctionPanelRenderer.isCurrentlyRendering()) return;

        AuctionManager mgr = AuctionManager.get();
        long now = System.currentTimeMillis();
        // True while an auction runs or the winner celebration is still within its window; this
        // decides both whether the capsule may appear and whether the API override can suppress
        // the board.
        boolean needed = auctionNeedsHud(now);

        try {
            // The capsule only appears when the board would not be drawn, so the two never overlap
            // at the same anchor.
            if (!needed && boardHidden(mgr, cfg, now)) drawNextUp(g, now);
        } catch (RuntimeException e) { logOnce(e); }

        // An external override can hide the HUD only when nothing urgent is on; running auctions
        // and active celebrations ignore it.
        if (!needed && BiddingApi.hudOverridden()) return;
        if (mgr.state() == AuctionState.IDLE || mgr.auction() == null) return;

        try {
            boolean finished = mgr.state() == AuctionState.FINISHED;
            // The celebration needs a winner name; a finished auction without a leader keeps
            // showing the board instead, until boardHidden times it out.
            boolean celebration = finished && cfg.winnerInHud() && mgr.leaderName() != null;
            boolean hideBoard = boardHidden(mgr, cfg, now);
            if (!hideBoard) {
                // crispScale adjusts the configured scale before it is used for positioning;
                // position applies it again to its own argument.
                float scale = UiDraw.crispScale(cfg.hudScale);
                // pos is {x, y, w, h} in screen pixels and is reused for the popups and stamps so
                // they line up with the board just drawn.
                int[] pos = position(g.guiWidth(), g.guiHeight(), scale);
                draw(g, pos[0], pos[1], scale, false);
                if (cfg.bidPopups) drawBidPopups(g, mgr, pos, scale, g.guiHeight());
                if (LiveStamps.active(now)) {
                    g.nextStratum();
                    // Stamps centre slightly above the middle on the board style (42% of its
                    // height), otherwise at the exact centre. Their width is the board width minus
                    // a scaled 24-unit margin, but at least 120, and their scale is floored at
                    // 0.6.
                    float cy = cfg.hudBoardStyle() ? pos[1] + pos[3] * 0.42f
                            : pos[1] + pos[3] / 2f;
                    LiveStamps.draw(g, mc.font, pos[0] + pos[2] / 2f, cy,
                            Math.max(120, pos[2] - Math.round(24 * scale)),
                            Math.max(0.6f, scale), now);
                }
            }
            if (celebration) {
                // A new stratum before the overlay so the celebration card is layered after the
                // board and popups.
                g.nextStratum();
                drawCelebration(g, mgr, g.guiWidth(), g.guiHeight());
            }
        } catch (RuntimeException e) { logOnce(e); }
    }

    /** Render errors are logged only once. */
    private static void logOnce(RuntimeException e) {
        // Only the first exception reaches the log with its stack trace, so a failure that repeats
        // every frame does not flood the log.
        if (!errorLogged) {
            errorLogged = true;
            BiddingModClient.LOGGER.error("[Bidding] HUD konnte nicht gezeichnet werden.", e);
        }
    }

    /**
     * True when there is nothing to show (idle or no auction), false while running. Once finished
     * it is true if the celebration replaces the board or if winnerHudSeconds is positive and has
     * elapsed. Example: winnerHudSeconds 8 hides the board 8001 ms after finishedAtMs; 0 keeps it
     * until the state changes.
     */
    private static boolean boardHidden(AuctionManager mgr, ModConfig cfg, long now) {
        if (mgr.state() == AuctionState.IDLE || mgr.auction() == null) return true;
        if (mgr.state() != AuctionState.FINISHED) return false;
        boolean celebration = cfg.winnerInHud() && mgr.leaderName() != null;
        return celebration
                || (cfg.winnerHudSeconds > 0
                && now - mgr.finishedAtMs() > (long) cfg.winnerHudSeconds * 1000L);
    }

    /** Last drawn "Next up" rect while it was drawn this frame. */
    private static int[] nextUpRect;

    /**
     * Returns the rectangle {x, y, w, h} in screen pixels from this frame's capsule draw, or null
     * when the capsule was not drawn; the same array instance is handed out, not a copy.
     */
    @Nullable
    public static int[] nextUpRect() {
        return nextUpRect;
    }

    /**
     * Playlist capsule: drawn when no live auction is running but items are
     * still queued.
     */
    private static void drawNextUp(GuiGraphicsExtractor g, long now) {
        AuctionPlaylist pl = AuctionPlaylist.get();
        long remaining = pl.remainingMs(now);
        List<SlotItem> slots = pl.nextItems();
        // A negative remaining time or an empty queue means there is nothing to count down to, so
        // no capsule is drawn.
        if (remaining < 0 || slots.isEmpty()) return;

        ModConfig cfg = ModConfig.get();
        AuctionManager mgr = AuctionManager.get();
        // While a winner celebration is still within winnerCelebrationSeconds the capsule stays
        // hidden so it does not compete with the overlay.
        if (mgr.state() == AuctionState.FINISHED && cfg.winnerInHud() && mgr.leaderName() != null
                && now - mgr.finishedAtMs() <= cfg.winnerCelebrationSeconds * 1000L) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        float scale = UiDraw.crispScale(cfg.hudScale);
        // The capsule is 230 × 44 units; these are its screen-pixel size at the current scale,
        // e.g. scale 1.5 gives 345 × 66.
        int sw = Math.round(230 * scale);
        int sh = Math.round(44 * scale);
        // hudX and hudY are fractions of the free space, the same anchoring position() uses:
        // screen width 427, width 230 and hudX 0.5 give x = round(197 × 0.5) = 99.
        int px = Math.round(Math.max(0, g.guiWidth() - sw) * cfg.hudX);
        int py = Math.round(Math.max(0, g.guiHeight() - sh) * cfg.hudY);
        // Stored in screen pixels before the pose is scaled, so callers can hit-test it without
        // knowing the scale.
        nextUpRect = new int[]{px, py, sw, sh};

        // Surface opacity is global UiDraw state; it is saved here and restored in the finally
        // block so other drawers keep their own opacity.
        float previous = UiDraw.surfaceOpacity();
        UiDraw.setSurfaceOpacity(cfg.hudOpacity);
        g.pose().pushMatrix();
        g.pose().translate(px, py);
        g.pose().scale(scale, scale);
        try {
            int w = 230, h = 44;
            // The last ten seconds switch the capsule to a faster gold pulse, but only while the
            // playlist is not paused.
            boolean soon = !pl.paused() && remaining <= 10_000;
            float pulse = UiDraw.pulse(soon ? 500 : 1400);
            UiDraw.glow(g, 0, 0, w, h, 0, Math.round(80 * UiDraw.surfaceOpacity()));
            UiDraw.roundRect(g, 0, 0, w, h, UiDraw.surface(cfg.panel()));
            g.fillGradient(1, 1, w - 1, h / 2,
                    UiDraw.withAlpha(cfg.accent(), Math.round(34 * UiDraw.surfaceOpacity())), 0);
            UiDraw.roundOutline(g, 0, 0, w, h, soon
                    ? UiDraw.withAlpha(cfg.gold(), Math.round(112 + 143 * pulse))
                    : UiDraw.withAlpha(cfg.accent(), 144));
            UiDraw.hGradient(g, 2, 0, w - 4, 2, cfg.accent(), cfg.accentSecondary());

            // --- Item icon ----------------------------------------------
            SlotItem first = slots.getFirst();
            UiDraw.roundRect(g, 6, 6, 32, 32, UiDraw.surface(0x40000000));
            UiDraw.roundOutline(g, 6, 6, 32, 32, UiDraw.withAlpha(cfg.accent(), 128));
            g.pose().pushMatrix();
            g.pose().translate(8, 8);
            g.pose().scale(1.75f, 1.75f);
            g.item(first.displayStack(), 0, 0);
            g.pose().popMatrix();

            // --- Countdown badge ----------------------------------------
            int timerW = 52;
            int bx = w - timerW - 6;
            // Seconds are rounded up so the badge never reads 0:00 while time remains: 9001 ms
            // gives (9001 + 999) / 1000 = 10, and exactly 9000 ms gives 9.
            Component clock = pl.paused()
                    ? Component.literal("❚❚")
                    : Component.literal(NumberParser.formatClock((int) ((remaining + 999) / 1000)))
                    .withStyle(ChatFormatting.BOLD);
            int clockColor = pl.paused() ? cfg.muted()
                    : (soon ? UiDraw.lerpColor(cfg.gold(), 0xFFFFFFFF, pulse * 0.4f) : cfg.text());
            UiDraw.roundRect(g, bx, 6, timerW, 32, UiDraw.surface(0x40000000));
            UiDraw.roundOutline(g, bx, 6, timerW, 32,
                    UiDraw.withAlpha(soon ? cfg.gold() : cfg.accentSecondary(), 176));
            UiDraw.scaledCentered(g, font, clock, bx + timerW / 2f, 11, 1.25f, clockColor);
            Component label = Component.translatable(pl.paused()
                    ? "bidding.next.paused" : "bidding.next.starts");
            // ellipsize measures unscaled text, so the target width is divided by the draw scale:
            // 48 units of room at 0.6 scale allow 80 units of text.
            UiDraw.scaledCentered(g, font,
                    UiDraw.ellipsize(font, label, Math.round((timerW - 4) / 0.6f)),
                    bx + timerW / 2f, 28, 0.6f, cfg.muted());

            // --- Text column --------------------------------------------
            int tx = 44;
            int tw = bx - tx - 5;
            // The title shows a one-based position: started() + 1 out of total().
            Component title = Component.translatable("bidding.next.title",
                    pl.started() + 1, pl.total()).withStyle(ChatFormatting.BOLD);
            UiDraw.scaled(g, font,
                    UiDraw.ellipsize(font, title, Math.round(tw / 0.65f)),
                    tx, 6, 0.65f, cfg.accentSecondary(), false);
            Component name = Component.literal(first.amount() + "× ")
                    .append(first.stack().getStyledHoverName()).withStyle(ChatFormatting.BOLD);
            if (slots.size() > 1) {
                // The component is copied before appending, so the component the name was built
                // from is left unchanged.
                name = name.copy().append(Component.literal(" +" + (slots.size() - 1))
                        .withColor(cfg.accent()));
            }
            UiDraw.marquee(g, font, name, tx, 15, tw, cfg.text(), true);
            // The minimum bid comes from the manager's slot for the playlist's next slot, not from
            // the running auction.
            long minBid = mgr.slot(pl.nextSlot()).minBid();
            UiDraw.scaled(g, font,
                    UiDraw.ellipsize(font,
                            Component.translatable("bidding.hud.min_short", Money.compact(minBid)),
                            Math.round(tw / 0.75f)),
                    tx, 27, 0.75f, cfg.muted(), true);
            UiDraw.scaled(g, font, Branding.plaque(cfg.gold()), tx, 36, 0.5f, 0xFFFFFFFF, false);
        } finally {
            // The pose pop and opacity restore run even when a draw call throws, keeping the
            // matrix stack balanced for the rest of the HUD.
            g.pose().popMatrix();
            UiDraw.setSurfaceOpacity(previous);
        }
    }

    /** Whether the pinned auction HUD is visible at all right now. */
    public static boolean auctionNeedsHud(long now) {
        // A running auction always needs the HUD; a finished one only while a winner exists and
        // the celebration window is open, inclusive of its end: with 6 seconds, up to 6000 ms
        // after finishedAtMs.
        ModConfig cfg = ModConfig.get();
        AuctionManager mgr = AuctionManager.get();
        if (mgr.state() == AuctionState.RUNNING) return true;
        return mgr.state() == AuctionState.FINISHED && cfg.winnerInHud()
                && mgr.leaderName() != null
                && now - mgr.finishedAtMs() <= cfg.winnerCelebrationSeconds * 1000L;
    }

    public static int width() {
        // Any hudStyle other than the three named strings falls back to the board layout, matching
        // the dispatch in draw.
        return switch (ModConfig.get().hudStyle) {
            case "COMPACT" -> COMPACT_WIDTH;
            case "WIDE" -> WIDE_WIDTH;
            case "TALL" -> TALL_WIDTH;
            default -> BOARD_WIDTH;
        };
    }

    public static int height() {
        // Row count only affects the board and tall styles: board with 5 rows is 102 + 55 + 27 =
        // 184 units, tall with 5 rows is 134 + 55 + 24 = 213.
        int rows = ModConfig.get().hudRows;
        return switch (ModConfig.get().hudStyle) {
            case "COMPACT" -> COMPACT_HEIGHT;
            case "WIDE" -> WIDE_HEIGHT;
            case "TALL" -> TALL_TOP + rows * ROW_H + TALL_FOOTER;
            default -> BOARD_TOP + rows * ROW_H + BOARD_FOOTER;
        };
    }

    /** Current on-screen rectangle {x, y, w, h} for the configured anchor. */
    public static int[] position(int screenWidth, int screenHeight, float scale) {
        ModConfig cfg = ModConfig.get();
        // The scale passes through crispScale again here, so callers may pass the raw config
        // value.
        scale = UiDraw.crispScale(scale);
        int w = Math.round(width() * scale);
        int h = Math.round(height() * scale);
        // Anchoring works on the space left after the HUD: screen width 427, board width 214 at
        // scale 1 and hudX 0.5 give x = round(213 × 0.5) = 107; hudX 1 puts the right edge on the
        // screen edge.
        int x = Math.round(Math.max(0, screenWidth - w) * cfg.hudX);
        int y = Math.round(Math.max(0, screenHeight - h) * cfg.hudY);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws one HUD instance at {@code (x, y)} in screen space. Works with
     * live data, with the local demo auction when {@code preview} is set,
     * and nothing at all when neither is available.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, float scale, boolean preview) {
        // Without live data and outside preview mode there is no View, so nothing is drawn and no
        // pose or opacity change happens.
        View v = currentView(preview);
        if (v == null) return;
        scale = UiDraw.crispScale(scale);
        String style = ModConfig.get().hudStyle;
        float previousOpacity = UiDraw.surfaceOpacity();
        // Opacity is set before any style draws because every surface() call inside the styles
        // reads it.
        UiDraw.setSurfaceOpacity(ModConfig.get().hudOpacity);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // After this transform all style code works in unscaled units with (0, 0) at the HUD's
        // top-left corner.
        g.pose().scale(scale, scale);
        try {
            switch (style) {
                case "COMPACT" -> drawCompact(g, v);
                case "WIDE" -> drawWide(g, v, x, y, scale);
                case "TALL" -> drawTall(g, v, x, y, scale);
                default -> drawBoard(g, v, x, y, scale);
            }
        } finally {
            // Restores the pose and the prior opacity even if a style throws; the exception still
            // propagates to the caller.
            g.pose().popMatrix();
            UiDraw.setSurfaceOpacity(previousOpacity);
        }
    }

    /** Live data wins; otherwise a fabricated demo view for previews. */
    @Nullable
    private static View currentView(boolean preview) {
        AuctionManager mgr = AuctionManager.get();
        Auction auction = mgr.auction();
        // Live data is used for both running and finished auctions; a finished one reports 0
        // seconds left.
        if (auction != null && mgr.state() != AuctionState.IDLE) {
            SlotItem primary = auction.primaryItem();
            return new View(primary.displayStack(), primary.amount(), auction.items().size(),
                    auction.auctioneer(), mgr.leaderName(), mgr.leaderAmount(),
                    mgr.leaderSinceMs(), auction.minBid(), mgr.pot(),
                    mgr.nextBidMinimum(), mgr.paymentCount(),
                    mgr.state() == AuctionState.RUNNING ? mgr.remainingSeconds() : 0,
                    mgr.remainingFraction(),
                    mgr.state() == AuctionState.FINISHED,
                    mgr.ranking());
        }
        // Outside preview mode an idle manager yields no view at all.
        if (!preview) return null;
        // Each demo amount is multiplied by this same factor so the fabricated figures stay
        // consistent with each other.
        long unit = 100;
        List<AuctionManager.RankEntry> demoRanking = List.of(
                new AuctionManager.RankEntry("Steve", 1_600_000 * unit, true, true, 3),
                new AuctionManager.RankEntry("Alex", 950_000 * unit, true, false, 2),
                new AuctionManager.RankEntry("Notch", 120_000 * unit, true, false, 1),
                new AuctionManager.RankEntry("Dinnerbone", 100_000 * unit, true, false, 1),
                new AuctionManager.RankEntry("Jeb_", 40_000 * unit, false, false, 1));
        // The demo uses the local player's name as host when a player exists, otherwise a fixed
        // placeholder.
        String host = Minecraft.getInstance().player != null
                ? Minecraft.getInstance().player.getName().getString() : "Streamer";
        // leaderSinceMs 0 keeps the demo from triggering the new-lead flash, since the flash
        // requires a positive start time.
        return new View(new ItemStack(Items.NETHERITE_SWORD), 1, 1, host,
                "Steve", 1_600_000 * unit, 0, 100_000 * unit, 2_670_000 * unit,
                1_600_001 * unit,
                7, 83, 0.69f, false, demoRanking);
    }

    /** Everything one render needs, resolved from live data or the demo. */
    private record View(ItemStack item, int amount, int itemCount, String host,
                        @Nullable String leader, long leaderAmount, long leaderSinceMs,
                        long minBid, long pot, long nextBid, int payments, int seconds,
                        float fraction, boolean finished,
                        List<AuctionManager.RankEntry> ranking) {
    }

    // -- Style: Leaderboard (default) ------------------------------------

    private static void drawBoard(GuiGraphicsExtractor g, View v, int absX, int absY, float scale) {
        // Board layout, top to bottom: header with badge and clock, time bar, item block, leader
        // card, ranking rows and footer.
        ModConfig cfg = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int w = BOARD_WIDTH;
        int h = height();
        // Urgent means fewer than eleven seconds left on a running auction; it switches to a
        // faster pulse, red outline and red time bar.
        boolean urgent = !v.finished() && v.seconds() <= 10;
        float pulse = UiDraw.pulse(urgent ? 500 : 1000);

        // --- Background ---------------------------------------------------
        UiDraw.glow(g, 0, 0, w, h, 0, Math.round(80 * UiDraw.surfaceOpacity()));
        UiDraw.roundRect(g, 0, 0, w, h, UiDraw.surface(cfg.panel()));
        g.fillGradient(1, 1, w - 1, 40,
                UiDraw.withAlpha(cfg.accent(), Math.round(28 * UiDraw.surfaceOpacity())), 0);
        UiDraw.roundOutline(g, 0, 0, w, h, urgent
                ? UiDraw.withAlpha(cfg.danger(), Math.round(96 + 159 * pulse))
                : UiDraw.surface(0x40FFFFFF));
        UiDraw.hGradient(g, 2, 0, w - 4, 2,
                v.finished() ? cfg.gold() : cfg.accent(),
                v.finished() ? WINNER_YELLOW : cfg.accentSecondary());

        // --- Header strip ---------------------------------------------------
        int badgeColor = v.finished() ? cfg.gold() : cfg.danger();
        Component badge = Component.translatable(v.finished()
                ? "bidding.live.badge.ended" : "bidding.live.badge.live")
                .withStyle(ChatFormatting.BOLD);
        // The badge width is the text width at 0.75 scale plus 14 units for the dot and padding.
        int badgeW = Math.round(font.width(badge) * 0.75f) + 14;
        UiDraw.roundRect(g, 6, 6, badgeW, 11, UiDraw.withAlpha(badgeColor, 64));
        UiDraw.roundOutline(g, 6, 6, badgeW, 11, badgeColor);
        UiDraw.circle(g, 11, 11, 2, v.finished()
                ? badgeColor : UiDraw.withAlpha(0xFFFF5A5A, (int) (144 + 111 * pulse)));
        UiDraw.scaled(g, font, badge, 15, 8.5f, 0.75f, 0xFFFFFFFF, false);

        Component clock = Component.literal(NumberParser.formatClock(v.seconds()))
                .withStyle(ChatFormatting.BOLD);
        // While urgent the clock grows by up to 0.08 with the pulse, from 1.45 to 1.53 at full
        // pulse.
        float clockScale = 1.45f + (urgent ? 0.08f * pulse : 0);
        int clockColor = v.finished() ? cfg.gold()
                : urgent ? UiDraw.lerpColor(cfg.danger(), 0xFFFFFFFF, pulse * 0.4f)
                : v.seconds() <= 30 ? cfg.gold() : cfg.text();
        // textScale converts the clock's scale into the effective width factor for this pose; the
        // result places the clock flush against the right edge, 7 units in.
        float clockW = font.width(clock) * UiDraw.textScale(g, clockScale);
        // Shift upward while the pulse enlarges the clock.
        UiDraw.scaled(g, font, clock, w - 7 - clockW, 5 - (clockScale - 1.45f) * 4, clockScale, clockColor);

        int titleX = 6 + badgeW + 5;
        // The title gets the space between badge and clock, converted to unscaled text units:
        // titleX 51, clockW 30 give (214 − 12 − 30 − 51) / 0.85 ≈ 142.
        int titleMax = Math.round((w - 12 - clockW - titleX) / 0.85f);
        Component title = Component.translatable("bidding.live.title", v.host());
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, title, titleMax),
                titleX, 8, 0.85f, cfg.text(), true);

        // --- Time-progress bar --------------------------------------------
        g.fill(6, 21, w - 6, 23, 0x22FFFFFF);
        // The bar fill is the remaining fraction of the full width, e.g. 0.69 × 202 ≈ 139 units.
        UiDraw.hGradient(g, 6, 21, Math.round((w - 12) * v.fraction()), 2,
                urgent ? cfg.danger() : cfg.accent(),
                urgent ? cfg.gold() : cfg.accentSecondary());

        // --- Item presentation ------------------------------------------
        int itemSize = 34;
        UiDraw.podium(g, 5, 26, itemSize, cfg.accent());
        int absSize = Math.round(itemSize * scale);
        // Unlike the other calls, the showcase receives screen-space coordinates computed from
        // absX, absY and the scale rather than the local pose coordinates.
        ItemShowcase.draw(g, v.item(), absX + Math.round(5 * scale),
                absY + Math.round(24 * scale), absSize, System.currentTimeMillis());

        int tx = 44;
        int tw = w - tx - 7;
        UiDraw.marquee(g, font, v.item().getStyledHoverName().copy().withStyle(ChatFormatting.BOLD),
                tx, 29, tw, cfg.text(), true);
        MutableComponent sub = Component.literal("×" + v.amount()).withColor(cfg.gold());
        // With several items the extra count is appended, e.g. three items show "×1 +2".
        if (v.itemCount() > 1) {
            sub.append(Component.literal(" +" + (v.itemCount() - 1)).withColor(cfg.accent()));
        }
        sub.append(Component.literal(" · ").withColor(0xFF475569))
                .append(Component.translatable("bidding.hud.min_short", Money.compact(v.minBid()))
                        .withColor(cfg.muted()));
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, sub, Math.round(tw / 0.8f)),
                tx, 41, 0.8f, 0xFFFFFFFF, true);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font,
                        Component.translatable("bidding.hud.pot_short", Money.compact(v.pot()))
                                .withColor(cfg.success()), Math.round(tw / 0.8f)),
                tx, 50, 0.8f, 0xFFFFFFFF, true);

        // --- Leader card -----
        drawLeaderBox(g, font, v, 6, 64, w - 12, 34);

        // --- Leaderboard ranking ------------------------------
        drawRankRows(g, font, v.ranking(), 6, BOARD_TOP, w - 12, ModConfig.get().hudRows);

        // --- Footer strip --------------------------------------------
        Component footer = footerLine(v);
        // A thin divider line above the footer text, 25 units from the bottom.
        g.fill(6, h - 25, w - 6, h - 24, 0x18FFFFFF);
        UiDraw.scaledCentered(g, font,
                UiDraw.ellipsize(font, footer.copy().withStyle(ChatFormatting.BOLD),
                        Math.round((w - 12) / 0.8f)),
                w / 2f, h - 20, 0.8f, 0xFFFFFFFF);
        UiDraw.scaledCentered(g, font, Branding.plaque(cfg.gold()),
                w / 2f, h - 9, 0.6f, 0xFFFFFFFF);
    }

    /** The big leader card: skin face with crown, name, current amount. */
    private static void drawLeaderBox(GuiGraphicsExtractor g, Font font, View v,
                                      int x, int y, int w, int h) {
        // Draws the leader card at the given local rectangle; shared by the board, tall and wide
        // styles.
        ModConfig cfg = ModConfig.get();
        long sinceLead = System.currentTimeMillis() - v.leaderSinceMs();
        // The flash needs a running auction, a leader and a real start time (positive
        // leaderSinceMs).
        boolean flash = !v.finished() && v.leader() != null
                && v.leaderSinceMs() > 0 && sinceLead < NEW_LEAD_FLASH_MS;
        // Fades linearly from 1 to 0 over the window: 700 ms after a lead change it is 0.5,
        // raising the fill alpha to 36 + 40 = 76.
        float flashAlpha = flash ? 1 - sinceLead / (float) NEW_LEAD_FLASH_MS : 0;

        int accent = v.finished() ? WINNER_YELLOW : cfg.gold();
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                UiDraw.withAlpha(accent, 36 + Math.round(80 * flashAlpha)),
                UiDraw.withAlpha(accent, 8));
        UiDraw.roundOutline(g, x, y, w, h,
                UiDraw.withAlpha(accent, flash ? 255 : 144));

        // The label is chosen in priority order: winner once finished, then new lead during the
        // flash, otherwise leading.
        String key = v.finished() ? "bidding.live.winner"
                : flash ? "bidding.live.new_lead" : "bidding.live.leading";
        // Without a leader the card shows only the label and a centred no-bids text, and skips the
        // head, crown and amount.
        if (v.leader() == null) {
            UiDraw.scaled(g, font, Component.translatable(key).withStyle(ChatFormatting.BOLD),
                    x + 5, y + 3, 0.7f, accent, false);
            UiDraw.centered(g, font, Component.translatable(v.finished()
                    ? "bidding.live.no_valid_bids" : "bidding.live.no_bids"), x + w / 2, y + h / 2 - 1, cfg.text());
            return;
        }

        int head = 20;
        int hx = x + 6;
        // The head is centred vertically with a 2-unit downward shift: card height 34 gives hy = y
        // + 9.
        int hy = y + (h - head) / 2 + 2;
        UiDraw.roundRect(g, hx - 1, hy - 1, head + 2, head + 2, UiDraw.withAlpha(accent, 112));
        SkinHeads.draw(g, v.leader(), hx, hy, head);
        UiDraw.crown(g, hx + head / 2, hy - 1, 12, accent);

        int tx = hx + head + 7;
        int maxW = x + w - 5 - tx;
        UiDraw.scaled(g, font, Component.translatable(key).withStyle(ChatFormatting.BOLD),
                tx, y + 3, 0.7f, accent, false);
        UiDraw.marquee(g, font, Component.literal(v.leader()).withStyle(ChatFormatting.BOLD),
                tx, y + 11, maxW, cfg.text(), true);
        // The amount shown is the smoother's current value, rounded, not the raw leader amount, so
        // a new bid counts up over several frames.
        long shown = Math.round(LEADER_AMOUNT.update(v.leaderAmount(), 9));
        UiDraw.scaled(g, font, UiDraw.ellipsize(font,
                        Component.literal(Money.format(shown)).withStyle(ChatFormatting.BOLD),
                        Math.round(maxW / 1.1f)),
                tx, y + 21, 1.1f, accent, true);
    }

    /** Footer line: winner, or alternating next-bid prompt and payment hint. */
    private static Component footerLine(View v) {
        // Finished auctions show the winner line, or a no-winner line in gold; running ones
        // alternate between two prompts.
        ModConfig cfg = ModConfig.get();
        if (v.finished()) {
            return v.leader() != null
                    ? Component.translatable("bidding.live.strip.winner", v.leader(),
                            Money.format(v.leaderAmount())).withColor(WINNER_YELLOW)
                    : Component.translatable("bidding.live.strip.no_winner")
                            .withColor(cfg.gold());
        }
        // Flips every 4000 ms of wall-clock time: the next-bid or entry prompt shows in even
        // periods and the /pay hint with the host name in odd ones.
        boolean showEntry = System.currentTimeMillis() / 4000 % 2 == 0;
        return showEntry
                ? Component.translatable(v.leader() != null
                                ? "bidding.live.strip.next_bid" : "bidding.live.strip.entry",
                                Money.format(v.nextBid()))
                        .withColor(cfg.gold())
                : Component.literal("/pay " + v.host() + " ")
                        .append(Component.translatable("bidding.live.amount_placeholder"))
                        .withColor(cfg.accentSecondary());
    }

    /**
     * Renders up to {@code rows} ranking lines. Entries below the minimum get
     * a gray marker and a tag; rows without an entry show a dash placeholder.
     */
    private static void drawRankRows(GuiGraphicsExtractor g, Font font,
                                     List<AuctionManager.RankEntry> ranking,
                                     int x, int y, int w, int rows) {
        // Valid entries are counted first so placeholder rows can continue the medal numbering
        // after them.
        ModConfig cfg = ModConfig.get();
        int valid = 0;
        for (AuctionManager.RankEntry e : ranking) {
            if (e.valid()) valid++;
        }
        int nextFree = valid;
        // True when any entry is invalid; then empty rows get a plain grey dot instead of a
        // numbered medal.
        boolean belowMinShown = ranking.size() > valid;
        for (int i = 0; i < rows; i++) {
            int ry = y + i * ROW_H;
            // Rows past the end of the ranking are placeholders. With 2 valid entries and 5 rows,
            // rows three to five get medals 3, 4 and 5 via ++nextFree.
            if (i >= ranking.size()) {
                // Empty placeholder row.
                if (belowMinShown) {
                    UiDraw.circle(g, x + 6, ry + 4, 3, 0xFF334155);
                } else {
                    UiDraw.medal(g, font, x + 6, ry + 4, ++nextFree, 4);
                }
                g.text(font, Component.literal("—"), x + 15, ry, 0xFF475569, false);
                continue;
            }
            AuctionManager.RankEntry e = ranking.get(i);
            boolean ok = e.valid();
            if (e.leader()) {
                UiDraw.roundRect(g, x, ry - 1, w, ROW_H, UiDraw.withAlpha(cfg.gold(), 28));
            }
            if (ok) {
                // A valid entry's medal number is its position in the list plus one.
                UiDraw.medal(g, font, x + 6, ry + 4, i + 1, 4);
            } else {
                UiDraw.circle(g, x + 6, ry + 4, 4, 0xFF334155);
                UiDraw.scaledCentered(g, font, Component.literal("–"),
                        x + 6, ry + 1, 0.75f, 0xFF94A3B8);
            }
            SkinHeads.draw(g, e.name(), x + 15, ry, 8);

            Component amount = Component.literal(Money.compact(e.amount()))
                    .withStyle(ChatFormatting.BOLD);
            // The amount is right-aligned to 2 units inside the row, and its width sets how much
            // room the name keeps.
            int amountW = font.width(amount);
            int right = x + w - 2;
            g.text(font, amount, right - amountW, ry,
                    ok
                            ? (e.leader() ? cfg.gold() : cfg.text())
                            : 0xFF64748B,
                    true);

            // The below-minimum tag sits left of the amount; the name takes
            // the remaining space.
            int nameEnd = right - amountW - 4;
            // An invalid entry gets a small tag just left of the amount, and the name's space
            // shrinks by the tag width plus 3.
            if (!ok) {
                Component tag = Component.translatable("bidding.hud.below_min");
                int tagW = Math.round(font.width(tag) * UiDraw.textScale(g, 0.6f));
                UiDraw.scaled(g, font, tag, nameEnd - tagW, ry + 2, 0.6f,
                        cfg.danger(), false);
                nameEnd -= tagW + 3;
            }
            // The name width is floored at 8 units so a very wide amount and tag never give the
            // marquee zero or negative room.
            UiDraw.marquee(g, font, Component.literal(e.name()), x + 26, ry,
                    Math.max(8, nameEnd - (x + 26)),
                    ok ? cfg.text() : 0xFF94A3B8, true);
        }
    }

    /** Draws the compact top badge and returns its measured scaled width. */
    private static int drawBadge(GuiGraphicsExtractor g, Font font, View v, int x, int y, float pulse) {
        ModConfig cfg = ModConfig.get();
        int badgeColor = v.finished() ? cfg.gold() : cfg.danger();
        Component badge = Component.translatable(v.finished()
                ? "bidding.live.badge.ended" : "bidding.live.badge.live")
                .withStyle(ChatFormatting.BOLD);
        // Width is the text width at 0.7 effective scale plus 13 units for the dot and padding;
        // the badge is 10 units tall.
        int badgeW = Math.round(font.width(badge) * UiDraw.textScale(g, 0.7f)) + 13;
        UiDraw.roundRect(g, x, y, badgeW, 10, UiDraw.withAlpha(badgeColor, 64));
        UiDraw.roundOutline(g, x, y, badgeW, 10, badgeColor);
        UiDraw.circle(g, x + 5, y + 5, 2, v.finished()
                ? badgeColor : UiDraw.withAlpha(0xFFFF5A5A, (int) (144 + 111 * pulse)));
        UiDraw.scaled(g, font, badge, x + 9, y + 2, 0.7f, 0xFFFFFFFF, false);
        return badgeW;
    }

    /**
     * Clock colour rule shared by the tall style: gold when finished, a danger-to-white pulse when
     * urgent, gold at 30 seconds or fewer, else normal text.
     */
    private static int clockColor(View v, boolean urgent, float pulse) {
        ModConfig cfg = ModConfig.get();
        return v.finished() ? cfg.gold()
                : urgent ? UiDraw.lerpColor(cfg.danger(), 0xFFFFFFFF, pulse * 0.4f)
                : v.seconds() <= 30 ? cfg.gold() : cfg.text();
    }

    // -- Style: Tall -------------------------------------------------------
    //
    // Narrow vertical board: the lot item sits centered on a podium at the
    // top, followed by the title block, the leader card and the ranking.
    private static void drawTall(GuiGraphicsExtractor g, View v, int absX, int absY, float scale) {
        // Same data as the board, arranged in a narrower column with a larger centred item.
        ModConfig cfg = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int w = TALL_WIDTH;
        int h = height();
        boolean urgent = !v.finished() && v.seconds() <= 10;
        float pulse = UiDraw.pulse(urgent ? 500 : 1000);
        int accent = v.finished() ? cfg.gold() : cfg.accent();

        UiDraw.glow(g, 0, 0, w, h, 0, Math.round(80 * UiDraw.surfaceOpacity()));
        UiDraw.roundRect(g, 0, 0, w, h, UiDraw.surface(cfg.panel()));
        g.fillGradient(1, 1, w - 1, 60, UiDraw.withAlpha(accent, Math.round(28 * UiDraw.surfaceOpacity())), 0);
        UiDraw.roundOutline(g, 0, 0, w, h, UiDraw.surface(0x40FFFFFF));
        UiDraw.hGradient(g, 2, 0, w - 4, 2, accent,
                v.finished() ? WINNER_YELLOW : cfg.accentSecondary());

        // Header: badge + countdown over the plate.
        drawBadge(g, font, v, 5, 5, pulse);
        Component clock = Component.literal(NumberParser.formatClock(v.seconds()))
                .withStyle(ChatFormatting.BOLD);
        // A fixed clock scale here, without the board's pulse growth.
        float clockScale = 1.2f;
        float clockW = font.width(clock) * UiDraw.textScale(g, clockScale);
        UiDraw.scaled(g, font, clock, w - 6 - clockW, 4, clockScale, clockColor(v, urgent, pulse));
        g.fill(5, 17, w - 5, 19, 0x22FFFFFF);
        UiDraw.hGradient(g, 5, 17, Math.round((w - 10) * v.fraction()), 2,
                urgent ? cfg.danger() : cfg.accent(),
                urgent ? cfg.gold() : cfg.accentSecondary());

        // The lot item on its podium, horizontally centered.
        int itemSize = 38;
        // Centres the 38-unit item: (132 − 38) / 2 = 47.
        int ix = (w - itemSize) / 2;
        UiDraw.podium(g, ix, 24, itemSize, cfg.accent());
        // The showcase gets screen coordinates derived from absX, absY and the scale, like the
        // board style.
        ItemShowcase.draw(g, v.item(), absX + Math.round(ix * scale),
                absY + Math.round(22 * scale), Math.round(itemSize * scale),
                System.currentTimeMillis());

        // Title block centered under the plate.
        UiDraw.marqueeCentered(g, font,
                v.item().getStyledHoverName().copy().withStyle(ChatFormatting.BOLD),
                w / 2, 66, w - 10, cfg.text(), true);
        MutableComponent sub = Component.literal("×" + v.amount()).withColor(cfg.gold());
        if (v.itemCount() > 1) {
            sub.append(Component.literal(" +" + (v.itemCount() - 1)).withColor(cfg.accent()));
        }
        sub.append(Component.literal(" · ").withColor(0xFF475569))
                .append(Component.translatable("bidding.hud.min_short", Money.compact(v.minBid())).withColor(cfg.muted()));
        UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, sub, Math.round((w - 10) / 0.75f)),
                w / 2f, 77, 0.75f, 0xFFFFFFFF);
        UiDraw.scaledCentered(g, font,
                Component.translatable("bidding.hud.pot_short", Money.compact(v.pot()))
                        .withColor(cfg.success()),
                w / 2f, 85, 0.75f, 0xFFFFFFFF);

        // Leader card and the full leaderboard block.
        drawLeaderBox(g, font, v, 5, 95, w - 10, 34);
        drawRankRows(g, font, v.ranking(), 5, TALL_TOP, w - 10, cfg.hudRows);

        // Footer strip.
        g.fill(5, h - 22, w - 5, h - 21, 0x18FFFFFF);
        UiDraw.scaledCentered(g, font,
                UiDraw.ellipsize(font, footerLine(v).copy().withStyle(ChatFormatting.BOLD),
                        Math.round((w - 8) / 0.7f)),
                w / 2f, h - 18, 0.7f, 0xFFFFFFFF);
        UiDraw.scaledCentered(g, font, Branding.plaque(cfg.gold()),
                w / 2f, h - 9, 0.5f, 0xFFFFFFFF);
    }

    // -- Style: Wide -------------------------------------------------------
    //
    // One horizontal strip: item tile on the left, live data column, leader
    // card, the compact ranking and a full-height timer on the right.
    private static void drawWide(GuiGraphicsExtractor g, View v, int absX, int absY, float scale) {
        // Single-strip layout; its height is fixed, so the ranking is limited to four rows.
        ModConfig cfg = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int w = WIDE_WIDTH;
        int h = WIDE_HEIGHT;
        boolean urgent = !v.finished() && v.seconds() <= 10;
        float pulse = UiDraw.pulse(urgent ? 500 : 1000);
        int accent = v.finished() ? cfg.gold() : cfg.accent();

        UiDraw.glow(g, 0, 0, w, h, 0, Math.round(80 * UiDraw.surfaceOpacity()));
        UiDraw.roundRect(g, 0, 0, w, h, UiDraw.surface(cfg.panel()));
        g.fillGradient(1, 1, w - 1, h / 2, UiDraw.withAlpha(accent,
                Math.round(24 * UiDraw.surfaceOpacity())), 0);
        UiDraw.roundOutline(g, 0, 0, w, h, UiDraw.surface(0x40FFFFFF));
        UiDraw.hGradient(g, 2, 0, w - 4, 2, accent,
                v.finished() ? WINNER_YELLOW : cfg.accentSecondary());

        // Item rail.
        UiDraw.roundRect(g, 6, 6, 46, 46, UiDraw.surface(0x40000000));
        UiDraw.roundOutline(g, 6, 6, 46, 46, UiDraw.withAlpha(accent, 128));
        ItemShowcase.draw(g, v.item(), absX + Math.round(8 * scale),
                absY + Math.round(7 * scale), Math.round(42 * scale),
                System.currentTimeMillis());

        // Live column: badge + item + auction facts.
        int colX = 58;
        int colW = 128;
        drawBadge(g, font, v, colX, 6, pulse);
        UiDraw.marquee(g, font, v.item().getStyledHoverName().copy().withStyle(ChatFormatting.BOLD),
                colX, 19, colW, cfg.text(), true);
        MutableComponent sub = Component.literal("×" + v.amount()).withColor(cfg.gold());
        if (v.itemCount() > 1) {
            sub.append(Component.literal(" +" + (v.itemCount() - 1)).withColor(cfg.accent()));
        }
        sub.append(Component.literal(" · ").withColor(0xFF475569))
                .append(Component.translatable("bidding.hud.min_short", Money.compact(v.minBid())).withColor(cfg.muted()))
                .append(Component.literal(" · ").withColor(0xFF475569))
                .append(Component.translatable("bidding.hud.pot_short", Money.compact(v.pot())).withColor(cfg.success()));
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, sub, Math.round(colW / 0.75f)),
                colX, 31, 0.75f, 0xFFFFFFFF, true);

        // Footer hint plus branding plaque.
        UiDraw.scaled(g, font, UiDraw.ellipsize(font,
                        footerLine(v).copy().withStyle(ChatFormatting.BOLD),
                        Math.round(colW / 0.7f)),
                colX, 40, 0.7f, 0xFFFFFFFF, true);
        UiDraw.scaled(g, font, Branding.plaque(cfg.gold()),
                colX, 49, 0.5f, 0xFFFFFFFF, false);

        drawLeaderBox(g, font, v, 190, 6, 106, 46);

        // Ranking column (at most four rows, vertically centered), or the
        // next-bid info line when no rows are configured.
        int rx = 300;
        int rw = 104;
        // More than four configured rows are cut to four; zero or fewer replaces the ranking with
        // the next-bid line.
        int rows = Math.min(4, cfg.hudRows);
        if (rows > 0) {
            // Rows are centred in the four-row slot using integer division: 2 rows start at 7 + 22
            // / 2 = 18, 3 rows at 7 + 11 / 2 = 12.
            drawRankRows(g, font, v.ranking(), rx, 7 + (4 - rows) * ROW_H / 2, rw, rows);
        } else {
            UiDraw.scaled(g, font,
                    Component.translatable("bidding.hud.next_line",
                                    Money.format(v.nextBid()), v.payments())
                            .withColor(cfg.muted()),
                    rx, 25, 0.7f, 0xFFFFFFFF, true);
        }

        // Timer column and thin drain bar.
        int timerW = 56;
        int bx = w - timerW - 6;
        // The timer uses a stronger pulse blend than the board clock (0.5 instead of 0.4) when
        // urgent.
        int timerColor = v.finished() ? cfg.gold()
                : urgent ? UiDraw.lerpColor(cfg.danger(), 0xFFFFFFFF, pulse * 0.5f) : cfg.accentSecondary();
        UiDraw.roundRect(g, bx, 6, timerW, 46, urgent
                ? UiDraw.withAlpha(cfg.danger(), (int) (48 + 64 * pulse)) : UiDraw.surface(0x40000000));
        UiDraw.roundOutline(g, bx, 6, timerW, 46, UiDraw.withAlpha(timerColor, 192));
        UiDraw.scaledCentered(g, font,
                Component.literal(NumberParser.formatClock(v.seconds())).withStyle(ChatFormatting.BOLD),
                bx + timerW / 2f, 16, 1.3f, timerColor);
        Component label = Component.translatable(v.finished() ? "bidding.live.badge.ended"
                : urgent ? "bidding.hud.snipe" : "bidding.hud.time_left");
        UiDraw.scaledCentered(g, font, label, bx + timerW / 2f, 35, 0.7f,
                urgent ? cfg.danger() : cfg.muted());
        // A 1-unit drain bar along the bottom edge, filled by the remaining fraction.
        g.fill(5, h - 3, w - 5, h - 2, 0x30FFFFFF);
        UiDraw.hGradient(g, 5, h - 3, Math.round((w - 10) * v.fraction()), 1,
                urgent ? cfg.danger() : cfg.accent(),
                urgent ? cfg.gold() : cfg.accentSecondary());
    }

    // -- Style: Compact -----------------------------------------------------

    private static void drawCompact(GuiGraphicsExtractor g, View v) {
        // The smallest layout: icon tile, a three-line text column and a timer box on the right.
        ModConfig cfg = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        int w = COMPACT_WIDTH;
        int h = COMPACT_HEIGHT;
        boolean urgent = !v.finished() && v.seconds() <= 10;
        float pulse = UiDraw.pulse(urgent ? 500 : 1000);
        // Same flash rule as drawLeaderBox, but here it only turns the outer outline solid gold.
        long sinceLead = System.currentTimeMillis() - v.leaderSinceMs();
        boolean flash = !v.finished() && v.leader() != null
                && v.leaderSinceMs() > 0 && sinceLead < NEW_LEAD_FLASH_MS;

        int accent = v.finished() ? cfg.gold() : cfg.accent();
        UiDraw.glow(g, 0, 0, w, h, 0, Math.round(80 * UiDraw.surfaceOpacity()));
        UiDraw.roundRect(g, 0, 0, w, h, UiDraw.surface(cfg.panel()));
        g.fillGradient(1, 1, w - 1, h / 2, UiDraw.withAlpha(accent,
                Math.round(24 * UiDraw.surfaceOpacity())), 0);
        UiDraw.roundOutline(g, 0, 0, w, h,
                flash ? UiDraw.withAlpha(cfg.gold(), 255) : UiDraw.surface(0x40FFFFFF));
        // Live indicator rail.
        g.fill(1, 3, 3, h - 3, v.finished() ? cfg.gold()
                : UiDraw.withAlpha(cfg.danger(), (int) (144 + 111 * pulse)));

        // Item icon tile.
        UiDraw.roundRect(g, 7, 6, 34, 34, UiDraw.surface(0x40000000));
        UiDraw.roundOutline(g, 7, 6, 34, 34, UiDraw.withAlpha(accent, 128));
        g.pose().pushMatrix();
        g.pose().translate(10, 9);
        g.pose().scale(1.75f, 1.75f);
        g.item(v.item(), 0, 0);
        g.pose().popMatrix();
        // The extra-item count sits in a small pill at the bottom-right of the icon tile, its
        // width fitted to the text.
        if (v.itemCount() > 1) {
            Component more = Component.literal("+" + (v.itemCount() - 1));
            int bw = font.width(more) + 4;
            UiDraw.roundRect(g, 41 - bw, 30, bw, 10, cfg.accent());
            g.text(font, more, 41 - bw + 2, 31, 0xFFFFFFFF, false);
        }

        // Text column.
        int tx = 47;
        int timerW = 54;
        // The text column gets what remains after the icon, timer and margins: 236 − 47 − 54 − 10
        // = 125 units.
        int tw = w - tx - timerW - 10;
        if (v.finished()) {
            g.text(font, Component.translatable("bidding.hud.winner_title").withStyle(ChatFormatting.BOLD),
                    tx, 6, cfg.gold(), true);
        } else {
            UiDraw.marquee(g, font,
                    v.item().getStyledHoverName().copy().withStyle(ChatFormatting.BOLD),
                    tx, 6, tw, cfg.text(), true);
        }
        if (v.leader() != null) {
            SkinHeads.draw(g, v.leader(), tx, 18, 8);
            long shown = Math.round(LEADER_AMOUNT.update(v.leaderAmount(), 9));
            Component amount = Component.literal(Money.format(shown)).withStyle(ChatFormatting.BOLD);
            int amountW = font.width(amount);
            Component who = Component.literal(v.leader());
            // The name gets the room left after the 12-unit head offset, the amount and a gap, but
            // never less than 10: an amount 40 wide leaves 125 − 12 − 40 − 4 = 69.
            int whoMax = Math.max(10, tw - 12 - amountW - 4);
            UiDraw.marquee(g, font, who, tx + 11, 18, whoMax, cfg.text(), true);
            // The amount follows right after the name, whose width is capped at the marquee limit
            // so a long name cannot push the amount away.
            g.text(font, amount, tx + 11 + Math.min(font.width(who), whoMax) + 4, 18,
                    v.finished() ? WINNER_YELLOW : cfg.gold(), true);
        } else {
            g.text(font, Component.translatable(v.finished()
                            ? "bidding.hud.no_bids" : "bidding.hud.no_bids_yet"),
                    tx, 18, cfg.muted(), true);
        }

        // Third line: pot when finished, otherwise the next-bid hint; then branding.
        Component line3 = v.finished()
                ? Component.translatable("bidding.hud.pot_short", Money.compact(v.pot()))
                : Component.translatable("bidding.hud.next_line",
                Money.format(v.nextBid()), v.payments());
        // The third line is ellipsized in unscaled units for its 0.8 draw scale: 125 / 0.8 ≈ 156.
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, line3, Math.round(tw / 0.8f)),
                tx, 31, 0.8f, cfg.muted(), true);
        UiDraw.scaled(g, font, Branding.plaque(cfg.gold()),
                tx, 41, 0.55f, 0xFFFFFFFF, false);

        // Timer column and progress bar.
        int bx = w - timerW - 6;
        int timerColor = v.finished() ? cfg.gold()
                : urgent ? UiDraw.lerpColor(cfg.danger(), 0xFFFFFFFF, pulse * 0.5f)
                : cfg.accentSecondary();
        UiDraw.roundRect(g, bx, 6, timerW, 34, urgent
                ? UiDraw.withAlpha(cfg.danger(), (int) (48 + 64 * pulse))
                : UiDraw.surface(0x40000000));
        UiDraw.roundOutline(g, bx, 6, timerW, 34, UiDraw.withAlpha(timerColor, 192));
        Component clock = Component.literal(NumberParser.formatClock(v.seconds()))
                .withStyle(ChatFormatting.BOLD);
        UiDraw.scaledCentered(g, font, clock, bx + timerW / 2f, 12, 1.3f, timerColor);
        Component label = Component.translatable(v.finished() ? "bidding.live.badge.ended"
                : urgent ? "bidding.hud.snipe" : "bidding.hud.time_left");
        UiDraw.scaledCentered(g, font, label, bx + timerW / 2f, 29, 0.7f,
                urgent ? cfg.danger() : cfg.muted());
        g.fill(5, h - 3, w - 5, h - 2, 0x30FFFFFF);
        UiDraw.hGradient(g, 5, h - 3, Math.round((w - 10) * v.fraction()), 1,
                urgent ? cfg.danger() : cfg.accent(),
                urgent ? cfg.gold() : cfg.accentSecondary());
    }

    // -- Winner celebration overlay ----------------------------------------

    private static void drawCelebration(GuiGraphicsExtractor g, AuctionManager mgr, int sw, int sh) {
        // Draws the centred winner card with confetti while the celebration window is open, fading
        // out at the end.
        ModConfig cfg = ModConfig.get();
        long elapsed = System.currentTimeMillis() - mgr.finishedAtMs();
        long duration = cfg.winnerCelebrationSeconds * 1000L;
        // Nothing is drawn before finishedAtMs or after the configured duration.
        if (elapsed < 0 || elapsed > duration) return;

        WinnerCard.Data data = WinnerCard.fromManager();
        if (data == null) return;

        Font font = Minecraft.getInstance().font;
        // The last 700 ms fade linearly: with a 5000 ms duration, elapsed 4650 gives 350 / 700 =
        // 0.5.
        float fade = elapsed > duration - 700 ? (duration - elapsed) / 700f : 1f;

        // The shared card scales down on small windows so it never clips.
        float scale = UiDraw.crispScale(Math.min(0.9f, (sw - 20) / 300f));
        // If the crisp-adjusted scale still makes the 300-unit card wider than the screen minus 8
        // pixels, it is forced to fit exactly.
        if (300f * scale > sw - 8) scale = (sw - 8) / 300f;
        float w = 300f * scale;
        float h = WinnerCard.height(data, false) * scale;
        float x = (sw - w) / 2f;
        // The card top sits at 10% of the screen height, but never above 6 pixels.
        float y = Math.max(6, Math.round(sh * 0.1f));

        // Confetti covers the upper 65% of the screen and is centred on the card, 40% down its
        // height.
        Confetti.draw(g, sw, Math.round(sh * 0.65f), sw / 2f, y + h * 0.4f,
                elapsed, 70, fade);
        WinnerCard.draw(g, font, data, x, y, scale, elapsed, fade, false, List.of(), -1, null);
    }

    // -- Bid popups ------------------------------------------------------

    /**
     * Popup toasts ("+ 20.000 · Steve" in the matching outcome color) for
     * the newest bids, sliding in below the board (above it when there's no
     * room) and fading out after a few seconds.
     */
    private static void drawBidPopups(GuiGraphicsExtractor g, AuctionManager mgr,
                                      int[] hudPos, float scale, int sh) {
        // Collects up to three recent transactions, then draws them as pills stacked under or over
        // the board at its scale.
        ModConfig cfg = ModConfig.get();
        Font font = Minecraft.getInstance().font;
        long now = System.currentTimeMillis();
        List<Popup> fresh = new ArrayList<>();
        for (Transaction t : mgr.history()) {
            // The loop stops at the first transaction older than POPUP_MS rather than skipping it,
            // so it relies on the history listing the newest entries first.
            if (fresh.size() == 3 || now - t.timeMs() > POPUP_MS) break;
            // Removed transactions never become popups and do not count toward the three.
            if (t.outcome() == Transaction.Outcome.REMOVED) continue;
            int color = switch (t.outcome()) {
                case LEAD -> cfg.gold();
                case ACCEPTED -> cfg.success();
                case BELOW_MINIMUM, REMOVED -> cfg.muted();
                case LATE -> cfg.danger();
            };
            fresh.add(new Popup(t.player(), t.amount(), now - t.timeMs(), color));
        }
        if (fresh.isEmpty()) return;

        int rowH = Math.round(15 * scale);
        // Popups go below the board only if all of them fit above the screen bottom: board y 10
        // and height 184 with 3 popups at scale 1 need 10 + 184 + 4 + 45 = 243 pixels.
        boolean below = hudPos[1] + hudPos[3] + 4 + fresh.size() * rowH <= sh;

        for (int i = 0; i < fresh.size(); i++) {
            Popup popup = fresh.get(i);
            long age = popup.ageMs();
            // Fade-in eases over the first 260 ms; with animations disabled the popup appears
            // fully at once.
            float in = Anim.enabled() ? Anim.easeOutCubic(Math.min(1, age / 260f)) : 1;
            // Fade-out covers the last 500 ms: age 3350 gives 0.5, so the alpha becomes
            // round(127.5) = 128.
            float out = age > POPUP_MS - 500 ? (POPUP_MS - age) / 500f : 1;
            int alpha = Math.round(255 * Math.min(in, out));
            int color = popup.color();
            // Below the board the newest popup is nearest to it; above the board they stack
            // upward, again starting with the newest.
            int y = below ? hudPos[1] + hudPos[3] + 4 + i * rowH
                    : hudPos[1] - 4 - (i + 1) * rowH;

            Component amount = Component.literal(Money.signed(popup.amount()))
                    .withStyle(ChatFormatting.BOLD);
            Component name = Component.literal(" · " + popup.player());
            // The pill width covers the 16-unit head area, the amount, the name and 6 units of
            // padding.
            int pillW = 16 + font.width(amount) + font.width(name) + 6;

            g.pose().pushMatrix();
            // While fading in the pill slides right from 14 scaled pixels left of the board edge
            // to the edge itself.
            g.pose().translate(hudPos[0] + (1 - in) * -14 * scale, y);
            g.pose().scale(scale, scale);
            UiDraw.roundRect(g, 0, 0, pillW, 13, UiDraw.withAlpha(cfg.panel(),
                    Math.round(216 * Math.min(in, out))));
            g.fill(0, 2, 2, 11, UiDraw.withAlpha(color, alpha));
            SkinHeads.draw(g, popup.player(), 4, 2, 9);
            g.text(font, amount, 16, 3, UiDraw.withAlpha(color, alpha), true);
            g.text(font, name, 16 + font.width(amount), 3,
                    UiDraw.withAlpha(cfg.text(), alpha), true);
            g.pose().popMatrix();
        }
    }

    /**
     * One popup's snapshot: player, amount, age at this frame and outcome colour.
     */
    private record Popup(String player, long amount, long ageMs, int color) {
    }

    /** Whether live auction data is available. */
    public static boolean hasLiveData() {
        // Uses the same condition as the live branch in currentView: an auction exists and the
        // manager is not idle.
        AuctionManager mgr = AuctionManager.get();
        return mgr.auction() != null && mgr.state() != AuctionState.IDLE;
    }
}
