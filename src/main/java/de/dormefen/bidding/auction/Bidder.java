/*
 * Tracks one bidder within an auction: the running total, the largest payment, the largest payment
 * that counts as a single bid, a separate simulated sum, the payment count and the latest payment
 * time. standing picks either the total or the best single bid depending on the mode, and toJson
 * and fromJson round-trip every field.
 */
package de.dormefen.bidding.auction;

import com.google.gson.JsonObject;

/** Per-auction bidder statistics. */
public final class Bidder {
    private final String name;
    private long total;
    private long bestSingle;
    private long bestAny;
    private long simulated;
    private int payments;
    private long lastPaymentMs;

    Bidder(String name) { this.name = name; }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", this.name);
        json.addProperty("total", this.total);
        json.addProperty("bestSingle", this.bestSingle);
        json.addProperty("bestAny", this.bestAny);
        json.addProperty("simulated", this.simulated);
        json.addProperty("payments", this.payments);
        json.addProperty("lastPaymentMs", this.lastPaymentMs);
        return json;
    }

    static Bidder fromJson(JsonObject json) {
        // Every key must be present, or a missing one throws. Values are floored at 0, except
        // lastPaymentMs.
        Bidder bidder = new Bidder(json.get("name").getAsString());
        bidder.total = Math.max(0L, json.get("total").getAsLong());
        bidder.bestSingle = Math.max(0L, json.get("bestSingle").getAsLong());
        bidder.bestAny = Math.max(0L, json.get("bestAny").getAsLong());
        bidder.simulated = Math.max(0L, json.get("simulated").getAsLong());
        bidder.payments = Math.max(0, json.get("payments").getAsInt());
        bidder.lastPaymentMs = json.get("lastPaymentMs").getAsLong();
        return bidder;
    }

    void addSimulated(long amount) { this.simulated += amount; }
    long simulated() { return this.simulated; }

    /**
     * lastPaymentMs is kept while the bid figures go back to zero.
     */
    void removeBids() {
        this.total = 0L;
        this.bestSingle = 0L;
        this.bestAny = 0L;
        this.simulated = 0L;
        this.payments = 0;
    }

    /**
     * lastPaymentMs only moves forward, so a late-arriving payment with an earlier time does not
     * lower it. bestSingle changes only for payments flagged as single bids.
     */
    void addPayment(long amount, boolean countsAsSingleBid, long timeMs) {
        this.total += amount;
        this.payments++;
        this.lastPaymentMs = Math.max(this.lastPaymentMs, timeMs);
        if (amount > this.bestAny) this.bestAny = amount;
        if (countsAsSingleBid && amount > this.bestSingle) this.bestSingle = amount;
    }

    /**
     * E.g. single-bid payments of 300 and 500 give 800 in ACCUMULATED mode and 500 in any other
     * mode.
     */
    public long standing(AuctionMode mode) {
        return mode == AuctionMode.ACCUMULATED ? this.total : this.bestSingle;
    }

    public String name() { return this.name; }
    public long total() { return this.total; }
    public long bestSingle() { return this.bestSingle; }
    public long bestAny() { return this.bestAny; }
    public int payments() { return this.payments; }
    public long lastPaymentMs() { return this.lastPaymentMs; }
}
