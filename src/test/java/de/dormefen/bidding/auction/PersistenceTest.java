/*
 * Tests persistence and export. The first test runs the launcher twice in separate JVMs on one
 * temporary game directory, and checks that history, a prepared slot and the HUD style come back,
 * and that an unparsable history file is moved aside. The second test ends a round in the shared
 * client, then reads the CSV export and the audit log.
 */
package de.dormefen.bidding.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PersistenceTest {
	/** Two launcher runs on one game directory: history, slots and config come back after the restart. */
	@Test
	void historySlotsAndConfigSurviveARestart() throws Exception {
		Path gameDir = Files.createTempDirectory("bidding-restart");
		// A history file that does not parse is kept aside, not overwritten by the next round.
		Path broken = gameDir.resolve("config/bidding/history.json");
		// Deliberately truncated JSON, so that loading the history fails.
		String old = "[{\"items\":\"1x Gold\",\"winner\":\"Old\"}, {";
		Files.createDirectories(broken.getParent());
		Files.writeString(broken, old);
		try {
			TestHost.launch(gameDir, "key hud_style", "hand diamond 3", "/bidding start 1000 100 60",
					"msg Steve has sent you $1500", "esc", "hand gold_ingot 5", "key prepare_hand", "esc",
					"/bidding stop");
			// The style reached by this second hud_style press depends on the style the first run
			// saved; "/bidding start" without arguments runs slot 1, which holds the gold from
			// prepare_hand.
			String second = TestHost.launch(gameDir, "/bidding history", "screen", "esc", "key hud_style", "/bidding start",
					"esc", "hud");
			assertTrue(second.contains("Steve  3x Diamond"), second);
			// The broken file is kept unchanged under a .broken name beside it.
			assertEquals(old, Files.readString(broken.resolveSibling("history.json.broken")));
			assertTrue(second.contains("[Bidding] HUD style: Tall"), second);
			assertTrue(second.contains("[Bidding] Slot 1 started.") && second.contains("Gold Ingot\n  ×5 · Min"), second);
		} finally {
			try (var files = Files.walk(gameDir)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	void historyExportsFormulaSafeCsvAndTheAuditLogRecordsTheRound() throws Exception {
		TestHost.idle();
		TestHost.run("hand diamond 2");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.run("hand empty");
		// A name starting with "-" must be quoted with a leading apostrophe in the CSV, so that
		// spreadsheets do not read it as a formula.
		TestHost.run("/bidding add -Steve 2000");
		TestHost.run("/bidding stop");
		String csv = Files.readString(AuctionHistory.exportCsv(false));
		// The export starts with a UTF-8 byte order mark and separates fields with semicolons.
		assertTrue(csv.startsWith("\uFEFFEnded;Items;Winner;Winning bid;Pot;"), csv);
		assertTrue(csv.contains(";\"2x Diamond\";\"'-Steve\";2000;2000;1;1;"), csv);

		String log = "";
		// The audit log is written asynchronously, so this polls up to 100 times 20 ms for the
		// END_MANUAL line.
		for (int i = 0; i < 100 && !log.contains("END_MANUAL"); i++) {
			Thread.sleep(20);
			log = Files.readString(AuditLog.file());
		}
		assertTrue(log.contains("PAYMENT        | player=-Steve | amount=2000 "), log);
		assertTrue(log.lines().anyMatch(l -> l.contains("END_MANUAL") && l.contains("leader=-Steve")), log);
		TestHost.idle();
	}
}
