/*
 * Checks the two-press confirm on the live screen's Stop button against the auction state: an
 * armed press expires after its window, a press after expiry only arms again, and only a second
 * press inside the window ends the auction.
 */
package de.dormefen.bidding.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;

import java.util.List;

import org.junit.jupiter.api.Test;

class WidgetsTest {
	/** ModernButton's confirm: the first press arms (label "Sure?"), a second within 3 s runs; later ones re-arm. */
	@Test
	void confirmButtonNeedsASecondPressWithinTheWindow() throws Exception {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		ScreensTest.open("/bidding start 1000 100 60");
		AuctionManager manager = AuctionManager.get();
		try {
			ScreensTest.click("Stop");
			assertEquals(AuctionState.RUNNING, manager.state());
			assertTrue(TestHost.screenText().contains("Sure?"));
			// Sleeps just past the 3-second window so the armed state runs out.
			Thread.sleep(3_100);
			assertFalse(TestHost.screenText().contains("Sure?"), "disarmed by the clock");
			// This press only arms again, because the earlier arm has expired.
			ScreensTest.click("Stop");
			assertEquals(AuctionState.RUNNING, manager.state(), "an expired arm does not count");
			// The second press inside the window stops the auction; there were no bids, so it ends
			// without a winner.
			assertEquals(List.of("[Bidding] The auction ended without a winner."), ScreensTest.click("Stop"));
			assertEquals(AuctionState.FINISHED, manager.state());
		} finally {
			TestHost.idle();
		}
	}
}
