/*
 * Builds the JSON state that the OBS overlay server publishes, and decides on each client tick
 * whether to publish it. tick compares a numeric fingerprint from changeStamp with the last one
 * and checks for a pending API update request. If neither applies, it publishes only on every
 * fifth call. build adds global settings, colors, labels, API sections, the playlist and the
 * session summary, and adds auction fields only while an auction exists. Item textures are sent
 * separately through publishItem and publishNext, only when the registry id changes, and a
 * revision counter in the JSON tells the overlay which texture is current.
 */
package de.dormefen.bidding.obs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.SessionSummary;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

/**
 * Erzeugt den JSON-Zustand für das OBS-Overlay, inklusive der über die API registrierten
 * Zusatzbereiche. Neu veröffentlicht wird bei geändertem Zustand, auf Anforderung der API
 * oder spätestens alle paar Ticks.
 */
public final class ObsSnapshot {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Without a change, at most one publish per this many tick calls.
     */
    private static final int EVERY_TICKS = 5;
    private static final int RANKING_ROWS = 8;
    private static final int FEED_ROWS = 5;
    /**
     * Feed entries older than 8000 ms are not shown.
     */
    private static final long FEED_MAX_AGE_MS = 8000L;

    /**
     * Counts unchanged ticks since the last publish; reset to 0 on every publish.
     */
    private static int tickCounter;
    private static long lastStamp;
    /**
     * Registry id whose texture was last sent; an Identifier string always contains ':', so the
     * first real item always differs from the empty start value.
     */
    private static String itemKey = "";
    /**
     * Incremented on each texture change so the overlay can tell that the item image must be
     * fetched again.
     */
    private static int itemRevision;
    /**
     * Same pair as itemKey/itemRevision, but for the playlist's next item.
     */
    private static String nextKey = "";
    private static int nextRevision;

    private ObsSnapshot() {}

    public static void tick(Minecraft client) {
        // While the server is stopped nothing is built and the counter does not advance.
        if (!ObsOverlayServer.running()) return;
        long stamp = changeStamp();
        // Because of the short-circuit, a pending API request is not consumed on a tick where the
        // stamp changed; it is consumed on a later tick and causes one extra publish.
        boolean changed = stamp != lastStamp || BiddingApi.consumeObsUpdateRequest();
        // Example: with nothing changed the counter runs 1, 2, 3, 4, 5 and publishes on the fifth
        // call; a change publishes at once and restarts the count from 0.
        if (!changed && ++tickCounter % EVERY_TICKS != 0) return;
        lastStamp = stamp;
        tickCounter = 0;
        try {
            // A RuntimeException from build is only logged at debug level; lastStamp is already
            // updated, so the same change is not retried before the next stamp change or the
            // periodic publish.
            ObsOverlayServer.publishState(GSON.toJson(build(client)));
        } catch (RuntimeException ex) {
            BiddingModClient.LOGGER.debug("[Bidding] OBS-Zustand konnte nicht erstellt werden.", ex);
        }
    }

    /**
     * Fingerabdruck der Zustandswerte, deren Änderung einen sofortigen Neuaufbau auslöst.
     * API-Daten werden stattdessen per Anforderung über die API aktualisiert.
     */
    static long changeStamp() {
        AuctionManager am = AuctionManager.get();
        Auction auction = am.auction();
        // Each value is folded in as h = h * 31 + value; long overflow wraps silently, and a
        // collision only delays the publish until the periodic one.
        long h = am.state().ordinal();
        h = h * 31 + am.paymentCount();
        h = h * 31 + am.historySize();
        h = h * 31 + am.pot();
        h = h * 31 + am.leaderSinceMs();
        if (auction != null) {
            // Auction times only contribute while an auction exists, so a new auction with
            // otherwise equal counters still changes the stamp.
            h = h * 31 + auction.startedAtMs();
            h = h * 31 + auction.endsAtMs();
        }
        AuctionPlaylist pl = AuctionPlaylist.get();
        // Inactive playlist adds -1, otherwise started * 2 plus a paused bit, e.g. started 3 gives
        // 6 running and 7 paused.
        h = h * 31 + (pl.active() ? pl.started() * 2 + (pl.paused() ? 1 : 0) : -1);
        h = h * 31 + am.countdownCallAtMs();
        // Depends on the current time, so the stamp also changes when the summary appears on or
        // leaves the overlay.
        h = h * 31 + (SessionSummary.get().shownOnObs(System.currentTimeMillis()) ? 1 : 0);
        return h;
    }

    private static JsonObject build(Minecraft client) {
        ModConfig config = ModConfig.get();
        AuctionManager am = AuctionManager.get();
        Auction auction = am.auction();
        long now = System.currentTimeMillis();
        boolean de = ModLang.isGermanUi();
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("now", now);
        // Reports IDLE whenever no auction exists, whatever the manager's own state is.
        o.addProperty("state", auction == null ? "IDLE" : am.state().name());
        o.addProperty("style", config.hudStyle);
        o.addProperty("rows", config.hudRows);
        o.addProperty("opacity", config.hudOpacity);
        o.addProperty("popups", config.bidPopups);
        // E.g. 5 celebration seconds become 5000 ms; 0 when winner display is off.
        o.addProperty("celebrationMs", config.winnerDisplayOff()
                ? 0L : config.winnerCelebrationSeconds * 1000L);
        o.addProperty("brand", "✦ Made by ExampleCreator");
        o.add("colors", colors(config));
        o.add("labels", labels());

        // Zusatzbereiche der API; ein fehlerhafter Bereich wird übersprungen,
        // statt das ganze Overlay zu verhindern.
        for (BiddingApi.ObsSection section : BiddingApi.obsSections()) {
            try {
                // The section key becomes a top-level property; Gson's add replaces an existing
                // member with the same key, so a section named like a built-in field replaces or
                // is replaced by it, depending on order.
                o.add(section.key(), section.builder().build(now, config.ghostMode));
            } catch (RuntimeException ex) {
                BiddingModClient.LOGGER.warn("[Bidding] OBS-Bereich {} konnte nicht erstellt werden.", section.key(), ex);
            }
        }

        // Playlist: nur, wenn eine aktiv ist, auch außerhalb einer Auktion.
        JsonObject pl = playlist(now, de);
        // Omitted entirely when playlist returns null.
        if (pl != null) o.add("playlist", pl);

        // Session-Zusammenfassung.
        if (SessionSummary.get().shownOnObs(now)) o.add("summary", summary(now, de));

        // Without an auction the overlay gets only the general fields, sections, playlist and
        // summary.
        if (auction == null) return o;

        o.addProperty("remainingMs", am.remainingMs());
        o.addProperty("totalMs", auction.totalSeconds() * 1000L);
        o.addProperty("finishedAgoMs",
                am.state() == AuctionState.FINISHED ? now - am.finishedAtMs() : -1L);
        o.addProperty("minBid", Money.format(auction.entryThreshold(), de));
        o.addProperty("nextBid", Money.format(am.nextBidMinimum(), de));
        o.addProperty("pot", Money.format(am.pot(), de));
        o.addProperty("payments", am.paymentCount());
        o.addProperty("bidders", am.bidderCount());
        o.addProperty("mode", auction.mode().name());
        o.addProperty("host", auction.auctioneer());

        // A stage above 0 selects the translation key bidding.call.<stage>, e.g. 2 gives
        // bidding.call.2.
        int call = am.countdownCall(now);
        if (call > 0) {
            JsonObject c = new JsonObject();
            c.addProperty("stage", call);
            c.addProperty("ageMs", now - am.countdownCallAtMs());
            c.addProperty("text", Component.translatable("bidding.call." + call).getString());
            o.add("call", c);
        }

        // The extension badge is sent for 4000 ms after the last extension; a value of 0 means no
        // extension has happened.
        if (am.lastExtensionMs() > 0 && now - am.lastExtensionMs() < 4000L) {
            JsonObject e = new JsonObject();
            e.addProperty("seconds", am.lastExtensionSeconds());
            e.addProperty("ageMs", now - am.lastExtensionMs());
            e.addProperty("count", am.extensions());
            e.addProperty("text", Component.translatable("bidding.extension.stamp",
                    am.lastExtensionSeconds()).getString());
            o.add("extension", e);
        }

        o.add("item", item(client, auction));

        String leader = am.leaderName();
        if (leader != null) {
            JsonObject l = new JsonObject();
            l.addProperty("name", leader);
            l.addProperty("amount", Money.format(am.leaderAmount(), de));
            o.add("leader", l);
        }

        List<AuctionManager.RankEntry> ranking = am.ranking();
        JsonArray rows = new JsonArray();
        // E.g. 11 entries give 8 rows and more = 3; 5 entries give 5 rows and more = 0.
        for (int i = 0; i < Math.min(RANKING_ROWS, ranking.size()); i++) {
            AuctionManager.RankEntry e = ranking.get(i);
            JsonObject r = new JsonObject();
            r.addProperty("name", e.name());
            r.addProperty("amount", Money.format(e.amount(), de));
            r.addProperty("valid", e.valid());
            r.addProperty("leader", e.leader());
            rows.add(r);
        }
        o.add("ranking", rows);
        o.addProperty("more", Math.max(0, ranking.size() - RANKING_ROWS));

        // Feed der jüngsten Buchungen
        JsonArray feed = new JsonArray();
        for (Transaction tx : am.history()) {
            // The scan stops at the first entry older than 8 s or after 5 rows, so the history
            // order decides which entries are reached.
            if (feed.size() >= FEED_ROWS || now - tx.timeMs() > FEED_MAX_AGE_MS) break;
            // Removed entries are skipped and do not count toward the 5 rows.
            if (tx.outcome() == Transaction.Outcome.REMOVED) continue;
            JsonObject r = new JsonObject();
            // Combines time, player and amount into one key per entry for the overlay.
            r.addProperty("id", tx.timeMs() + ":" + tx.player() + ":" + tx.amount());
            r.addProperty("name", tx.player());
            r.addProperty("amount", Money.signed(tx.amount()));
            r.addProperty("outcome", tx.outcome().name());
            r.addProperty("ageMs", now - tx.timeMs());
            feed.add(r);
        }
        o.add("feed", feed);
        return o;
    }

    private static JsonObject playlist(long now, boolean de) {
        AuctionPlaylist pl = AuctionPlaylist.get();
        // No playlist key at all while the playlist is inactive.
        if (!pl.active()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("index", pl.started());
        o.addProperty("total", pl.total());
        o.addProperty("paused", pl.paused());

        long nextIn = pl.remainingMs(now);
        o.addProperty("nextInMs", nextIn);

        List<SlotItem> nextItems = pl.nextItems();
        // Next-item fields only appear when items are queued and the remaining time is not
        // negative.
        if (!nextItems.isEmpty() && nextIn >= 0L) {
            SlotItem first = nextItems.getFirst();
            // E.g. 16 of an item plus two more slot items gives "16× Name +2".
            o.addProperty("nextItem", first.amount() + "× "
                    + first.stack().getHoverName().getString()
                    + (nextItems.size() > 1 ? " +" + (nextItems.size() - 1) : ""));

            // Textur des nächsten Items nur bei einem Wechsel neu veröffentlichen
            ItemStack stack = first.stack();
            // nextRev is only present when the next stack has a texture to track.
            if (stack != null && !stack.isEmpty()) {
                Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (!id.toString().equals(nextKey)) {
                    nextKey = id.toString();
                    nextRevision++;
                    ObsOverlayServer.publishNext(loadTexture(Minecraft.getInstance(), id));
                }
                o.addProperty("nextRev", nextRevision);
            }
            // The minimum bid comes from the slot the playlist will start next.
            o.addProperty("nextMin", Money.format(
                    AuctionManager.get().slot(pl.nextSlot()).minBid(), de));
        }
        return o;
    }

    private static JsonObject summary(long now, boolean de) {
        SessionSummary session = SessionSummary.get();
        AuctionManager am = AuctionManager.get();
        JsonObject o = new JsonObject();
        // Remaining display time of the summary on the overlay.
        o.addProperty("remainingMs", session.obsRemainingMs(now));
        o.addProperty("title", Component.translatable("bidding.summary.title").getString());
        o.addProperty("revenue", Money.format(am.sessionRevenue(), de));
        o.addProperty("revenueLabel", Component.translatable("bidding.summary.revenue").getString());

        JsonArray stats = new JsonArray();
        stats.add(stat(Component.translatable("bidding.summary.auctions").getString(),
                session.sold() + "/" + session.auctions()));
        stats.add(stat(Component.translatable("bidding.summary.payments").getString(),
                String.valueOf(session.payments())));
        stats.add(stat(Component.translatable("bidding.summary.bidders").getString(),
                String.valueOf(session.bidders())));
        // Duration is only shown once a session start time has been recorded.
        if (session.startedAtMs() > 0L) {
            stats.add(stat(Component.translatable("bidding.summary.duration").getString(),
                    NumberParser.formatClock((int) ((now - session.startedAtMs()) / 1000L))));
        }
        o.add("stats", stats);

        SessionSummary.Sale best = session.biggestSale();
        if (best != null) {
            JsonObject b = new JsonObject();
            b.addProperty("label", Component.translatable("bidding.summary.biggest").getString());
            b.addProperty("winner", best.winner());
            b.addProperty("amount", Money.format(best.amount(), de));
            b.addProperty("items", best.items());
            o.add("biggest", b);
        }

        JsonArray top = new JsonArray();
        // At most five supporters are requested.
        for (SessionSummary.Supporter s : session.topSupporters(5)) {
            JsonObject r = new JsonObject();
            r.addProperty("name", s.name());
            r.addProperty("amount", Money.format(s.total(), de));
            r.addProperty("wins", s.wins());
            top.add(r);
        }
        o.add("top", top);
        o.addProperty("topLabel", Component.translatable("bidding.summary.top").getString());

        JsonArray sections = new JsonArray();
        for (BiddingApi.SummarySection section : BiddingApi.summarySections()) {
            JsonObject s = new JsonObject();
            s.addProperty("title", section.title().getString());
            JsonArray lines = new JsonArray();
            for (BiddingApi.SummaryLine line : section.lines()) {
                // Streamer-only lines are kept off the overlay.
                if (line.streamerOnly()) continue;
                lines.add(stat(line.label().getString(), line.value()));
            }
            // A section whose lines were all streamer-only is left out.
            if (lines.isEmpty()) continue;
            s.add("lines", lines);
            sections.add(s);
        }
        o.add("sections", sections);
        return o;
    }

    private static JsonObject stat(String label, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject item(Minecraft client, Auction auction) {
        JsonObject o = new JsonObject();
        SlotItem primary = auction.primaryItem();
        ItemStack stack = primary.stack();
        // An empty item object is sent for an empty stack, and no texture is published.
        if (stack == null || stack.isEmpty()) return o;
        o.addProperty("name", stack.getHoverName().getString());
        o.addProperty("count", primary.amount());
        // Counts the auction's further items beyond the primary one, never below 0.
        o.addProperty("extra", Math.max(0, auction.items().size() - 1));

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String key = id.toString();
        // The texture is read and published only when the item id changes, not on every build.
        if (!key.equals(itemKey)) {
            itemKey = key;
            itemRevision++;
            ObsOverlayServer.publishItem(loadTexture(client, id));
        }
        o.addProperty("id", key);
        o.addProperty("rev", itemRevision);
        // Reports whether the stack shows the enchantment glint.
        o.addProperty("enchanted", stack.hasFoil());
        return o;
    }

    /** Liest die PNG-Textur des Items; null, wenn keine gefunden wurde. */
    private static byte[] loadTexture(Minecraft client, Identifier id) {
        ResourceManager resources = client.getResourceManager();
        String path = id.getPath();
        // Kandidaten: Item-Textur, Variante mit _00, dann Block-Texturen
        for (String candidate : List.of("item/" + path, "item/" + path + "_00",
                "block/" + path, "block/" + path + "_front", "block/" + path + "_side",
                "block/" + path + "_top")) {
            // Candidates are tried in order and the first readable file wins, e.g.
            // minecraft:oak_log tries textures/item/oak_log.png, then
            // textures/item/oak_log_00.png, then the block variants.
            Optional<Resource> resource = resources.getResource(
                    Identifier.fromNamespaceAndPath(id.getNamespace(),
                            "textures/" + candidate + ".png"));
            if (resource.isEmpty()) continue;
            try (InputStream in = resource.get().open()) {
                return in.readAllBytes();
            } catch (IOException | RuntimeException ex) {
                // An unreadable candidate is logged and the next one is tried.
                BiddingModClient.LOGGER.debug("[Bidding] Item-Textur {} nicht lesbar.", candidate, ex);
            }
        }
        return null;
    }

    private static JsonObject colors(ModConfig config) {
        JsonObject o = new JsonObject();
        o.addProperty("accent", css(config.accent()));
        o.addProperty("accent2", css(config.accentSecondary()));
        o.addProperty("gold", css(config.gold()));
        o.addProperty("success", css(config.success()));
        o.addProperty("danger", css(config.danger()));
        o.addProperty("text", css(config.text()));
        o.addProperty("muted", css(config.muted()));
        // The panel color is forced fully opaque by setting the alpha byte to 0xFF.
        o.addProperty("panel", css(config.panel() | 0xFF000000));
        o.addProperty("card", css(config.card()));
        return o;
    }

    /** Wandelt einen ARGB-Wert in einen CSS-rgba()-Wert um. */
    private static String css(int argb) {
        // >>> with the mask yields alpha 0 to 255, e.g. 0x80FF0000 gives rgba(255,0,0,0.502).
        float alpha = ((argb >>> 24) & 0xFF) / 255f;
        // Locale.ROOT keeps the decimal point a dot even under a German default locale.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha);
    }

    private static JsonObject labels() {
        JsonObject o = new JsonObject();
        for (String key : List.of("live", "leader", "winner", "won", "no_bids", "no_bids_yet",
                "min", "next", "pot", "bidders", "payments", "time_left", "time_up",
                "ranking", "idle", "more", "below_min", "late", "bid_with", "amount_word",
                "removed", "next_auction", "playlist", "paused", "starting", "prize")) {
            // Each key is looked up as bidding.obs.label.<key> in the current client language.
            o.addProperty(key, Component.translatable("bidding.obs.label." + key).getString());
        }
        for (BiddingApi.ObsSection section : BiddingApi.obsSections()) {
            for (String key : section.labels()) {
                // API sections add their own label keys; a key already present is looked up again
                // and gets the same text.
                o.addProperty(key, Component.translatable("bidding.obs.label." + key).getString());
            }
        }
        return o;
    }
}
