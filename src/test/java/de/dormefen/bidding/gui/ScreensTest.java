/*
 * Opens each mod screen the way a player would, drives it with clicks, keys and typed text, and
 * checks the result on the auction manager, the config, the clipboard or files on disk. open()
 * runs the command, waits one tick and settles the screen. settle() re-reads the screen text for
 * 300 ms and fails on any untranslated key. widget() and click() find controls by a
 * case-insensitive part of their label. Tests that change shared config restore it in finally.
 * Each test ends with TestHost.idle(), so the next one starts with no auction running and no
 * screen open.
 */
package de.dormefen.bidding.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.auction.AuctionHistory;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionMode;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionSlot;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.chat.ChatPaymentSniffer;
import de.dormefen.bidding.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Each screen opened as the mod opens it, driven by clicks to the result of one of its actions. */
class ScreensTest {
	/** Runs the opening line, lets the next tick open the screen and lets its opening animation settle. */
	static String open(String line) {
		TestHost.run(line);
		// The command only queues the screen, which appears after one tick.
		TestHost.tick(1);
		return settle();
	}

	/** Renders frames for 300 ms, as the game does, so the opening animation (260 ms) has ended. */
	static String settle() {
		// The text is read again every 20 ms until the deadline, so the value returned comes from
		// after the animation; an interrupt is turned into a test failure.
		long end = System.currentTimeMillis() + 300;
		String text = TestHost.screenText();
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			text = TestHost.screenText();
		}
		// Any word starting "bidding." followed by lowercase letters or underscores and another
		// dot counts as a raw key; for example "bidding.live.title" in the text would fail the
		// test.
		assertFalse(text.matches("(?s).*\\bbidding\\.[a-z_]+\\..*"), "raw translation key in " + text);
		return text;
	}

	static AbstractWidget widget(String label) {
		// Only visible AbstractWidgets are searched, in children order, and the first whose label
		// contains the text wins; a short label such as "Stop" can therefore also match a longer
		// one like "Stop playlist".
		for (GuiEventListener child : TestHost.screen().children())
			if (child instanceof AbstractWidget w && w.visible
					&& w.getMessage().getString().toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT)))
				return w;
		throw new AssertionError("no widget " + label + " on " + TestHost.screen().getClass().getSimpleName());
	}

	/** Clicks the first visible widget whose label contains the text; returns the chat lines it produced. */
	static List<String> click(String label) {
		// The lookup runs first so a missing label fails with the screen's name instead of a
		// silent no-op click.
		widget(label);
		return TestHost.run("click " + label);
	}

	static void key(int glfwKey, int modifiers) {
		// Sends a key press with scancode 0 directly to the current screen; modifiers use the GLFW
		// flags, such as Control for Ctrl+A.
		TestHost.screen().keyPressed(new KeyEvent(glfwKey, 0, modifiers));
	}

	@Test
	void liveRankingCopiesAndRemovesBiddersAndTheWinnerCardDismisses() {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.run("msg Steve has sent you $150");
		TestHost.run("msg Alex has sent you $300");
		TestHost.tick(1);
		String text = settle();
		assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
		// Alex leads with $300, so the next allowed bid shown is $301.
		assertTrue(text.contains("Next bid: $301") && text.contains("Alex"), text);
		try {
			TestHost.run("clickat 300 110"); // ranking row 1
			assertEquals("Alex", TestHost.boot().keyboardHandler.getClipboard());
			// The first right-click only arms the removal, so both bidders remain and a prompt is
			// shown; the second right-click removes Steve.
			TestHost.run("clickat 300 127 1"); // row 2, right-click arms
			assertEquals(2, AuctionManager.get().bidderCount());
			assertTrue(TestHost.screenText().contains("Right-click again to remove Steve"));
			TestHost.run("clickat 300 127 1");
			assertEquals(1, AuctionManager.get().bidderCount());

			click("+30s");
			// Adding 30 s to a 60 s auction that just started leaves more than 80 s.
			assertTrue(AuctionManager.get().remainingSeconds() > 80);
			TestHost.run("/bidding stop");
			TestHost.tick(1);
			assertTrue(TestHost.screenText().contains("Click to dismiss"), "winner card");
			TestHost.run("esc");
			// With the winner card showing, Esc closes only the card and the live screen stays
			// open.
			assertInstanceOf(AuctionLiveScreen.class, TestHost.screen(), "Esc dismisses the card first");
			assertFalse(TestHost.screenText().contains("Click to dismiss"));
			click("New auction");
			assertInstanceOf(AuctionSetupScreen.class, TestHost.screen());
			// "New auction" returns the manager to IDLE and opens the setup screen.
			assertEquals(AuctionState.IDLE, AuctionManager.get().state());
		} finally {
			TestHost.idle();
		}
	}

	@Test
	void setupFillsASlotFromHandAndSearchSetsItsFieldsAndStarts() {
		TestHost.idle();
		AuctionManager manager = AuctionManager.get();
		manager.selectSlot(0);
		// Empties every item box of slot 0, so the screen reports the slot as empty and "Take from
		// hand" fills the first box.
		for (int i = 0; i < AuctionSlot.MAX_ITEMS; i++)
			manager.slot(0).clearItem(i);
		TestHost.run("hand diamond 3");
		try {
			assertTrue(open("/bidding settings").contains("Slot 1 is empty"));
			click("Take from hand");
			TestHost.run("clickat 60 80"); // item box 2
			TestHost.run("clickat 100 130"); // picker tab "Search"
			TestHost.run("type gold");
			assertTrue(TestHost.screenText().contains("Golden Apple"));
			TestHost.run("clickat 30 160"); // first result: Gold Ingot
			// The worth field is found by its placeholder; "5k" becomes 500_000 cents, as asserted
			// below.
			click("e.g. 1.5k");
			TestHost.run("type 5k");
			click("150k");
			// Ctrl+A selects the field's text so the typed "200" replaces it, giving a minimum bid
			// of 20_000 cents.
			key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
			TestHost.run("type 200");
			click("Pot");
			TestHost.run("clickat 290 62"); // right tab "Duration"
			click("2 minutes");

			click("Start");
			assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
			var auction = manager.auction();
			// Three diamonds from hand plus the searched Gold Ingot in box 2 make up the item
			// description.
			assertEquals("3x Diamond + 1x Gold Ingot", auction.describeItems());
			assertEquals(500_000L, auction.worth());
			assertEquals(20_000L, auction.minBid());
			// The "2 minutes" choice gives a duration of 120 seconds.
			assertEquals(120, auction.durationSeconds());
			assertEquals(AuctionMode.SINGLE_HIGHEST, auction.mode());
		} finally {
			TestHost.idle();
		}
	}

	@Test
	void modMenuOpensSettingsWhoseTabsToggleAndOpenSubScreens() {
		TestHost.idle();
		ModConfig c = ModConfig.get();
		// Original values are saved so the finally block can put them back and save the config.
		boolean ghost = c.ghostMode;
		String style = c.hudStyle;
		String size = c.menuSize;
		try {
			TestHost.run("modmenu");
			settle();
			assertInstanceOf(BiddingSettingsScreen.class, TestHost.screen());
			click("Ghost mode");
			assertEquals(!ghost, c.ghostMode);
			click("Sizes");
			// Set to XLARGE so that one click on "Menu size" wraps round to COMPACT.
			c.menuSize = "XLARGE";
			click("Menu size");
			assertEquals("COMPACT", c.menuSize);
			// COMPACT scales the 540-pixel panel by 0.85, and Math.round(459.0) gives a width of
			// 459.
			assertEquals(Math.round(540 * 0.85f), ((BiddingScreen) TestHost.screen()).pw, "the menu size scales the panel");
			click("HUD style");
			assertNotEquals(style, c.hudStyle);
			click("World board");
			assertInstanceOf(WorldBoardSettingsScreen.class, TestHost.screen());
			TestHost.run("esc");
			assertInstanceOf(BiddingSettingsScreen.class, TestHost.screen(), "Esc returns to the parent");
			click("Modules");
			click("Hotkeys");
			assertInstanceOf(KeyOverviewScreen.class, TestHost.screen());
		} finally {
			c.ghostMode = ghost;
			c.hudStyle = style;
			c.menuSize = size;
			ModConfig.save();
			TestHost.idle();
		}
	}

	@Test
	void worldBoardSettingsPlaceTheBoardAndToggleDemo() {
		TestHost.idle();
		ModConfig c = ModConfig.get();
		boolean enabled = c.worldPanelEnabled, demo = c.worldPanelDemo;
		double z = c.worldPanelZ;
		try {
			open("/bidding config");
			click("Sizes");
			click("World board");
			settle();
			// Z is cleared first so the check below proves that placing the board wrote a new
			// position.
			c.worldPanelZ = 0;
			click("Place here");
			assertTrue(c.worldPanelEnabled);
			assertNotEquals(0, c.worldPanelZ);
			assertTrue(TestHost.screenText().contains("Board placed."));
			click("Demo:");
			assertEquals(!demo, c.worldPanelDemo);
		} finally {
			c.worldPanelEnabled = enabled;
			c.worldPanelDemo = demo;
			c.worldPanelZ = z;
			ModConfig.save();
			TestHost.idle();
		}
	}

	@Test
	void hudEditorNudgesDragsScalesAndResets() {
		TestHost.idle();
		ModConfig c = ModConfig.get();
		try {
			open("/bidding hud");
			click("Reset");
			// After the reset, Shift+Down moves the HUD down so hudY ends above 0.01.
			key(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_MOD_SHIFT);
			assertTrue(c.hudY > 0.01f, "nudged down");
			click("Bigger");
			assertTrue(c.hudScale > 1f);
			var screen = TestHost.screen();
			// Presses on the HUD at x 240 and drags it by -220 to x 20; the test expects this to
			// put hudX exactly at 0.
			screen.mouseClicked(new MouseButtonEvent(240, 30, 0), false);
			screen.mouseDragged(new MouseButtonEvent(20, 30, 0), -220, 0);
			screen.mouseReleased(new MouseButtonEvent(20, 30, 0));
			assertEquals(0f, c.hudX, "dragged to the left edge");
			click("Reset");
			// Reset brings the position back to the centre (0.5) and the scale back to 1.
			assertEquals(0.5f, c.hudX);
			assertEquals(1f, c.hudScale);
		} finally {
			TestHost.idle();
		}
	}

	@Test
	void designAppliesAThemeAndAHexColourAndResets() {
		TestHost.idle();
		ModConfig c = ModConfig.get();
		// Default accent, read from a fresh Colors object, to compare against after the theme
		// change and after the reset.
		String accent = new ModConfig.Colors().accent;
		try {
			open("/bidding design");
			click("Ocean");
			assertNotEquals(accent, c.colors.accent);
			click("Accent 2");
			key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
			TestHost.run("type 112233");
			// Six typed hex digits are stored with an opaque "FF" alpha prefix and a leading "#".
			assertEquals("#FF112233", c.colors.accentSecondary);
			// Reset needs two presses, like the other confirm buttons.
			click("Reset");
			click("Reset");
			assertEquals(accent, c.colors.accent);
			assertTrue(TestHost.screenText().contains("#FFD946EF"));
		} finally {
			// Restores default colours whatever the test reached; refreshPalette makes the change
			// show up in the UI.
			c.colors = new ModConfig.Colors();
			c.refreshPalette();
			TestHost.idle();
		}
	}

	@Test
	void calibrationListensAndCancels() {
		TestHost.idle();
		try {
			// The screen shows the server the client is connected to.
			assertTrue(open("/bidding learn").contains("Server: localhost"));
			click("Start learning");
			assertTrue(ChatPaymentSniffer.isCalibrating());
			// While listening, the button reads "Waiting for a payment"; pressing it cancels
			// listening and brings back "Start learning".
			click("Waiting for a payment");
			assertFalse(ChatPaymentSniffer.isCalibrating());
			assertTrue(TestHost.screenText().contains("Start learning"));
		} finally {
			ChatPaymentSniffer.stopCalibration();
			TestHost.idle();
		}
	}

	@Test
	void historyExportsCsvAndClears() throws Exception {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.run("msg Steve has sent you $150");
		TestHost.run("/bidding stop");
		// Closes the winner screen so the history screen opens over the game.
		TestHost.run("esc");
		try {
			assertTrue(open("/bidding history").contains("Steve  3x Diamond"));
			click("Export");
			Path csv;
			try (Stream<Path> files = Files.list(AuctionHistory.exportDir())) {
				// Takes the file with the greatest name in the export directory as the export just
				// written.
				csv = files.max(Path::compareTo).orElseThrow();
			}
			assertTrue(Files.readString(csv).contains("Steve"));
			click("Clear history");
			// The first press only arms the clear, so the entries are still there.
			assertFalse(AuctionHistory.entries().isEmpty(), "confirm first");
			click("Clear history");
			assertTrue(AuctionHistory.entries().isEmpty());
			// With the history empty, Export is shown but disabled.
			assertFalse(widget("Export").active);
		} finally {
			TestHost.idle();
		}
	}

	@Test
	void restoreLaterKeepsTheSnapshotAndRemindsInChat() {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.tick(1);
		TestHost.run("esc");
		// Disconnecting while an auction runs leaves it interrupted; the join below creates the
		// pending restore the screen shows.
		StandInHost.disconnect();
		try {
			StandInHost.join();
			assertTrue(open("/bidding restore").contains("3x Diamond"));
			// "Later" closes the screen, keeps the snapshot and posts a chat reminder of the
			// restore command.
			assertEquals(List.of("[Bidding] An interrupted auction was found: /bidding restore"), click("Later"));
			assertNull(TestHost.screen());
			assertTrue(AuctionRestore.pending() != null);
		} finally {
			// Joins again if the test stopped while disconnected, then discards the snapshot so no
			// restore is left pending.
			if (TestHost.boot().getConnection() == null)
				StandInHost.join();
			AuctionRestore.discard();
			TestHost.idle();
		}
	}

	@Test
	void keyOverviewFreesAKeyAndResetsAll() {
		TestHost.idle();
		try {
			assertTrue(open("/bidding keys").contains("Open live view"));
			// The first "Free" button is expected to belong to the live-view key, which the
			// assertion checks.
			click("Free");
			assertTrue(BiddingModClient.liveKey.isUnbound());
			click("Reset all");
			assertTrue(BiddingModClient.liveKey.isUnbound(), "confirm first");
			click("Reset all");
			// After the second press the key is back at its default, and the binding is written to
			// options.txt as checked next.
			assertTrue(BiddingModClient.liveKey.isDefault());
			assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("options.txt"))
					.contains("key_key.bidding.live:key.keyboard.74"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			TestHost.idle();
		}
	}

	@Test
	void liveShowCyclesAnOptionAndStartsAndStopsThePlaylist() {
		TestHost.idle();
		ModConfig c = ModConfig.get();
		int snipe = c.snipeProtectSeconds;
		AuctionManager manager = AuctionManager.get();
		manager.selectSlot(0);
		TestHost.run("hand diamond 3");
		try {
			open("/bidding settings");
			click("Take from hand");
			// The "★" button opens the live-show screen for the filled slot.
			click("★");
			settle();
			assertInstanceOf(LiveShowScreen.class, TestHost.screen());
			click("Anti-snipe");
			assertNotEquals(snipe, c.snipeProtectSeconds);
			// Starting the playlist reports auction 1 in chat and switches to the live screen.
			assertTrue(click("Start playlist").getFirst().startsWith("[Bidding] Playlist auction 1/"));
			assertInstanceOf(AuctionLiveScreen.class, TestHost.screen());
			click("★");
			click("Stop playlist");
			// The first stop press only arms, so the playlist keeps running.
			assertTrue(AuctionPlaylist.get().active(), "confirm first");
			click("Stop playlist");
			assertFalse(AuctionPlaylist.get().active());
			click("Session summary");
			assertInstanceOf(SessionSummaryScreen.class, TestHost.screen());
			TestHost.run("esc");
			// Esc on the summary returns to the live-show screen it was opened from.
			assertInstanceOf(LiveShowScreen.class, TestHost.screen());
		} finally {
			// Stops the playlist even if the test failed part way, so no playlist auction carries
			// over.
			AuctionPlaylist.get().stop();
			c.snipeProtectSeconds = snipe;
			TestHost.idle();
		}
	}

	@Test
	void summaryCopiesTheRecap() {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.run("msg Steve has sent you $150");
		TestHost.run("/bidding stop");
		// Closes the winner screen so the summary opens over the game.
		TestHost.run("esc");
		try {
			assertTrue(open("/bidding summary").contains("Top supporters"));
			click("Copy");
			String recap = TestHost.boot().keyboardHandler.getClipboard();
			// The copied recap begins with the summary heading and includes the bidder.
			assertTrue(recap.startsWith("★ Session summary") && recap.contains("Steve"), recap);
		} finally {
			TestHost.idle();
		}
	}
}
