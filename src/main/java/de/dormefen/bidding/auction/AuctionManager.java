package de.dormefen.bidding.auction;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.HolderLookup;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Central controller for the auction.
 */
public final class AuctionManager {
    public static final int SLOT_COUNT = 9;
    public static final int HISTORY_LIMIT = 250;
    /** Cooldown of the manual public reminder in milliseconds. */
    public static final long ADVERTISE_COOLDOWN_MS = 4_000L;
    /** Grace period after auction end: payments arriving within it are recorded as late. */
    private static final long LATE_WINDOW_MS = 120_000L;
    /** How long a countdown call stays shown in milliseconds. */
    public static final long CALL_SHOW_MS = 1_800L;

    /**
     * Created eagerly at class load, so the constructor reads ModConfig the first time this class
     * is touched.
     */
    private static final AuctionManager INSTANCE = new AuctionManager();

    /** Result of a bid start. */
    public enum StartResult {
        STARTED,
        /** No items given. */
        NO_ITEMS,
        /** Duration outside 1..86400 seconds. */
        INVALID_DURATION
    }

    /** Result of a manual reminder. */
    public enum AdvertiseResult {
        SENT,
        NOT_RUNNING,
        COOLDOWN,
        GHOST_MODE,
        NOT_CONNECTED
    }

    /** Result of the payment interpretation. */
    public enum PaymentResult {
        /** New highest authoritative standing. */
        LEAD,
        /** Authoritative standing is valid but below the leader. */
        ACCEPTED,
        /** Single payment or authoritative standing is below the minimum bid. */
        BELOW_MINIMUM,
        /** Recorded after the official end as a visible non-ranked outcome. */
        LATE,
        /** No active auction/round. */
        NO_AUCTION,
        /** No payment (invalid name or amount). */
        INVALID,
        /** Identical payment duplicate. */
        DUPLICATE,
        /** Handled as a normal non-bid payment. */
        HANDLED;

        /**
         * NO_AUCTION and INVALID are the only results that do not count as a recognized payment.
         */
        public boolean recognized() {
            return this == LEAD || this == ACCEPTED || this == BELOW_MINIMUM || this == LATE
                    || this == DUPLICATE || this == HANDLED;
        }
    }

    public record RankEntry(String name, long amount, boolean valid, boolean leader, int payments) {
    }

    /** Auction parameters that can be stored in a slot or reused as a template. */
    public record Template(List<SlotItem> items, long worth, long minBid, int seconds, AuctionMode mode) {
        public Template {
            // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
            // template. List.copyOf rejects a null list or null elements.
            items = List.copyOf(items);
        }
    }

    /**
     * Complete running auction, including bids and history.
     */
    record State(Auction auction,
                 List<Bidder> bidders,
                 List<Transaction> history,
                 String leader,
                 long leaderAmount,
                 long leaderSinceMs,
                 long pot,
                 long simulatedTotal,
                 int paymentCount,
                 int leadChanges) {
    }

    /** Nine slots. */
    private final AuctionSlot[] slots = new AuctionSlot[SLOT_COUNT];
    /** Slot selected for the next bid start and for manual additions. */
    private int selectedSlot;

    private AuctionState state = AuctionState.IDLE;
    private Auction auction;

    private final Map<String, Bidder> bidders = new HashMap<>();
    private final ArrayDeque<Transaction> history = new ArrayDeque<>();

    /** Current leader by the authoritative ranking; null until the first qualifying payment. */
    private Bidder leader;
    private long leaderAmount;
    /** Time at which the current leader took the lead. */
    private long leaderSinceMs;
    private long pot;
    /** Part of the entire pot marked as simulated verification payments. */
    private long simulatedTotal;
    /** Revenue of the finished rounds of this session. */
    private long sessionRevenue;

    /** Last bid template (for "repeat auction"); exists after the first start. */
    private Template lastTemplate;

    private int paymentCount;
    private int leadChanges;
    private long finishedAtMs;
    private boolean finishedEventPending;
    /** Whether the winner banner has already been dismissed. */
    private boolean bannerAcknowledged;
    /** Last full second that already emitted a tick. */
    private int lastTickSecond = -1;
    private long lastAdvertiseMs;
    /** Reason logged when the countdown runs out. */
    private String endReason = "END";
    /** Active round was restored from a saved state. */
    private boolean restored;

    /** Number of soft-close extensions in the current round. */
    private int extensions;
    /** Last soft-close extension and shown length. */
    private long lastExtensionMs;
    private int lastExtensionSeconds;

    /** Last countdown call stage (0-3). */
    private int callStage;
    /** Time the last countdown call was triggered. */
    private long callAtMs;

    private AuctionManager() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = new AuctionSlot(ModConfig.get().defaultAuctionMode());
        }
    }

    public static AuctionManager get() {
        return INSTANCE;
    }

    public static AuctionManager getInstance() {
        return INSTANCE;
    }

    // ---- Slots ----

    public AuctionSlot slot(int index) {
        // Wraps out-of-range indexes, so -1 gives slot 8 and 9 gives slot 0. selectSlot clamps
        // instead.
        return slots[Math.floorMod(index, SLOT_COUNT)];
    }

    public AuctionSlot selectedSlot() {
        return slots[selectedSlot];
    }

    public int selectedSlotIndex() {
        return selectedSlot;
    }

    public void selectSlot(int index) {
        // Clamps rather than wraps: -1 selects 0 and 12 selects 8.
        selectedSlot = Math.max(0, Math.min(SLOT_COUNT - 1, index));
    }

    /** Replaces an entire slot. */
    public void replaceSlot(int index, AuctionSlot slot) {
        // An out-of-range index or a null slot is ignored without feedback.
        if (index >= 0 && index < SLOT_COUNT && slot != null) {
            slots[index] = slot;
        }
    }

    // ---- Lifecycle ----

    /** Starts the bid configured in the selected slot. */
    public StartResult startFromSlot(int index) {
        AuctionSlot slot = slot(index);
        // Starting clears the slot's consumed mark.
        slot.unmarkConsumed();
        return start(slot.items(), slot.worth(), slot.minBid(), slot.seconds(), slot.mode(),
                Math.floorMod(index, SLOT_COUNT));
    }

    /**
     * Starts an auction with explicit parameters. {@code slotIndex} names the slot that is
     * marked as consumed on completion; -1 for auctions without a slot (e.g. a repeated
     * template).
     */
    public StartResult start(List<SlotItem> items, long worth, long minBid, int seconds, AuctionMode mode,
            int slotIndex) {
        if (items == null || items.isEmpty()) {
            return StartResult.NO_ITEMS;
        }
        if (seconds < 1 || seconds > 86_400) {
            return StartResult.INVALID_DURATION;
        }
        // A replaced auction gets no finish(): no history entry, no session revenue and no
        // finished event.
        if (state == AuctionState.RUNNING) {
            // The running auction is replaced without being finished.
            AuditLog.log("REPLACED", summary());
        }
        // Slots consumed by the previous round are freed before the new auction takes its
        // parameters.
        clearConsumedSlots();
        long now = System.currentTimeMillis();
        // Negative worth and minBid become 0, and a null mode becomes ACCUMULATED. seconds * 1000L
        // is computed in long; at most 86,400 s this is 86,400,000 ms.
        auction = new Auction(items, Math.max(0, worth), Math.max(0, minBid), seconds,
                0, mode == null ? AuctionMode.ACCUMULATED : mode, slotIndex, now, now + seconds * 1000L,
                auctioneerName(), serverName());
        clearBids();
        state = AuctionState.RUNNING;
        // The started auction becomes the template for repeating.
        lastTemplate = new Template(auction.items(), auction.worth(), auction.minBid(), seconds, auction.mode());
        AuditLog.log("START", summary() + " | endsAt=+" + seconds + "s");
        SessionSummary.get().auctionStarted(now);
        play(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f);
        return StartResult.STARTED;
    }

    /** Manually ends the current auction and immediately finalizes the leader. */
    public boolean stop() {
        if (state == AuctionState.RUNNING && auction != null) {
            // Using the earlier of now and the official end means a stop after expiry, but before
            // tick() noticed it, still records the official end.
            finish(Math.min(System.currentTimeMillis(), auction.endsAtMs()), "END_MANUAL");
            return true;
        }
        return false;
    }

    // ---- Repeat auction ----

    /** Last template, or null before the first start. */
    public Template lastTemplate() {
        return lastTemplate;
    }

    /** Starts the last template again. */
    public StartResult repeatLast() {
        Template t = lastTemplate;
        if (t == null) {
            return StartResult.NO_ITEMS;
        }
        // Slot index -1 means finish() never marks a slot consumed for a repeated template.
        return start(t.items(), t.worth(), t.minBid(), t.seconds(), t.mode(), -1);
    }

    /**
     * Writes the last template into a slot: starting from the selected one, the first empty
     * or consumed slot, otherwise the selected slot.
     */
    public int loadLastIntoSlot(HolderLookup.Provider registries) {
        Template t = lastTemplate;
        if (t == null) {
            return -1;
        }
        int target = selectedSlot;
        // The search includes the selected slot itself first. If no slot is empty or consumed, the
        // selected slot is overwritten.
        for (int i = 0; i < SLOT_COUNT; i++) {
            int candidate = (selectedSlot + i) % SLOT_COUNT;
            if (!slots[candidate].hasItems() || slots[candidate].isConsumed()) {
                target = candidate;
                break;
            }
        }
        slots[target].apply(t, registries);
        selectedSlot = target;
        return target;
    }

    // ---- Round reset ----

    /**
     * Closes a finished round, clears consumed slots and selects the next slot with items
     * if the selected one is empty. Returns false while an auction is running.
     */
    public boolean beginNewRound() {
        if (state == AuctionState.RUNNING) {
            return false;
        }
        // From IDLE only the slot cleanup and reselection run. A finished round is logged and its
        // bids dropped here.
        if (state == AuctionState.FINISHED) {
            AuditLog.log("ROUND_CLOSED", summary());
            state = AuctionState.IDLE;
            auction = null;
            clearBids();
        }
        clearConsumedSlots();
        if (!slots[selectedSlot].hasItems()) {
            // This runs only when the selected slot is empty. i goes up to SLOT_COUNT, so the
            // selected slot is checked last, and the selection stays if no slot has items.
            for (int i = 1; i <= SLOT_COUNT; i++) {
                int candidate = (selectedSlot + i) % SLOT_COUNT;
                if (slots[candidate].hasItems()) {
                    selectedSlot = candidate;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Ends the running auction on disconnect. The result is kept, but no finished event is raised.
     */
    public void endOnDisconnect() {
        if (state != AuctionState.RUNNING || auction == null) {
            return;
        }
        finish(System.currentTimeMillis(), "END_DISCONNECT");
        // finish() always sets the event flag. It is cleared afterwards so a disconnect ends the
        // round without the finished notification.
        finishedEventPending = false; // recorded, but without raising the finished event
    }

    /**
     * Suspends the current round without a final result; it is logged and discarded.
     */
    void suspend(String reason) {
        // Unlike finish(), this adds no history entry and no session revenue.
        if (state != AuctionState.RUNNING || auction == null) {
            return;
        }
        AuditLog.log("SUSPENDED", "reason=" + reason + " | remaining=" + remainingMs()
                + "ms | " + summary() + " | ranking=" + rankingSummary(5));
        state = AuctionState.IDLE;
        auction = null;
        clearBids();
    }

    // ---- Crash recovery ----

    /** Complete live round as a snapshot; null without an auction. */
    State exportState() {
        if (auction == null) {
            return null;
        }
        // The lists are new, but they hold the same Bidder and Transaction references as the live
        // round.
        return new State(auction, new ArrayList<>(bidders.values()), new ArrayList<>(history),
                leaderName(), leaderAmount, leaderSinceMs, pot, simulatedTotal, paymentCount, leadChanges);
    }

    /**
     * Restores a saved round; {@link #evaluateRestored()} then finalizes it.
     */
    void importState(State s) {
        if (state == AuctionState.RUNNING) {
            AuditLog.log("REPLACED", summary());
        }
        // clearBids() also resets the restored flag, so the flag is set only after it, further
        // down.
        clearBids();
        auction = s.auction();
        for (Bidder b : s.bidders()) {
            // Keys are lower-cased to match the lookup in bidder() and removeBidder().
            bidders.put(b.name().toLowerCase(Locale.ROOT), b);
        }
        history.addAll(s.history());
        // History is newest-first, so trimming from the end drops the oldest entries.
        while (history.size() > HISTORY_LIMIT) {
            history.removeLast();
        }
        // A saved leader name that matches no restored bidder leaves no leader and an amount of 0.
        leader = s.leader() == null ? null : bidders.get(s.leader().toLowerCase(Locale.ROOT));
        leaderAmount = leader == null ? 0 : s.leaderAmount();
        leaderSinceMs = s.leaderSinceMs();
        pot = s.pot();
        simulatedTotal = s.simulatedTotal();
        paymentCount = s.paymentCount();
        leadChanges = s.leadChanges();
        state = AuctionState.RUNNING;
        restored = true;
        lastTemplate = new Template(auction.items(), auction.worth(), auction.minBid(),
                auction.durationSeconds(), auction.mode());
        AuditLog.log("RESTORED", "remaining=" + remainingMs() + "ms | " + summary());
        play(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f);
    }

    /** Finalizes a restored auction immediately, ending it at the current time. */
    void evaluateRestored() {
        if (state != AuctionState.RUNNING || auction == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A restored round never resumes its countdown. It is closed at the moment of evaluation.
        auction = auction.endingAt(now);
        finish(now, "END_RESTORED");
    }

    public boolean wasRestored() {
        return restored;
    }

    /** Clears slots marked as consumed. */
    private void clearConsumedSlots() {
        for (AuctionSlot slot : slots) {
            if (slot.clearIfConsumed()) {
                // indexOf compares by identity, so the logged slot number is 1-based for the exact
                // array element.
                AuditLog.log("SLOT_CLEARED", "slot=" + (indexOf(slot) + 1));
            }
        }
    }

    private int indexOf(AuctionSlot slot) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /** Deletes all bids and starts the same auction from the beginning. */
    public boolean reset() {
        // This works on a running or a finished auction. The round restarts with its original
        // parameters and an empty bid list.
        if (auction == null) {
            return false;
        }
        AuditLog.log("RESET", summary());
        auction = auction.restartedAt(System.currentTimeMillis());
        clearBids();
        state = AuctionState.RUNNING;
        play(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f);
        return true;
    }

    /** Stops the auction without rating. */
    public boolean cancel() {
        // This also discards a finished round. Session revenue that finish() already added stays
        // counted.
        if (state == AuctionState.IDLE) {
            return false;
        }
        AuditLog.log("CANCEL", summary());
        state = AuctionState.IDLE;
        auction = null;
        clearBids();
        return true;
    }

    /**
     * Adds seconds while the auction is running.
     *
     * @return false if nothing was extended (inactive or already expired).
     */
    public boolean addTime(int seconds) {
        if (state != AuctionState.RUNNING || auction == null || seconds <= 0) {
            return false;
        }
        // An expired auction is finished by tick(), not extended.
        if (System.currentTimeMillis() >= auction.endsAtMs()) {
            return false;
        }
        // Each call extends by at most 3,600 seconds.
        auction = auction.extendedBy(Math.min(seconds, 3_600));
        // This resets the tick marker so the last-five-seconds ticks sound again after the new
        // time runs down.
        lastTickSecond = -1;
        AuditLog.log("TIME_ADDED", "+" + Math.min(seconds, 3_600) + "s | remaining=" + remainingMs() + "ms");
        play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 0.6f);
        return true;
    }

    /** Called once per client tick: finds out when the period has expired and plays the countdown. */
    public void tick() {
        if (state != AuctionState.RUNNING || auction == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= auction.endsAtMs()) {
            // The recorded end is the official end, not the tick time, so a late tick does not
            // shift the late window.
            finish(auction.endsAtMs(), endReason);
            return;
        }
        int remaining = remainingSeconds();
        // remaining is at least 1 here, because now is before the end. The pitch goes from 1.0 at
        // 5 s up to 1.48 at 1 s.
        if (remaining <= 5 && remaining != lastTickSecond) {
            lastTickSecond = remaining;
            play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f + (5 - remaining) * 0.12f, 0.7f);
        }
        updateCountdownCall(remaining, now);
    }

    // ---- Countdown calls ----

    /**
     * Countdown call stage for the remaining seconds: 1 from 10 seconds, 2 from 5 seconds,
     * 3 from 2 seconds.
     *
     * @return 0 (inactive), 1, 2 or 3
     */
    static int callStageFor(int remainingSeconds) {
        // Stages: 10..6 s is stage 1, 5..3 s is stage 2, and 2..1 s is stage 3.
        if (remainingSeconds <= 2) return 3;
        if (remainingSeconds <= 5) return 2;
        if (remainingSeconds <= 10) return 1;
        return 0;
    }

    /** Plays the bell as soon as a new stage is reached. */
    private void updateCountdownCall(int remaining, long now) {
        int stage = callStageFor(remaining);
        // A stage lowered here can later sound again when the countdown reaches it once more.
        if (stage < callStage) {
            // Time was added: drop back to the lower stage silently.
            callStage = stage;
            return;
        }
        // With calls disabled, callStage is not advanced, so enabling them mid-countdown sounds
        // the current stage on the next tick.
        if (stage == callStage || !ModConfig.get().countdownCalls) {
            return;
        }
        // Only called while someone leads.
        if (leader == null) {
            return;
        }
        callStage = stage;
        callAtMs = now;
        play(SoundEvents.BELL_BLOCK, stage == 3 ? 1.3f : stage == 2 ? 1.15f : 1.0f, 0.55f);
    }

    /** Active countdown call stage while it is shown (0 = none). */
    public int countdownCall(long now) {
        // A call stays visible for CALL_SHOW_MS after it triggered. At exactly 1,800 ms it is
        // still shown.
        if (state != AuctionState.RUNNING || callStage == 0
                || now - callAtMs > CALL_SHOW_MS) {
            return 0;
        }
        return callStage;
    }

    /** Moment when the current countdown call was triggered. */
    public long countdownCallAtMs() {
        return callAtMs;
    }

    // ---- Anti-Snipe ----

    /** Number of Anti-Snipe extensions in the current round. */
    public int extensions() {
        return extensions;
    }

    /** Time of the last Anti-Snipe extension (0 = none). */
    public long lastExtensionMs() {
        return lastExtensionMs;
    }

    public int lastExtensionSeconds() {
        return lastExtensionSeconds;
    }

    /**
     * Anti-Snipe: a new leader shortly before the end extends the auction so that at least
     * the protection window remains. A protection time of 0 deactivates the mechanism.
     */
    private void extendForLateLead(long now) {
        int window = ModConfig.get().snipeProtectSeconds;
        if (window <= 0 || auction == null) {
            return;
        }
        // For example, with a 15 s window and 5 s left, the end moves to now + 15 s, a gain of 10
        // s. With 20 s left nothing changes.
        long newEnd = now + window * 1000L;
        if (newEnd <= auction.endsAtMs()) {
            return; // never shortening
        }
        long before = auction.endsAtMs();
        auction = auction.extendedTo(newEnd);
        extensions++;
        lastExtensionMs = now;
        lastExtensionSeconds = window;
        // The reset makes the final-second ticks play again after the extension.
        lastTickSecond = -1;
        AuditLog.log("SOFT_CLOSE_EXTENDED", "leader=" + leaderName()
                + " | +" + (newEnd - before) + "ms | remaining=" + (newEnd - now) + "ms"
                + " | extensions=" + extensions);
        play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.6f);
    }

    /** Returns true once after a new auction has ended. */
    public boolean pollFinishedEvent() {
        // This reads and clears the flag, so each finish is reported at most once.
        boolean pending = finishedEventPending;
        finishedEventPending = false;
        return pending;
    }

    private void finish(long endMs, String reason) {
        // The state changes first, so a payment in the same call chain is judged against FINISHED.
        state = AuctionState.FINISHED;
        endReason = "END";
        finishedAtMs = endMs;
        finishedEventPending = true;
        bannerAcknowledged = false;
        // The whole pot is added, including simulated amounts. removeBidder() later subtracts
        // removed totals from it.
        sessionRevenue += pot;
        AuditLog.log(reason, summary() + " | ranking=" + rankingSummary(5));
        // History entry: what ended when, with which outcome.
        String icon = auction.primaryItem().itemId();
        AuctionHistory.add(new AuctionHistory.Entry(endMs, auction.describeItems(), leaderName(),
                leaderAmount, pot, paymentCount, bidderCount(), auction.mode().name(),
                auction.server(), reason, icon));
        // Report the sale and the bidders to the session summary.
        SessionSummary.get().auctionFinished(new SessionSummary.Sale(endMs, auction.describeItems(),
                leaderName(), leaderAmount, pot, bidderCount(), icon), new ArrayList<>(bidders.values()));
        // Mark the slot as used (if option active and it is still the same bid).
        if (ModConfig.get().clearSlotAfterAuction
                && auction.slotIndex() >= 0 && auction.slotIndex() < SLOT_COUNT) {
            AuctionSlot used = slots[auction.slotIndex()];
            // The slot may have been edited during the auction. It is marked only if it still
            // holds the same items in the same order.
            if (sameItems(used.items(), auction.items())) {
                used.markConsumed();
            }
        }
        if (leader != null) {
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            ChatSafety.info("bidding.chat.winner", leader.name(), Money.format(leaderAmount));
        } else {
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 1.0f);
            ChatSafety.info("bidding.chat.no_winner");
        }
    }

    /**
     * The comparison is order-sensitive and checks both the count and item identity including
     * components.
     */
    static boolean sameItems(List<SlotItem> a, List<SlotItem> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            SlotItem x = a.get(i);
            SlotItem y = b.get(i);
            if (x.amount() != y.amount() || !ItemStack.isSameItemSameComponents(x.stack(), y.stack())) {
                return false;
            }
        }
        return true;
    }

    private void clearBids() {
        bidders.clear();
        history.clear();
        leader = null;
        leaderAmount = 0L;
        leaderSinceMs = 0L;
        pot = 0L;
        simulatedTotal = 0L;
        paymentCount = 0;
        leadChanges = 0;
        finishedAtMs = 0L;
        finishedEventPending = false;
        bannerAcknowledged = false;
        lastTickSecond = -1;
        endReason = "END";
        restored = false;
        extensions = 0;
        lastExtensionMs = 0L;
        lastExtensionSeconds = 0;
        callStage = 0;
        callAtMs = 0L;
    }

    // ---- Ending banner ----

    /** Dismisses the ending banner. */
    public void acknowledgeBanner() {
        bannerAcknowledged = true;
    }

    /** Shows the ending banner again. */
    public void showBannerAgain() {
        bannerAcknowledged = false;
    }

    public boolean bannerAcknowledged() {
        return bannerAcknowledged;
    }

    // ---- Manual entries ----

    /** Handles a payment recognized in chat. */
    public PaymentResult onPayment(String player, long amount, String rawMessage) {
        return processBid(player, amount, rawMessage, System.currentTimeMillis(),
                Transaction.Check.NONE);
    }

    /** Simulated test payment; its amount is tracked separately as simulated. */
    public PaymentResult onTestPayment(String player, long amount) {
        return processBid(player, amount, "[TEST via /bidding test]",
                System.currentTimeMillis(), Transaction.Check.SIMULATED);
    }

    /** Adds a payment to the bidder total as a manual entry. */
    public PaymentResult addManualBid(String player, long amount) {
        return processBid(player, amount, "[MANUELL via /bidding add]",
                System.currentTimeMillis(), Transaction.Check.MANUAL);
    }

    /**
     * Removes a bidder and his bids from the current or completed round. Returns the
     * removed total, or -1 if there was nothing to remove.
     */
    public long removeBidder(String player) {
        // Bidders can be removed from a running or a finished round, but not when IDLE.
        if (auction == null || state == AuctionState.IDLE || player == null) {
            return -1L;
        }
        Bidder bidder = bidders.get(player.trim().toLowerCase(Locale.ROOT));
        // A bidder entry can remain with zero payments after an earlier removal. That counts as
        // nothing to remove.
        if (bidder == null || bidder.payments() == 0) {
            return -1L;
        }
        long removed = bidder.total();
        // The totals are clamped at zero rather than allowed to go negative.
        pot = Math.max(0L, pot - removed);
        if (state == AuctionState.FINISHED) {
            // Only a finished round's pot was added to session revenue, so only then is it reduced
            // here.
            sessionRevenue = Math.max(0L, sessionRevenue - removed);
            SessionSummary.get().bidderRemovedAfterEnd(bidder.name(), removed, bidder.payments());
        }
        simulatedTotal = Math.max(0L, simulatedTotal - bidder.simulated());
        paymentCount = Math.max(0, paymentCount - bidder.payments());
        bidder.removeBids();
        // Late entries stay as they are; all other entries of the bidder are marked removed.
        List<Transaction> copy = new ArrayList<>(history);
        copy.replaceAll(t -> t.player().equalsIgnoreCase(bidder.name())
                && t.outcome() != Transaction.Outcome.LATE
                ? t.withOutcome(Transaction.Outcome.REMOVED) : t);
        history.clear();
        history.addAll(copy);
        // The lead is recomputed only when the removed bidder held it. Other removals cannot
        // change it.
        if (leader == bidder) {
            recomputeLeader();
        }
        AuditLog.log("BIDDER_REMOVED", "player=" + bidder.name() + " | amount="
                + AuditLog.money(removed) + " | leader=" + leaderName()
                + " | top=" + AuditLog.money(leaderAmount) + " | pot=" + AuditLog.money(pot));
        return removed;
    }

    private void recomputeLeader() {
        AuctionMode mode = auction.mode();
        long threshold = auction.entryThreshold();
        Bidder best = null;
        for (Bidder b : bidders.values()) {
            long standing = b.standing(mode);
            // Validity matches ranking(). On equal standing, the bidder whose last payment came
            // earlier wins.
            boolean valid = mode == AuctionMode.ACCUMULATED ? standing >= threshold : standing > 0L;
            if (valid && (best == null || standing > best.standing(mode)
                    || standing == best.standing(mode) && b.lastPaymentMs() < best.lastPaymentMs())) {
                best = b;
            }
        }
        leader = best;
        leaderAmount = best == null ? 0L : best.standing(mode);
        // After a recompute, the lead time is the new leader's last payment, not the moment he
        // first led.
        leaderSinceMs = best == null ? 0L : best.lastPaymentMs();
    }

    /** Interprets an incoming payment while the auction is running (mode-dependent). */
    public PaymentResult processBid(String playerName, long amount) {
        return processBid(playerName, amount, "[processBid]",
                System.currentTimeMillis(), Transaction.Check.NONE);
    }

    /**
     * Main path for chat payments.
     *
     * <p>The mode decides how the entry threshold applies:</p>
     * <ul>
     *   <li>{@link AuctionMode#ACCUMULATED} — accumulates payments; the threshold checks the
     *       total.</li>
     *   <li>other modes — every payment stands alone; a payment below the
     *       minimum is logged but can never win.</li>
     * </ul>
     *
     * @param receivedAtMs time the payment was received; never later than now
     */
    public PaymentResult processBid(String player, long amount, String rawMessage, long receivedAtMs,
            Transaction.Check check) {
        // Zero or negative amounts and blank names are rejected before any state changes.
        if (player == null || player.isBlank() || amount <= 0) {
            return PaymentResult.INVALID;
        }
        String name = player.trim();
        // A receive time in the future is clamped to now, so it cannot win a tie-break against
        // leaderSinceMs.
        long now = Math.min(receivedAtMs, System.currentTimeMillis());
        Transaction.Check verification = check == null ? Transaction.Check.NONE : check;
        // A payment stamped before the auction started is logged and treated as outside the
        // auction.
        if (auction != null && now < auction.startedAtMs()) {
            AuditLog.log("BEFORE_START_IGNORED", "player=" + name + " | amount=" + AuditLog.money(amount)
                    + " | beforeStart=" + (auction.startedAtMs() - now) + "ms | msg=" + AuditLog.quote(rawMessage));
            return PaymentResult.NO_AUCTION;
        }

        // An expired auction is finished before the payment is interpreted.
        if (state == AuctionState.RUNNING && auction != null && now >= auction.endsAtMs()) {
            finish(auction.endsAtMs(), endReason);
        }

        if (state == AuctionState.FINISHED && auction != null) {
            // The late window is measured from the official end. If the end is T, a payment at T +
            // 120,000 ms is LATE and one at T + 120,001 ms is NO_AUCTION.
            if (now - finishedAtMs <= LATE_WINDOW_MS) {
                return rejectLate(name, amount, now, now - finishedAtMs, rawMessage, verification);
            }
            return PaymentResult.NO_AUCTION;
        }
        if (state != AuctionState.RUNNING || auction == null) {
            return PaymentResult.NO_AUCTION;
        }

        AuctionMode mode = auction.mode();
        long threshold = auction.entryThreshold();
        Bidder bidder = bidder(name);
        // Whether a single payment is valid is decided per payment and stored with it, in any
        // mode.
        boolean singleValid = amount >= threshold;

        bidder.addPayment(amount, singleValid, now);
        pot += amount;
        paymentCount++;
        if (verification == Transaction.Check.SIMULATED) {
            simulatedTotal += amount;
            bidder.addSimulated(amount);
        }

        long standing = bidder.standing(mode);
        // ACCUMULATED: the running total must reach the minimum; otherwise the single payment must.
        boolean valid = mode == AuctionMode.ACCUMULATED ? standing >= threshold : singleValid;
        Transaction.Outcome outcome;
        // A tie takes the lead only from a different bidder, and only when this payment's time is
        // earlier than the leader's lead time. This can happen because receivedAtMs may lie in the
        // past.
        if (!valid) {
            outcome = Transaction.Outcome.BELOW_MINIMUM;
        } else if (standing > leaderAmount
                || standing == leaderAmount && leader != null && leader != bidder
                        && now < leaderSinceMs) {
            if (leader != bidder) {
                leaderSinceMs = now; // the leader position determines who reached this value first
            }
            leader = bidder;
            leaderAmount = standing;
            // This counts every LEAD outcome, including a leader raising his own standing. The
            // pitch is 0.7 for the first payment, 1.9 for the 21st, and capped at 2.0 after that.
            leadChanges++;
            outcome = Transaction.Outcome.LEAD;
            // Pitch rises with the number of payments, capped at 2.0.
            play(SoundEvents.NOTE_BLOCK_PLING.value(), Math.min(2.0f, 0.7f + 0.06f * (paymentCount - 1)), 1.0f);
            // The extension runs after the leader is updated, so its log line names the new
            // leader.
            extendForLateLead(now);
        } else {
            outcome = Transaction.Outcome.ACCEPTED;
        }
        addHistory(new Transaction(now, bidder.name(), amount, standing, outcome, verification));
        AuditLog.log("PAYMENT", "player=" + bidder.name() + " | amount=" + AuditLog.money(amount)
                + " | standing=" + AuditLog.money(standing) + " | outcome=" + outcome
                + " | leader=" + leaderName() + " | top=" + AuditLog.money(leaderAmount)
                + " | pot=" + AuditLog.money(pot)
                + " | remaining=" + Math.max(0, auction.endsAtMs() - now) + "ms"
                + " | source=" + verification
                + " | msg=" + AuditLog.quote(rawMessage));
        // The default covers only BELOW_MINIMUM, since outcome is one of three values.
        return switch (outcome) {
            case LEAD -> PaymentResult.LEAD;
            case ACCEPTED -> PaymentResult.ACCEPTED;
            default -> PaymentResult.BELOW_MINIMUM;
        };
    }

    /** Records a recognized payment only for audit after the round ends. */
    private PaymentResult rejectLate(String name, long amount, long at, long afterEndMs,
            String rawMessage, Transaction.Check check) {
        // Late entries carry a standing of 0 and change no totals, pot or leader.
        addHistory(new Transaction(at, name, amount, 0L, Transaction.Outcome.LATE, check));
        AuditLog.log("LATE_REJECTED", "player=" + name + " | amount=" + AuditLog.money(amount)
                + " | afterEnd=" + afterEndMs + "ms | source=" + check + " | msg=" + AuditLog.quote(rawMessage));
        return PaymentResult.LATE;
    }

    private Bidder bidder(String name) {
        // Lookup is case-insensitive. The bidder keeps the spelling of his first payment.
        return bidders.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Bidder(name));
    }

    private void addHistory(Transaction transaction) {
        history.addFirst(transaction);
        while (history.size() > HISTORY_LIMIT) {
            history.removeLast();
        }
    }

    // ---- Ranking ----

    /**
     * Current ranking by the authoritative value (accumulated total or strongest single
     * payment, per mode). The leader comes first, then higher amounts, then earlier payments.
     */
    public List<RankEntry> ranking() {
        if (auction == null) {
            return List.of();
        }
        AuctionMode mode = auction.mode();
        long threshold = auction.entryThreshold();
        List<Bidder> list = new ArrayList<>();
        for (Bidder bidder : bidders.values()) {
            // A total of 0 excludes bidders whose bids were removed.
            if (bidder.total() > 0) {
                list.add(bidder);
            }
        }
        // The leader is pinned first even if another bidder shows a higher display amount. Ties on
        // amount go to the earlier last payment.
        list.sort(Comparator
                .comparingInt((Bidder b) -> b == leader ? 0 : 1)
                .thenComparing(Comparator.comparingLong((Bidder b) -> displayAmount(b, mode)).reversed())
                .thenComparingLong(Bidder::lastPaymentMs));
        List<RankEntry> result = new ArrayList<>(list.size());
        for (Bidder b : list) {
            long standing = b.standing(mode);
            boolean valid = mode == AuctionMode.ACCUMULATED ? standing >= threshold : standing > 0;
            result.add(new RankEntry(b.name(), displayAmount(b, mode), valid, b == leader, b.payments()));
        }
        return result;
    }

    private static long displayAmount(Bidder b, AuctionMode mode) {
        return mode == AuctionMode.ACCUMULATED ? b.total()
                : b.bestSingle() > 0 ? b.bestSingle() : b.bestAny();
    }

    /**
     * The suggested next bid: the entry threshold without a leader; otherwise the next full
     * hundred above the leader's amount.
     */
    public long nextBidMinimum() {
        if (auction == null) {
            return 0L;
        }
        // With a leader, this is the next full hundred above his amount. For example, 1,250 gives
        // 1,300, and exactly 1,300 gives 1,400.
        return leader == null ? auction.entryThreshold() : (leaderAmount / 100L + 1L) * 100L;
    }

    // ---- Manual public reminder ----

    /**
     * Sends the configured reminder message to public chat. A cooldown prevents sending it
     * repeatedly in quick succession.
     */
    public AdvertiseResult advertise() {
        if (state != AuctionState.RUNNING || auction == null) {
            return AdvertiseResult.NOT_RUNNING;
        }
        if (ModConfig.get().ghostMode) {
            return AdvertiseResult.GHOST_MODE;
        }
        long now = System.currentTimeMillis();
        // After a send at t, further sends are refused until t + 4,000 ms.
        if (now - lastAdvertiseMs < ADVERTISE_COOLDOWN_MS) {
            return AdvertiseResult.COOLDOWN;
        }
        String message = composeAdvertisement(ModLang.advertiseLanguage());
        if (!ChatSafety.sendPublicChat(message)) {
            return AdvertiseResult.NOT_CONNECTED;
        }
        // The cooldown starts only after a successful send, so a failed send can be retried at
        // once.
        lastAdvertiseMs = now;
        AuditLog.log("ADVERTISE", AuditLog.quote(ChatSafety.sanitizeOutgoing(message)));
        return AdvertiseResult.SENT;
    }

    /** Remaining time until the next reminder (0 = ready). */
    public long advertiseCooldownMs() {
        return Math.max(0L, ADVERTISE_COOLDOWN_MS - (System.currentTimeMillis() - lastAdvertiseMs));
    }

    public String composeAdvertisement(String lang) {
        if (auction == null) {
            return "";
        }
        return formatAdvertisement(lang, auction.items(), auction.minBid(), leaderName(),
                leaderAmount, remainingSeconds(), auction.auctioneer());
    }

    /**
     * Builds the reminder text. When there is a leader, his name and amount are included.
     */
    public static String formatAdvertisement(String lang, List<SlotItem> items, long minBid,
            String leaderName, long leaderAmount, int seconds, String host) {
        boolean german = "de_de".equals(lang);
        String itemText = itemsForChat(items, 120);
        String min = Money.format(minBid, german);
        String time = String.valueOf(seconds);
        if (leaderName != null) {
            return ModLang.format(lang, "bidding.advertise.message",
                    itemText, min, Money.format(leaderAmount, german), leaderName, time, host);
        }
        return ModLang.format(lang, "bidding.advertise.message_no_bids",
                itemText, min, time, host);
    }

    /**
     * Item text for a public chat line; item names are shortened step by step until the
     * text fits the budget.
     */
    private static String itemsForChat(List<SlotItem> items, int budget) {
        // Names are cut by 8 characters per pass: 48, 40, 32 and so on down to 8. At 8 the text is
        // returned even if it still exceeds the budget.
        int maxName = 48;
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (SlotItem item : items) {
                if (!sb.isEmpty()) {
                    sb.append(" + ");
                }
                String itemName = ChatSafety.sanitizeOutgoing(item.stack().getHoverName().getString());
                if (itemName.length() > maxName) {
                    // maxName is never below 8 here, so a long name becomes maxName - 1 characters
                    // plus the ellipsis. At 48, a 60-character name becomes 47 characters plus
                    // "…".
                    itemName = itemName.substring(0, Math.max(1, maxName - 1)) + "…";
                }
                sb.append(item.amount()).append("x ").append(itemName);
            }
            if (sb.length() <= budget || maxName <= 8) {
                return sb.toString();
            }
            maxName -= 8;
        }
    }

    // ---- Getter ----

    public AuctionState state() {
        return state;
    }

    public Auction auction() {
        return auction;
    }

    /**
     * Milliseconds left until the set end (0 when IDLE / FINISHED / expired).
     * Computed from the system time so that it stays correct regardless of game tick
     * and render timing.
     */
    public long remainingMs() {
        if (state != AuctionState.RUNNING || auction == null) {
            return 0L;
        }
        return Math.max(0L, auction.endsAtMs() - System.currentTimeMillis());
    }

    /** Remaining time rounded up to the displayed full second. */
    public int remainingSeconds() {
        // This rounds up: 1 ms gives 1, 1,000 ms gives 1, 1,001 ms gives 2, and 0 gives 0.
        return (int) ((remainingMs() + 999L) / 1_000L);
    }

    /** Remaining time to total (0.0-1.0); only running auction. */
    public float remainingFraction() {
        if (auction == null || state != AuctionState.RUNNING) {
            return 0.0f;
        }
        // Clamped to 0..1, so the fraction stays in range even if remainingMs exceeds the total
        // duration.
        return Math.max(0.0f, Math.min(1.0f, remainingMs() / (auction.totalSeconds() * 1000.0f)));
    }

    public String leaderName() {
        return leader == null ? null : leader.name();
    }

    /** Standing of the leader (by mode) or 0 without a leader. */
    public long leaderAmount() {
        return leaderAmount;
    }

    /** Time when the current leader position was set (conflict resolution). */
    public long leaderSinceMs() {
        return leaderSinceMs;
    }

    public long pot() {
        return pot;
    }

    /** Portion of the pot that came from real payments (without simulated amounts). */
    public long realPot() {
        // Simulated amounts are subtracted here; they stay included in pot().
        return pot - simulatedTotal;
    }

    /** Revenue since the beginning of the session, including the round in progress. */
    public long sessionRevenue() {
        // A running round's pot is added here because finish() adds it to sessionRevenue only at
        // the end.
        return sessionRevenue + (state == AuctionState.RUNNING ? pot : 0L);
    }

    /** Number of all transactions in the current round (for all outcomes). */
    public int paymentCount() {
        return paymentCount;
    }

    /** Different bidders with at least one registered payment. */
    public int bidderCount() {
        int count = 0;
        for (Bidder bidder : bidders.values()) {
            if (bidder.payments() > 0) {
                count++;
            }
        }
        return count;
    }

    /** How often the leadership has changed. */
    public int leadChanges() {
        return leadChanges;
    }

    public long finishedAtMs() {
        return finishedAtMs;
    }

    /** Defensive copy, newest entry first. */
    public List<Transaction> history() {
        return new ArrayList<>(history);
    }

    /** Number of retained transactions. */
    public int historySize() {
        return history.size();
    }

    private String rankingSummary(int limit) {
        StringBuilder sb = new StringBuilder("[");
        List<RankEntry> ranking = ranking();
        for (int i = 0; i < Math.min(limit, ranking.size()); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(i + 1).append(". ").append(ranking.get(i).name()).append('=')
                    .append(AuditLog.money(ranking.get(i).amount()));
        }
        return sb.append(']').toString();
    }

    private String summary() {
        if (auction == null) {
            return "auction=none";
        }
        // Auctions without a slot (index -1) are logged as "hand". Slot numbers are shown 1-based.
        return "slot=" + (auction.slotIndex() >= 0 ? String.valueOf(auction.slotIndex() + 1) : "hand")
                + " | items=" + auction.describeItems() + " | worth=" + AuditLog.money(auction.worth())
                + " | min=" + AuditLog.money(auction.minBid())
                + " | seconds=" + auction.totalSeconds() + " | mode=" + auction.mode()
                + " | server=" + auction.server()
                + " | leader=" + leaderName() + " | top=" + AuditLog.money(leaderAmount)
                + " | pot=" + AuditLog.money(pot) + " | payments=" + paymentCount;
    }

    private static String auctioneerName() {
        Minecraft mc = Minecraft.getInstance();
        // "Streamer" is used when no player exists, for example before joining a world.
        return mc != null && mc.player != null ? mc.player.getName().getString() : "Streamer";
    }

    /** Lower-case address of the current server, or "local". */
    private static String serverName() {
        Minecraft mc = Minecraft.getInstance();
        ServerData server = mc != null ? mc.getCurrentServer() : null;
        // Without a current server, for example in singleplayer, the name is "local".
        return server != null && server.ip != null ? server.ip.toLowerCase(Locale.ROOT) : "local";
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        if (!ModConfig.get().sounds || sound == null) {
            return;
        }
        // Sound playback errors are swallowed so they never interrupt auction logic.
        try {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
        } catch (RuntimeException ignored) {
            // Sound failures are ignored.
        }
    }
}
