/*
 * Wires the client side of a chat-driven auction into the game: it loads config and slot storage,
 * registers key mappings, tick and connection hooks, HUD and world rendering, and one `/bidding`
 * client command tree. Each client tick advances the auction, restore and playlist state, then
 * polls every key mapping through a combined click-buffer and edge check, so a key press fires at
 * most once. Hotkeys and slash commands end up in the same helpers (startSlot, addTime, advertise,
 * repeatLast and others), and those report results through chat messages keyed by translation ids.
 * Screens requested by commands are not opened directly but queued in `pendingScreen` and opened
 * on the next in-world tick.
 */
package de.dormefen.bidding;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionMode;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionSlot;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.auction.SessionSummary;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.chat.ChatPacketListener;
import de.dormefen.bidding.command.AmountArgument;
import de.dormefen.bidding.compat.McCompat;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.config.SlotStorage;
import de.dormefen.bidding.gui.AuctionHistoryScreen;
import de.dormefen.bidding.gui.AuctionLiveScreen;
import de.dormefen.bidding.gui.AuctionRestoreScreen;
import de.dormefen.bidding.gui.AuctionSetupScreen;
import de.dormefen.bidding.gui.BiddingSettingsScreen;
import de.dormefen.bidding.gui.CalibrationScreen;
import de.dormefen.bidding.gui.DesignScreen;
import de.dormefen.bidding.gui.HudEditorScreen;
import de.dormefen.bidding.gui.KeyOverviewScreen;
import de.dormefen.bidding.gui.LiveShowScreen;
import de.dormefen.bidding.gui.SessionSummaryScreen;
import de.dormefen.bidding.hud.AuctionHudRenderer;
import de.dormefen.bidding.hud.WorldAuctionPanelRenderer;
import de.dormefen.bidding.obs.ObsOverlayServer;
import de.dormefen.bidding.obs.ObsSnapshot;
import de.dormefen.bidding.render.SpinningItemPipRenderer;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;
import de.dormefen.bidding.util.WinnerCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class BiddingModClient implements ClientModInitializer {

	/**
	 * Shared namespace for the logger, the HUD element and key category identifiers, and the
	 * `key.bidding.` translation prefix built in `key`.
	 */
	public static final String MOD_ID = "bidding";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/** Zeitfenster für den bestätigenden zweiten Tastendruck (ms). */
	private static final long CONFIRM_WINDOW_MS = 2000L;

	/**
	 * These stay null until `registerKeys` runs in `onInitializeClient`; `runHotkey` and the
	 * migration compare mappings by identity against these fields.
	 */
	public static KeyMapping liveKey;
	public static KeyMapping setupKey;
	public static KeyMapping hudEditorKey;
	public static KeyMapping settingsKey;
	public static KeyMapping historyKey;
	public static KeyMapping quickStartKey;
	public static KeyMapping advertiseKey;
	public static KeyMapping addTime15Key;
	public static KeyMapping addTime30Key;
	public static KeyMapping stopKey;
	public static KeyMapping resetKey;
	public static KeyMapping toggleHudKey;
	public static KeyMapping hudStyleKey;
	public static KeyMapping copyLeaderKey;
	public static KeyMapping repeatInstantKey;
	public static KeyMapping repeatSetupKey;
	public static KeyMapping prepareHandKey;
	public static KeyMapping winnerCommand1Key;
	public static KeyMapping winnerCommand2Key;
	public static KeyMapping worldPanelKey;

	/**
	 * Holds the mappings in registration order, which is the order in which `tick` polls them and
	 * `handleActionHotkey` matches them.
	 */
	private static final List<KeyMapping> ALL_KEYS = new ArrayList<>();
	/** Letzter gesehener Taste-wird-gehalten-Zustand, für Flankenerkennung im Client-Tick. */
	private static final Map<KeyMapping, Boolean> PHYSICAL_DOWN = new HashMap<>();
	/**
	 * Maps a key that needs confirming to the wall-clock time up to which a second press counts as
	 * confirmation; an entry is removed once used, and a stale one is overwritten on the next
	 * press.
	 */
	private static final Map<KeyMapping, Long> CONFIRM_UNTIL = new HashMap<>();

	/** Screen, der im nächsten Tick geöffnet wird (z.B. nach Slash-Befehlen). */
	private static Supplier<Screen> pendingScreen;
	/** Ob im vorigen Tick ein Screen offen war – verhindert, dass Screen-Schließ-Tastendruck (etwa E in der Kiste) als Hotkey feuert. */
	private static boolean screenOpenLastTick;

	/**
	 * Order matters here: config is loaded before slot storage and keys, because later steps such
	 * as the key migration and `ObsOverlayServer.applyConfig` read `ModConfig.get()`.
	 */
	@Override
	public void onInitializeClient() {
		ModConfig.load();
		SlotStorage.load(AuctionManager.get());
		registerKeys();

		ClientTickEvents.END_CLIENT_TICK.register(BiddingModClient::onClientTick);
		// On every join the stored slots are re-bound and pending items resolved against the new
		// connection, the setup catalog is dropped so it is rebuilt, and the restore logic may
		// look for a saved auction.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client)
				-> {
			SlotStorage.rebindAll();
			SlotStorage.resolvePending();
			AuctionSetupScreen.invalidateCatalog();
			AuctionRestore.onJoin();
		});
		// Beim Verlassen des Servers die Auktion sichern oder beenden.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
				client.execute(() -> {
					// If `suspend` returns false, nothing was saved for later restore, so the
					// auction is ended instead; the playlist is stopped either way. The whole
					// block is posted with `client.execute` so it runs on the client thread.
					if (!AuctionRestore.suspend(AuctionManager.get(), "DISCONNECT"))
						AuctionManager.get().endOnDisconnect();
					AuctionPlaylist.get().stop();
					AuctionRestore.onDisconnect();
					SlotStorage.save();
					SlotStorage.rebindAll();
				})
		);
		// This runs after startup rather than in `registerKeys`, because it reads
		// `client.options`, which must already hold the loaded key bindings.
		ClientLifecycleEvents.CLIENT_STARTED.register(BiddingModClient::migrateKeyDefaults);
		// Mirrors the disconnect path (suspend, otherwise end), then persists slots and shuts down
		// the OBS server and the audit log.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			if (!AuctionRestore.suspend(AuctionManager.get(), "GAME_CLOSED"))
				AuctionManager.get().endOnDisconnect();
			SlotStorage.save();
			ObsOverlayServer.stop();
			AuditLog.shutdown();
		});

		// Die HUD-Ebene wird vor dem Chat eingehängt.
		HudElementRegistry.attachElementBefore(
				VanillaHudElements.CHAT,
				Identifier.fromNamespaceAndPath(MOD_ID, "auction_hud"),
				new AuctionHudRenderer());

		// Draws the world panel during level rendering; `SpinningItemPipRenderer` is registered as
		// a picture-in-picture renderer factory.
		LevelRenderEvents.COLLECT_SUBMITS.register(WorldAuctionPanelRenderer::render);
		PictureInPictureRendererRegistry.register(SpinningItemPipRenderer::create);

		ChatPacketListener.register();
		// Starts, stops or reconfigures the OBS overlay server according to the loaded config;
		// `obsStatus` calls this again before it reports.
		ObsOverlayServer.applyConfig();
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess)
				-> registerCommands(dispatcher));

		LOGGER.info("[Bidding] Live Bidding initialisiert – 100 % clientseitig, Made by ExampleAuthor.");
	}

	// Tastenbelegung

	private static void registerKeys() {
		// Every mod key is put into one shared category registered under `bidding:main`.
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		// Default value for keys that start without a binding; `assignNewDefaults` skips such
		// keys, so they stay free until the player binds them.
		int unbound = InputConstants.UNKNOWN.getValue();

		// Standardtasten als GLFW-Tastencodes.
		liveKey             = key("live",             74, category);  // J
		prepareHandKey      = key("prepare_hand",     72, category);  // H
		setupKey            = key("setup",            320, category); // Numpad 0
		hudEditorKey        = key("hud_editor",       268, category); // Pos1
		settingsKey         = key("settings",         269, category); // Ende
		historyKey          = key("history",          266, category); // Bild auf
		quickStartKey       = key("quick_start",      323, category); // Numpad 3
		advertiseKey        = key("advertise",        324, category); // Numpad 4
		addTime15Key        = key("add_15",           327, category); // Numpad 7
		addTime30Key        = key("add_30",           328, category); // Numpad 8
		stopKey             = key("stop",             329, category); // Numpad 9
		resetKey            = key("reset",            unbound, category);
		toggleHudKey        = key("toggle_hud",       326, category); // Numpad 6
		hudStyleKey         = key("hud_style",        267, category); // Bild ab
		copyLeaderKey       = key("copy_leader",      325, category); // Numpad 5
		repeatInstantKey    = key("repeat_last_instant", 321, category); // Numpad 1
		repeatSetupKey      = key("repeat_last_setup",   322, category); // Numpad 2
		winnerCommand1Key   = key("winner_cmd_1",     281, category); // Rollen
		winnerCommand2Key   = key("winner_cmd_2",     284, category); // Pause
		worldPanelKey       = key("world_panel",      unbound, category);
	}

	/**
	 * Migriert die Standardbelegungen einmalig anhand von {@code keyDefaultsVersion}.
	 * Von Hand gesetzte Tasten bleiben erhalten.
	 */
	private static void migrateKeyDefaults(Minecraft client) {
		// When options are not available yet, the method returns before `keyDefaultsVersion` is
		// raised, so the migration runs again at the next start.
		var config = ModConfig.get();
		if (client.options == null) return;
		boolean changed = false;

		// On a fresh config (version 0) both steps run: old defaults are freed first, so freeing K
		// or O cannot undo a binding that `assignNewDefaults` has just set.
		if (config.keyDefaultsVersion < 1)
			changed |= releaseOldDefaults(client); // frühere Standardtasten freiräumen
		if (config.keyDefaultsVersion < 3)
			changed |= assignNewDefaults(client); // jede Neubelegung nur einmal

		if (changed) {
			// resetMapping() baut den Eingabezuordnungs-Cache neu, damit die neue Taste ankommt.
			KeyMapping.resetMapping();
			client.options.save();
		}
		// The version is raised and saved even when nothing changed, so each step runs at most
		// once per config.
		config.keyDefaultsVersion = 3;
		ModConfig.save();
	}

	/**
	 * Belegt noch unbelegte Mod-Tasten mit ihrer Standardtaste, sofern keine
	 * andere Belegung diese Taste nutzt. {@code prepare_hand} wird auch bei
	 * einer Doppelbelegung gesetzt.
	 */
	private static boolean assignNewDefaults(Minecraft client) {
		boolean changed = false;
		for (KeyMapping mine : ALL_KEYS) {
			// Only mod keys that are currently unbound and have a real default are considered; a
			// binding the player has chosen is left alone.
			int wanted = mine.getDefaultKey().getValue();
			if (!mine.isUnbound() || wanted == InputConstants.UNKNOWN.getValue()) continue;
			// `prepare_hand` is forced onto its default (H) even when another mapping already uses
			// that key, so both then share it.
			boolean force = mine == prepareHandKey;
			boolean conflict = false;
			// The scan covers all game mappings, and a conflict counts only when another bound
			// mapping sits on exactly this key; the mapping's own entry is skipped by identity.
			for (KeyMapping other : client.options.keyMappings) {
				if (other != mine && !other.isUnbound()
						&& KeyMappingHelper.getBoundKeyOf(other).equals(mine.getDefaultKey()))
					{ conflict = true; break; }
			}
			if (conflict && !force) continue;
			mine.setKey(mine.getDefaultKey());
			changed = true;
			LOGGER.info("[Bidding] Taste {} für {} gesetzt (Optionen → Steuerung).",
					mine.getDefaultKey().getDisplayName().getString(), mine.getName());
		}
		return changed;
	}

	/** Gibt frühere Standardtasten frei, wenn sie doppelt belegt sind. */
	private static boolean releaseOldDefaults(Minecraft client) {
		boolean changed = false;
		// Old default keyboard codes per mapping, as in the comments; a mapping is touched only if
		// it is still bound to exactly that keyboard key.
		var oldDefaults = Map.of(
				setupKey, 75,    // K
				hudEditorKey, 79 // O
		);
		for (var entry : oldDefaults.entrySet()) {
			KeyMapping mine = entry.getKey();
			var bound = KeyMappingHelper.getBoundKeyOf(mine);
			if (bound.getType() != McCompat.KEYBOARD
					|| bound.getValue() != entry.getValue()) continue;
			boolean conflict = false;
			for (KeyMapping other : client.options.keyMappings) {
				// `same` compares the actual bindings, so only a real double use frees the key; a
				// mapping on K or O with no rival keeps it.
				if (other != mine && other.same(mine)) { conflict = true; break; }
			}
			if (conflict) {
				mine.setKey(InputConstants.UNKNOWN);
				changed = true;
				LOGGER.info("[Bidding] Taste {} war doppelt belegt – {} ist jetzt frei (Optionen → Steuerung).",
						bound.getDisplayName().getString(), mine.getName());
			}
		}
		return changed;
	}

	/**
	 * Registers the mapping with Fabric and also records it in `ALL_KEYS`, since all polling and
	 * migration loops iterate that list instead of the fields.
	 */
	private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
		KeyMapping mapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bidding." + name, McCompat.KEYBOARD, defaultKey, category));
		ALL_KEYS.add(mapping);
		return mapping;
	}

	/**
	 * The result is true once per physical press: either a click buffered by the game was drained
	 * this tick, or the key reads down now and read up on the previous call. This function is
	 * called for every key on every tick, including while screens are open, so `PHYSICAL_DOWN`
	 * stays current and a key held while a screen closes does not count as a new press afterwards.
	 */
	private static boolean pressedThisTick(Minecraft client, KeyMapping mapping) {
		// Gepufferte Klicks abholen.
		boolean clicked = false;
		while (mapping.consumeClick()) clicked = true;

		// Zusätzlich den physischen Tastenzustand abfragen und einen neuen Druck flankengenau erkennen.
		boolean down = false;
		try {
			var bound = KeyMappingHelper.getBoundKeyOf(mapping);
			// Only keyboard bindings with a positive code are polled directly; mouse and unbound
			// mappings rely on the click buffer alone.
			if (bound.getType() == McCompat.KEYBOARD && bound.getValue() > 0
					&& client.getWindow() != null) {
				down = McCompat.isKeyDown(client, bound.getValue());
			}
		} catch (RuntimeException ignored) {
			// Abfrage fehlgeschlagen – Taste gilt als nicht gedrückt.
		}
		boolean wasDown = PHYSICAL_DOWN.getOrDefault(mapping, false);
		PHYSICAL_DOWN.put(mapping, down);
		// Example: a key held for three ticks reads down, down, down with the last reading false,
		// up, up; only the first tick returns true, unless the game also buffered a click.
		return clicked || (down && !wasDown);
	}

	// Client-Tick

	private static void onClientTick(Minecraft client) {
		// A RuntimeException from any auction step is logged and swallowed, so the tick hook stays
		// registered and the next tick tries again.
		try {
			tick(client);
		} catch (RuntimeException e) {
			LOGGER.error("[Bidding] Fehler im Client-Tick (wird ignoriert).", e);
		}
	}

	/**
	 * The auction, restore and OBS snapshot are advanced on every tick, even outside a world; the
	 * playlist is advanced only while a player exists.
	 */
	private static void tick(Minecraft client) {
		AuctionManager manager = AuctionManager.get();
		manager.tick();
		AuctionRestore.tick(manager);
		if (client.player != null) AuctionPlaylist.get().tick();
		acknowledgeCelebration(manager);
		ObsSnapshot.tick(client);

		boolean inWorld = client.player != null && client.gui != null;
		Screen screen = inWorld ? McCompat.screen(client) : null;
		// Keys are polled before any early return, so buffered clicks are drained and edge states
		// are updated even when hotkeys are ignored or no world is loaded.
		List<KeyMapping> pressed = new ArrayList<>();
		for (KeyMapping mapping : ALL_KEYS)
			if (pressedThisTick(client, mapping)) pressed.add(mapping);
		// Ein Tastendruck, der gerade einen Screen geschlossen hat, war ziel-gerichtet, nicht global.
		boolean ignoreKeys = screenOpenLastTick || screen != null;
		// Example: a player presses E to close a chest. That tick still sees the screen, and on
		// the next tick `screenOpenLastTick` is true, so an E-bound hotkey is ignored in both
		// ticks.
		screenOpenLastTick = screen != null;

		// Outside a world, a queued screen is discarded rather than kept until a later join.
		if (!inWorld) {
			pendingScreen = null;
			return;
		}

		// Ausstehenden Screen öffnen.
		if (pendingScreen != null) {
			// The field is cleared before `get()` runs, so a supplier that queues another screen
			// is not lost; the early return skips hotkeys and restore prompts for this tick.
			Supplier<Screen> supplier = pendingScreen;
			pendingScreen = null;
			McCompat.setScreen(client, supplier.get());
			return;
		}

		// Gefundene Wiederherstellung melden bzw. direkt anbieten.
		switch (AuctionRestore.promptDue(screen != null)) {
			case OPEN -> {
				ChatSafety.info("bidding.restore.found_chat");
				McCompat.setScreen(client, new AuctionRestoreScreen(null));
				return;
			}
			case HINT -> ChatSafety.info("bidding.restore.found_chat");
			default -> {}
		}

		// Hotkeys nur außerhalb offener Screens (Texteingabe darf keine Aktionen
		// auslösen) – und siehe screenOpenLastTick oben.
		if (!ignoreKeys) for (KeyMapping mapping : pressed) runHotkey(mapping);

		// Nach Auktionsende optional das Live-Menü öffnen.
		if (manager.pollFinishedEvent() && ModConfig.get().winnerOpensMenu() && McCompat.screen(client) == null)
			McCompat.setScreen(client, new AuctionLiveScreen(null));
	}

	/** Quittiert das Gewinner-Banner, sobald die Feierzeit abgelaufen ist. */
	private static void acknowledgeCelebration(AuctionManager manager) {
		ModConfig config = ModConfig.get();
		// The check applies only to a finished auction whose banner is still shown, and only while
		// the winner is displayed in the HUD.
		if (manager.state() != AuctionState.FINISHED || manager.bannerAcknowledged() || !config.winnerInHud()) return;
		// Example: with `winnerCelebrationSeconds` = 5, the banner is acknowledged on the first
		// tick more than 5500 ms after `finishedAtMs`; the extra 500 ms is added on top of the
		// configured time.
		if (System.currentTimeMillis() - manager.finishedAtMs() > config.winnerCelebrationSeconds * 1000L + 500L)
			manager.acknowledgeBanner();
	}

	/**
	 * Führt eine Aktionstaste auch bei offenem Screen sofort aus; Tasten, die
	 * selbst einen Screen öffnen, sind ausgenommen. Liefert {@code true}, wenn
	 * eine Taste behandelt wurde.
	 */
	public static boolean handleActionHotkey(KeyEvent event) {
		for (KeyMapping mapping : ALL_KEYS) {
			// Keys that open a screen (live, setup, HUD editor, setup repeat, prepare hand,
			// settings, history) are skipped, as are unbound ones, so only in-place actions run
			// while a screen has focus.
			if (mapping == liveKey || mapping == setupKey || mapping == hudEditorKey
					|| mapping == repeatSetupKey || mapping == prepareHandKey
					|| mapping == settingsKey || mapping == historyKey
					|| mapping.isUnbound() || !mapping.matches(event)) continue;
			// Only the first matching mapping in `ALL_KEYS` order runs, even if several share the
			// key.
			runHotkey(mapping);
			return true;
		}
		return false;
	}

	/**
	 * Dispatches by identity on the mapping fields; a mapping that matches no branch does nothing.
	 */
	private static void runHotkey(KeyMapping mapping) {
		Minecraft client = Minecraft.getInstance();
		AuctionManager manager = AuctionManager.get();

		if (mapping == liveKey) {
			McCompat.setScreen(client, new AuctionLiveScreen(null));
		} else if (mapping == prepareHandKey) {
			prepareFromHand(client);
		} else if (mapping == setupKey) {
			McCompat.setScreen(client, new AuctionSetupScreen(null));
		} else if (mapping == hudEditorKey) {
			McCompat.setScreen(client, new HudEditorScreen(null));
		} else if (mapping == settingsKey) {
			McCompat.setScreen(client, new BiddingSettingsScreen(null));
		} else if (mapping == historyKey) {
			McCompat.setScreen(client, new AuctionHistoryScreen(null));
		} else if (mapping == quickStartKey) {
			// Starts the currently selected slot through the same path as `/bidding start`, which
			// also queues the live screen.
			startSlot(manager.selectedSlotIndex());
		} else if (mapping == advertiseKey) {
			advertise();
		} else if (mapping == addTime15Key || mapping == addTime30Key) {
			int seconds = mapping == addTime15Key ? 15 : 30;
			addTime(seconds);
		} else if (mapping == stopKey) {
			// Stop and reset are the only hotkeys that need a second press within
			// `CONFIRM_WINDOW_MS`; a single press only posts the confirm prompt.
			if (confirmed(mapping, "bidding.live.stop"))
				result(manager.stop(), "bidding.command.stopped", "bidding.command.not_running");

		} else if (mapping == resetKey) {
			if (confirmed(mapping, "bidding.live.reset"))
				result(manager.reset(), "bidding.command.reset", "bidding.command.no_auction");

		} else if (mapping == toggleHudKey) {
			// The flag is flipped, saved and reported in one step, so the chat message always
			// shows the state that was saved.
			ModConfig.get().hudEnabled = !ModConfig.get().hudEnabled;
			ModConfig.save();
			ChatSafety.info(ModConfig.get().hudEnabled ? "bidding.hotkey.hud_on" : "bidding.hotkey.hud_off");
		} else if (mapping == hudStyleKey) {
			ModConfig.get().cycleHudStyle();
			ModConfig.save();
			ChatSafety.info("bidding.hotkey.hud_style",
					Component.translatable(ModConfig.get().hudStyleKey()));
		} else if (mapping == repeatInstantKey) {
			repeatLast();
		} else if (mapping == repeatSetupKey) {
			repeatLastAsTemplate();
		} else if (mapping == winnerCommand1Key || mapping == winnerCommand2Key) {
			// Index 0 or 1 selects the configured winner command; when `open` returns false, a "no
			// winner" notice is shown.
			if (!WinnerCommands.open(client, mapping == winnerCommand1Key ? 0 : 1,
					WinnerCommands.currentWinner()))
				ChatSafety.info("bidding.hotkey.no_winner");
		} else if (mapping == worldPanelKey) {
			placeWorldPanel();
		} else if (mapping == copyLeaderKey) {
			// With no leader name (no bids yet), the clipboard is left unchanged.
			String leader = manager.leaderName();
			if (leader != null) {
				client.keyboardHandler.setClipboard(leader);
				ChatSafety.info("bidding.live.copied", leader);
			} else {
				ChatSafety.info("bidding.live.no_bids");
			}
		}
	}

	/**
	 * Öffnet das Einrichten-Fenster mit dem Gegenstand aus der Haupthand.
	 * Liegt er schon im gewählten Slot, wird dessen Platz gewählt; sonst kommt
	 * er auf den ersten freien Platz, notfalls auf den letzten.
	 */
	private static void prepareFromHand(Minecraft client) {
		// With no player, the hand counts as empty, so the setup screen still opens without an
		// item.
		ItemStack hand = client.player != null ? client.player.getMainHandItem() : ItemStack.EMPTY;
		if (hand == null || hand.isEmpty()) {
			ChatSafety.info("bidding.hotkey.hand_empty");
			McCompat.setScreen(client, new AuctionSetupScreen(null));
			return;
		}
		AuctionManager manager = AuctionManager.get();
		// Pending slot data is resolved first so that the item comparison below sees the stored
		// stacks; a consumed slot is cleared so that a finished auction's items do not block it.
		SlotStorage.resolvePending();
		AuctionSlot slot = manager.selectedSlot();
		if (slot.isConsumed()) slot.clearIfConsumed();
		int target = -1;
		// The match needs the same item and the same components, so two stacks that differ only in
		// count select the same index.
		for (int i = 0; i < AuctionSlot.MAX_ITEMS; i++) {
			SlotItem existing = slot.item(i);
			if (existing != null && ItemStack.isSameItemSameComponents(existing.stack(), hand))
				{ target = i; break; }
		}
		if (target < 0) {
			target = slot.firstFreeIndex();
			// When the slot has no free index, the hand item goes to index 3, which the doc
			// comment calls the last place.
			if (target < 0) target = 3;
			slot.setItem(target, hand, SlotStorage.currentRegistries());
			SlotStorage.save();
		}
		// The slot number is shown 1-based; `target` is passed on so the setup screen opens on
		// that item.
		ChatSafety.info("bidding.hotkey.prepared", hand.getHoverName(),
				manager.selectedSlotIndex() + 1);
		McCompat.setScreen(client, new AuctionSetupScreen(null, target));
	}

	private static boolean confirmed(KeyMapping mapping, String actionKey) {
		long now = System.currentTimeMillis();
		Long until = CONFIRM_UNTIL.get(mapping);
		// Example: a first press at t = 10000 stores 12000; a second at 11500 confirms and removes
		// the entry; a press at 12500 instead arms a new window up to 14500 and shows the prompt
		// again.
		if (until != null && now <= until) {
			CONFIRM_UNTIL.remove(mapping);
			return true;
		}
		CONFIRM_UNTIL.put(mapping, now + CONFIRM_WINDOW_MS);
		ChatSafety.info("bidding.hotkey.confirm", Component.translatable(actionKey), mapping.getTranslatedKeyMessage());
		return false;
	}

	// Öffentliche Hilfen (auch für die Commands)

	/** Öffnet den Screen im nächsten Tick (sicher nach Slash-Befehlen). */
	public static int openLater(Supplier<Screen> screen) {
		// Only one screen can wait; a second call before the next in-world tick replaces the
		// first, and leaving the world discards it.
		pendingScreen = screen;
		return Command.SINGLE_SUCCESS;
	}

	// Client-Commands

	private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
		// Slot arguments are 1-based from 1 to SLOT_COUNT and are converted with `- 1` before use.
		// Quick start needs a value, a minimum bid and a duration, and the mode is optional, with
		// `pot` and `single` offered as suggestions. Most subcommands only queue a screen through
		// `openLater`, while the others call the helpers below, which report in chat and return 1
		// on success or 0 on failure.
		dispatcher.register(ClientCommands.literal("bidding")

				// /bidding  – Übersicht
				.executes(BiddingModClient::help)

				// /bidding start …  – ausgewählter Slot, bestimmter Slot oder Schnellstart per Argumenten
				.then(ClientCommands.literal("start")
						.executes(ctx -> startSlot(AuctionManager.get().selectedSlotIndex()))
						.then(ClientCommands.literal("slot")
								.then(ClientCommands.argument("slot", IntegerArgumentType.integer(1, AuctionManager.SLOT_COUNT))
										.executes(ctx -> startSlot(IntegerArgumentType.getInteger(ctx, "slot") - 1))))
						.then(ClientCommands.argument("wert", AmountArgument.amount())
								.then(ClientCommands.argument("mindestgebot", AmountArgument.amount())
										.then(ClientCommands.argument("sekunden", IntegerArgumentType.integer(1, NumberParser.MAX_SECONDS))
												.executes(ctx -> startQuick(ctx, null))
												.then(ClientCommands.argument("modus", StringArgumentType.word())
														.suggests((ctx, builder) -> {
															builder.suggest("pot");
															builder.suggest("single");
															return builder.buildFuture();
														})
														.executes(ctx -> startQuick(ctx,
																StringArgumentType.getString(ctx, "modus"))))))))

				// /bidding new
				.then(ClientCommands.literal("new")
						.executes(ctx -> {
							// A new round is refused while an auction still runs; only then is the
							// setup screen queued.
							if (!AuctionManager.get().beginNewRound()) {
								ChatSafety.info("bidding.command.still_running");
								return 0;
							}
							return openLater(() -> new AuctionSetupScreen(null));
						}))

				// /bidding settings  (Alias)
				.then(ClientCommands.literal("settings")
						.executes(ctx -> openLater(() -> new AuctionSetupScreen(null))))

				// /bidding live
				.then(ClientCommands.literal("live")
						.executes(ctx -> openLater(() -> new AuctionLiveScreen(null))))

				// /bidding hud
				.then(ClientCommands.literal("hud")
						.executes(ctx -> openLater(() -> new HudEditorScreen(null))))

				// /bidding calibrate | learn
				.then(ClientCommands.literal("calibrate")
						.executes(ctx -> openLater(() -> new CalibrationScreen(null))))
				.then(ClientCommands.literal("learn")
						.executes(ctx -> openLater(() -> new CalibrationScreen(null))))

				// /bidding config
				.then(ClientCommands.literal("config")
						.executes(ctx -> openLater(() -> new BiddingSettingsScreen(null))))

				// /bidding design
				.then(ClientCommands.literal("design")
						.executes(ctx -> openLater(() -> new DesignScreen(null))))

				// /bidding obs – Status des OBS-Overlays
				.then(ClientCommands.literal("obs")
						.executes(ctx -> obsStatus()))

				// /bidding board – Welt-Anzeigetafel
				.then(ClientCommands.literal("board")
						.executes(ctx -> placeWorldPanel())
						.then(ClientCommands.literal("here")
								.executes(ctx -> placeWorldPanel()))
						.then(ClientCommands.literal("toggle")
								.executes(ctx -> toggleWorldPanel()))
						.then(ClientCommands.literal("on")
								.executes(ctx -> setWorldPanelEnabled(true)))
						.then(ClientCommands.literal("off")
								.executes(ctx -> setWorldPanelEnabled(false)))
						.then(ClientCommands.literal("demo")
								.executes(ctx -> {
									// Toggles the demo content; turning it on while the panel is
									// disabled first places the panel in front of the player so
									// the demo can be seen.
									ModConfig cfg = ModConfig.get();
									cfg.worldPanelDemo = !cfg.worldPanelDemo;
									if (cfg.worldPanelDemo && !cfg.worldPanelEnabled)
										WorldAuctionPanelRenderer.placeInFrontOfPlayer();
									ModConfig.save();
									ChatSafety.info(cfg.worldPanelDemo
											? "bidding.board.demo_on" : "bidding.board.demo_off");
									return 1;
								}))
						.then(ClientCommands.literal("scale")
								.then(ClientCommands.argument("faktor", FloatArgumentType.floatArg(0.25f, 3.0f))
										.executes(ctx -> {
											// Brigadier has already limited the factor to
											// 0.25–3.0; it is stored as given and reported with
											// two decimals, e.g. 1.5 becomes "1.50x".
											float s = FloatArgumentType.getFloat(ctx, "faktor");
											ModConfig.get().worldPanelScale = s;
											ModConfig.save();
											ChatSafety.info("bidding.board.scaled",
													String.format(Locale.ROOT, "%.2fx", s));
											return 1;
										})))
						.then(ClientCommands.literal("scroll")
								.then(ClientCommands.argument("zeilen", IntegerArgumentType.integer(-50, 50))
										.executes(ctx -> {
											// Brigadier limits the line count to -50..50; the sign
											// gives the scroll direction, which is handled in the
											// renderer.
											WorldAuctionPanelRenderer.scroll(
													IntegerArgumentType.getInteger(ctx, "zeilen"));
											return 1;
										})))
				)

				// /bidding show  (Live-Show-Bedienpult)
				.then(ClientCommands.literal("show")
						.executes(ctx -> openLater(() -> new LiveShowScreen(null))))

				// /bidding summary [obs]  (Sessionübersicht)
				.then(ClientCommands.literal("summary")
						.executes(ctx -> openLater(() -> new SessionSummaryScreen(null)))
						.then(ClientCommands.literal("obs")
								.executes(ctx -> summaryOnObs())))

				// /bidding playlist start [slot] | stop | pause | next
				.then(ClientCommands.literal("playlist")
						.executes(ctx -> openLater(() -> new LiveShowScreen(null)))
						.then(ClientCommands.literal("start")
								.executes(ctx -> startPlaylist(AuctionManager.get().selectedSlotIndex()))
								.then(ClientCommands.argument("slot", IntegerArgumentType.integer(1, AuctionManager.SLOT_COUNT))
										.executes(ctx -> startPlaylist(IntegerArgumentType.getInteger(ctx, "slot") - 1))))
						.then(ClientCommands.literal("stop")
								.executes(ctx -> result(AuctionPlaylist.get().stop(),
										"bidding.playlist.stopped", "bidding.playlist.not_active")))
						.then(ClientCommands.literal("pause")
								.executes(ctx -> {
									// When `togglePause` fails, there is no active playlist;
									// otherwise `paused()` is read after toggling to choose the
									// message. The empty keys passed to `result` are never shown.
									if (!AuctionPlaylist.get().togglePause())
										return result(false, "", "bidding.playlist.not_active");
									return result(true, AuctionPlaylist.get().paused()
											? "bidding.playlist.paused" : "bidding.playlist.resumed", "");
								}))
						.then(ClientCommands.literal("next")
								.executes(ctx -> result(AuctionPlaylist.get().skipWait(),
										"bidding.playlist.skipped", "bidding.playlist.cannot_skip"))))

				// /bidding detect <nachricht>  (Erkennungstest)
				.then(ClientCommands.literal("detect")
						.then(ClientCommands.argument("nachricht", StringArgumentType.greedyString())
								.executes(ctx -> detectMessage(StringArgumentType.getString(ctx, "nachricht")))))

				// /bidding history
				.then(ClientCommands.literal("history")
						.executes(ctx -> openLater(() -> new AuctionHistoryScreen(null))))

				// /bidding keys  (Tastenübersicht)
				.then(ClientCommands.literal("keys")
						.executes(ctx -> openLater(() -> new KeyOverviewScreen(null))))

				// /bidding restore  (unvollendete Auktion wiederherstellen)
				.then(ClientCommands.literal("restore")
						.executes(ctx -> restore())
						.then(ClientCommands.literal("discard")
								.executes(ctx -> {
									// `reload` is used only to check that a saved snapshot exists
									// before it is discarded.
									if (AuctionRestore.reload() == null) { ChatSafety.info("bidding.restore.none"); return 0; }
									AuctionRestore.discard();
									ChatSafety.info("bidding.restore.discarded");
									return 1;
								})))

				// /bidding diagnose  (Diagnose in die Zwischenablage)
				.then(ClientCommands.literal("diagnose")
						.executes(ctx -> diagnose()))

				// /bidding repeat [setup]
				.then(ClientCommands.literal("repeat")
						.executes(ctx -> repeatLast())
						.then(ClientCommands.literal("setup")
								.executes(ctx -> repeatLastAsTemplate())))

				// /bidding log  (Ordner der Audit-Logdatei öffnen)
				.then(ClientCommands.literal("log")
						.executes(ctx -> {
							// The path is printed before the folder is opened, so it stays visible
							// even when opening the folder fails.
							ChatSafety.info("bidding.command.log_path",
									AuditLog.file().toString());
							try {
								McCompat.openPath(
										AuditLog.file().getParent());
							} catch (RuntimeException e) {
								ChatSafety.info("bidding.settings.open_logs.failed");
							}
							return 1;
						}))

				// /bidding stop
				.then(ClientCommands.literal("stop")
						.executes(ctx -> result(AuctionManager.get().stop(), "bidding.command.stopped", "bidding.command.not_running")))

				// /bidding reset
				.then(ClientCommands.literal("reset")
						.executes(ctx -> result(AuctionManager.get().reset(), "bidding.command.reset", "bidding.command.no_auction")))

				// /bidding cancel
				.then(ClientCommands.literal("cancel")
						.executes(ctx -> result(AuctionManager.get().cancel(), "bidding.command.cancelled", "bidding.command.no_auction")))

				// /bidding advertise
				.then(ClientCommands.literal("advertise")
						.executes(ctx -> advertise()))

				// /bidding add <spieler> <betrag>
				.then(ClientCommands.literal("add")
						.then(ClientCommands.argument("spieler", StringArgumentType.word())
								.suggests((ctx, builder) -> suggestOnlinePlayers(builder))
								.then(ClientCommands.argument("betrag", AmountArgument.amount())
										.executes(BiddingModClient::manualBid))))

				// /bidding remove <spieler>
				.then(ClientCommands.literal("remove")
						.then(ClientCommands.argument("spieler", StringArgumentType.word())
								.suggests((ctx, builder) -> {
									// Removal suggestions come from the current ranking, unlike
									// `add`, which suggests online players.
									for (AuctionManager.RankEntry entry : AuctionManager.get().ranking())
										builder.suggest(entry.name());
									return builder.buildFuture();
								})
								.executes(ctx -> removeBidder(StringArgumentType.getString(ctx, "spieler")))))

				// /bidding addtime <sekunden>
				.then(ClientCommands.literal("addtime")
						.then(ClientCommands.argument("sekunden", IntegerArgumentType.integer(1, 3600))
								.executes(ctx -> addTime(IntegerArgumentType.getInteger(ctx, "sekunden")))))

				// /bidding test <spieler> <betrag>
				.then(ClientCommands.literal("test")
						.then(ClientCommands.argument("spieler", StringArgumentType.word())
								.then(ClientCommands.argument("betrag", AmountArgument.amount())
										.executes(BiddingModClient::testPayment))))

		);
	}

	private static int help(CommandContext<FabricClientCommandSource> ctx) {
		ChatSafety.info("bidding.command.help.title");
		// Each entry maps to a translation key `bidding.command.help.<entry>`, printed one per
		// chat line; a new subcommand needs an entry here and in the language file to appear in
		// the help.
		for (String line : List.of("start", "start_slot", "new", "settings", "live", "hud", "board", "config", "design",
				"history", "show", "playlist", "summary", "log", "stop", "reset", "cancel", "addtime", "advertise",
				"add", "remove", "repeat", "restore", "detect", "diagnose", "keys", "obs", "test")) {
			ChatSafety.info(Component.translatable("bidding.command.help." + line));
		}
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Turns a boolean outcome into a chat message and a Brigadier result: 1 on success, 0
	 * otherwise.
	 */
	private static int result(boolean success, String successKey, String failureKey) {
		ChatSafety.info(Component.translatable(success ? successKey : failureKey));
		return success ? Command.SINGLE_SUCCESS : 0;
	}

	public static int startPlaylist(int slot) {
		SlotStorage.resolvePending();
		// The switch covers every start result, so a new result constant has to be handled here
		// before this compiles.
		return switch (AuctionPlaylist.get().start(slot)) {
			case STARTED -> {
				ChatSafety.info("bidding.playlist.started_info",
						AuctionPlaylist.get().total(),
						NumberParser.formatClock(ModConfig.get().playlistPauseSeconds));
				yield Command.SINGLE_SUCCESS;
			}
			// BUSY reuses the "still running" message that is also shown when a manual start is
			// refused.
			case BUSY -> { ChatSafety.info("bidding.command.still_running"); yield 0; }
			case EMPTY -> { ChatSafety.info("bidding.playlist.empty"); yield 0; }
		};
	}

	/** Blendet die Sessionübersicht für 30 Sekunden im OBS-Overlay ein bzw. wieder aus. */
	private static int summaryOnObs() {
		var summary = SessionSummary.get();
		long now = System.currentTimeMillis();
		// Shown-or-not is decided from the current time, so a call after the 30 seconds have run
		// out shows the summary again rather than hiding it.
		boolean show = !summary.shownOnObs(now);
		// A duration of 0 hides the summary at once.
		summary.showOnObs(now, show ? 30 : 0);
		ChatSafety.info(show ? "bidding.summary.obs_on" : "bidding.summary.obs_off");
		return 1;
	}

	// Befehlsausführung

	/** Verlängert die laufende Auktion um die angegebenen Sekunden. */
	private static int addTime(int seconds) {
		AuctionManager manager = AuctionManager.get();
		if (manager.addTime(seconds)) {
			ChatSafety.info("bidding.live.time_added", seconds);
			return Command.SINGLE_SUCCESS;
		}
		// A failed extension is explained by state: a finished auction gets "time up", and any
		// other state gets "not running".
		ChatSafety.info(manager.state() == AuctionState.FINISHED
				? "bidding.live.time_up" : "bidding.command.not_running");
		return 0;
	}

	private static int startSlot(int index) {
		SlotStorage.resolvePending();
		AuctionManager manager = AuctionManager.get();
		// The slot is selected before starting, so it stays selected even when the start fails.
		manager.selectSlot(index);
		// Only STARTED queues the live screen; the slot-empty message shows the 1-based slot
		// number.
		return switch (manager.startFromSlot(index)) {
			case STARTED -> {
				ChatSafety.info("bidding.command.started_slot", index + 1);
				yield openLater(() -> new AuctionLiveScreen(null));
			}
			case NO_ITEMS -> {
				ChatSafety.info("bidding.command.slot_empty", index + 1);
				yield 0;
			}
			case INVALID_DURATION -> {
				ChatSafety.info("bidding.setup.invalid_fields");
				yield 0;
			}
		};
	}

	private static int startQuick(CommandContext<FabricClientCommandSource> ctx, String modeArgument) {
		long worth = AmountArgument.getAmount(ctx, "wert");
		long minBid = AmountArgument.getAmount(ctx, "mindestgebot");
		int seconds = IntegerArgumentType.getInteger(ctx, "sekunden");

		AuctionManager manager = AuctionManager.get();
		// Without a mode argument, the selected slot's mode is used; an unknown word makes
		// `fromString` return null and ends the command.
		AuctionMode mode = modeArgument == null ? manager.selectedSlot().mode()
				: AuctionMode.fromString(modeArgument);
		if (mode == null) {
			ChatSafety.info("bidding.command.invalid_mode", modeArgument);
			return 0;
		}

		// Der Gegenstand in der Hand hat Vorrang; ohne ihn gilt der ausgewählte Slot.
		Minecraft mc = Minecraft.getInstance();
		ItemStack hand = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
		List<SlotItem> items;
		int slotIndex;
		// A non-empty hand item is auctioned alone, and `slotIndex` -1 tells the manager that no
		// slot is involved.
		if (hand != null && !hand.isEmpty()) {
			items = List.of(SlotItem.of(hand));
			slotIndex = -1; // ad-hoc – kein Slot
		} else {
			SlotStorage.resolvePending();
			AuctionSlot slot = manager.selectedSlot();
			items = slot.items();
			slotIndex = manager.selectedSlotIndex();
		}
		// This can only happen when the selected slot has no items, since the hand branch always
		// adds one.
		if (items.isEmpty()) { ChatSafety.info("bidding.command.no_item"); return 0; }

		// Every result other than STARTED is reported with the same invalid-fields message.
		if (manager.start(items, worth, minBid, seconds, mode, slotIndex)
				!= AuctionManager.StartResult.STARTED) {
			ChatSafety.info("bidding.setup.invalid_fields");
			return 0;
		}
		// Only the first item is named in the confirmation, even when the slot holds several.
		ChatSafety.info("bidding.command.started", items.getFirst().describe(), Money.format(minBid),
				NumberParser.formatClock(seconds), mode.displayName());
		return openLater(() -> new AuctionLiveScreen(null));
	}

	/** Sendet die Auktionswerbung; nur Fehlschläge werden gemeldet. */
	private static int advertise() {
		AuctionManager.AdvertiseResult result = AuctionManager.get().advertise();
		String key = switch (result) {
			case SENT -> "bidding.advertise.sent";
			case COOLDOWN -> "bidding.advertise.cooldown";
			case GHOST_MODE -> "bidding.advertise.ghost";
			case NOT_RUNNING -> "bidding.advertise.not_running";
			case NOT_CONNECTED -> "bidding.advertise.not_connected";
		};
		// The SENT key is computed but not printed; the return value still tells Brigadier whether
		// the advertisement went out.
		if (result != AuctionManager.AdvertiseResult.SENT) ChatSafety.info(key);
		return result == AuctionManager.AdvertiseResult.SENT ? Command.SINGLE_SUCCESS : 0;
	}

	private static int restore() {
		AuctionRestore.Snapshot snapshot = AuctionRestore.reload();
		if (snapshot == null) { ChatSafety.info("bidding.restore.none"); return 0; }
		// A snapshot is offered only on the server it came from, and only when no auction is
		// running; otherwise the server key is named or "running" is reported.
		if (!snapshot.serverKey().equals(ChatPacketListener.serverKey())) {
			ChatSafety.info("bidding.restore.other_server", snapshot.serverKey());
			return 0;
		}
		if (AuctionManager.get().state() == AuctionState.RUNNING) {
			ChatSafety.info("bidding.restore.running");
			return 0;
		}
		return openLater(() -> new AuctionRestoreScreen(null));
	}

	/** Zeigt die Diagnosezeilen im Chat und kopiert sie in die Zwischenablage. */
	private static int diagnose() {
		// The lines are built from `ALL_KEYS`, so they can include the key bindings; the same
		// lines go to chat in gray and are joined with `Diagnostics.text` for the clipboard.
		List<String> lines = Diagnostics.lines(ALL_KEYS);
		ChatSafety.info("bidding.diagnose.title");
		for (String line : lines) ChatSafety.info(Component.literal(line).withStyle(ChatFormatting.GRAY));
		Minecraft.getInstance().keyboardHandler.setClipboard(Diagnostics.text(lines));
		ChatSafety.info("bidding.diagnose.copied");
		return 1;
	}

	private static int repeatLast() {
		AuctionManager manager = AuctionManager.get();
		// A running auction is checked here so that the "still running" message is shown instead
		// of the generic "no last auction".
		if (manager.state() == AuctionState.RUNNING) {
			ChatSafety.info("bidding.command.still_running");
			return 0;
		}
		if (manager.repeatLast() == AuctionManager.StartResult.STARTED) {
			ChatSafety.info("bidding.command.repeated", manager.auction().describeItems());
			return openLater(() -> new AuctionLiveScreen(null));
		}
		ChatSafety.info("bidding.command.no_last_auction");
		return 0;
	}

	/** Lädt die zuletzt beendete Auktion als bearbeitbare Vorlage in einen Slot. */
	private static int repeatLastAsTemplate() {
		int slot = AuctionManager.get().loadLastIntoSlot(SlotStorage.currentRegistries());
		// A negative slot index means there was no finished auction to load; otherwise the slots
		// are saved before the setup screen is queued.
		if (slot < 0) { ChatSafety.info("bidding.command.no_last_auction"); return 0; }
		SlotStorage.save();
		ChatSafety.info("bidding.command.repeat_loaded", slot + 1);
		return openLater(() -> new AuctionSetupScreen(null));
	}

	/** Testet, wie eine Chatnachricht erkannt wird. */
	private static int detectMessage(String message) {
		ChatPacketListener.Analysis analysis = ChatPacketListener.analyze(message);
		// A null player means the message was not recognized as a payment; then only the analysis
		// key is shown.
		if (analysis.player() == null) { ChatSafety.info(analysis.key()); return 0; }
		ChatSafety.info(analysis.key(), analysis.player(), Money.format(analysis.amount()));
		return 1;
	}

	private static int obsStatus() {
		// The config is applied again first, so the status reflects the current port and enable
		// settings.
		ObsOverlayServer.applyConfig();
		switch (ObsOverlayServer.status()) {
			case RUNNING -> {
				// When the server runs, its URL is copied to the clipboard and also shown in chat
				// with instructions.
				Minecraft.getInstance().keyboardHandler
						.setClipboard(ObsOverlayServer.url());
				ChatSafety.info("bidding.obs.running", ObsOverlayServer.url());
				ChatSafety.info("bidding.obs.howto");
			}
			case FAILED -> ChatSafety.info("bidding.obs.failed", ModConfig.get().obsPort);
			case OFF -> ChatSafety.info("bidding.obs.off");
			default -> {}
		}
		return Command.SINGLE_SUCCESS;
	}

	// World-Panel

	/** Platziert die Welt-Anzeigetafel vor dem Spieler. */
	public static int placeWorldPanel() {
		if (!WorldAuctionPanelRenderer.placeInFrontOfPlayer()) return 0;
		ModConfig cfg = ModConfig.get();
		// `Locale.ROOT` keeps the decimal point the same in every locale, e.g. "12.5, 64.0, -3.2".
		ChatSafety.info("bidding.board.placed", String.format(Locale.ROOT, "%.1f, %.1f, %.1f", cfg.worldPanelX, cfg.worldPanelY, cfg.worldPanelZ));
		return Command.SINGLE_SUCCESS;
	}

	/** Schaltet die Weltanzeigetafel um und platziert sie bei Erstaktivierung. */
	public static int toggleWorldPanel() {
		// The returned flag is the new state; the command returns 1 in both cases.
		boolean on = WorldAuctionPanelRenderer.toggleOrPlace();
		ChatSafety.info(on ? "bidding.board.on" : "bidding.board.off");
		return Command.SINGLE_SUCCESS;
	}

	private static int setWorldPanelEnabled(boolean enabled) {
		ModConfig cfg = ModConfig.get();
		// Coordinates (0, 0, 0) are taken to mean the panel was never placed, so "on" places it in
		// front of the player instead of just setting the flag.
		if (enabled && cfg.worldPanelX == 0 && cfg.worldPanelY == 0 && cfg.worldPanelZ == 0)
			return placeWorldPanel(); // noch nie platziert -> vor dem Spieler absetzen
		cfg.worldPanelEnabled = enabled;
		ModConfig.save();
		ChatSafety.info(enabled ? "bidding.board.on" : "bidding.board.off");
		return Command.SINGLE_SUCCESS;
	}

	// Hilfsbefehle zur Auswertung

	/** Trägt ein Gebot von Hand ein. */
	private static int manualBid(CommandContext<FabricClientCommandSource> ctx) {
		String player = StringArgumentType.getString(ctx, "spieler");
		long amount = AmountArgument.getAmount(ctx, "betrag");
		AuctionManager.PaymentResult result = AuctionManager.get().addManualBid(player, amount);
		// The message key is built from the result constant's name in lower case, e.g. a constant
		// `ABC` gives `bidding.command.manual.abc`, so every constant needs a matching
		// translation.
		ChatSafety.info("bidding.command.manual." + result.name().toLowerCase(Locale.ROOT),
				player, Money.format(amount));
		return result.recognized() ? Command.SINGLE_SUCCESS : 0;
	}

	/** Entfernt einen Bieter und meldet die entfernte Summe. */
	private static int removeBidder(String player) {
		long removed = AuctionManager.get().removeBidder(player);
		// A negative return means the player was not among the bidders; otherwise it is the sum
		// that was removed.
		if (removed < 0) { ChatSafety.info("bidding.command.remove_unknown", player); return 0; }
		ChatSafety.info("bidding.command.removed", player, Money.format(removed));
		return Command.SINGLE_SUCCESS;
	}

	/** Vorschläge aus der aktuellen Spielerliste, ohne den eigenen Namen. */
	private static CompletableFuture<Suggestions>
			suggestOnlinePlayers(SuggestionsBuilder builder) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.getConnection() != null) {
			// Without a player, `self` is empty, so `equalsIgnoreCase` matches no real name and no
			// one is left out.
			String self = mc.player != null ? mc.player.getName().getString() : "";
			// The typed prefix is already lower case, and names are lowered with `Locale.ROOT`, so
			// matching ignores case; e.g. "st" suggests a player named "Steve".
			String typed = builder.getRemainingLowerCase();
			for (var info : mc.getConnection().getOnlinePlayers()) {
				String name = info.getProfile().name();
				if (name != null && !name.equalsIgnoreCase(self)
						&& name.toLowerCase(Locale.ROOT).startsWith(typed))
					builder.suggest(name);
			}
		}
		return builder.buildFuture();
	}

	private static int testPayment(CommandContext<FabricClientCommandSource> ctx) {
		String player = StringArgumentType.getString(ctx, "spieler");
		long amount = AmountArgument.getAmount(ctx, "betrag");
		// Works like `manualBid` but goes through `onTestPayment`, and its message keys use the
		// `bidding.command.test.` prefix.
		AuctionManager.PaymentResult result = AuctionManager.get().onTestPayment(player, amount);
		ChatSafety.info("bidding.command.test." + result.name().toLowerCase(Locale.ROOT),
				player, Money.format(amount));
		return result.recognized() ? Command.SINGLE_SUCCESS : 0;
	}
}
