/*
 * Runs `/bidding` subcommands through the client command dispatcher and asserts their exact chat
 * replies, the screens they open, and the config and slot files they save. All tests share the
 * singleton `AuctionManager` and `ModConfig`. Each test therefore starts from `TestHost.idle()`
 * and puts back the selected slot, config values, held item or player list it changed. Host script
 * lines such as `hand` and `players` set up the held item and the online players before a command
 * reads them.
 */
package de.dormefen.bidding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionMode;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionSlot;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.config.SlotStorage;
import de.dormefen.bidding.gui.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

class CommandsTest {
	/**
	 * Fails with the command and the whole chat list unless the command produced exactly one chat
	 * line, then returns that line.
	 */
	private static String one(String command) {
		List<String> chat = TestHost.run(command);
		assertEquals(1, chat.size(), command + " -> " + chat);
		return chat.get(0);
	}

	/**
	 * The input has no leading slash, as the dispatcher parses the bare command text; `join()`
	 * blocks until the completion future is done.
	 */
	private static List<String> suggest(String input) {
		return ClientCommands.getDispatcher().getCompletionSuggestions(input, ClientCommands.source()).join()
				.getList().stream().map(s -> s.getText()).toList();
	}

	/**
	 * Empties each of the `MAX_ITEMS` positions and clears the consumed mark, then saves so
	 * `slots.json` matches the cleared slot.
	 */
	static void clearSlot(int index) {
		AuctionSlot slot = AuctionManager.get().slot(index);
		for (int i = 0; i < AuctionSlot.MAX_ITEMS; i++) slot.clearItem(i);
		slot.unmarkConsumed();
		SlotStorage.save();
	}

	@Test
	void quickStartParsesAmountsAndRefusesBadInput() {
		TestHost.idle();
		AuctionManager manager = AuctionManager.get();
		// Starting from a numbered slot changes the selection, so the original index is put back
		// at the end.
		int selected = manager.selectedSlotIndex();
		TestHost.run("hand diamond 3");
		assertEquals("[Bidding] Auction started: 3x Diamond, min. $200, 01:00, Pot (payments add up)",
				one("/bidding start 1.5k 200 60"));
		assertEquals(150_000L, manager.auction().worth());
		assertEquals(20_000L, manager.auction().minBid());
		TestHost.tick(1);
		// The live screen only appears after one tick, not during the command itself.
		assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
		// A non-number fails during argument parsing, before any start logic runs.
		String error = one("/bidding start abc 1 60");
		assertTrue(error.startsWith("Invalid amount 'abc'"), error);
		assertEquals("[Bidding] Unknown mode: foo (use pot or single).", one("/bidding start 100 10 60 foo"));
		assertEquals(List.of("pot", "single"), suggest("bidding start 100 10 60 "));
		// "einzel" is accepted as a spelling of the single-highest mode, and this start succeeds
		// even though the earlier auction is still running.
		assertTrue(one("/bidding start 100 10 60 einzel").contains("min. $10"));
		assertEquals(AuctionMode.SINGLE_HIGHEST, manager.auction().mode());
		manager.cancel();
		TestHost.run("hand empty");
		// Slot numbers in commands are 1-based; this relies on slot 9 being empty in the shared
		// test state.
		assertEquals("[Bidding] Slot 9 is empty.", one("/bidding start slot 9"));
		// With an empty hand and nothing in the selected slot, start refuses instead of creating
		// an auction without items.
		assertEquals("[Bidding] No item: hold one or fill the selected slot.", one("/bidding start 100 10 60"));
		manager.selectSlot(selected);
	}

	@Test
	void commandsOpenTheirScreensOnTheNextTick() {
		// A `LinkedHashMap` keeps the listed order, so failures report in that order; several
		// subcommands open the same screen class.
		Map<String, Class<? extends Screen>> screens = new LinkedHashMap<>();
		screens.put("new", AuctionSetupScreen.class);
		screens.put("settings", AuctionSetupScreen.class);
		screens.put("live", AuctionLiveScreen.class);
		screens.put("hud", HudEditorScreen.class);
		screens.put("calibrate", CalibrationScreen.class);
		screens.put("learn", CalibrationScreen.class);
		screens.put("config", BiddingSettingsScreen.class);
		screens.put("design", DesignScreen.class);
		screens.put("show", LiveShowScreen.class);
		screens.put("summary", SessionSummaryScreen.class);
		screens.put("playlist", LiveShowScreen.class);
		screens.put("history", AuctionHistoryScreen.class);
		screens.put("keys", KeyOverviewScreen.class);
		for (var entry : screens.entrySet()) {
			TestHost.idle();
			TestHost.run("/bidding " + entry.getKey());
			// The command only schedules the screen, so none is open until the next tick.
			assertEquals(null, TestHost.screen(), entry.getKey());
			TestHost.tick(1);
			assertInstanceOf(entry.getValue(), TestHost.screen(), entry.getKey());
		}
		TestHost.idle();
	}

	@Test
	void boardCommandsChangeAndSaveTheConfig() throws Exception {
		TestHost.idle();
		ModConfig cfg = ModConfig.get();
		// The originals are kept because `ModConfig` is shared and saved to disk; demo is not
		// restored because it is toggled twice below.
		boolean enabled = cfg.worldPanelEnabled, demo = cfg.worldPanelDemo;
		float scale = cfg.worldPanelScale;
		assertTrue(one("/bidding board here").startsWith("[Bidding] World board placed at "));
		assertTrue(cfg.worldPanelEnabled);
		assertEquals("[Bidding] World board off.", one("/bidding board toggle"));
		assertEquals("[Bidding] World board on.", one("/bidding board on"));
		assertEquals("[Bidding] World board off.", one("/bidding board off"));
		assertFalse(cfg.worldPanelEnabled);
		assertEquals("[Bidding] World board demo " + (demo ? "off." : "on."), one("/bidding board demo"));
		assertEquals("[Bidding] World board demo " + (demo ? "on." : "off."), one("/bidding board demo"));
		assertEquals("[Bidding] World board scale: 1.50x", one("/bidding board scale 1.5"));
		Path config = FabricLoader.getInstance().getConfigDir().resolve("bidding/config.json");
		// `/bidding board scale 1.5` writes the new scale straight to `config.json` without any
		// separate save call.
		assertTrue(Files.readString(config).contains("\"worldPanelScale\": 1.5"));
		// The argument's upper bound is 3.0, so the dispatcher rejects 5 with its own message
		// before the command runs.
		assertTrue(one("/bidding board scale 5").startsWith("Float must not be more than 3.0"));
		// Scrolling the board replies with no chat at all.
		assertEquals(List.of(), TestHost.run("/bidding board scroll 3"));
		cfg.worldPanelEnabled = enabled;
		cfg.worldPanelScale = scale;
		ModConfig.save();
	}

	@Test
	void diagnoseAndLogReport() {
		TestHost.idle();
		Minecraft mc = Minecraft.getInstance();
		List<String> chat = TestHost.run("/bidding diagnose");
		assertEquals("[Bidding] Diagnostics:", chat.get(0));
		assertEquals("[Bidding] Diagnostics copied to the clipboard.", chat.get(chat.size() - 1));
		// The diagnostics text is also put on the clipboard, and it includes the connected
		// server's name.
		assertTrue(mc.keyboardHandler.getClipboard().startsWith("Live Bidding "));
		assertTrue(mc.keyboardHandler.getClipboard().contains("Server: localhost"));

		Path log = FabricLoader.getInstance().getGameDir().resolve("logs/auctions.log");
		assertEquals("[Bidding] Auction log: " + log, one("/bidding log"));
	}

	@Test
	void bidCommandsDuringAnAuction() throws Exception {
		TestHost.idle();
		AuctionManager manager = AuctionManager.get();
		Minecraft mc = Minecraft.getInstance();
		TestHost.run("players Steve Alex");
		TestHost.run("hand diamond 3");
		assertEquals("[Bidding] No auction is running.", one("/bidding stop"));
		assertEquals("[Bidding] No auction is running.", one("/bidding advertise"));
		one("/bidding start 1000 100 60");
		// Sleeps past any remaining cooldown plus 10 ms, so the first advertise below is not
		// refused.
		if (manager.advertiseCooldownMs() > 0) Thread.sleep(manager.advertiseCooldownMs() + 10);
		// Advertising sends a message to the server connection instead of local chat, so the reply
		// list is empty and the text is read from the connection's sent messages.
		assertEquals(List.of(), TestHost.run("/bidding advertise"));
		List<String> sent = mc.getConnection().sent();
		assertTrue(sent.get(sent.size() - 1).startsWith("Auction: 3x Diamond | Min. bid $100"), sent.toString());
		// A second post straight after the first is blocked by the cooldown.
		assertEquals("[Bidding] Please wait a moment before posting again.", one("/bidding advertise"));

		// Name suggestions come from the players set above; they are sorted because their order is
		// not fixed.
		assertEquals(List.of("Alex", "Steve"), suggest("bidding add ").stream().sorted().toList());
		// The prefix "st" matches "Steve" regardless of case.
		assertEquals(List.of("Steve"), suggest("bidding add st"));
		assertEquals("[Bidding] Manual bid: Steve leads with $150.", one("/bidding add Steve 150"));
		// A payment below the minimum is still recorded, but it is reported without the lead.
		assertEquals("[Bidding] Manual bid: Alex paid $50 (below minimum).", one("/bidding add Alex 50"));
		assertEquals("[Bidding] Test payment: Alex leads with $300.", one("/bidding test Alex 300"));
		assertEquals(List.of("Alex", "Steve"), suggest("bidding remove ").stream().sorted().toList());
		assertEquals("[Bidding] Bob has no bids.", one("/bidding remove Bob"));
		// The reply gives the amount that was removed together with the bidder.
		assertEquals("[Bidding] Removed Steve ($150).", one("/bidding remove Steve"));

		assertEquals("[Bidding] +10 seconds added.", one("/bidding addtime 10"));
		// `addtime` accepts only integers of at least 1, and the dispatcher rejects 0 itself.
		assertTrue(one("/bidding addtime 0").startsWith("Integer must not be less than 1, found 0"));
		assertEquals("[Bidding] Auction restarted, bids cleared.", one("/bidding reset"));
		// Reset restarts the same auction with an empty ranking.
		assertTrue(manager.ranking().isEmpty());
		assertEquals("[Bidding] An auction is still running.", one("/bidding repeat"));
		assertEquals("[Bidding] An auction is still running.", one("/bidding new"));
		// Stopping prints several lines, and only the last one is fixed.
		assertEquals("[Bidding] Auction ended.", TestHost.run("/bidding stop").getLast());
		assertEquals("[Bidding] The time is already up.", one("/bidding addtime 5"));
		// Repeat works only after the auction has ended, and it restarts with the same items.
		assertEquals("[Bidding] Auction repeated: 3x Diamond", one("/bidding repeat"));
		TestHost.tick(1);
		assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
		assertEquals("[Bidding] Auction cancelled.", one("/bidding cancel"));
		assertEquals("[Bidding] There is no auction.", one("/bidding cancel"));
		assertEquals("[Bidding] There is no auction.", one("/bidding reset"));
		// The host state is cleared so later tests do not see a held item or online players.
		TestHost.run("hand empty");
		TestHost.run("players");
	}

	@Test
	void repeatSetupFillsASlotThatStartsAndPlaysAsPlaylist() throws Exception {
		TestHost.idle();
		AuctionManager manager = AuctionManager.get();
		int selected = manager.selectedSlotIndex();
		assertEquals("[Bidding] No playlist running.", one("/bidding playlist stop"));
		assertEquals("[Bidding] No playlist running.", one("/bidding playlist pause"));
		assertEquals("[Bidding] Nothing to skip.", one("/bidding playlist next"));
		TestHost.run("hand gold_ingot 5");
		one("/bidding start 500 50 60");
		TestHost.run("/bidding stop");
		TestHost.run("hand empty");
		// Copies the ended auction into a free slot and opens the setup screen on the next tick.
		String loaded = one("/bidding repeat setup");
		assertTrue(loaded.startsWith("[Bidding] Last auction loaded into slot "), loaded);
		// Strips every non-digit from the reply, so "…loaded into slot 4." gives 4; this only
		// works while the reply contains no other digits.
		int slot = Integer.parseInt(loaded.replaceAll("\\D", ""));
		TestHost.tick(1);
		assertInstanceOf(AuctionSetupScreen.class, TestHost.screen());
		Path slots = FabricLoader.getInstance().getConfigDir().resolve("bidding/slots.json");
		assertTrue(Files.readString(slots).contains("gold_ingot"));

		TestHost.idle();
		assertEquals("[Bidding] Slot " + slot + " started.", one("/bidding start slot " + slot));
		assertEquals(5, manager.auction().items().getFirst().amount());
		// The command's slot number is 1-based while the selected index is 0-based.
		assertEquals(slot - 1, manager.selectedSlotIndex());
		manager.cancel();

		TestHost.idle();
		List<String> chat = TestHost.run("/bidding playlist start " + slot);
		assertTrue(chat.getLast().startsWith("[Bidding] Playlist started: "), chat.toString());
		assertEquals(AuctionState.RUNNING, manager.state());
		assertEquals("[Bidding] Playlist paused.", one("/bidding playlist pause"));
		// Pause toggles, so a second pause resumes the playlist.
		assertEquals("[Bidding] Playlist resumed.", one("/bidding playlist pause"));
		assertEquals("[Bidding] Playlist stopped.", one("/bidding playlist stop"));
		manager.cancel();
		// Empties the slot that repeat setup filled and saves, so `slots.json` no longer holds the
		// gold ingots.
		clearSlot(slot - 1);
		manager.selectSlot(selected);
	}

	@Test
	void restoreRefusesWhileRunningAndDiscardsTheSnapshot() throws Exception {
		TestHost.idle();
		Path file = AuctionRestore.file();
		TestHost.run("hand diamond 1");
		one("/bidding start 100 10 60");
		TestHost.run("hand empty");
		TestHost.tick(1);
		// Polls for up to 100 × 20 ms = 2 s, because the snapshot file is written after the
		// command returns.
		for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(20);
		assertEquals("[Bidding] An auction is already running.", one("/bidding restore"));
		// Discarding removes the saved snapshot but leaves the running auction alone, which is
		// cancelled next.
		assertEquals("[Bidding] Saved auction discarded.", one("/bidding restore discard"));
		AuctionManager.get().cancel();
		// Waits up to 2 s for the snapshot to be removed after cancelling.
		for (int i = 0; i < 100 && Files.exists(file); i++) Thread.sleep(20);
		assertEquals("[Bidding] No saved auction.", one("/bidding restore"));
		// With no snapshot left, both restore and restore discard give the same reply.
		assertEquals("[Bidding] No saved auction.", one("/bidding restore discard"));
	}
}
