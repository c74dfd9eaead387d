package de.dormefen.bidding.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.chat.ChatPacketListener;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Persistenter Kern der Auktionswiederherstellung: schreibt jede laufende Auktion mit vollem
 * Bieterstand in ein JSON unter {@code config/bidding/running-auction.json} und stellt sie nach einem
 * Absturz, Disconnect oder Server-Restart wieder her.
 *
 * <p>Gesichert wird nach jeder Aenderung, mindestens aber alle {@value #HEARTBEAT_MS} ms; die
 * Entscheidung faellt je Client-Tick, geschrieben wird auf einem Hintergrund-Thread.
 */
public final class AuctionRestore {
    private AuctionRestore() {}

    /** Hoechstalter einer Sicherung, die noch angeboten wird. */
    public static final long MAX_AGE_MS = 604_800_000L;
    /** Spaetestens nach dieser Zeit wird eine laufende Auktion erneut gesichert. */
    static final long HEARTBEAT_MS = 5_000L;
    /** Schema-Version; Dateien anderer Versionen werden ignoriert. */
    private static final int VERSION = 1;
    /** Obergrenze gepufferter Zahlungen. */
    private static final int MAX_BUFFERED = 50;
    /** Mindest-Restlaufzeit, damit eine Auktion weiterlaufen kann statt sofort bewertet zu werden. */
    public static final long MIN_RESUME_MS = 3_000L;
    /** Verzoegerung des Prompts nach dem Beitritt. */
    private static final long PROMPT_DELAY_MS = 2_500L;
    /** So lange darf ein offener Screen das Prompt hoechstens aufschieben. */
    private static final long PROMPT_GIVE_UP_MS = 60_000L;

    /**
     * Without HTML escaping, characters such as angle brackets, ampersands and quotes in names
     * stay literal in the file.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * A single thread runs writes and deletes in submission order; the daemon flag keeps it from
     * holding the JVM open.
     */
    private static final java.util.concurrent.ExecutorService WRITER =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Bidding-Restore");
                thread.setDaemon(true);
                return thread;
            });

    // ---- Snapshot ----

    /**
     * Geparste Sicherung. Items bleiben bis zur Wiederherstellung als JSON, damit unlesbare
     * ItemStacks das Laden nicht blockieren.
     */
    public static final class Snapshot {
        final JsonObject json;
        final String serverKey;
        final long savedAtMs;
        final long suspendedAtMs;
        final AuctionManager.State state;
        final JsonArray items;
        final String description;

        Snapshot(JsonObject json, String serverKey, long savedAtMs, long suspendedAtMs,
                 AuctionManager.State state, JsonArray items, String description) {
            this.json = json;
            this.serverKey = serverKey;
            this.savedAtMs = savedAtMs;
            this.suspendedAtMs = suspendedAtMs;
            this.state = state;
            this.items = items;
            this.description = description;
        }

        public String serverKey() { return serverKey; }

        /** Zeitpunkt der Unterbrechung; ohne Unterbrechung der Zeitpunkt der letzten Sicherung. */
        public long pausedAtMs() {
            // A suspendedAtMs of 0 means the save was not a suspension.
            return suspendedAtMs > 0 ? suspendedAtMs : savedAtMs;
        }

        public boolean suspended() {
            return suspendedAtMs > 0;
        }

        /** Verbleibende Laufzeit exakt zur Pausenzeit. */
        public long remainingMs() {
            // Remaining time is measured at the pause, not now, so time spent offline is not lost.
            // Example: ends at 60000, paused at 45000, gives 15000 ms however long the client was
            // away. An auction that had already ended clamps to 0.
            return Math.max(0, state.auction().endsAtMs() - pausedAtMs());
        }

        /** Uebernahme sinnvoll nur, wenn eine meldenswerte Restzeit bleibt. */
        public boolean canResume() {
            // With MIN_RESUME_MS at 3000, 2999 ms remaining means the auction is evaluated instead
            // of continued.
            return remainingMs() >= MIN_RESUME_MS;
        }

        public String description() { return description; }

        public @Nullable String leader() { return state.leader(); }

        public long leaderAmount() { return state.leaderAmount(); }

        public long pot() { return state.pot(); }

        public int payments() { return state.paymentCount(); }

        public int bidders() { return state.bidders().size(); }

        public AuctionMode mode() { return state.auction().mode(); }

        /** Icon fuer die GUI — faellt wie {@link AuctionRestore#decodeItems} auf den Papier-Platzhalter zurueck. */
        public ItemStack icon(HolderLookup.@Nullable Provider registries) {
            List<SlotItem> decoded = decodeItems(items, registries, description);
            return decoded.isEmpty() ? ItemStack.EMPTY : decoded.getFirst().displayStack();
        }
    }

    // ---- Zustand ----

    /** Eine Zahlung, die vor der Entscheidung ueber die Wiederaufnahme ankam — mit ihrem Empfangszeitpunkt. */
    public record BufferedPayment(String player, long amount, String raw, long receivedAtMs) {}

    private static @Nullable Snapshot pending;
    /** {@code 0} solange kein Prompt faellig ist. */
    private static long promptAtMs;
    private static long promptDeadlineMs;
    private static final java.util.List<BufferedPayment> BUFFER = new java.util.ArrayList<>();

    /** Startzeitpunkt der zuletzt gesicherten Auktion; {@code 0} wenn keine gesichert ist. */
    private static long savedAuctionId;
    private static long lastSaveMs;
    private static long lastSignature;
    /** Encodierte Items werden ueber die ganze Auktion geteilt — Re-Encode nur bei Auktionswechsel. */
    private static long itemsAuctionId;
    private static JsonArray itemsJson;

    // ---- Snapshot und Save ----

    /** Pfad der Sicherung. */
    public static java.nio.file.Path file() {
        return net.fabricmc.loader.api.FabricLoader.getInstance()
                .getConfigDir().resolve("bidding").resolve("running-auction.json");
    }

    /** Taktgeber je Client-Tick: sichert Aenderungen und den Herzschlag, loescht sonst die Sicherung der letzten Auktion. */
    public static void tick(AuctionManager manager) {
        long now = System.currentTimeMillis();
        Auction auction = manager.auction();
        if (manager.state() != AuctionState.RUNNING || auction == null) {
            if (savedAuctionId != 0) {
                savedAuctionId = 0;
                deleteAsync();
            }
            return;
        }
        long id = auction.startedAtMs();
        // A restored auction is excluded, so only an auction started fresh discards the snapshot
        // still on offer.
        if (id != savedAuctionId && pending != null && !manager.wasRestored()) {
            // Eine neu gestartete Auktion verwirft die noch offene Sicherung.
            AuditLog.log("RESTORE_DISCARDED",
                    "reason=new auction started | " + describe(pending));
            clearPending();
        }
        long signature = signature(manager);
        // A write is skipped only for the same auction with an unchanged signature before the
        // heartbeat is due. Example: last save at 10000, no change: skipped at 14999, written at
        // 15000.
        if (id == savedAuctionId && signature == lastSignature && now - lastSaveMs < HEARTBEAT_MS) return;
        // A suspendedAtMs of 0 marks a plain running save; pausedAtMs then falls back to
        // savedAtMs.
        JsonObject json = capture(manager, registries(), ChatPacketListener.serverKey(), now, 0L, "");
        if (json == null) return;
        // Bookkeeping changes only after a successful capture, so a null capture is retried on the
        // next tick.
        savedAuctionId = id;
        lastSignature = signature;
        lastSaveMs = now;
        writeAsync(json);
    }

    /**
     * Sichert die laufende Auktion synchron und haelt sie an. Ohne erfolgreiche Sicherung
     * laeuft die Auktion normal weiter.
     */
    public static boolean suspend(AuctionManager manager, String reason) {
        if (manager.state() != AuctionState.RUNNING || manager.auction() == null) return false;
        long now = System.currentTimeMillis();
        JsonObject json = capture(manager, registries(), ChatPacketListener.serverKey(), now, now, reason);
        if (json == null || !writeSync(json)) return false;
        // Resetting the saved id keeps the non-running branch of tick from deleting the file that
        // was just written once the manager is suspended, so the file survives for the next join.
        savedAuctionId = 0;
        manager.suspend(reason);
        return true;
    }

    /** Billiger Aenderungs-Fingerabdruck des Bieterstands. */
    private static long signature(AuctionManager manager) {
        Auction auction = manager.auction();
        return Objects.hash(
                manager.paymentCount(), manager.pot(), manager.leaderName(),
                manager.leaderAmount(), manager.bidderCount(),
                auction == null ? 0 : auction.endsAtMs());
    }

    /** Baut das Snapshot-JSON; {@code null}, wenn der Manager keinen Zustand liefert. */
    static JsonObject capture(AuctionManager manager, HolderLookup.@Nullable Provider registries,
                              String serverKey, long now, long suspendedAtMs, String reason) {
        AuctionManager.State s = manager.exportState();
        if (s == null) return null;
        Auction a = s.auction();
        // The encoded items are reused while the auction start time matches. A null encode, when
        // no registries exist, is not cached, so a later save retries it; until then an empty
        // array is written.
        JsonArray items = itemsAuctionId == a.startedAtMs() ? itemsJson : null;
        if (items == null) {
            items = encodeItems(a.items(), registries);
            if (items != null) {
                itemsJson = items;
                itemsAuctionId = a.startedAtMs();
            } else items = new JsonArray();
        }

        JsonObject json = new JsonObject();
        json.addProperty("version", VERSION);
        // parse rejects any other scale, so changing this value makes every existing file
        // unreadable.
        json.addProperty("scale", 100L);
        json.addProperty("serverKey", serverKey);
        json.addProperty("savedAtMs", now);
        json.addProperty("suspendedAtMs", suspendedAtMs);
        json.addProperty("reason", reason);

        JsonObject auction = new JsonObject();
        auction.addProperty("worth", a.worth());
        auction.addProperty("minBid", a.minBid());
        auction.addProperty("durationSeconds", a.durationSeconds());
        auction.addProperty("addedSeconds", a.addedSeconds());
        auction.addProperty("mode", a.mode().name());
        auction.addProperty("slotIndex", a.slotIndex());
        auction.addProperty("startedAtMs", a.startedAtMs());
        auction.addProperty("endsAtMs", a.endsAtMs());
        auction.addProperty("auctioneer", a.auctioneer());
        auction.addProperty("server", a.server());
        auction.addProperty("description", a.describeItems());
        json.add("auction", auction);
        // The cache is copied so the written tree never shares the cached array.
        json.add("items", items.deepCopy());

        json.addProperty("leader", s.leader());
        json.addProperty("leaderAmount", s.leaderAmount());
        json.addProperty("leaderSinceMs", s.leaderSinceMs());
        json.addProperty("pot", s.pot());
        json.addProperty("simulatedTotal", s.simulatedTotal());
        json.addProperty("paymentCount", s.paymentCount());
        json.addProperty("leadChanges", s.leadChanges());

        JsonArray bidders = new JsonArray();
        for (Bidder b : s.bidders()) bidders.add(b.toJson());
        json.add("bidders", bidders);

        JsonArray history = new JsonArray();
        for (Transaction t : s.history()) {
            JsonObject row = new JsonObject();
            row.addProperty("timeMs", t.timeMs());
            row.addProperty("player", t.player());
            row.addProperty("amount", t.amount());
            row.addProperty("standing", t.standing());
            row.addProperty("outcome", t.outcome().name());
            row.addProperty("check", t.check().name());
            history.add(row);
        }
        json.add("history", history);
        return json;
    }

    /** Encodiert die Items der Auktion; ohne Registry-Zugang {@code null}, nicht encodierbare Items entfallen. */
    private static JsonArray encodeItems(java.util.List<SlotItem> items,
                                         HolderLookup.@Nullable Provider registries) {
        if (registries == null) return null;
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, registries);
        JsonArray array = new JsonArray();
        for (SlotItem item : items) {
            if (item.isEmpty()) continue;
            try {
                var encoded = net.minecraft.world.item.ItemStack.CODEC.encodeStart(ops, item.stack()).result().orElse(null);
                if (encoded == null) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("amount", item.amount());
                entry.add("stack", encoded);
                array.add(entry);
            } catch (RuntimeException e) {
                BiddingModClient.LOGGER.warn("[Bidding] Auktions-Item konnte nicht gesichert werden.", e);
            }
        }
        return array;
    }

    // ---- Laden ----

    /**
     * Liest eine Sicherung. {@code null} bei anderer Version oder Skala, zu alter Sicherung
     * oder unlesbarem Inhalt.
     */
    static @Nullable Snapshot parse(JsonObject json, long now) {
        try {
            // A missing field makes get return null and the chained call throw; the catch below
            // turns that into null.
            if (json.get("version").getAsInt() != VERSION) return null;
            if (json.get("scale").getAsLong() != 100L) return null;
            long savedAt = json.get("savedAtMs").getAsLong();
            // MAX_AGE_MS is 604,800,000 ms, that is seven days.
            if (now - savedAt > AuctionRestore.MAX_AGE_MS) return null;
            long suspendedAt = json.get("suspendedAtMs").getAsLong();

            JsonObject a = json.getAsJsonObject("auction");
            String description = a.get("description").getAsString();
            AuctionMode mode = AuctionMode.fromString(a.get("mode").getAsString());
            // Items start empty here; they stay JSON in the snapshot and are decoded only when
            // restored or shown.
            Auction auction = new Auction(List.of(),
                    a.get("worth").getAsLong(), a.get("minBid").getAsLong(),
                    a.get("durationSeconds").getAsInt(), a.get("addedSeconds").getAsInt(),
                    mode == null ? AuctionMode.ACCUMULATED : mode, a.get("slotIndex").getAsInt(),
                    a.get("startedAtMs").getAsLong(), a.get("endsAtMs").getAsLong(),
                    a.get("auctioneer").getAsString(), a.get("server").getAsString());

            List<Bidder> bidders = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("bidders")) bidders.add(Bidder.fromJson(e.getAsJsonObject()));
            List<Transaction> history = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("history")) {
                JsonObject row = e.getAsJsonObject();
                history.add(new Transaction(
                        row.get("timeMs").getAsLong(), row.get("player").getAsString(),
                        row.get("amount").getAsLong(), row.get("standing").getAsLong(),
                        Transaction.Outcome.valueOf(row.get("outcome").getAsString()),
                        Transaction.Check.parse(row.get("check").getAsString())));
            }

            // An absent leader and a JSON null both mean no leader; addProperty writes a null
            // leader as JSON null.
            JsonElement leader = json.get("leader");
            AuctionManager.State state = new AuctionManager.State(auction, bidders, history,
                    leader == null || leader.isJsonNull() ? null : leader.getAsString(),
                    json.get("leaderAmount").getAsLong(), json.get("leaderSinceMs").getAsLong(),
                    json.get("pot").getAsLong(), json.get("simulatedTotal").getAsLong(),
                    json.get("paymentCount").getAsInt(), json.get("leadChanges").getAsInt());
            return new Snapshot(json, json.get("serverKey").getAsString(), savedAt,
                    suspendedAt, state, json.getAsJsonArray("items"), description);
        } catch (RuntimeException e) {
            BiddingModClient.LOGGER.warn("[Bidding] Gesicherte Auktion ist unlesbar und wird ignoriert.", e);
            return null;
        }
    }

    /** Decodiert die Items; ohne Registry-Zugang — oder ohne brauchbares Item — ein Papier-Platzhalter
     *  mit der Beschreibung als Namen. */
    static java.util.List<SlotItem> decodeItems(JsonArray items,
                                                HolderLookup.@Nullable Provider registries, String description) {
        List<SlotItem> result = new ArrayList<>();
        if (registries != null) {
            var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, registries);
            for (JsonElement element : items) {
                try {
                    JsonObject entry = element.getAsJsonObject();
                    var stack = net.minecraft.world.item.ItemStack.CODEC.parse(ops, entry.get("stack"))
                            .result().orElse(net.minecraft.world.item.ItemStack.EMPTY);
                    // Stacks that fail to decode or decode empty are dropped; an entry that throws
                    // is logged and skipped.
                    if (!stack.isEmpty()) result.add(new SlotItem(stack, entry.get("amount").getAsInt()));
                } catch (RuntimeException e) {
                    BiddingModClient.LOGGER.warn("[Bidding] Gesichertes Item passt nicht zu diesem Server.", e);
                }
            }
        }
        // The placeholder ensures the returned list is never empty, so the first entry always
        // exists.
        if (result.isEmpty()) {
            net.minecraft.world.item.ItemStack placeholder = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER);
            placeholder.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal(description));
            result.add(new SlotItem(placeholder, 1));
        }
        return result;
    }

    // ---- Lebenszyklus und Prompt ----

    /** Beitritt: merkt sich eine Sicherung dieses Servers fuer das Nachfrage-Prompt. */
    public static void onJoin() {
        if (AuctionManager.get().state() == AuctionState.RUNNING) return;
        Snapshot snapshot = readFile();
        // A snapshot of another server is not offered but its file is left in place.
        if (snapshot == null || !snapshot.serverKey.equals(ChatPacketListener.serverKey())) {
            pending = null;
            return;
        }
        // Buffered payments are kept only when the same save, matched by savedAtMs, is offered
        // again; a different save clears them.
        if (pending == null || pending.savedAtMs != snapshot.savedAtMs) BUFFER.clear();
        pending = snapshot;
        long now = System.currentTimeMillis();
        // Example: a join at t shows the prompt at t+2500 at the earliest, and an open screen can
        // defer it until t+60000.
        promptAtMs = now + PROMPT_DELAY_MS;
        promptDeadlineMs = now + PROMPT_GIVE_UP_MS;
    }

    /** Disconnect: die Datei bleibt fuer den naechsten Beitritt liegen. */
    public static void onDisconnect() {
        pending = null;
        promptAtMs = 0;
        BUFFER.clear();
    }

    /** Was der Client anzeigen soll. */
    public enum Prompt { NONE, OPEN, HINT }

    /** Ein offener Screen schiebt das Prompt bis zur Frist auf; danach gibt es dort nur einen Hinweis. */
    public static Prompt promptDue(boolean screenOpen) {
        if (promptAtMs == 0 || pending == null) return Prompt.NONE;
        long now = System.currentTimeMillis();
        if (now < promptAtMs) return Prompt.NONE;
        // An open screen defers the prompt only until the deadline; after that it is consumed and
        // returned as HINT.
        if (screenOpen && now < promptDeadlineMs) return Prompt.NONE;
        // Clearing the time makes the prompt fire at most once per join.
        promptAtMs = 0;
        return screenOpen ? Prompt.HINT : Prompt.OPEN;
    }

    public static @Nullable Snapshot pending() { return pending; }

    /** Liest die Sicherung erneut von der Platte und uebernimmt sie, wenn sie zu diesem Server gehoert. */
    public static @Nullable Snapshot reload() {
        Snapshot snapshot = readFile();
        if (snapshot != null && snapshot.serverKey.equals(ChatPacketListener.serverKey())) {
            // The same savedAtMs rule as in onJoin decides whether the buffer survives a reload.
            if (pending == null || pending.savedAtMs != snapshot.savedAtMs) BUFFER.clear();
            pending = snapshot;
        }
        return snapshot;
    }

    /**
     * Puffert eine Zahlung, solange eine Sicherung offen ist und keine Auktion laeuft.
     */
    public static boolean buffer(String player, long amount, String raw, long receivedAtMs) {
        // Payments are buffered only while a snapshot is offered and no auction runs; false tells
        // the caller to handle the payment itself.
        if (pending == null || AuctionManager.get().state() == AuctionState.RUNNING) return false;
        // From the 51st payment on, nothing is buffered or logged.
        if (BUFFER.size() >= MAX_BUFFERED) return false;
        BUFFER.add(new BufferedPayment(player, amount, raw, receivedAtMs));
        AuditLog.log("RESTORE_BUFFERED", "player=" + player
                + " | amount=" + AuditLog.money(amount) + " | msg=" + AuditLog.quote(raw));
        return true;
    }

    /**
     * Callers get a copy and cannot change the buffer.
     */
    public static java.util.List<BufferedPayment> buffered() { return java.util.List.copyOf(BUFFER); }

    // ---- Wiederaufnahme ----

    /**
     * Stellt die offene Sicherung wieder her. Bewertet wird sofort, wenn {@code evaluate} gesetzt ist
     * oder keine ausreichende Restzeit bleibt.
     */
    public static boolean resume(boolean evaluate) {
        Snapshot snapshot = pending;
        if (snapshot == null) return false;
        // Too little remaining time forces immediate evaluation even when the caller asked to
        // continue.
        boolean settle = evaluate || !snapshot.canResume();
        apply(AuctionManager.get(), snapshot, registries(), settle, System.currentTimeMillis());
        clearPending();
        // A settled round is not offered again; a resumed one is saved by tick from now on.
        if (settle) deleteAsync();
        return true;
    }

    /** Restauriert den Stand, spielt den Puffer ab und bewertet auf Wunsch. */
    static void apply(AuctionManager manager, Snapshot snapshot,
                      HolderLookup.@Nullable Provider registries, boolean evaluate, long now) {
        AuctionManager.State s = snapshot.state;
        List<SlotItem> items = decodeItems(snapshot.items, registries, snapshot.description);
        Auction auction = s.auction().withItems(items).resumedAt(now, snapshot.remainingMs());
        AuctionManager.State restored = new AuctionManager.State(auction, s.bidders(), s.history(), s.leader(),
                s.leaderAmount(), s.leaderSinceMs(), s.pot(), s.simulatedTotal(),
                s.paymentCount(), s.leadChanges());
        // The cache is set to the restored items and keyed to the resumed auction's start time,
        // which is the id tick compares against, so the next save reuses this array instead of
        // encoding again.
        itemsJson = snapshot.items.deepCopy();
        itemsAuctionId = auction.startedAtMs();

        // The state is imported before the buffer is replayed, so buffered payments are applied on
        // top of the restored standings.
        manager.importState(restored);
        for (BufferedPayment p : BUFFER) {
            manager.processBid(p.player(), p.amount(), p.raw(),
                    Math.max(p.receivedAtMs(), auction.startedAtMs()), Transaction.Check.NONE);
        }
        // The buffer is emptied right after replay so no buffered payment is applied twice.
        BUFFER.clear();
        if (evaluate) manager.evaluateRestored();
    }

    // ---- Verwerfen ----

    /** Verwirft die Sicherung komplett und loescht die Datei. */
    public static void discard() {
        // Without a pending snapshot the file is read so the discard is still logged; readFile may
        // delete an expired file on the way.
        Snapshot snapshot = pending != null ? pending : readFile();
        if (snapshot != null) AuditLog.log("RESTORE_DISCARDED", "reason=streamer | " + describe(snapshot));
        clearPending();
        // A reset id keeps tick from issuing a second delete and makes the next running auction
        // save in full.
        savedAuctionId = 0;
        deleteAsync();
    }

    private static void clearPending() {
        pending = null;
        promptAtMs = 0;
        BUFFER.clear();
    }

    /** Eine Identitaetszeile fuer das Audit-Log. */
    private static String describe(Snapshot s) {
        return "items=" + s.description
                + " | leader=" + s.leader()
                + " | top=" + AuditLog.money(s.leaderAmount())
                + " | pot=" + AuditLog.money(s.pot())
                + " | payments=" + s.payments()
                + " | remaining=" + s.remainingMs() + "ms"
                + " | buffered=" + BUFFER.size();
    }

    // ---- I/O ----

    private static @Nullable Snapshot readFile() {
        java.nio.file.Path path = file();
        try {
            // No file simply means there is nothing to restore.
            if (!Files.isRegularFile(path)) return null;
            JsonObject json = com.google.gson.JsonParser
                    .parseString(Files.readString(path, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Snapshot snapshot = parse(json, System.currentTimeMillis());
            if (snapshot == null) {
                // Abgelaufen/inkompatibel: Datei nicht behalten
                AuditLog.log("RESTORE_EXPIRED", "file=" + path.getFileName());
                // Only text that parses as a JSON object gets here; a file that is not valid JSON
                // is logged and kept.
                Files.deleteIfExists(path);
            }
            return snapshot;
        } catch (java.io.IOException | RuntimeException e) {
            BiddingModClient.LOGGER.warn("[Bidding] running-auction.json konnte nicht gelesen werden.", e);
            return null;
        }
    }

    private static void writeAsync(JsonObject json) {
        // The tree is turned into text on the calling thread, so the writer thread only ever sees
        // a finished string.
        final String text = GSON.toJson(json);
        // If the executor refuses the task, the write happens on the calling thread.
        try { WRITER.execute(() -> write(text)); }
        catch (RuntimeException e) { write(text); }
    }

    /** Schreibt ueber den Writer-Thread und wartet hoechstens 3 s; sonst wird direkt geschrieben. */
    private static boolean writeSync(JsonObject json) {
        final String text = GSON.toJson(json);
        try {
            Future<Boolean> future = WRITER.submit(() -> write(text));
            // The wait is bounded; on timeout or any failure the text is written directly. write
            // is synchronized, so that call waits for a background write in progress.
            return future.get(3L, TimeUnit.SECONDS);
        } catch (Exception e) {
            return write(text);
        }
    }

    /** Synchronisiert, damit direktes und Hintergrund-Schreiben sich nicht ueberlappen.
     *  Geschrieben wird in eine tmp-Datei, die danach umbenannt wird. */
    private static synchronized boolean write(String text) {
        try {
            java.nio.file.Path path = file();
            Files.createDirectories(path.getParent());
            // The temp file sits in the same directory so the move can be atomic and a reader
            // never sees a half-written file.
            java.nio.file.Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, text, java.nio.charset.StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (java.io.IOException | RuntimeException first) {
            try { // Ohne Atomik (exotische Dateisysteme) noch den nicht-atomaren Rueckfall
                java.nio.file.Path path = file();
                Files.move(path.resolveSibling(path.getFileName() + ".tmp"), path,
                        StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (java.io.IOException | RuntimeException e) {
                BiddingModClient.LOGGER.warn("[Bidding] Auktions-Sicherung fehlgeschlagen.", first);
                return false;
            }
        }
    }

    private static void deleteAsync() {
        try { WRITER.execute(AuctionRestore::delete); }
        catch (RuntimeException e) { delete(); }
    }

    /**
     * Synchronized with write so a delete and a write never interleave.
     */
    private static synchronized void delete() {
        try { Files.deleteIfExists(file()); }
        catch (java.io.IOException e) {
            BiddingModClient.LOGGER.warn("[Bidding] Auktions-Sicherung konnte nicht gel\u00f6scht werden.", e);
        }
    }

    /** Registry-Zugang: bestehende Verbindung oder aktuelle Welt. */
    private static HolderLookup.@Nullable Provider registries() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null) return null;
        // The connection's registries come first, the level's second; with neither, items are not
        // encoded and decode to the paper placeholder.
        if (mc.getConnection() != null) return mc.getConnection().registryAccess();
        return mc.level != null ? mc.level.registryAccess() : null;
    }

    /** Test-Reset des statischen Zustands. */
    static void resetForTests() {
        clearPending();
        savedAuctionId = 0;
        lastSaveMs = 0;
        lastSignature = 0;
        itemsJson = null;
        itemsAuctionId = 0;
    }

    static void setPendingForTests(Snapshot snapshot) { pending = snapshot; }
}
