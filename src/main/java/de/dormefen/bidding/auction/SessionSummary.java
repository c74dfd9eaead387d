/*
 * Collects figures for the current server session in one shared instance: every finished auction
 * as a Sale, and per-bidder sums merged case-insensitively across auctions. auctionFinished folds
 * in only bidders with at least one payment, bidderRemovedAfterEnd takes a bidder's amounts back
 * out, and the getters derive counts, the biggest sale and a ranking. A separate deadline, set by
 * showOnObs, tells callers until when to display the summary.
 */
package de.dormefen.bidding.auction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Figures of the current server session. */
public final class SessionSummary {
    public record Supporter(String name, long total, int payments, int wins) {}

    /**
     * The six-argument form leaves icon null.
     */
    public record Sale(long endedAtMs, String items, String winner, long amount, long pot, int bidders, String icon) {
        public Sale(final long endedAtMs, final String items, final String winner, final long amount,
                    final long pot, final int bidders) {
            this(endedAtMs, items, winner, amount, pot, bidders, null);
        }
    }

    private static final SessionSummary INSTANCE = new SessionSummary();

    private long startedAtMs;
    private final List<Sale> sales = new ArrayList<>();
    /**
     * Keyed by lower-cased name; each array holds total amount, payment count and wins.
     */
    private final Map<String, long[]> supporters = new LinkedHashMap<>();
    /**
     * Latest spelling seen for each lower-cased key, used for display.
     */
    private final Map<String, String> names = new LinkedHashMap<>();
    private int payments;
    private long obsUntilMs;

    private SessionSummary() { }

    public static SessionSummary get() { return INSTANCE; }

    /**
     * Only the first start sets the session start.
     */
    void auctionStarted(final long now) { if (this.startedAtMs == 0L) this.startedAtMs = now; }

    void auctionFinished(final Sale sale, final java.util.List<Bidder> bidders) {
        // If no start was recorded, the first finished sale's end time becomes the session start.
        if (this.startedAtMs == 0L) this.startedAtMs = sale.endedAtMs();
        this.sales.add(sale);
        for (final Bidder bidder : bidders) {
            if (bidder.payments() <= 0) continue;
            final String key = bidder.name().toLowerCase(Locale.ROOT);
            this.names.put(key, bidder.name());
            final long[] totals = this.supporters.computeIfAbsent(key, k -> new long[3]);
            totals[0] += bidder.total();
            totals[1] += bidder.payments();
            // The winner is matched case-insensitively. An unsold sale has a null winner and
            // credits no win.
            if (sale.winner() != null && sale.winner().equalsIgnoreCase(bidder.name())) {
                totals[2] += 1;
            }
            this.payments += bidder.payments();
        }
    }

    /**
     * Values are floored at zero. A bidder whose amount reaches 0 leaves the ranking and the
     * bidder count, but the name mapping stays.
     */
    void bidderRemovedAfterEnd(final String name, final long amount, final int removedPayments) {
        final long[] totals = this.supporters.get(name.toLowerCase(java.util.Locale.ROOT));
        if (totals == null) return;
        totals[0] = Math.max(0L, totals[0] - amount);
        totals[1] = Math.max(0L, totals[1] - removedPayments);
        this.payments = Math.max(0, this.payments - removedPayments);
        if (totals[0] == 0L) this.supporters.remove(name.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean isEmpty() { return this.sales.isEmpty(); }
    public long startedAtMs() { return this.startedAtMs; }
    public int auctions() { return this.sales.size(); }
    /**
     * Sales without a winner count as auctions but not as sold.
     */
    public int sold() {
        int count = 0;
        for (final Sale sale : this.sales) if (sale.winner() != null) count++;
        return count;
    }
    public int payments() { return this.payments; }
    public int bidders() { return this.supporters.size(); }
    public java.util.List<Sale> sales() { return java.util.List.copyOf(this.sales); }

    /**
     * Only a strictly larger amount replaces the current best, so ties keep the earlier sale; null
     * when nothing sold.
     */
    public Sale biggestSale() {
        Sale best = null;
        for (final Sale sale : this.sales) {
            if (sale.winner() != null && (best == null || sale.amount() > best.amount())) best = sale;
        }
        return best;
    }

    /** The strongest bidders by total amount during the session. */
    public java.util.List<Supporter> topSupporters(final int limit) {
        final java.util.List<Supporter> list = new ArrayList<>();
        this.supporters.forEach((key, totals) ->
                list.add(new Supporter(this.names.getOrDefault(key, key), totals[0],
                        (int) totals[1], (int) totals[2])));
        // List.sort is stable, so equal totals keep the first-seen order of the LinkedHashMap.
        list.sort(java.util.Comparator.comparingLong(Supporter::total).reversed());
        return list.size() > limit ? java.util.List.copyOf(list.subList(0, limit)) : list;
    }

    public void showOnObs(final long now, final int seconds) {
        // A non-positive duration hides it at once; e.g. now 1000 with 5 seconds shows it until
        // 6000.
        this.obsUntilMs = seconds <= 0 ? 0L : now + seconds * 1000L;
    }

    public boolean shownOnObs(final long now) { return this.obsUntilMs > now; }
    public long obsRemainingMs(final long now) { return Math.max(0L, this.obsUntilMs - now); }

    /**
     * Clears everything, since the singleton otherwise lasts as long as the JVM.
     */
    void resetForTests() {
        this.startedAtMs = 0L;
        this.sales.clear();
        this.supporters.clear();
        this.names.clear();
        this.payments = 0;
        this.obsUntilMs = 0L;
    }
}
