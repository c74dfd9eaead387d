/*
 * Feeds server lines through the host's message events and checks which ones become bids, with
 * which payer and amount, and which are ignored. Amounts are compared in cents, so "$150" is
 * 15_000. pay() counts the history before and after each line and fails if a single line books
 * twice. It returns the newly booked transaction or null. setUp lists three online players and
 * puts one diamond in hand so start() can open an auction. tearDown restores the two config flags
 * that some tests change.
 */
package de.dormefen.bidding.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.auction.Transaction.Outcome;
import de.dormefen.bidding.config.ModConfig;

import java.util.List;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Server lines reach the detection through the receive-message events, as the game delivers them. */
class ChatDetectionTest {
	@BeforeEach
	void setUp() {
		TestHost.idle();
		// Resets state the listener keeps between lines, so results from earlier tests cannot
		// affect this one.
		ChatPacketListener.clear();
		TestHost.run("players Steve Alex Bob");
		TestHost.run("hand diamond 1");
	}

	@AfterEach
	void tearDown() {
		ModConfig.get().showPayMessages = true;
		ModConfig.get().scanActionBar = false;
		TestHost.idle();
	}

	private static void start() {
		// The setup screen that the command opens appears on the next tick; closing it leaves the
		// auction running with no screen in front.
		TestHost.run("/bidding start 1000 100 60 pot");
		TestHost.tick(1);
		TestHost.boot().setScreen(null);
	}

	/** Sends a server line through ALLOW_GAME and GAME; returns the bid it booked, or null. */
	private static Transaction pay(Component line, boolean overlay) {
		int before = AuctionManager.get().historySize();
		StandInHost.serverMessage(line, overlay);
		List<Transaction> history = AuctionManager.get().history();
		// A line passes through both events, so this catches a bid booked once per event instead
		// of once per line.
		assertTrue(history.size() <= before + 1, "booked twice: " + line.getString());
		// Relies on the newest transaction being at index 0 of the history.
		return history.size() > before ? history.get(0) : null;
	}

	private static Transaction pay(String line) {
		return pay(Component.literal(line), false);
	}

	private static void assertBid(String line, String player, long cents) {
		Transaction bid = pay(line);
		assertNotNull(bid, line);
		assertEquals(player, bid.player(), line);
		assertEquals(cents, bid.amount(), line);
	}

	@Test
	void builtInAndGenericFormatsInEnglishAndGermanMakeBids() {
		start();
		// "$150" is 150 dollars, which is 15_000 cents.
		assertBid("Steve has sent you $150", "Steve", 15_000);
		// The "k" suffix multiplies: 1.5k is 1,500 dollars, or 150_000 cents.
		assertBid("You received 1.5k from Alex", "Alex", 150_000);
		assertBid("[$] Steve paid you 75 coins", "Steve", 7_500);
		assertBid("Du hast 200 von Bob erhalten.", "Bob", 20_000);
		assertBid("Bob hat dir 300 überwiesen", "Bob", 30_000);
		assertBid("[Bank] +250 von Steve", "Steve", 25_000);
		// In this German line the dot is a thousands separator, so "5.000€" is 5,000, or 500_000
		// cents.
		assertBid("5.000€ wurden dir von Alex gutgeschrieben", "Alex", 500_000);
		// generic format, unknown to the built-in patterns (no "erhalten")
		assertBid("Du hast 250 von Alex.", "Alex", 25_000);
		// Alex's 5,000 is the largest of these bids, so Alex holds the lead.
		assertEquals("Alex", AuctionManager.get().leaderName());
	}

	@Test
	void aGuildWordBeforeAnOnlinePayerSwitchesToThePayer() {
		start();
		// The word before an online player's name is skipped and the bid goes to that player. With
		// "Nobody", who is not in the player list, no bid is booked.
		assertBid("You received 100 from Guild Steve", "Steve", 10_000);
		assertNull(pay("You received 100 from Guild Nobody"), "Nobody is offline");
	}

	@Test
	void chatWhispersOwnLinesOutgoingVanillaAndSpoofedNamesNeverBid() {
		start();
		// Player chat, prefixed chat, whispers, the mod's own prefix, an outgoing payment, an
		// unlisted payer and a line with trailing text must each book nothing.
		for (String line : List.of("<Steve> Alex has sent you $900", "[VIP] Bob: Alex has sent you $900",
				"Steve -> me: Alex has sent you $900", "Steve whispers to you: Alex has sent you $900",
				"[Bidding] Alex has sent you $900", "You paid $900 to Alex", "Dev has sent you $900",
				"Alex has sent you $900 to buy a rank"))
			assertNull(pay(line), line);
		// The stand-in has no vanilla translations, so the translated part reads as its key.
		assertNull(pay(Component.literal("Alex has sent you $900").append(Component.translatable("chat.type.text")), false));
		assertNull(pay(Component.literal("[Server] ").append(Component.literal("Alex has sent you $900")
				.withStyle(s -> s.withHoverEvent(new HoverEvent.ShowEntity("Alex")))), false));
		// No rejected line booked anything. The plain form of the same message, checked next, is
		// accepted, which shows each rejection came from the wrapper around it.
		assertEquals(0, AuctionManager.get().historySize());
		assertNotNull(pay("Alex has sent you $900"));
	}

	@Test
	void aPaymentOnActionBarAndChatWithin3sCountsOnce() {
		start();
		// The first line is an action-bar (overlay) line and is ignored while scanActionBar is
		// false.
		assertNull(pay(Component.literal("Steve has sent you $400"), true), "action bar is off by default");
		ModConfig.get().scanActionBar = true;
		assertNotNull(pay(Component.literal("Alex has sent you $400"), true));
		// The same payment arriving on chat right after the action-bar copy counts as a duplicate
		// and is dropped.
		assertNull(pay("Alex has sent you $400"), "same payment on the other channel");
		assertNotNull(pay("Alex has sent you $400"), "a second chat line is a second payment");
		// This auction was started with "pot", and Alex's two $400 payments add up to $800, which
		// is 80_000 cents.
		assertEquals(80_000, AuctionManager.get().leaderAmount());
	}

	@Test
	void belowMinimumLateAndNoAuction() {
		assertNull(pay("Steve has sent you $500"), "no auction");
		start();
		// A bid under the minimum is still recorded, with outcome BELOW_MINIMUM, so pay() returns
		// it instead of null.
		assertEquals(Outcome.BELOW_MINIMUM, pay("Steve has sent you $50").outcome());
		assertEquals(Outcome.LEAD, pay("Alex has sent you $150").outcome());
		// Bob's $120 is accepted but does not beat Alex's $150, so it is ACCEPTED rather than
		// LEAD.
		assertEquals(Outcome.ACCEPTED, pay("Bob has sent you $120").outcome());
		TestHost.run("/bidding stop");
		// After the auction stops, a payment is still recorded as LATE and does not change the
		// leader.
		assertEquals(Outcome.LATE, pay("Bob has sent you $900").outcome());
		assertEquals("Alex", AuctionManager.get().leaderName());
	}

	@Test
	void hiddenPayMessagesAreEvaluatedOnceAndOnlyRecognisedLinesHide() {
		ModConfig.get().showPayMessages = false;
		// With pay messages hidden, the line is still shown while no auction runs.
		assertEquals(List.of("Steve has sent you $500"), TestHost.run("msg Steve has sent you $500"), "no auction: shown");
		start();
		// During an auction the recognised payment is removed from chat and booked exactly once.
		assertEquals(List.of(), TestHost.run("msg Steve has sent you $500"));
		assertEquals(1, AuctionManager.get().historySize());
		// Lines that are not payments are never hidden.
		assertEquals(List.of("hello there"), TestHost.run("msg hello there"));
	}

	@Test
	void paymentsWhileARestoreIsPendingAreBuffered() {
		start();
		pay("Steve has sent you $150");
		StandInHost.disconnect();
		// Disconnecting with an auction running and joining again leaves a restore pending.
		StandInHost.join();
		TestHost.run("players Steve Alex Bob");
		try {
			assertNotNull(AuctionRestore.pending());
			// During the pending restore the line is shown and the payment is held, with a notice,
			// instead of being booked.
			assertEquals(List.of("Alex has sent you $300", "[Bidding] Payment saved for the restore: Alex paid $300."),
					TestHost.run("msg Alex has sent you $300"));
			assertEquals(1, AuctionRestore.buffered().size());
		} finally {
			// Discarding in finally clears the pending restore even if an assertion failed, so
			// later tests do not start with one.
			TestHost.run("/bidding restore discard");
		}
		assertNull(AuctionRestore.pending());
	}

	@Test
	void detectCommandAnalysesWithoutBooking() {
		start();
		// Detect only reports what it found: "$5k" reads as $5,000, and the history check at the
		// end confirms nothing was booked.
		assertEquals(List.of("[Bidding] Detected: Steve paid $5,000."), TestHost.run("/bidding detect Steve has sent you $5k"));
		assertEquals(List.of("[Bidding] This is player chat, not a payment."), TestHost.run("/bidding detect <Steve> Alex has sent you $9"));
		assertEquals(List.of("[Bidding] This is an outgoing payment, not a bid."), TestHost.run("/bidding detect You paid 100 to Bob"));
		assertEquals(List.of("[Bidding] No payment detected."), TestHost.run("/bidding detect hello world"));
		assertEquals(0, AuctionManager.get().historySize());
	}
}
