/*
 * Checks the chat-format learning flow from start to end. A line the detector rejects is taught
 * through the calibration screen, saved to the config store, and then recognised by a freshly
 * launched client that reads a copy of that store. A preset can also be applied and deleted, and
 * the detect command is used before and after to show its effect. setUp starts from an idle host
 * with two online players. tearDown stops any listening and resets the learned pattern for the
 * current server, so later tests see no leftover format.
 */
package de.dormefen.bidding.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.gui.CalibrationScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalibrationTest {
	/**
	 * Exact reply of "/bidding detect" when nothing is recognised; both tests compare against it
	 * before learning and again after deleting.
	 */
	private static final String NONE = "[Bidding] No payment detected.";

	@BeforeEach
	void setUp() {
		TestHost.idle();
		// Payers are matched against the listed players, so Steve and Alex must be present before
		// any sample arrives.
		TestHost.run("players Steve Alex");
	}

	@AfterEach
	void tearDown() {
		ChatPaymentSniffer.stopCalibration();
		// Learned patterns are kept per server key in a shared store, so without this reset a
		// format learned here would change detection in other tests.
		ChatPaymentSniffer.resetServerPattern(ChatPacketListener.serverKey());
		TestHost.idle();
	}

	/**
	 * File the learned formats are written to, under the loader's config directory; the first test
	 * copies it and the second reads it directly.
	 */
	private static Path store() {
		return FabricLoader.getInstance().getConfigDir().resolve("bidding/chat-formats.json");
	}

	private static void openCalibration() {
		TestHost.run("/bidding calibrate");
		// The command only queues the screen; it appears after one tick.
		TestHost.tick(1);
		assertTrue(TestHost.screen() instanceof CalibrationScreen);
	}

	@Test
	void calibrationLearnsAnUnknownFormatThatBidsAfterTheStoreIsReloaded() throws Exception {
		assertEquals(List.of(NONE), TestHost.run("/bidding detect Deposit of 500 by Steve"));
		openCalibration();
		TestHost.run("click Start learning");
		assertTrue(ChatPaymentSniffer.isCalibrating());
		TestHost.run("msg You paid 500 to Steve");
		assertTrue(ChatPaymentSniffer.isCalibrating(), "an outgoing payment is no sample");
		// The incoming line matches the shape being learned and ends calibration; the tick lets
		// the screen switch to the learned result.
		TestHost.run("msg Deposit of 500 by Steve");
		TestHost.tick(1);
		assertFalse(ChatPaymentSniffer.isCalibrating());
		String shown = TestHost.screenText();
		assertTrue(shown.contains("LEARNED PATTERN") && shown.contains("Format: Deposit of <Betrag> by <Spieler>")
				&& shown.contains("✔ Steve · $500"), shown);
		TestHost.run("esc");

		// A fresh client on a copy of the store: the learned format turns a line into a bid.
		Path gameDir = Files.createTempDirectory("bidding-calibration");
		// Recreates the config layout inside the temporary game directory, so the launched client
		// finds the copied store at the same relative path as store().
		Files.createDirectories(gameDir.resolve("config/bidding"));
		Files.copy(store(), gameDir.resolve("config/bidding/chat-formats.json"));
		// The launched client runs these input lines in order; "1,200" with a thousands separator
		// must read as $1,200, which the printed lead card shows for Alex.
		String printed = TestHost.launch(gameDir, "players Steve Alex", "hand diamond 1", "/bidding start 1000 100 60",
				"msg Deposit of 1,200 by Alex", "screen");
		assertTrue(printed.contains("NEW LEAD!\n  Alex\n  $1,200"), printed);
		TestHost.deleteTree(gameDir);
	}

	@Test
	void aPresetIsAppliedAndDeleted() throws Exception {
		openCalibration();
		// With no stored pattern the screen shows the preset section ("ZERO-CONFIG").
		assertTrue(TestHost.screenText().contains("ZERO-CONFIG"));
		assertEquals(List.of(NONE), TestHost.run("/bidding detect Received 40 from Steve for nothing"));
		TestHost.run("click English (received)");
		String shown = TestHost.screenText();
		assertTrue(shown.contains("LEARNED PATTERN") && shown.contains("Format: You have received <Betrag> from <Spieler>."), shown);
		assertTrue(Files.readString(store()).contains("You have received <Betrag> from <Spieler>."));
		// The same line that failed before now yields a $40 detection, so applying the preset
		// takes effect at once, without a reload.
		assertEquals(List.of("[Bidding] Detected: Steve paid $40."), TestHost.run("/bidding detect Received 40 from Steve for nothing"));

		TestHost.run("click Delete pattern");
		assertTrue(TestHost.screenText().contains("ZERO-CONFIG"));
		// Deleting also removes the pattern from the file on disk, not only from memory, and the
		// screen falls back to the preset section.
		assertFalse(Files.readString(store()).contains("humanFormat"));
		assertEquals(List.of(NONE), TestHost.run("/bidding detect Received 40 from Steve for nothing"));
	}
}
