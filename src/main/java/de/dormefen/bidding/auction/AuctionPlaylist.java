/*
 * Plays a queue of auction slots one after another, each as its own bidding round, with a
 * configured wait between rounds. start collects slots that have items and are not consumed,
 * walking round from a given position, and opens the first round at once. tick must then be
 * polled: once the auction manager is no longer running, it plans the wait and starts the next
 * queued slot when the wait is due. One shared instance holds the queue, counters and timing;
 * pause, skip and stop change this state, and the query methods report it for display.
 */
package de.dormefen.bidding.auction;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.ChatSafety;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Spielt bis zu 9 Slots nacheinander als Runden ab: start -> Gebotsphase,
 * Abschluss, Pause, naechste Runde.
 * <p>
 * Runden starten nie waehrend einer Gebotsphase, und die Pause zaehlt ab
 * Abschluss der Runde.
 */
public final class AuctionPlaylist {

    /**
     * BUSY while a round is running, EMPTY when no eligible slot exists, otherwise STARTED once
     * the queue has been filled.
     */
    public enum StartResult { STARTED, EMPTY, BUSY }

    private static final AuctionPlaylist INSTANCE = new AuctionPlaylist();

    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    private boolean active;
    private boolean paused;
    private int total;
    private int started;
    private long nextStartAtMs;   // 0 = naechster Start noch nicht geplant
    /**
     * Wait left at the moment of pausing; while paused this frozen value is reported and is used
     * to reschedule on resume.
     */
    private long pausedRemainingMs;

    // Hooks: Tests injizieren eine kontrollierbare Uhr und schalten den Chat ab.
    LongSupplier clock = System::currentTimeMillis;
    boolean chat = true;

    private AuctionPlaylist() {
    }

    public static AuctionPlaylist get() {
        return INSTANCE;
    }

    /** Startet die Playlist ab der uebergebenen Slot-Position. */
    public StartResult start(int firstSlot) {
        AuctionManager manager = AuctionManager.get();
        if (manager.state() == AuctionState.RUNNING) {
            return StartResult.BUSY;
        }

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) {
            // floorMod wraps round and also handles a negative start; with nine slots and
            // firstSlot 7 the order tried is 7, 8, 0, 1, … 6.
            int index = Math.floorMod(firstSlot + i, AuctionManager.SLOT_COUNT);
            AuctionSlot slot = manager.slot(index);
            if (slot.hasItems() && !slot.isConsumed()) {
                order.add(index);
            }
        }
        if (order.isEmpty()) {
            return StartResult.EMPTY;
        }

        queue.clear();
        queue.addAll(order);
        total = order.size();
        started = 0;
        active = true;
        paused = false;
        // Cleared so that tick plans a fresh wait after the first round ends.
        nextStartAtMs = 0L;

        AuditLog.log("PLAYLIST_START",
                "slots=" + describe(order) + " | pause=" + ModConfig.get().playlistPauseSeconds + "s");
        startNext();
        return StartResult.STARTED;
    }

    public boolean stop() {
        if (!active) {
            return false;
        }
        active = false;
        paused = false;
        queue.clear();
        nextStartAtMs = 0L;
        AuditLog.log("PLAYLIST_STOP", "started=" + started + "/" + total);
        return true;
    }

    public boolean togglePause() {
        if (!active) {
            return false;
        }
        long now = clock.getAsLong();
        if (paused) {
            paused = false;
            // Only a planned start is moved; if none was planned yet, tick plans it later.
            if (nextStartAtMs > 0L) {
                nextStartAtMs = now + pausedRemainingMs;
            }
        } else {
            paused = true;
            // E.g. pausing with the start 12000 ms ahead stores 12000; resuming at time t sets the
            // start to t + 12000.
            pausedRemainingMs = nextStartAtMs > 0L ? Math.max(0L, nextStartAtMs - now) : 0L;
        }
        AuditLog.log(paused ? "PLAYLIST_PAUSED" : "PLAYLIST_RESUMED",
                "remaining=" + pausedRemainingMs + "ms");
        return true;
    }

    /** Ueberspringt die Pause und startet die naechste Runde sofort. */
    public boolean skipWait() {
        // Skipping needs an idle manager and a queued slot, otherwise nothing changes.
        if (!active || AuctionManager.get().state() == AuctionState.RUNNING || queue.isEmpty()) {
            return false;
        }
        paused = false;
        startNext();
        return true;
    }

    /** Startet bei faelliger Pause die naechste Runde. */
    public void tick() {
        if (!active) {
            return;
        }
        AuctionManager manager = AuctionManager.get();
        if (manager.state() == AuctionState.RUNNING) {
            // Dropping the plan during a round makes the wait count again from that round's end.
            nextStartAtMs = 0L;
            return;
        }
        // Reached only with no round running, so an empty queue ends the playlist here.
        if (queue.isEmpty()) {
            finish();
            return;
        }
        // Solange eine Restore-Entscheidung aussteht, wird nichts gestartet.
        if (AuctionRestore.pending() != null) {
            return;
        }

        long now = clock.getAsLong();
        if (nextStartAtMs == 0L) {
            // Pause zaehlt ab FINISHED, sonst ab jetzt; mindestens 5 Sekunden.
            long base = manager.state() == AuctionState.FINISHED
                    ? manager.finishedAtMs() : now;
            // With a 30 s pause and a round finished 8 s ago the start lands 22 s ahead; with a 10
            // s pause it would be 2 s ahead, so the 5 s minimum wins.
            nextStartAtMs = Math.max(now + 5000L, base + ModConfig.get().playlistPauseSeconds * 1000L);
            // A wait planned while paused is stored as remaining time, so resume continues from
            // it.
            if (paused) {
                pausedRemainingMs = nextStartAtMs - now;
            }
        }
        if (!paused && now >= nextStartAtMs) {
            startNext();
        }
    }

    private void startNext() {
        AuctionManager manager = AuctionManager.get();
        while (!queue.isEmpty()) {
            // The slot leaves the queue before the attempt, so a slot that fails to start is not
            // tried again.
            int index = queue.pollFirst();
            AuctionSlot slot = manager.slot(index);
            // Slots emptied since the playlist began are passed over.
            if (!slot.hasItems()) {
                continue;
            }
            if (manager.state() == AuctionState.FINISHED) {
                // Abgeschlossene Runde verlassen, bevor der naechste Slot startet.
                manager.beginNewRound();
            }
            manager.selectSlot(index);
            // Any other start result moves on to the next queued slot.
            if (manager.startFromSlot(index) != AuctionManager.StartResult.STARTED) {
                continue;
            }
            started++;
            nextStartAtMs = 0L;
            AuditLog.log("PLAYLIST_NEXT", "slot=" + (index + 1) + " | " + started + "/" + total);
            if (chat && manager.auction() != null) {
                ChatSafety.info("bidding.playlist.started", started, total, manager.auction().describeItems());
            }
            return;
        }
        // Queue used up with nothing running ends the playlist; if a round is still running, tick
        // finishes it after that round.
        if (manager.state() != AuctionState.RUNNING) {
            finish();
        }
    }

    private void finish() {
        // Guard keeps finish to one DONE log and chat message even when reached from both tick and
        // startNext.
        if (!active) {
            return;
        }
        active = false;
        paused = false;
        nextStartAtMs = 0L;
        AuditLog.log("PLAYLIST_DONE", "started=" + started + "/" + total);
        if (chat) {
            ChatSafety.info("bidding.playlist.done", started);
        }
    }

    public boolean active() {
        return active;
    }

    public boolean paused() {
        return paused;
    }

    public int total() {
        return total;
    }

    public int started() {
        return started;
    }

    /** Epoch-Millis des naechsten Rundenstarts, -1 wenn nicht wartend. */
    public long nextStartAtMs() {
        // Reports -1 while paused, as no fixed start time exists then.
        return active && !paused && nextStartAtMs > 0L && !queue.isEmpty() ? nextStartAtMs : -1L;
    }

    /** Verbleibende Pause in Millis, -1 wenn nicht wartend. */
    public long remainingMs(long now) {
        if (!active || queue.isEmpty() || nextStartAtMs <= 0L) {
            return -1L;
        }
        // While paused the frozen remaining time is returned and now is ignored.
        return paused ? pausedRemainingMs : Math.max(0L, nextStartAtMs - now);
    }

    public int nextSlot() {
        // Peeks without removing, so the slot stays queued.
        return active && !queue.isEmpty() ? queue.peekFirst() : -1;
    }

    public List<SlotItem> nextItems() {
        int slot = nextSlot();
        return slot < 0 ? List.of() : AuctionManager.get().slot(slot).items();
    }

    private static String describe(List<Integer> slots) {
        StringBuilder sb = new StringBuilder();
        for (int slot : slots) {
            if (!sb.isEmpty()) {
                sb.append(',');
            }
            // Log shows one-based slot numbers, e.g. indexes 0 and 2 become "1,3".
            sb.append(slot + 1);
        }
        return sb.toString();
    }

    void resetForTests() {
        queue.clear();
        active = false;
        paused = false;
        total = 0;
        started = 0;
        nextStartAtMs = 0L;
        pausedRemainingMs = 0L;
        // Restores the real clock and leaves chat off for the next test.
        clock = System::currentTimeMillis;
        chat = false;
    }
}
