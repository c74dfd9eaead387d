/*
 * Tests the playlist, which runs the non-consumed slots in order with a pause between rounds. Its
 * clock is replaced by an AtomicLong, so the pause is passed by advancing the time instead of
 * sleeping. The finally block stops the playlist, puts back the clock and the pause setting, and
 * empties the four slots that were filled.
 */
package de.dormefen.bidding.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.config.SlotStorage;
import de.dormefen.bidding.hud.HudAndBoardTest;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PlaylistTest {
	@Test
	void playsUnconsumedSlotsInTurnWithPauseNextAndStop() {
		TestHost.idle();
		AuctionManager manager = AuctionManager.get();
		AuctionPlaylist playlist = AuctionPlaylist.get();
		ModConfig cfg = ModConfig.get();
		int pause = cfg.playlistPauseSeconds;
		AtomicLong now = new AtomicLong(System.currentTimeMillis());
		try {
			// Empties all nine slots so that only the four filled below take part.
			for (int i = 0; i < 9; i++)
				for (int j = 0; j < AuctionSlot.MAX_ITEMS; j++)
					manager.slot(i).clearItem(j);
			var items = List.of(Items.DIAMOND, Items.GOLD_INGOT, Items.EMERALD, Items.IRON_INGOT);
			for (int i = 0; i < items.size(); i++)
				manager.slot(i).setItem(0, new ItemStack(items.get(i), i + 1), SlotStorage.currentRegistries());
			// Slots 0 to 3 hold 1 to 4 items; slot 1 is marked consumed, so the playlist has 3
			// auctions: slots 0, 2 and 3.
			manager.slot(1).markConsumed();
			cfg.playlistPauseSeconds = 30;
			playlist.clock = now::get;

			List<String> chat = TestHost.run("/bidding playlist start 1");
			assertEquals(List.of("[Bidding] Playlist auction 1/3: 1x Diamond",
					"[Bidding] Playlist started: 3 auctions, 00:30 pause."), chat);
			TestHost.run("/bidding stop");
			TestHost.tick(1);
			// 29 s is below the 30 s pause, so nothing starts yet; 2 s more makes 31 s, and the
			// next tick starts auction 2/3.
			now.addAndGet(29_000);
			TestHost.tick(1);
			assertEquals(AuctionState.FINISHED, manager.state(), "still pausing");
			now.addAndGet(2_000);
			assertEquals(List.of("[Bidding] Playlist auction 2/3: 3x Emerald"), TestHost.run("tick"));
			// Auction 2/3 is slot index 2, the emerald.
			assertEquals(2, manager.selectedSlotIndex());

			TestHost.run("/bidding cancel");
			TestHost.tick(1);
			assertTrue(HudAndBoardTest.show("hud").contains("Next up 3/3"), "next-up capsule");
			assertEquals(List.of("[Bidding] Playlist paused."), TestHost.run("/bidding playlist pause"));
			// A paused playlist starts nothing, even after 60 s.
			now.addAndGet(60_000);
			TestHost.tick(1);
			assertEquals(AuctionState.IDLE, manager.state(), "a paused playlist starts nothing");
			assertTrue(HudAndBoardTest.show("hud").contains("Paused"));
			// next starts the following auction at once, even while paused; with nothing left to
			// wait for, the second next has nothing to skip.
			assertEquals(List.of("[Bidding] Playlist auction 3/3: 4x Iron Ingot", "[Bidding] Wait skipped."),
					TestHost.run("/bidding playlist next"));
			assertEquals(List.of("[Bidding] Nothing to skip."), TestHost.run("/bidding playlist next"));
			assertEquals(List.of("[Bidding] Playlist stopped."), TestHost.run("/bidding playlist stop"));
			assertFalse(playlist.active());
			// Stopping the playlist leaves the current round running.
			assertEquals(AuctionState.RUNNING, manager.state(), "the current round keeps running");
		} finally {
			playlist.stop();
			playlist.clock = System::currentTimeMillis;
			cfg.playlistPauseSeconds = pause;
			TestHost.idle();
			for (int i = 0; i < 4; i++)
				manager.slot(i).clearItem(0);
		}
	}
}
