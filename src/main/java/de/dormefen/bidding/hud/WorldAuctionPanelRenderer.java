/*
 * Draws the auction board as a flat panel anchored in the world, and handles placing, toggling,
 * hit-testing and scrolling it. The main path is render, which runs once per frame. It reads the
 * shared config and auction manager state. It computes the panel's effective scale and safe center
 * height, reports the board to the canvas, and applies the enable, visibility and distance
 * cutoffs. Then it draws a floating header, the backboard, one left column and the payment ledger
 * in the right column. Static state is shared across frames and calls: scrollOffset is changed by
 * scroll, clamped again by the ledger render and reset on placement. lastRenderedAtMs is written
 * by render and read by isCurrentlyRendering.
 */
package de.dormefen.bidding.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionSlot;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.WorldPanelCanvas;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The live auction board as a world-anchored panel.
 *
 * The left column shows the running auction (leader, item vitrine, podium, timer), a slot
 * preview or an idle placeholder, or the winner once the auction is finished. The right
 * column shows the scrollable payment ledger. With the demo option enabled, an idle board
 * shows a fake showcase auction instead.
 */
public final class WorldAuctionPanelRenderer {
    /**
     * Never instantiated; every member is static and the board state lives in static fields.
     */
    private WorldAuctionPanelRenderer() {
    }

    // Board-space dimensions.
    public static final int PANEL_WIDTH = 420;
    /**
     * The layout below hard-codes coordinates inside this 420 x 255 space: the divider sits at x
     * 210, the left column spans x 10 to 202 and the ledger spans x 218 to 410. Changing these
     * sizes means moving those literals as well.
     */
    public static final int PANEL_HEIGHT = 255;
    /** Visible rows in the transaction ledger. The rest waits behind the scroll wheel. */
    public static final int VISIBLE_TX_ROWS = 10;
    /** Length of the late-payment countdown shown on the finished board. */
    public static final int LATE_PAYMENT_COUNTDOWN_SECONDS = 10;

    // Panel palette.
    private static final int COLOR_BACKBOARD = 0xEE070910;
    private static final int COLOR_BACKBOARD_BORDER = 0xFF1E2436;
    private static final int COLOR_SUBBOX_BG = 0xE605070D;
    private static final int COLOR_SUBBOX_BORDER = 0xFF1E293B;

    private static final int COLOR_RED = 0xFFFF3333;
    private static final int COLOR_PINK = 0xFFFF44B8;
    private static final int COLOR_GREEN = 0xFF33FF33;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_SILVER = 0xFFE2E8F0;
    private static final int COLOR_BRONZE = 0xFFFB923C;
    private static final int COLOR_CYAN = 0xFF38BDF8;
    private static final int COLOR_GRAY = 0xFFCBD5E1;           // secondary text
    private static final int COLOR_MUTED = 0xFF94A3B8;          // tertiary text
    private static final int COLOR_WHITE = 0xFFFFFFFF;          // primary label color

    /** Current ledger scroll position (0 = first row). */
    private static int scrollOffset = 0;

    /** Transaction count seen by the last ledger render. */
    private static int lastTransactionCount = 0;

    /** Last time {@link #render} actually drew the board. */
    private static volatile long lastRenderedAtMs = 0L;

    /**
     * True while the board is enabled and was drawn within the last 350 ms.
     */
    public static boolean isCurrentlyRendering() {
        // The 350 ms window is measured from the last stamp in render. It keeps returning true
        // across short gaps, and only turns false once frames stop reaching the stamp: the board
        // is disabled, hidden by shouldRenderBoard, beyond 96 blocks, or failing before the stamp.
        ModConfig cfg = ModConfig.get();
        return cfg.worldPanelEnabled
                && System.currentTimeMillis() - lastRenderedAtMs < 350L;
    }

    // === DEMO SHOWCASE =======================================================================

    /** Fake ledger shown during the idle showcase. */
    private static final List<Transaction> DEMO_TRANSACTIONS = List.of(
            new Transaction(0, "BlockKing99", 15_000_000L, 450_200_000L, Transaction.Outcome.LEAD),
            new Transaction(0, "PixelQueen", 50_000_000L, 435_200_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "CreeperSlayer", 35_200_000L, 385_200_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "BlockKing99", 100_000_000L, 435_200_000L, Transaction.Outcome.LEAD),
            new Transaction(0, "RedstonePro", 75_000_000L, 350_000_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "DiamondMiner", 50_000_000L, 275_000_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "PixelQueen", 125_000_000L, 385_200_000L, Transaction.Outcome.LEAD),
            new Transaction(0, "EnderGhost", 45_000_000L, 150_000_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "BlockKing99", 200_000_000L, 335_200_000L, Transaction.Outcome.LEAD),
            new Transaction(0, "SkyBuilder", 80_000_000L, 105_000_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "CraftMaster", 55_000_000L, 55_000_000L, Transaction.Outcome.ACCEPTED),
            new Transaction(0, "BlockKing99", 135_200_000L, 135_200_000L, Transaction.Outcome.LEAD));

    /**
     * Podium used while the demo showcase runs. Its trailing counts 4, 2 and 1 match how often
     * each name occurs in DEMO_TRANSACTIONS, and the first total matches the demo leader amount
     * used in renderRunningColumn.
     */
    private static final List<AuctionManager.RankEntry> DEMO_RANKING = List.of(
            new AuctionManager.RankEntry("BlockKing99", 450_200_000L, true, true, 4),
            new AuctionManager.RankEntry("PixelQueen", 435_200_000L, true, false, 2),
            new AuctionManager.RankEntry("CreeperSlayer", 385_200_000L, true, false, 1));

    // === PLACEMENT (config-backed position/rotation in FRONT of the player) ==================

    /** Places the panel in front of the player and enables it. */
    public static boolean placeInFrontOfPlayer() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        // Without a local player and a loaded level there is nothing to place against, so the
        // config is left untouched and false is returned.
        if (player == null || mc.level == null) return false;

        ModConfig cfg = ModConfig.get();
        // Smart placement: distance, height and facing chosen around the player.
        var p = WorldPanelCanvas.computeSmartPlacement(mc.level, player, cfg.worldPanelScale,
                PANEL_WIDTH, PANEL_HEIGHT, cfg.worldPanelSmartFit, cfg.worldPanelDistance);
        // Overlap guard: move the spot if another board already sits there.
        p = WorldPanelCanvas.avoidOtherBoards("auction", p, PANEL_WIDTH);
        // The computed spot is written into the config and only becomes persistent through the
        // save at the end. render and isLookingAtPanel both read these fields on every call.
        cfg.worldPanelX = p.x();
        cfg.worldPanelY = p.y();
        cfg.worldPanelZ = p.z();
        cfg.worldPanelYaw = p.yaw();
        cfg.worldPanelEnabled = true;
        // A newly placed board starts its ledger at the first row again.
        scrollOffset = 0;
        WorldPanelCanvas.setFocusedBoard("auction");
        ModConfig.save();
        return true;
    }

    /**
     * While the panel has no saved position it is placed first; otherwise it is toggled.
     * Returns true if it's enabled afterwards.
     */
    public static boolean toggleOrPlace() {
        // Only the enabled flag changes on a plain toggle, so a board switched off and on again
        // reappears at its saved position and yaw.
        ModConfig cfg = ModConfig.get();
        if (!cfg.worldPanelEnabled) {
            // Focus this board as soon as it is switched on.
            WorldPanelCanvas.setFocusedBoard("auction");
            // A position of exactly 0.0 on all three axes counts as no saved position, so the
            // board is placed in front of the player instead of being re-enabled there.
            if (cfg.worldPanelX == 0.0 && cfg.worldPanelY == 0.0 && cfg.worldPanelZ == 0.0) {
                return placeInFrontOfPlayer(); // first-time placement
            }
            cfg.worldPanelEnabled = true;
            ModConfig.save();
            return true;
        }
        // Turning the board off keeps its saved position for the next toggle.
        cfg.worldPanelEnabled = false;
        ModConfig.save();
        return false;
    }

    // === SCROLLING ===========================================================================

    /**
     * Scrolls the transaction ledger by the given number of rows. The scroll bounds follow the
     * row count of whatever is being displayed.
     */
    public static void scroll(int deltaRows) {
        AuctionManager manager = AuctionManager.get();
        // The row count must match the list renderTransactionsColumn shows. That is the demo
        // ledger only when idle with the demo option on, otherwise the manager history.
        int total = manager.state() == AuctionState.IDLE && ModConfig.get().worldPanelDemo
                ? DEMO_TRANSACTIONS.size() : manager.historySize();
        // For example, 25 rows with 10 visible give maxScroll 15, so offsets clamp to 0..15. With
        // 7 rows maxScroll is 0 and scrolling does nothing.
        int maxScroll = Math.max(0, total - VISIBLE_TX_ROWS);
        scrollOffset = Mth.clamp(scrollOffset + deltaRows, 0, maxScroll);
    }

    /** Current ledger scroll position. */
    public static int scrollOffset() {
        return scrollOffset;
    }

    /**
     * True when the player's view ray hits this panel within {@code maxDistance}.
     *
     * The hit test uses the same safe center height that {@link #render} draws at.
     */
    public static boolean isLookingAtPanel(double maxDistance) {
        // Returns false before any geometry work when there is no player or the board is disabled.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return false;
        ModConfig cfg = ModConfig.get();
        if (!cfg.worldPanelEnabled) return false;
        // Scale and safe height are computed with the same arguments render uses while enabled.
        // That way the ray tests the spot the board is actually drawn at, not the raw configured
        // Y.
        float effScale = WorldPanelCanvas.computeEffectiveScale(mc.level, cfg.worldPanelX,
                cfg.worldPanelY, cfg.worldPanelZ, cfg.worldPanelYaw, cfg.worldPanelScale,
                PANEL_WIDTH, PANEL_HEIGHT, cfg.worldPanelSmartFit);
        double safeY = WorldPanelCanvas.computeSafeCenterY(mc.level, cfg.worldPanelX,
                cfg.worldPanelY, cfg.worldPanelZ, cfg.worldPanelYaw, effScale,
                PANEL_WIDTH, PANEL_HEIGHT);
        // A partial tick of 1.0 takes the eye position and look direction at the end of the
        // current tick.
        Vec3 eye = mc.player.getEyePosition(1.0F);
        Vec3 look = mc.player.getViewVector(1.0F);
        // Any non-null hit within maxDistance counts as looking at the panel; the hit itself is
        // discarded.
        return WorldPanelCanvas.raycastPanel(eye, look, cfg.worldPanelX, safeY, cfg.worldPanelZ,
                cfg.worldPanelYaw, effScale, PANEL_WIDTH, PANEL_HEIGHT, maxDistance) != null;
    }

    // === RENDERING ===========================================================================

    /**
     * Renders the board for the current frame. Does nothing when disabled, not to be shown,
     * or more than 96 blocks away. Runtime exceptions are swallowed so a rendering failure
     * only loses this frame's board.
     */
    public static void render(LevelRenderContext context) {
        try {
            ModConfig cfg = ModConfig.get();
            AuctionManager manager = AuctionManager.get();
            AuctionState state = manager.state();
            // The demo only replaces an idle board. Any running or finished auction always shows
            // real data.
            boolean demo = state == AuctionState.IDLE && cfg.worldPanelDemo;
            // activeEvent is passed to the canvas so it can tell boards with something happening
            // from idle ones.
            boolean activeEvent = state != AuctionState.IDLE || demo;

            Minecraft mc = Minecraft.getInstance();
            // Without a player, level or font there is nothing to draw against. Returning here
            // also skips updateBoardState for this frame.
            if (mc == null || mc.player == null || mc.level == null || mc.font == null) {
                return;
            }
            // The safe geometry drives both the drawing and the hit-test.
            float effScale = WorldPanelCanvas.computeEffectiveScale(mc.level, cfg.worldPanelX,
                    cfg.worldPanelY, cfg.worldPanelZ, cfg.worldPanelYaw, cfg.worldPanelScale,
                    PANEL_WIDTH, PANEL_HEIGHT, cfg.worldPanelSmartFit);
            // The safe height is computed only while enabled; a disabled board reports its raw
            // configured Y.
            double safeY = cfg.worldPanelEnabled
                    ? WorldPanelCanvas.computeSafeCenterY(mc.level, cfg.worldPanelX,
                    cfg.worldPanelY, cfg.worldPanelZ, cfg.worldPanelYaw, effScale,
                    PANEL_WIDTH, PANEL_HEIGHT)
                    : cfg.worldPanelY;
            // Board state is reported before the enabled check, so the canvas also learns when
            // this board is switched off.
            WorldPanelCanvas.updateBoardState("auction",
                    cfg.worldPanelEnabled, activeEvent,
                    cfg.worldPanelX, safeY, cfg.worldPanelZ);
            if (!cfg.worldPanelEnabled) {
                return;
            }
            // The canvas may veto drawing this board even when enabled, based on activeEvent and
            // position.
            if (!WorldPanelCanvas.shouldRenderBoard("auction", activeEvent,
                    cfg.worldPanelX, safeY, cfg.worldPanelZ)) {
                return;
            }

            Vec3 cameraPos = context.levelState().cameraRenderState.pos;
            double distSq = cameraPos.distanceToSqr(cfg.worldPanelX, safeY, cfg.worldPanelZ);
            // Comparing squared distances skips a square root. A board 97 blocks from the camera
            // gives 9409 > 9216 and is not drawn.
            if (distSq > 96.0 * 96.0) {
                return;
            }

            long nowMs = System.currentTimeMillis();
            // The stamp is taken only after every early return, so isCurrentlyRendering reflects
            // frames that really draw.
            lastRenderedAtMs = nowMs; // read by isCurrentlyRendering()
            // A slot preview only exists while idle; during a running or finished auction
            // previewSlot stays null.
            AuctionSlot previewSlot = state == AuctionState.IDLE
                    ? manager.selectedSlot()
                    : null;
            // The demo takes priority over a real slot preview, so an idle board in demo mode
            // never shows the selected slot.
            boolean hasSlotPreview = state == AuctionState.IDLE && !demo
                    && previewSlot != null && previewSlot.hasItems();
            PoseStack matrices = context.poseStack();
            SubmitNodeCollector collector = context.submitNodeCollector();
            Font font = mc.font;
            WorldPanelCanvas canvas = new WorldPanelCanvas(mc, matrices, collector, font);
            // All later coordinates are in board space, 0..420 by 0..255, relative to the
            // transform set up here.
            canvas.beginPanel(cameraPos, cfg.worldPanelX, safeY, cfg.worldPanelZ,
                    cfg.worldPanelYaw, effScale, PANEL_WIDTH, PANEL_HEIGHT);

            boolean isGerman = ModLang.isGermanUi();
            // === FLOATING HEADER above the board ==========================================
            String floatingHeader = buildFloatingHeader(manager, state, demo, hasSlotPreview,
                    isGerman);
            // Header plate sized to its label and centered over the board.
            float headerW = Math.max(195.0f, font.width(floatingHeader) * 1.25f + 30.0f);
            float headerX = (PANEL_WIDTH - headerW) * 0.5f;
            int headerBorder = state == AuctionState.FINISHED ? COLOR_GOLD : COLOR_RED;
            canvas.drawGlassCard(headerX, -23.0f, headerW, 18.0f, 0xF01C080D, 0xF00D0407, headerBorder, headerBorder);
            canvas.drawCornerBrackets(headerX - 1.0f, -24.0f, headerW + 2.0f, 20.0f, 4.5f, 1.2f, COLOR_GOLD);
            // x 210 is the horizontal center of the 420-wide board.
            canvas.drawCenteredText(floatingHeader, 210.0f, -18.5f,
                    state == AuctionState.FINISHED ? COLOR_GOLD : COLOR_RED, 1.20f, true);

            // === BOARD BACKBOARD ===========================================================
            canvas.nextLayer();
            // The final true is the only fill in this file that passes that flag; every other fill
            // passes false.
            canvas.fill(0, 0, PANEL_WIDTH, PANEL_HEIGHT, COLOR_BACKBOARD, true);
            // A new leader counts as fresh for 2.2 seconds.
            boolean freshLead = state == AuctionState.RUNNING && nowMs - manager.leaderSinceMs() < 2200L;
            if (cfg.worldPanelChasingBorder) {
                // The first chase color goes gold for a fresh lead or a finished auction and is
                // red otherwise. The second is white when finished and pink otherwise.
                int chase1 = freshLead ? COLOR_GOLD : (state == AuctionState.FINISHED ? COLOR_GOLD : COLOR_RED);
                int chase2 = state == AuctionState.FINISHED ? COLOR_WHITE : COLOR_PINK;
                canvas.drawChasingBorder(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 1.2f, COLOR_BACKBOARD_BORDER,
                        chase1, chase2, nowMs);
            } else {
                // Without the chasing border a static outline is drawn on its own fresh layer.
                canvas.outline(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 1.2f, COLOR_BACKBOARD_BORDER,
                        canvas.nextLayer());
            }

            // Red / gold top accent rails and corner brackets.
            canvas.nextLayer();
            // The two gradients meet in gold at x 210, the column divider, and fade back to red at
            // both edges.
            canvas.fillGradientH(1, 1, 210, 2.8f, COLOR_RED, COLOR_GOLD);
            canvas.fillGradientH(210, 1, PANEL_WIDTH - 1, 2.8f, COLOR_GOLD, COLOR_RED);
            canvas.drawCornerBrackets(2.5f, 2.5f, PANEL_WIDTH - 5, PANEL_HEIGHT - 5, 8.5f, 1.2f, 0xCCFF3333);
            // Divider between the two columns.
            canvas.nextLayer();
            // A one-unit-wide vertical gradient at x 210, inset 8 units from top and bottom.
            canvas.fillGradientV(210, 8, 211, PANEL_HEIGHT - 8, 0xAAFF3333, 0x331E293B);
            if (cfg.worldPanelEffects) {
                canvas.drawHologramPedestal(PANEL_WIDTH, PANEL_HEIGHT, COLOR_RED, COLOR_GOLD, nowMs);
            }

            // === LEFT COLUMN: bidder + item, or winner in finished mode ====================
            if (state == AuctionState.FINISHED && manager.auction() != null) {
                // A FINISHED state with no auction falls through to the running column. There
                // state is neither RUNNING nor IDLE, so the idle placeholder branch is drawn.
                renderWinnerColumn(canvas, manager, cfg, isGerman, nowMs);
            } else {
                renderRunningColumn(canvas, manager, state, demo, previewSlot, cfg, freshLead, isGerman, nowMs);
            }

            // === RIGHT COLUMN: payment ledger in every phase ==============================
            renderTransactionsColumn(canvas, manager, demo, isGerman, nowMs);

            canvas.endPanel();
        } catch (RuntimeException ignored) {
            // Swallowed by design (see method docs): only this frame's board is lost.
        }
    }

    // === Floating header =====================================================================

    /** Phase title shown above the board. */
    private static String buildFloatingHeader(AuctionManager manager, AuctionState state, boolean demo,
                                              boolean hasSlotPreview, boolean isGerman) {
        // The checks run in priority order. Demo can never coincide with FINISHED, because demo
        // requires IDLE.
        if (state == AuctionState.FINISHED) {
            return isGerman ? "🏆 AUKTION BEENDET — GEWINNER STEHT FEST! 🏆" : "🏆 AUCTION ENDED — WINNER ANNOUNCED! 🏆";
        }
        if (demo) {
            return isGerman ? "✦ LIVE-AUKTION (SHOWCASE) ✦" : "✦ LIVE AUCTION (SHOWCASE) ✦";
        }
        // A RUNNING state without an auction falls through. hasSlotPreview is false outside IDLE,
        // so the generic board title is shown.
        if (state == AuctionState.RUNNING && manager.auction() != null) {
            String host = manager.auction().auctioneer();
            if (host == null || host.isBlank()) {
                return isGerman ? "✦ LIVE-AUKTION ✦" : "✦ LIVE AUCTION ✦";
            }
            return isGerman ? "✦ Auktion von " + host + " ✦" : "✦ Auction by " + host + " ✦";
        }
        if (hasSlotPreview) {
            return isGerman ? "✦ Nächste Auktion bereit ✦" : "✦ Next Auction Ready ✦";
        }
        return isGerman ? "✦ Live-Auktions-Board ✦" : "✦ Live Auction Board ✦";
    }

    // === Column: live/preview auction ========================================================

    private static void renderRunningColumn(WorldPanelCanvas canvas, AuctionManager manager, AuctionState state, boolean demo,
                                            AuctionSlot previewSlot, ModConfig cfg, boolean freshLead, boolean isGerman, long nowMs) {
        // The left column spans x 10 to 202 with its center at 106. renderWinnerColumn uses the
        // same geometry.
        final float colX = 10, colW = 192, colCenterX = colX + colW * 0.5f;

        Auction auction = manager.auction();
        String leaderName;
        long leaderAmount;
        long minBid;
        ItemStack displayStack;
        String itemName;
        int itemCount;
        int remainingSec;
        float progress;
        List<AuctionManager.RankEntry> ranking;

        // Four data sources are tried in order: live auction, demo, selected slot preview, then a
        // placeholder. Every branch assigns all nine locals before drawing starts.
        if (state == AuctionState.RUNNING && auction != null) {
            leaderName = manager.leaderName();
            leaderAmount = manager.leaderAmount();
            minBid = auction.minBid();
            List<SlotItem> items = auction.items();
            // With several items the stack rotates over time; see pickDisplayedSlotItem.
            SlotItem slotItem = pickDisplayedSlotItem(items, nowMs);
            displayStack = slotItem.displayStack();
            // An empty display stack gets a fixed localized name instead of its hover name.
            itemName = displayStack.isEmpty()
                    ? (isGerman ? "Unbekanntes Item" : "Unknown Item") : displayStack.getHoverName().getString();
            itemCount = slotItem.amount();
            remainingSec = manager.remainingSeconds();
            progress = manager.remainingFraction();
            ranking = manager.ranking();
        } else if (demo) {
            leaderName = "BlockKing99";
            leaderAmount = 450_200_000L;
            minBid = 0;
            displayStack = new ItemStack(Items.NETHERITE_SWORD);
            itemName = isGerman ? "Netherit-Schwert" : "Netherite Sword";
            itemCount = 1;
            // (nowMs / 1000) % 95 runs 0..94, so the demo timer counts down from 120 to 26 seconds
            // and then jumps back to 120. Progress therefore moves from 1.0 down to about 0.22,
            // and the urgent window of 10 seconds or less is never reached.
            int cycleSec = 120 - (int) ((nowMs / 1000) % 95);
            remainingSec = cycleSec;
            progress = cycleSec / 120.0f;
            ranking = DEMO_RANKING;
        } else if (previewSlot != null && previewSlot.hasItems()) {
            leaderName = null;
            leaderAmount = 0;
            minBid = previewSlot.minBid();
            SlotItem slotItem = pickDisplayedSlotItem(previewSlot.items(), nowMs);
            displayStack = slotItem.displayStack();
            // The slot label is one-based: selected slot index 0 shows as Slot #1.
            itemName = displayStack.isEmpty()
                    ? "Slot #" + (manager.selectedSlotIndex() + 1)
                    : displayStack.getHoverName().getString();
            itemCount = slotItem.amount();
            // A preview shows the slot's configured duration with a full progress bar, since no
            // time has run yet.
            remainingSec = previewSlot.seconds();
            progress = 1.0f;
            ranking = List.of();
        } else {
            leaderName = null;
            leaderAmount = 0;
            minBid = 0;
            // The placeholder has no leader, no minimum bid and zero time. With zero seconds the
            // urgent state cannot trigger.
            displayStack = new ItemStack(Items.DIAMOND);
            itemName = isGerman ? "Warte auf Auktion…" : "Waiting for auction…";
            itemCount = 1;
            remainingSec = 0;
            progress = 1.0f;
            ranking = List.of();
        }

        // === BID ZONE: status pill, leader head + name, current bid and minimum bid.
        int leadBorder = freshLead ? COLOR_GOLD : 0xAAFF3333;
        int leadBgTop = freshLead ? 0xEE2B1808 : 0xEA1A0A0E;
        canvas.drawGlassCard(colX, 7, colW, 61, leadBgTop, 0xEA0C0609, leadBorder, freshLead ? COLOR_GOLD : COLOR_RED);

        // Status pill: pulsing red dot while running (or in the demo), gold dot when idle.
        boolean isRunningOrDemo = state == AuctionState.RUNNING || demo;
        // The dot alternates between filled and hollow every 450 ms.
        boolean pulseOn = (nowMs / 450) % 2 == 0;
        int dotCol = isRunningOrDemo ? COLOR_RED : COLOR_GOLD;
        String topStatusLabel = isRunningOrDemo
                ? (isGerman ? "LAUFENDE AUKTION" : "LIVE AUCTION")
                : (isGerman ? "BEREIT FÜR START" : "READY TO START");
        canvas.drawText(pulseOn ? "●" : "○", colX + 4, 10, dotCol, 0.90f, false);
        canvas.drawText(topStatusLabel, colX + 13, 10, isRunningOrDemo ? COLOR_GRAY : COLOR_GOLD, 0.85f, true);
        if (freshLead) {
            String leadBadge = isGerman ? "🔥 NEUE FÜHRUNG!" : "🔥 NEW LEADER!";
            // The badge starts 14 units right of the column center, so it sits in the right half
            // of the card next to the status label.
            canvas.drawBadge(leadBadge, colCenterX + 14, 8.5f, 0xEE451A03, COLOR_GOLD, COLOR_GOLD, 0.72f);
        }

        // Bidder row: head on the left, clipped name to its right, crown on the head
        // when there's a leader.
        boolean hasLeader = leaderName != null && !leaderName.isBlank();
        // Without a leader a fixed head name is drawn in place of a player head.
        String headOwner = hasLeader ? leaderName : "MHF_Question";
        String shownLeader = hasLeader ? leaderName
                : (isGerman ? "Noch kein Gebot" : "No bids yet");
        // The frame is 18 by 18 units from x 14 and y 20.5, and the 16-unit head is inset by one
        // unit on each side inside it.
        canvas.fill(14, 20.5f, 32, 38.5f, 0xEE181205, canvas.nextLayer(), false);
        canvas.outline(14, 20.5f, 18, 18, 1.0f, hasLeader ? COLOR_GOLD : 0xFF475569, canvas.nextLayer());
        canvas.drawPlayerHead2D(headOwner, 15, 21.5f, 16.0f);
        if (hasLeader) {
            canvas.drawCrown(23, 20.5f, 11, 4.5f, COLOR_GOLD);
        }
        // The name starts at x 36 and is clipped to colW - 34 = 158 px at scale 1.02, so it ends
        // before the card edge.
        canvas.drawText(canvas.ellipsize(shownLeader, colW - 34, 1.02f), 36, 25,
                hasLeader ? COLOR_GOLD : COLOR_WHITE, 1.02f, true);

        // Current bid directly below.
        String bidString = Money.format(leaderAmount);
        canvas.drawText(bidString, 14, 41, COLOR_RED, 1.48f, true);
        // A minimum bid of zero or below is shown as none rather than as a zero amount.
        String minBidLabel = minBid <= 0
                ? (isGerman ? "Mindestgebot: keines" : "Min. bid: none")
                : (isGerman ? "Mindestgebot: " + Money.format(minBid) : "Min. bid: " + Money.format(minBid));
        canvas.drawText(minBidLabel, 14, 57, COLOR_GRAY, 0.78f, true);

        // === ITEM STAGE: shimmer vitrine in the middle of the left column ===============
        final float vitrineW = 192, vitrineH = 96, vitrineX = colX, vitrineY = 72;
        // The vitrine spans y 72 to 168, between the bid card and the podium.
        canvas.drawShimmerVitrine(vitrineX, vitrineY, vitrineW, vitrineH, nowMs);
        float itemCenterX = vitrineX + vitrineW * 0.5f;
        // The item sits 15 units above the vitrine middle: 72 + 48 - 15 = 105. This leaves room
        // for the name and amount lines at 139.5 and 153.5.
        float itemCenterY = vitrineY + vitrineH * 0.5f - 15.0f;
        // Stage dressing: spotlight, rays behind the item and a glowing ring below it.
        if (cfg.worldPanelEffects) {
            canvas.drawSpotlight(itemCenterX, itemCenterY, 44, 34, 0x5038BDF8);
            canvas.drawRays(itemCenterX, itemCenterY, 39.0f, 12, 0x407DD3FC, nowMs);
            float ringY = itemCenterY + 26.0f;
            canvas.drawEllipse(itemCenterX, ringY, 30, 5.2f, 0x5538BDF8, 0x0038BDF8, 24);
            canvas.drawEllipseRing(itemCenterX, ringY, 19, 3.2f, 24.5f, 4.6f, 0xBB7DD3FC, 24);
            canvas.drawEllipseRing(itemCenterX, ringY, 9.5f, 1.5f, 12.5f, 2.3f, 0x8838BDF8, 20);
        }
        // One full turn every 10 seconds. For example, nowMs % 10000 = 2500 gives 90 degrees; with
        // spinning off the item stays at 0.
        float spinDeg = cfg.worldPanelSpinItem ? (nowMs % 10_000) / 10_000.0f * 360.0f : 0.0f;
        // A sine over a 3-second period moves the item up and down by at most 2 units. The
        // constant is a full circle in radians.
        float bobOffset = Mth.sin((nowMs % 3000) / 3000.0f * 6.2831855f) * 2.0f;
        canvas.drawItemStack(displayStack, itemCenterX, itemCenterY + bobOffset, 35.0f, spinDeg);
        // Item name on its own clipped line, amount on the line below.
        String trimmedItemName = canvas.ellipsize(itemName, vitrineW - 12, 0.94f);
        canvas.drawCenteredText(trimmedItemName, itemCenterX, 139.5f, COLOR_WHITE, 0.94f, true);
        canvas.drawCenteredText((isGerman ? "Menge: " : "Amount: ") + itemCount, itemCenterX,
                153.5f, COLOR_CYAN, 0.85f, true);

        // === MID ZONE: podium of the top bidders, or the bid command when there is none ==
        float podiumY = 172;
        float podiumH = 36;
        canvas.drawGlassCard(colX, podiumY, colW, podiumH, 0xDD0B0F1A, 0xDD060911, 0x88334155, COLOR_GOLD);
        // The podium replaces the how-to-bid hint as soon as the ranking has at least one entry.
        if (ranking != null && !ranking.isEmpty()) {
            // Three fixed slots for ranks 1–3; empty slots show a dash.
            int maxRank = Math.min(3, ranking.size());
            float slotW = 62;
            // Three slots of 62 units start at colX + 3, covering 186 of the 192 column units.
            // Ranks beyond the list size show the rank number with a dash.
            for (int r = 0; r < 3; r++) {
                float sx = colX + 3 + r * slotW;
                int medalCol = (r == 0) ? COLOR_GOLD : (r == 1) ? COLOR_SILVER : COLOR_BRONZE;
                String medal = (r + 1) + ".";
                if (r < maxRank) {
                    AuctionManager.RankEntry entry = ranking.get(r);
                    canvas.fill(sx + 1, 175.5f, sx + slotW - 1, 205, 0x551E293B, canvas.nextLayer(), false);
                    canvas.drawPlayerHead2D(entry.name(), sx + 3, 177.5f, 12.0f);
                    canvas.drawText(medal, sx + 17, 177, medalCol, 0.78f, true);
                    // Names are clipped to slotW - 20 = 42 px at scale 0.75.
                    canvas.drawText(canvas.ellipsize(entry.name(), (int) (slotW - 20), 0.75f), sx + 28, 177,
                            COLOR_WHITE, 0.75f, true);
                    canvas.drawCenteredText(Money.compact(entry.amount()), sx + slotW * 0.5f, 192.5f,
                            medalCol, 0.84f, true);
                } else {
                    canvas.fill(sx + 1, 175.5f, sx + slotW - 1, 205, 0x280F172A, canvas.nextLayer(), false);
                    canvas.drawCenteredText(medal + " —", sx + slotW * 0.5f, 185.5f, COLOR_MUTED, 0.80f, false);
                }
            }
        } else {
            // No bids yet: show how to bid.
            String host = auction != null && auction.auctioneer() != null && !auction.auctioneer().isBlank()
                    ? auction.auctioneer()
                    : (Minecraft.getInstance().player != null
                    ? Minecraft.getInstance().player.getScoreboardName() : "Host");
            String cmdLine = (isGerman ? "Mitbieten: /pay " : "Bid with: /pay ")
                    + host + (isGerman ? " <Betrag>" : " <amount>");
            String sumLine = isGerman ? "Alle Zahlungen werden summiert!" : "All payments are summed up!";
            canvas.drawCenteredText(cmdLine, colCenterX, podiumY + 7, COLOR_GOLD, 0.86f, true);
            canvas.drawCenteredText(sumLine, colCenterX, podiumY + 20.5f, COLOR_GRAY, 0.78f, true);
        }

        // === FOOTER: timer pill, countdown call and progress bar ========================
        float timerCardY = 212;
        float timerCardH = 36;
        // Urgent needs a running or demo board and 1 to 10 seconds left. Zero seconds, the idle
        // placeholder and the slot preview never count.
        boolean urgent = isRunningOrDemo && remainingSec > 0 && remainingSec <= 10;
        int timerBorder = urgent ? COLOR_RED : 0xAA334155;
        int timerAccent = urgent ? COLOR_RED : COLOR_PINK;
        canvas.drawGlassCard(colX, timerCardY, colW, timerCardH, 0xE60B0E18, 0xE6060810, timerBorder, timerAccent);

        // Timer pill with a stopwatch glyph; in the last 10 seconds the digits flash red.
        String clockText = "⏱ " + NumberParser.formatClock(Math.max(0, remainingSec));
        // While urgent the digits alternate between red and white every 250 ms.
        int clockColor = urgent && (nowMs / 250) % 2 == 0 ? COLOR_RED : COLOR_WHITE;
        int pillBg = urgent ? 0xCC3B0A14 : 0xCC111827;
        int pillBorder = urgent ? COLOR_RED : 0xFF334155;
        canvas.drawBadge(clockText, colX + 4.5f, timerCardY + 3.5f, pillBg, pillBorder, clockColor, 0.82f);

        // Any stage above 2 shows the last call text. Stage 0 or below falls through to the
        // branches that follow.
        int callStage = manager.countdownCall(nowMs);
        if (callStage > 0) {
            String callText = switch (callStage) {
                case 1 -> (isGerman ? "⚡ ZUM ERSTEN!" : "⚡ GOING ONCE!");
                case 2 -> (isGerman ? "⚡ ZUM ZWEITEN!" : "⚡ GOING TWICE!");
                default -> (isGerman ? "🔥 ZUM DRITTEN!" : "🔥 LAST CALL!");
            };
            canvas.drawRightText(callText, colX + colW - 5, timerCardY + 6.5f, COLOR_GOLD, 0.86f, true);
        } else if (ranking != null && !ranking.isEmpty()) {
            String host = auction != null && auction.auctioneer() != null && !auction.auctioneer().isBlank()
                    ? auction.auctioneer()
                    : (Minecraft.getInstance().player != null
                    ? Minecraft.getInstance().player.getScoreboardName() : "Host");
            canvas.drawRightText("/pay " + host + " <$>", colX + colW - 5, timerCardY + 6.5f, COLOR_GRAY, 0.78f, true);
        } else {
            // Outside RUNNING this label shows the selected slot number, one-based.
            String slotLabel = state == AuctionState.RUNNING
                    ? (isGerman ? "Gebote live aktiv" : "Bidding live")
                    : "Slot #" + (manager.selectedSlotIndex() + 1) + (isGerman ? " bereit" : " ready");
            canvas.drawRightText(slotLabel, colX + colW - 5, timerCardY + 6.5f, COLOR_CYAN, 0.80f, true);
        }

        // Depleting progress bar, recolored when urgent.
        int barLeft = urgent ? 0xFFFF1E1E : COLOR_RED;
        int barRight = urgent ? COLOR_GOLD : COLOR_PINK;
        // The progress value from each branch fills the bar; live auctions use the manager's
        // remaining fraction.
        canvas.drawProgressBar(colX + 4.5f, 233, colW - 9, 10.5f, progress,
                0xF004060B, 0xFF334155, barLeft, barRight, nowMs);
    }

    // === Column: winner (finished state) =====================================================

    private static void renderWinnerColumn(WorldPanelCanvas canvas, AuctionManager manager, ModConfig cfg,
                                           boolean isGerman, long nowMs) {
        final float colX = 10, colW = 192, colCenterX = colX + colW * 0.5f;

        // The winner is simply the final leader. A blank or null name shows the placeholder head
        // and a no-bidder text.
        String winnerName = manager.leaderName();
        long finalAmount = manager.leaderAmount();
        boolean hasWinner = winnerName != null && !winnerName.isBlank();

        // The winner card runs from y 10 to 220 and leaves the bottom strip of the column empty.
        canvas.drawGlassCard(colX, 10, colW, 210, 0xEE221604, 0xEE0E0902, COLOR_GOLD, COLOR_GOLD);
        canvas.drawCornerBrackets(colX - 1, 9, colW + 2, 212, 8.0f, 1.3f, COLOR_GOLD);

        if (cfg.worldPanelEffects) {
            // Winner reveal: gold spotlight, rays and confetti.
            canvas.drawSpotlight(colCenterX, 78, 64, 54, 0x55FFD700);
            canvas.drawRays(colCenterX, 78, 58.0f, 14, 0x45FFD700, nowMs);
            canvas.drawConfetti(colX + 2, 12, colW - 4, 195, nowMs);
        }

        canvas.drawCenteredText(isGerman ? "🏆 GEWINNER 🏆" : "🏆 WINNER 🏆", colCenterX, 22, COLOR_GOLD, 1.42f, true);

        // Large head with a crown over it, then the name, then the final bid.
        float headSize = 42;
        float headX = colCenterX - headSize * 0.5f;
        float headY = 54;
        canvas.fill(headX - 3.5f, headY - 3.5f, headX + headSize + 3.5f, headY + headSize + 3.5f,
                0xEE181205, canvas.nextLayer(), false);
        canvas.outline(headX - 3.5f, headY - 3.5f, headSize + 7, headSize + 7, 1.5f, COLOR_GOLD, canvas.nextLayer());
        // The head is 42 units wide, centered on the column at x 85 to 127, with a 3.5-unit gold
        // frame around it.
        canvas.drawPlayerHead2D(hasWinner ? winnerName : "MHF_Question", headX, headY, headSize);
        if (hasWinner) {
            canvas.drawCrown(colCenterX, headY - 4.5f, 26, 10, COLOR_GOLD);
        }

        String displayWinner = hasWinner ? winnerName
                : (isGerman ? "Kein Höchstbietender" : "No highest bidder");
        canvas.drawCenteredText(canvas.ellipsize(displayWinner, colW - 14, 1.25f), colCenterX, 106,
                COLOR_WHITE, 1.25f, true);
        canvas.drawCenteredText(Money.format(finalAmount), colCenterX, 128, COLOR_RED, 1.62f, true);

        Auction auction = manager.auction();
        if (auction != null) {
            // Only the primary item is named, with its amount in parentheses; an empty stack gets
            // a generic label instead.
            SlotItem primary = auction.primaryItem();
            ItemStack st = primary.displayStack();
            String iname = st.isEmpty() ? (isGerman ? "Auktions-Item" : "Auction Item")
                    : st.getHoverName().getString() + " (" + primary.amount() + "x)";
            canvas.drawCenteredText("✦ " + canvas.ellipsize(iname, colW - 20, 0.90f) + " ✦",
                    colCenterX, 155, COLOR_GOLD, 0.90f, true);
        }

        // Late-payment countdown at the bottom of the column.
        long elapsedMs = Math.max(0, nowMs - manager.finishedAtMs());
        int lateRemainingSec = Math.max(0, LATE_PAYMENT_COUNTDOWN_SECONDS - (int) (elapsedMs / 1000));
        String lateCountdown = (isGerman ? "Verspätete Payments: " : "Late Payments: ")
                + NumberParser.formatClock(lateRemainingSec);
        canvas.drawGlassCard(colX + 8, 184, colW - 16, 24, 0xEE2A080C, 0xEE160406, COLOR_RED, COLOR_RED);
        canvas.drawCenteredText(lateCountdown, colCenterX, 192, COLOR_RED, 0.95f, true);
    }

    // === Column: payment ledger ==============================================================

    private static void renderTransactionsColumn(WorldPanelCanvas canvas, AuctionManager manager, boolean demo,
                                                 boolean isGerman, long nowMs) {
        // The ledger column spans x 218 to 410.
        final float colX = 218, colW = 192, colRight = colX + colW;

        List<Transaction> transactions;
        long totalPot;
        int paymentCount;
        if (demo) {
            transactions = DEMO_TRANSACTIONS;
            // The demo pot is the sum of the twelve demo amounts: 965,400,000.
            totalPot = 965_400_000L;
            paymentCount = DEMO_TRANSACTIONS.size();
        } else {
            transactions = manager.history();
            totalPot = manager.pot();
            paymentCount = manager.paymentCount();
        }

        // Track the transaction count and keep the scroll position within bounds.
        if (transactions.size() != lastTransactionCount) {
            lastTransactionCount = transactions.size();
        }
        // scroll only clamps when the wheel moves, so a shrinking list, such as a fresh auction
        // with a short history, is clamped here before any row is read.
        int maxScroll = Math.max(0, transactions.size() - VISIBLE_TX_ROWS);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        // === COLUMN HEADER: total pot as a big number + payment count ===================
        canvas.drawGlassCard(colX, 7, colW, 36, 0xEA061C0E, 0xEA040E07, 0xAA33FF33, COLOR_GREEN);
        canvas.drawRightText(isGerman ? "Gesamteingang" : "Total Pot", colRight - 5, 10, COLOR_GRAY, 0.86f, true);
        canvas.drawRightText(Money.format(totalPot), colRight - 5, 22, COLOR_GREEN, 1.52f, true);
        String countLabel = paymentCount == 1
                ? (isGerman ? "1 Zahlung" : "1 Payment")
                : (paymentCount + (isGerman ? " Zahlungen" : " Payments"));
        canvas.drawText("💳 " + countLabel, colX + 2, 47, COLOR_GRAY, 0.90f, true);
        // The scroll hint only appears when there are more rows than the ten visible ones.
        if (transactions.size() > VISIBLE_TX_ROWS) {
            canvas.drawRightText(isGerman ? "⇅ Scrollbar" : "⇅ Scroll", colRight - 2, 47.5f, COLOR_MUTED, 0.78f, false);
        }

        // === TABLE FRAME ================================================================
        float boxX = colX, boxY = 60;
        float boxW = colW, boxH = 188;
        canvas.fill(boxX, boxY, boxX + boxW, boxY + boxH, COLOR_SUBBOX_BG, canvas.nextLayer(), false);
        canvas.outline(boxX, boxY, boxW, boxH, 1, COLOR_SUBBOX_BORDER, canvas.nextLayer());

        // Scroll track + thumb along the right edge of the table.
        float trackX = boxX + boxW - 5;
        float trackY = boxY + 3, trackW = 2.8f, trackH = boxH - 6;
        canvas.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0xAA111827, canvas.nextLayer(), false);
        int totalRows = transactions.size();
        // The thumb scales with the visible share but never gets shorter than 18 units. For
        // example, 25 rows on a 182-unit track give 182 * 10 / 25 = 72.8 units.
        float thumbH = totalRows <= VISIBLE_TX_ROWS ? trackH : Math.max(18.0f, trackH * (VISIBLE_TX_ROWS / (float) totalRows));
        // The thumb moves along the track in proportion to scrollOffset / maxScroll. At offset 15
        // of 15 its bottom edge meets the track end.
        float thumbY = maxScroll <= 0 ? trackY : trackY + (trackH - thumbH) * (scrollOffset / (float) maxScroll);
        canvas.fill(trackX, thumbY, trackX + trackW, thumbY + thumbH, COLOR_RED, canvas.nextLayer(), false);

        // The empty message is drawn after the frame and the full-height thumb, and no rows
        // follow.
        if (transactions.isEmpty()) {
            canvas.drawCenteredText(isGerman ? "Noch keine Zahlungen" : "No payments yet", 311.0f,
                    148.0f, COLOR_GRAY, 0.95f, true);
            return;
        }

        // === ROWS (arrow | head | player | amount) ======================================
        final float rowStartY = 65;
        final float rowStepY = 17.5f;
        final float iconX = colX + 4;
        final float playerX = colX + 30;
        final float amountRight = colRight - 9.5f; // leave room for the scroll track

        // Zebra stripes, all on one layer.
        int rowBgLayer = canvas.nextLayer();
        int visibleEnd = Math.min(totalRows, scrollOffset + VISIBLE_TX_ROWS);
        for (int i = scrollOffset; i < visibleEnd; i++) {
            int rowIdx = i - scrollOffset;
            float ry = rowStartY + rowIdx * rowStepY;
            Transaction tx = transactions.get(i);
            // The gold lead row needs a LEAD outcome at absolute index 0. Once the ledger is
            // scrolled past the first row, no row is highlighted.
            boolean isLead = tx.outcome() == Transaction.Outcome.LEAD && i == 0;
            int rowBg = isLead ? 0x663B2506 : ((rowIdx & 1) == 1 ? 0x44131B2E : 0x240B0F19);
            canvas.fill(colX + 2, ry - 1, colRight - 7, ry + 14.5f, rowBg, rowBgLayer, false);
        }
        for (int i = scrollOffset; i < visibleEnd; i++) {
            int rowIdx = i - scrollOffset;
            float ry = rowStartY + rowIdx * rowStepY;
            canvas.drawPlayerHead2D(transactions.get(i).player(), iconX + 11, ry + 0.8f, 12.0f);
        }
        for (int i = scrollOffset; i < visibleEnd; i++) {
            int rowIdx = i - scrollOffset;
            float ry = rowStartY + rowIdx * rowStepY;
            Transaction tx = transactions.get(i);
            boolean isLate = tx.outcome() == Transaction.Outcome.LATE;
            boolean isRemoved = tx.outcome() == Transaction.Outcome.REMOVED;
            boolean isLead = tx.outcome() == Transaction.Outcome.LEAD;

            // The arrow is red for late or removed payments, gold for a lead and green otherwise.
            int arrowColor = isLate || isRemoved ? COLOR_RED
                    : (isLead ? COLOR_GOLD : COLOR_GREEN);

            // Amount anchored at the row's right edge; the player name is clipped to the gap before it.
            int amountColor = isLate ? 0xFFFF7777 : (isRemoved ? COLOR_MUTED : COLOR_WHITE);
            // The gold name follows the same index 0 rule as the stripe.
            int nameColor = isRemoved ? COLOR_MUTED : (isLead && i == 0 ? COLOR_GOLD : COLOR_WHITE);

            // Status arrow at the row's left, colored by the outcome.
            canvas.drawText("↗", iconX, ry + 2.5f, arrowColor, 0.92f, true);
            String amountStr = Money.format(tx.amount());
            canvas.drawRightText(amountStr, amountRight, ry + 2.5f, amountColor, 0.92f, true);
            // The name gets the space left before the amount. With amountRight 400.5 and playerX
            // 248, a 60 px amount leaves 152.5 - 60 - 6 = 86 px, and at least 40 px is always
            // given.
            int amountPx = (int) Math.ceil(Minecraft.getInstance().font.width(amountStr) * 0.92f);
            int availableNamePx = Math.max(40, (int) (amountRight - playerX - amountPx - 6.0f));
            String playerStr = canvas.ellipsize(tx.player(), availableNamePx, 0.92f);
            canvas.drawText(playerStr, playerX, ry + 2.5f, nameColor, 0.92f, true);
        }
    }

    /** Slideshow rule: with 2+ items, each is shown for 2.5 seconds in turn. */
    private static SlotItem pickDisplayedSlotItem(List<SlotItem> items, long nowMs) {
        // A missing or empty list yields a single diamond stack, so callers always get a
        // displayable item.
        if (items == null || items.isEmpty()) {
            return new SlotItem(new ItemStack(Items.DIAMOND), 1);
        }
        if (items.size() == 1) {
            return items.getFirst();
        }
        // Each item is shown for 2.5 seconds in turn. For example, with 3 items at nowMs 7600,
        // 7600 / 2500 = 3 and 3 % 3 = 0 selects the first item.
        int idx = (int) ((nowMs / 2500L) % items.size());
        return items.get(idx);
    }
}
