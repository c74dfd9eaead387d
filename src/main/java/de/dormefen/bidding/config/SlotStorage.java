/*
 * Saves and restores the auction slots and the selected slot index as one JSON file under the
 * Fabric config directory. load fills a given AuctionManager slot by slot from that file, and save
 * writes every slot of the AuctionManager singleton back to it. currentRegistries finds registry
 * access from the live connection or the loaded level. save passes that lookup to each slot's
 * toJson, and resolvePending passes it to each slot once it exists. All methods are static, and
 * each walks indices 0 to SLOT_COUNT - 1 in order.
 */
package de.dormefen.bidding.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionSlot;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;

/** Persists the 9 auction slots to {@code bidding/slots.json} in the config directory. */
public final class SlotStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("slots.json");
    }

    private SlotStorage() {}

    /** Loads {@code slots.json} into the manager, if the file exists. */
    public static void load(AuctionManager manager) {
        Path path = file();
        // Returns when there is no regular file at the path, including when a directory sits
        // there, and leaves every slot as it is.
        if (!Files.isRegularFile(path)) return;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A root without "slots" acts as an empty array, so only "selected" is applied.
            JsonArray slots = root.has("slots") ? root.getAsJsonArray("slots") : new JsonArray();
            // Stops at whichever is smaller, SLOT_COUNT or the array length. With 12 stored
            // entries only the first SLOT_COUNT are read, and with 3 entries the slots from index
            // 3 on keep their current contents.
            for (int i = 0; i < AuctionManager.SLOT_COUNT && i < slots.size(); i++) {
                JsonElement element = slots.get(i);
                // A null, number or other non-object entry skips that index and leaves that slot
                // unchanged.
                if (!element.isJsonObject()) continue;
                manager.replaceSlot(i, AuctionSlot.fromJson(element.getAsJsonObject(), ModConfig.get().defaultAuctionMode()));
            }
            // The selection is applied only after all slots have been replaced. A non-numeric
            // value throws into the catch below.
            if (root.has("selected")) manager.selectSlot(root.get("selected").getAsInt());
        } catch (Exception e) {
            BiddingModClient.LOGGER.warn("[Bidding] slots.json ist beschädigt – Slots starten leer.", e);
        }
    }

    /** Writes all slots to a temp file first and then moves it over the real one,
     *  so an interrupted write can't leave a half-file behind. */
    public static void save() {
        AuctionManager manager = AuctionManager.get();
        // Can be null when neither a connection nor a level exists, and it is passed to every
        // toJson call as is.
        HolderLookup.Provider registries = currentRegistries();
        JsonObject root = new JsonObject();
        root.addProperty("selected", manager.selectedSlotIndex());
        JsonArray slots = new JsonArray();
        // Writes all SLOT_COUNT slots in index order, so on load array position i maps back to
        // slot i.
        for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) slots.add(manager.slot(i).toJson(registries));
        root.add("slots", slots);
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            // The temp file sits next to the target, so the final move stays within one directory.
            Path tmp = path.resolveSibling("slots.json.tmp");
            // The writer is closed, and so flushed, by try-with-resources before the move runs.
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // Without REPLACE_EXISTING the move would throw once slots.json already exists, so
            // every save after the first would fail.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            BiddingModClient.LOGGER.warn("[Bidding] slots.json konnte nicht gespeichert werden.", e);
        }
    }

    /** Rebinds every slot. */
    public static void rebindAll() {
        // Calls rebind on each slot in index order and does not touch registries or the file.
        for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) AuctionManager.get().slot(i).rebind();
    }

    /** Resolves pending slot data once registries are available. */
    public static void resolvePending() {
        HolderLookup.Provider registries = currentRegistries();
        // Does nothing while no registry access exists, so callers can invoke it again later
        // without side effects.
        if (registries == null) return;
        for (int i = 0; i < AuctionManager.SLOT_COUNT; i++) AuctionManager.get().slot(i).resolvePending(registries);
    }

    /** The active registry access: the live connection's, or the loaded level's as a fallback. */
    public static HolderLookup.Provider currentRegistries() {
        Minecraft mc = Minecraft.getInstance();
        // Guards against a client that is not yet initialised.
        if (mc == null) return null;
        ClientPacketListener connection = mc.getConnection();
        // The live connection's registries win over the level's when both exist.
        if (connection != null) return connection.registryAccess();
        return mc.level != null ? mc.level.registryAccess() : null;
    }
}
