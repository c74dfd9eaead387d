/*
 * Tests the mod's key mappings on one shared booted client. press clicks a mapping, runs one
 * client tick and returns only the chat lines that tick added. The tests share the booted client,
 * the AuctionManager and the ModConfig, so each test starts from TestHost.idle and puts back the
 * style, slots and bindings it changes. The last test instead starts the launcher in its own JVM
 * on a temporary game directory, to check how bindings read from options.txt are reassigned at
 * start.
 */
package de.dormefen.bidding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

class HotkeysTest {
	/** Presses a mapping as the player does outside a screen and lets the client tick poll it. */
	private static List<String> press(KeyMapping key) {
		// The same list is read again after the tick, so new lines appear after index before;
		// List.copyOf fixes the result before later presses add more.
		List<String> chat = TestHost.boot().gui.getChat().lines();
		int before = chat.size();
		// The result is empty when the action writes nothing to chat, as the advertise key does.
		key.click();
		TestHost.tick(1);
		return List.copyOf(chat.subList(before, chat.size()));
	}

	/**
	 * Picks the mod's mappings out of all client mappings by their "key.bidding." prefix, which is
	 * 12 characters long.
	 */
	private static List<KeyMapping> modKeys() {
		List<KeyMapping> keys = new ArrayList<>();
		for (KeyMapping k : Minecraft.getInstance().options.keyMappings)
			if (k.getName().startsWith("key.bidding.")) keys.add(k);
		return keys;
	}

	@Test
	void keysAreRegisteredWithTheirDefaults() {
		TestHost.boot();
		Map<String, Integer> defaults = new LinkedHashMap<>();
		// substring(12) strips that prefix, so "key.bidding.live" is stored as "live".
		for (KeyMapping k : modKeys()) defaults.put(k.getName().substring(12), k.getDefaultKey().getValue());
		assertEquals(20, defaults.size());
		assertEquals(74, defaults.get("live")); // J
		assertEquals(329, defaults.get("stop")); // keypad 9
		// reset has no default key; -1 is the code of an unbound key.
		assertEquals(-1, defaults.get("reset"));
		assertEquals(284, defaults.get("winner_cmd_2")); // Pause
	}

	@Test
	void screenKeysOpenTheirScreens() {
		TestHost.boot();
		// Insertion order matters: the history screen is opened last, and the check after the loop
		// expects it to still be open.
		Map<KeyMapping, Class<? extends Screen>> screens = new LinkedHashMap<>();
		screens.put(BiddingModClient.liveKey, AuctionLiveScreen.class);
		screens.put(BiddingModClient.setupKey, AuctionSetupScreen.class);
		screens.put(BiddingModClient.hudEditorKey, HudEditorScreen.class);
		screens.put(BiddingModClient.settingsKey, BiddingSettingsScreen.class);
		screens.put(BiddingModClient.historyKey, AuctionHistoryScreen.class);
		for (var entry : screens.entrySet()) {
			// Closes any screen first, because a press while a screen is open does not act as a
			// hotkey.
			TestHost.idle();
			press(entry.getKey());
			assertInstanceOf(entry.getValue(), TestHost.screen(), entry.getKey().getName());
		}
		// A press while a screen is open, or in the tick after it closed, is not a hotkey.
		press(BiddingModClient.liveKey);
		assertInstanceOf(AuctionHistoryScreen.class, TestHost.screen());
		// The press comes in the tick right after the screen closed, so it must open nothing.
		TestHost.boot().setScreen(null);
		press(BiddingModClient.liveKey);
		assertNull(TestHost.screen());
		TestHost.idle();
	}

	@Test
	void anAuctionRunFromHotkeysWithTwoPressConfirm() throws Exception {
		TestHost.idle();
		Minecraft mc = Minecraft.getInstance();
		AuctionManager manager = AuctionManager.get();
		ModConfig cfg = ModConfig.get();
		// The HUD style and the selected slot are saved here and put back at the end.
		String style = cfg.hudStyle;
		int selected = manager.selectedSlotIndex();
		// Empties the selected slot so that prepare_hand fills that slot; chat numbers slots from
		// 1, hence selected + 1.
		CommandsTest.clearSlot(selected);
		TestHost.run("hand empty");
		// With an empty hand the key reports this and opens the setup screen instead.
		assertEquals(List.of("[Bidding] Your hand is empty."), press(BiddingModClient.prepareHandKey));
		assertInstanceOf(AuctionSetupScreen.class, TestHost.screen());
		TestHost.idle();
		TestHost.run("hand emerald 4");
		String prepared = press(BiddingModClient.prepareHandKey).get(0);
		assertEquals("[Bidding] Emerald put into slot " + (selected + 1) + ".", prepared);
		Path slots = FabricLoader.getInstance().getConfigDir().resolve("bidding/slots.json");
		assertTrue(Files.readString(slots).contains("emerald"));
		TestHost.idle();
		TestHost.run("hand empty");

		// quick_start runs the selected slot; the live screen appears one tick later.
		assertEquals(List.of("[Bidding] Slot " + (selected + 1) + " started."), press(BiddingModClient.quickStartKey));
		TestHost.tick(1);
		assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
		// Inside the live screen the action keys act through handleActionHotkey.
		assertEquals("[Bidding] +15 seconds added.", TestHost.run("key add_15").getLast());
		assertEquals("[Bidding] +30 seconds added.", TestHost.run("key add_30").getLast());
		// With no bids yet, the next minimum is still the auction's minimum bid.
		assertEquals(manager.auction().minBid(), manager.nextBidMinimum());
		// The minimum is in cents, so /100 gives dollars and + 5 bids above it; for example 1000
		// cents becomes "$15".
		StandInHost.serverMessage(net.minecraft.network.chat.Component.literal(
				"Steve has sent you $" + (manager.nextBidMinimum() / 100 + 5)), false);
		assertEquals("[Bidding] Copied: Steve", TestHost.run("key copy_leader").getLast());
		assertEquals("Steve", mc.keyboardHandler.getClipboard());
		// Closes the live screen and ticks once, so the following presses count as hotkeys.
		mc.setScreen(null);
		TestHost.tick(1);

		// Advertising is rate-limited; waiting out the cooldown makes the press send exactly one
		// packet and no chat line.
		if (manager.advertiseCooldownMs() > 0) Thread.sleep(manager.advertiseCooldownMs() + 10);
		int sent = mc.getConnection().sent().size();
		assertEquals(List.of(), press(BiddingModClient.advertiseKey));
		assertEquals(sent + 1, mc.getConnection().sent().size());
		// The expected message depends on the current HUD flag; a second press puts it back.
		boolean hud = cfg.hudEnabled;
		assertEquals(List.of(hud ? "[Bidding] HUD hidden." : "[Bidding] HUD shown."), press(BiddingModClient.toggleHudKey));
		press(BiddingModClient.toggleHudKey);
		assertEquals(hud, cfg.hudEnabled);
		assertTrue(press(BiddingModClient.hudStyleKey).get(0).startsWith("[Bidding] HUD style: "));
		// Before the auction ends, the winner command only reports that there is no winner.
		assertEquals(List.of("[Bidding] There is no winner yet."), press(BiddingModClient.winnerCommand1Key));

		// Stop needs two presses: the first only asks for confirmation, names the bound key and
		// leaves the auction RUNNING.
		assertEquals(List.of("[Bidding] Stop: press Keypad 9 again to confirm."), press(BiddingModClient.stopKey));
		assertEquals(AuctionState.RUNNING, manager.state());
		assertEquals("[Bidding] Auction ended.", press(BiddingModClient.stopKey).getLast());
		assertEquals(AuctionState.FINISHED, manager.state());
		// Once the auction is finished, the winner command opens chat prefilled with a command
		// naming the leader.
		press(BiddingModClient.winnerCommand1Key);
		assertEquals("/trade Steve", assertInstanceOf(ChatScreen.class, TestHost.screen()).initialText());
		TestHost.idle();

		assertEquals(List.of("[Bidding] Auction repeated: 4x Emerald"), press(BiddingModClient.repeatInstantKey));
		TestHost.tick(1);
		assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
		mc.setScreen(null);
		TestHost.tick(1);
		// Binds R so that the reset prompt can name a key; the binding is undone again right
		// after.
		BiddingModClient.resetKey.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_R));
		assertEquals(List.of("[Bidding] Restart: press R again to confirm."), press(BiddingModClient.resetKey));
		assertEquals(List.of("[Bidding] Auction restarted, bids cleared."), press(BiddingModClient.resetKey));
		BiddingModClient.resetKey.setKey(InputConstants.UNKNOWN);
		// Cancels the restarted round so that repeat_setup can load the last auction into a slot.
		manager.cancel();
		String loaded = press(BiddingModClient.repeatSetupKey).get(0);
		assertTrue(loaded.startsWith("[Bidding] Last auction loaded into slot "), loaded);
		TestHost.tick(1);
		assertInstanceOf(AuctionSetupScreen.class, TestHost.screen());
		TestHost.idle();
		assertTrue(press(BiddingModClient.worldPanelKey).get(0).startsWith("[Bidding] World board placed at "));

		cfg.hudStyle = style;
		ModConfig.save();
		CommandsTest.clearSlot(selected);
		// Removing every non-digit from "…loaded into slot 3." leaves "3", which is slot index 2.
		CommandsTest.clearSlot(Integer.parseInt(loaded.replaceAll("\\D", "")) - 1);
		manager.selectSlot(selected);
	}

	/** The migration on start, on the bindings the host reads from options.txt after the keys are registered. */
	@Test
	void defaultKeyMigrationRunsOnceOnStartFromOptionsTxt() throws Exception {
		Path gameDir = Files.createTempDirectory("bidding-keys");
		Path options = gameDir.resolve("options.txt");
		Files.createDirectories(gameDir.resolve("config/bidding"));
		// keyDefaultsVersion 0 makes the launched client run the binding migration at start.
		Files.writeString(gameDir.resolve("config/bidding/config.json"), "{\"keyDefaultsVersion\": 0}");
		Files.write(options, List.of("key_key.bidding.reset:key.keyboard.82", // bound by hand
				"key_key.bidding.setup:key.keyboard.75", "key_key.bidding.live:key.keyboard.75", // old default K, shared
				"key_key.bidding.advertise:key.keyboard.320", // setup's new default is taken
				"key_key.bidding.hud_editor:key.keyboard.79", // O alone stays
				"key_key.bidding.copy_leader:key.keyboard.unknown", // gets its default back
				"key_key.bidding.toggle_hud:key.keyboard.72", "key_key.bidding.prepare_hand:key.keyboard.unknown")); // forced despite the clash
		// The two reset presses succeed, which shows that reset kept the binding made by hand.
		String printed = TestHost.launch(gameDir, "hand diamond 1", "/bidding start 1000 100 60", "esc",
				"msg Steve has sent you $150", "key reset", "key reset", "wait 200");
		assertTrue(printed.contains("[Bidding] Auction restarted, bids cleared."), printed);
		// After the migration, setup is unbound because its new default is already taken, live and
		// hud_editor keep their keys, copy_leader gets its default back, prepare_hand takes
		// toggle_hud's key despite the clash, and world_panel stays unbound.
		assertTrue(Files.readAllLines(options).containsAll(List.of("key_key.bidding.setup:key.keyboard.unknown",
				"key_key.bidding.live:key.keyboard.75", "key_key.bidding.hud_editor:key.keyboard.79",
				"key_key.bidding.copy_leader:key.keyboard.325", "key_key.bidding.prepare_hand:key.keyboard.72",
				"key_key.bidding.reset:key.keyboard.82", "key_key.bidding.world_panel:key.keyboard.unknown")), Files.readString(options));
		assertTrue(Files.readString(gameDir.resolve("config/bidding/config.json")).contains("\"keyDefaultsVersion\": 3"));

		// At version 3 nothing is assigned again.
		Files.writeString(options, "key_key.bidding.copy_leader:key.keyboard.unknown\n");
		assertTrue(TestHost.launch(gameDir, "key copy_leader").contains("[host] key.bidding.copy_leader is bound to no key"));
		TestHost.deleteTree(gameDir);
	}
}
