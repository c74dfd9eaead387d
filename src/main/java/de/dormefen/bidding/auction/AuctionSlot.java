/*
 * Holds one auction's setup: up to four item entries plus worth, minimum bid, duration in seconds,
 * mode and a consumed flag. Each entry is kept in two forms, a live SlotItem and registry-encoded
 * stack JSON, with its count held in a parallel array. setItem and apply fill both forms when
 * registries are given. fromJson restores only the JSON, so entries stay pending until
 * resolvePending decodes them against a registry provider, and toJson encodes live items that
 * still lack JSON. An index counts as occupied when either form is present, item edits reset the
 * consumed flag, and clearIfConsumed empties every index.
 */
package de.dormefen.bidding.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import de.dormefen.bidding.BiddingModClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/** <= 4 item types with per-item counts, one bid window, one worth, one minimum bid and one mode. */
public final class AuctionSlot {
    /**
     * Length of the three parallel arrays, so valid indexes are 0 to 3.
     */
    public static final int MAX_ITEMS = 4;
    public static final long DEFAULT_MIN_BID = 100_000L;
    public static final int DEFAULT_SECONDS = 60;

    /**
     * Live items; null where the index is empty or its JSON has not been decoded yet.
     */
    private final SlotItem[] items = new SlotItem[MAX_ITEMS];
    /**
     * Persisted form of each stack; null when no registry provider was available when the item was
     * set.
     */
    private final JsonElement[] encoded = new JsonElement[MAX_ITEMS];
    /**
     * Mirrors each item's count and is also filled for pending entries, so resolvePending can
     * rebuild the SlotItem with its stored count.
     */
    private final int[] amounts = new int[MAX_ITEMS];
    private long worth;
    private boolean consumed;
    private long minBid = DEFAULT_MIN_BID;
    private int seconds = DEFAULT_SECONDS;
    private AuctionMode mode;

    /**
     * A null default mode falls back to ACCUMULATED.
     */
    public AuctionSlot(final AuctionMode defaultMode) {
        this.mode = defaultMode == null ? AuctionMode.ACCUMULATED : defaultMode;
    }

    /**
     * Out-of-range indexes give null instead of throwing, and so do pending entries.
     */
    public SlotItem item(final int index) { return valid(index) ? this.items[index] : null; }

    /**
     * A null or empty stack clears the index instead. Otherwise SlotItem.of takes the stack's
     * count, clamped to 1..9999, and the stack is encoded right away, which leaves the JSON null
     * if registries is null.
     */
    public void setItem(final int index, final ItemStack stack, final HolderLookup.Provider registries) {
        if (!valid(index)) return;
        if (stack == null || stack.isEmpty()) {
            this.clearItem(index);
            return;
        }
        final SlotItem item = SlotItem.of(stack);
        this.consumed = false;
        this.items[index] = item;
        this.amounts[index] = item.amount();
        this.encoded[index] = encode(item.stack(), registries);
    }

    /**
     * All four indexes are cleared first, so entries beyond the template's size do not survive.
     * Then at most four template items are copied in order, and an empty one leaves its index
     * free. The setters clamp the values: negative money becomes 0, seconds stay within 1..86400,
     * and a null mode keeps the current one.
     */
    public void apply(final AuctionManager.Template template, final HolderLookup.Provider registries) {
        for (int i = 0; i < MAX_ITEMS; i++) this.clearItem(i);
        final List<SlotItem> source = template.items();
        for (int i = 0; i < Math.min(MAX_ITEMS, source.size()); i++) {
            final SlotItem item = source.get(i);
            if (item.isEmpty()) continue;
            this.items[i] = item;
            this.amounts[i] = item.amount();
            this.encoded[i] = encode(item.stack(), registries);
        }
        this.consumed = false;
        this.setWorth(template.worth());
        this.setMinBid(template.minBid());
        this.setSeconds(template.seconds());
        this.setMode(template.mode());
    }

    public void clearItem(final int index) {
        if (!valid(index)) return;
        this.consumed = false;
        this.items[index] = null;
        this.encoded[index] = null;
        this.amounts[index] = 0;
    }

    /**
     * SlotItem clamps the new count, e.g. 3 with delta -5 gives 1 and 9998 with +5 gives 9999. The
     * JSON is left alone because it holds a count-1 stack, and the count lives in amounts.
     */
    public void changeAmount(final int index, final int delta) {
        final SlotItem current = this.item(index);
        if (current == null) return;
        this.consumed = false;
        this.items[index] = current.withAmount(current.amount() + delta);
        this.amounts[index] = this.items[index].amount();
    }

    /**
     * Free means neither live nor encoded, so pending entries loaded from JSON are not
     * overwritten; -1 when all four indexes are taken.
     */
    public int firstFreeIndex() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (this.items[i] == null && this.encoded[i] == null) return i;
        }
        return -1;
    }

    /**
     * Pending entries count as items here.
     */
    public boolean hasItems() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (this.items[i] != null || this.encoded[i] != null) return true;
        }
        return false;
    }

    /**
     * True when some index was loaded from JSON but not yet decoded.
     */
    public boolean hasPendingItems() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (this.items[i] == null && this.encoded[i] != null) return true;
        }
        return false;
    }

    /**
     * Only decoded, non-empty items in index order. Pending entries are left out, so the list can
     * be empty while hasItems is true.
     */
    public List<SlotItem> items() {
        final List<SlotItem> list = new ArrayList<>(MAX_ITEMS);
        for (final SlotItem item : this.items) if (item != null && !item.isEmpty()) list.add(item);
        return list;
    }

    /**
     * Only set when the slot holds something, so an empty slot is never marked consumed.
     */
    public void markConsumed() { this.consumed = this.hasItems(); }
    public boolean isConsumed() { return this.consumed; }

    /**
     * Returns whether it cleared anything; without the mark nothing is touched.
     */
    public boolean clearIfConsumed() {
        if (!this.consumed) return false;
        for (int i = 0; i < MAX_ITEMS; i++) {
            this.items[i] = null;
            this.encoded[i] = null;
            this.amounts[i] = 0;
        }
        this.consumed = false;
        return true;
    }

    public void unmarkConsumed() { this.consumed = false; }

    public long worth() { return this.worth; }
    public void setWorth(final long worth) { this.worth = Math.max(0L, worth); }
    public long minBid() { return this.minBid; }
    public void setMinBid(final long minBid) { this.minBid = Math.max(0L, minBid); }
    public int seconds() { return this.seconds; }
    /**
     * For example 0 becomes 1 and 100000 becomes 86400.
     */
    public void setSeconds(final int seconds) { this.seconds = Math.max(1, Math.min(86400, seconds)); }
    public AuctionMode mode() { return this.mode; }
    public void setMode(final AuctionMode mode) { if (mode != null) this.mode = mode; }

    /**
     * Money goes under the cents keys and items as index/amount/stack entries. Indexes without an
     * encoding are skipped.
     */
    public JsonObject toJson(final HolderLookup.Provider registries) {
        final JsonObject json = new JsonObject();
        json.addProperty("worthCents", this.worth);
        json.addProperty("minBidCents", this.minBid);
        json.addProperty("seconds", this.seconds);
        json.addProperty("mode", this.mode.name());
        json.addProperty("consumed", this.consumed);
        final JsonArray array = new JsonArray();
        for (int i = 0; i < MAX_ITEMS; i++) {
            // Encodes items that were set without registries and caches the result; if encoding
            // fails again the item is left out of the output.
            if (this.encoded[i] == null && this.items[i] != null) this.encoded[i] = encode(this.items[i].stack(), registries);
            if (this.encoded[i] == null) continue;
            final JsonObject entry = new JsonObject();
            entry.addProperty("index", i);
            // Written as at least 1.
            entry.addProperty("amount", Math.max(1, this.amounts[i]));
            entry.add("stack", this.encoded[i]);
            array.add(entry);
        }
        json.add("items", array);
        return json;
    }

    /**
     * The result holds only encoded items, which stay null until resolvePending. A malformed value
     * throws, is logged below, and the slot is returned with whatever was read before the failure.
     */
    public static AuctionSlot fromJson(final JsonObject json, final AuctionMode fallbackMode) {
        final AuctionSlot slot = new AuctionSlot(fallbackMode);
        if (json == null) return slot;
        try {
            slot.setWorth(cents(json, "worthCents", "worth", slot.worth));
            slot.setMinBid(cents(json, "minBidCents", "minBid", slot.minBid));
            if (json.has("seconds")) slot.setSeconds(json.get("seconds").getAsInt());
            if (json.has("mode")) slot.setMode(AuctionMode.fromString(json.get("mode").getAsString()));
            // A missing key means not consumed.
            slot.consumed = json.has("consumed") && json.get("consumed").getAsBoolean();
            if (json.has("items") && json.get("items").isJsonArray()) {
                for (final JsonElement element : json.getAsJsonArray("items")) {
                    if (!element.isJsonObject()) continue;
                    final JsonObject entry = element.getAsJsonObject();
                    final int index = entry.has("index") ? entry.get("index").getAsInt() : -1;
                    // Entries with a missing or out-of-range index or no stack are skipped. A
                    // later entry with the same index overwrites an earlier one.
                    if (!valid(index) || !entry.has("stack")) continue;
                    slot.encoded[index] = entry.get("stack");
                    // Not clamped here; SlotItem clamps it on resolve and toJson writes at least
                    // 1.
                    slot.amounts[index] = entry.has("amount") ? entry.get("amount").getAsInt() : 1;
                }
            }
        } catch (final RuntimeException exception) {
            BiddingModClient.LOGGER.warn("[Bidding] Ungültiger Slot in slots.json wird übersprungen.", exception);
        }
        return slot;
    }

    /**
     * The cents key wins. Otherwise the legacy value is multiplied by 100, e.g. 25 gives 2500,
     * saturating at Long.MAX_VALUE instead of overflowing. The fallback is used when neither key
     * exists.
     */
    private static long cents(final JsonObject json, final String key, final String legacyKey, final long fallback) {
        if (json.has(key)) return json.get(key).getAsLong();
        if (!json.has(legacyKey)) return fallback;
        final long legacy = json.get(legacyKey).getAsLong();
        return legacy > Long.MAX_VALUE / 100L ? Long.MAX_VALUE : legacy * 100L;
    }

    /**
     * A stack that fails to parse or parses empty stays pending, with its JSON kept and its item
     * null. Exceptions are caught per index, so the other indexes still resolve.
     */
    public void resolvePending(final HolderLookup.Provider registries) {
        if (registries == null || !this.hasPendingItems()) return;
        final RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (this.items[i] != null || this.encoded[i] == null) continue;
            try {
                final ItemStack stack = ItemStack.CODEC.parse(ops, this.encoded[i]).result().orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) this.items[i] = new SlotItem(stack, this.amounts[i]);
            } catch (final RuntimeException exception) {
                BiddingModClient.LOGGER.warn("[Bidding] Gespeichertes Item passt nicht zu diesem Server.", exception);
            }
        }
    }

    /**
     * Turns every encoded entry back into a pending one, so a later resolvePending rebuilds it
     * against a new registry provider. Items without JSON are kept live.
     */
    public void rebind() {
        for (int i = 0; i < MAX_ITEMS; i++) if (this.encoded[i] != null) this.items[i] = null;
    }

    /**
     * Gives null instead of throwing when registries are missing, the stack is empty or the codec
     * fails.
     */
    private static JsonElement encode(final ItemStack stack, final HolderLookup.Provider registries) {
        if (registries == null || stack == null || stack.isEmpty()) return null;
        try {
            return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, registries), stack)
                    .result()
                    .orElse(null);
        } catch (final RuntimeException exception) {
            BiddingModClient.LOGGER.warn("[Bidding] Item konnte nicht gespeichert werden.", exception);
            return null;
        }
    }

    private static boolean valid(final int index) { return index >= 0 && index < MAX_ITEMS; }
}
