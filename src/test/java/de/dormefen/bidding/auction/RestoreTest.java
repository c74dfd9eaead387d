/*
 * Tests how a running auction is suspended to a file on disconnect and restored later.
 * startBidAndLeave creates that state with one $150 bid from Steve. After rejoining, the restore
 * screen either resumes the round, ends it or discards it. Each test rejoins in finally if the
 * client is still offline, then idles.
 */
package de.dormefen.bidding.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.gui.AuctionLiveScreen;
import de.dormefen.bidding.gui.AuctionRestoreScreen;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.launch.StandInHost;

import org.junit.jupiter.api.Test;

class RestoreTest {
	/** Starts an auction with one bid and leaves the server: the auction is suspended into the file. */
	private static void startBidAndLeave() throws Exception {
		TestHost.idle();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.tick(1);
		TestHost.run("esc");
		TestHost.run("msg Steve has sent you $150");
		TestHost.run("hand empty");
		// Disconnecting writes the restore file with reason DISCONNECT and leaves the manager
		// IDLE.
		StandInHost.disconnect();
		assertTrue(Files.readString(AuctionRestore.file()).contains("\"reason\": \"DISCONNECT\""));
		assertEquals(AuctionState.IDLE, AuctionManager.get().state(), "suspended");
	}

	/** The restore file is deleted on the writer thread: the round is not offered again. */
	private static void awaitNoFile() throws InterruptedException {
		// Deleting the file happens off the tick thread, so this polls up to 50 times 20 ms.
		for (int i = 0; i < 50 && Files.exists(AuctionRestore.file()); i++)
			Thread.sleep(20);
		assertFalse(Files.exists(AuctionRestore.file()));
	}

	@Test
	void suspendedOnDisconnectOfferedOnJoinAndResumedWithBufferedPayments() throws Exception {
		startBidAndLeave();
		try {
			StandInHost.join();
			// A payment made while a restore is pending is buffered; the test checks only the
			// second chat line the message produces.
			assertEquals(List.of("[Bidding] Payment saved for the restore: Alex paid $300."),
					TestHost.run("msg Alex has sent you $300").subList(1, 2));
			TestHost.tick(1);
			assertNull(TestHost.screen(), "the prompt waits 2.5 s");
			// The restore prompt appears 2.5 s after joining, so the test sleeps 2.6 s and then
			// ticks.
			Thread.sleep(2_600);
			TestHost.tick(1);
			assertTrue(TestHost.screen() instanceof AuctionRestoreScreen);
			String card = TestHost.screenText();
			assertTrue(card.contains("Leader: Steve with $150") && card.contains("1 payments received meanwhile"), card);

			assertTrue(TestHost.run("click Resume").getFirst().startsWith("[Bidding] Auction resumed, "));
			assertTrue(TestHost.screen() instanceof AuctionLiveScreen);
			AuctionManager manager = AuctionManager.get();
			assertEquals(AuctionState.RUNNING, manager.state());
			// The buffered $300 from Alex beats Steve's $150; the pot of 45000 cents is $150 plus
			// $300.
			assertEquals("Alex", manager.leaderName());
			assertEquals(45_000L, manager.pot());
			assertNull(AuctionRestore.pending());
		} finally {
			if (TestHost.boot().getConnection() == null)
				StandInHost.join();
			TestHost.idle();
		}
	}

	@Test
	void restoreScreenEvaluatesOrDiscards() throws Exception {
		try {
			startBidAndLeave();
			StandInHost.join();
			// The restore screen can also be opened on demand with this command.
			TestHost.run("/bidding restore");
			TestHost.tick(1);
			assertTrue(TestHost.screen() instanceof AuctionRestoreScreen);
			// Finishing ends the round with the saved leader as winner and records it first in the
			// history.
			assertEquals(List.of("[Bidding] Steve wins with $150!"), TestHost.run("click Finish now"));
			assertEquals(AuctionState.FINISHED, AuctionManager.get().state());
			assertEquals("Steve", AuctionHistory.entries().getFirst().winner());
			awaitNoFile();

			startBidAndLeave();
			StandInHost.join();
			TestHost.run("/bidding restore");
			TestHost.tick(1);
			TestHost.run("click Discard");
			// The confirmation appears on the second Discard click; the first click's chat is not
			// checked.
			assertEquals(List.of("[Bidding] Saved auction discarded."), TestHost.run("click Discard"));
			assertNull(AuctionRestore.pending());
			awaitNoFile();
			// Once the file is gone, there is nothing left to restore.
			assertEquals(List.of("[Bidding] No saved auction."), TestHost.run("/bidding restore"));
		} finally {
			if (TestHost.boot().getConnection() == null)
				StandInHost.join();
			TestHost.idle();
		}
	}
}
