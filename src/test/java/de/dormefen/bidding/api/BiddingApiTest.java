/*
 * Checks that each kind of BiddingApi registration takes effect in the running mod: payment
 * handlers, outgoing payment listeners, HUD overrides, menus, diagnostics, OBS sections and
 * summary sections. setUp idles the shared client and sets up two players and a held diamond.
 * tearDown removes the registrations and resets the config flags the tests change, and stops the
 * OBS server if a test turned it on. The OBS tests pick a free port, turn the overlay on and read
 * its JSON and script over HTTP.
 */
package de.dormefen.bidding.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.obs.ObsOverlayServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each registry reaches its consumer in the running mod. */
class BiddingApiTest {
	/**
	 * A bare screen whose only job is to show that a menu entry's factory was used to open it.
	 */
	private static final class AddonScreen extends Screen {
		AddonScreen() {
			super(Component.literal("Addon"));
		}
	}

	@BeforeEach
	void setUp() {
		TestHost.idle();
		TestHost.run("players Steve Alex");
		TestHost.run("hand diamond 1");
	}

	@AfterEach
	void tearDown() {
		// Removes this test's registrations so that the next test starts without them.
		BiddingApi.clearForTests();
		ModConfig config = ModConfig.get();
		config.ghostMode = false;
		config.worldPanelHideHud = true;
		// applyConfig runs only when the overlay was switched on, which stops the server a test
		// started.
		if (config.obsOverlay) {
			config.obsOverlay = false;
			ObsOverlayServer.applyConfig();
		}
		TestHost.idle();
	}

	/**
	 * Starts a round with the pot option, then closes the live screen that opens one tick later,
	 * so that later lines act outside any screen.
	 */
	private static void start() {
		TestHost.run("/bidding start 1000 100 60 pot");
		TestHost.tick(1);
		TestHost.boot().setScreen(null);
	}

	/** What a launcher line ("hud", "board") prints. */
	private static String printed(String line) {
		List<String> out = new ArrayList<>();
		Consumer<String> before = Minecraft.out;
		Minecraft.out = out::add;
		try {
			StandInHost.handle(line);
		} finally {
			Minecraft.out = before;
		}
		return String.join("\n", out);
	}

	@Test
	void paymentHandlersGetPaymentsOnlyWhileNoAuctionRuns() {
		List<String> seen = new ArrayList<>();
		// Returning null passes the payment on, so the second handler receives it; returning
		// HANDLED stops the chain, so the third never runs.
		BiddingApi.registerPaymentHandler((payer, cents, server, ms) -> null);
		BiddingApi.registerPaymentHandler((payer, cents, server, ms) -> {
			seen.add(payer + " " + cents + " " + server);
			return AuctionManager.PaymentResult.HANDLED;
		});
		BiddingApi.registerPaymentHandler((payer, cents, server, ms) -> {
			seen.add("later handler");
			return null;
		});
		TestHost.run("msg Steve has sent you $150");
		// $150 arrives as 15000 cents.
		assertEquals(List.of("Steve 15000 localhost"), seen);
		start();
		// While an auction runs, no handler is called: the payment becomes a bid and Alex leads.
		TestHost.run("msg Alex has sent you $200");
		assertEquals(1, seen.size());
		assertEquals("Alex", AuctionManager.get().leaderName());
	}

	@Test
	void outgoingPaymentsReachTheListenersAndNeverBid() {
		List<String> seen = new ArrayList<>();
		BiddingApi.registerOutgoingPaymentListener((recipient, cents) -> seen.add(recipient + " " + cents));
		start();
		TestHost.run("msg You paid $50 to Steve");
		// An English and a German outgoing message both reach the listener in cents; historySize
		// staying 0 shows that neither counted as a bid.
		TestHost.run("msg Du hast Alex 20 überwiesen");
		assertEquals(List.of("Steve 5000", "Alex 2000"), seen);
		assertEquals(0, AuctionManager.get().historySize());
	}

	@Test
	void hudHidesForAnOverrideOnlyWhenNoAuctionNeedsItAndWhileTheWorldBoardShows() {
		BiddingApi.registerHudOverride(() -> true);
		start();
		// The override returns true, but a running auction still draws its HUD.
		assertTrue(printed("hud").contains("Diamond"), "a running auction ignores the override");
		TestHost.run("/bidding board");
		try {
			assertTrue(printed("board").contains("Diamond"));
			// While the world board is shown and worldPanelHideHud is set, the HUD draws nothing.
			assertEquals("[hud] nothing drawn", printed("hud"));
			ModConfig.get().worldPanelHideHud = false;
			assertTrue(printed("hud").contains("Diamond"));
		} finally {
			TestHost.run("/bidding board off");
		}
		TestHost.run("/bidding stop");
		assertEquals(AuctionState.FINISHED, AuctionManager.get().state());
		// Nobody paid in this test, so the round ends without a winner and the override hides the
		// HUD; after clearForTests the finished board shows again.
		assertEquals("[hud] nothing drawn", printed("hud"), "finished without winner: the override hides the board");
		BiddingApi.clearForTests();
		assertTrue(printed("hud").contains("Diamond"));
	}

	@Test
	void menusShowInTheLiveHeaderAndTheFirstInTheModulesTab() {
		BiddingApi.registerMenu(new BiddingApi.MenuEntry("♣", Component.literal("Casino"),
				Component.literal("Play"), parent -> new AddonScreen()));
		BiddingApi.registerMenu(new BiddingApi.MenuEntry("♠", Component.literal("Second"),
				Component.literal("Other"), parent -> new AddonScreen()));
		TestHost.run("/bidding live");
		TestHost.tick(1);
		// The live header shows both registered menus; clicking ♣ opens that entry's screen.
		assertTrue(TestHost.screenText().contains("♠"));
		TestHost.run("click ♣");
		assertTrue(TestHost.screen() instanceof AddonScreen);

		TestHost.run("/bidding config");
		TestHost.tick(1);
		TestHost.run("click Modules");
		String shown = TestHost.screenText();
		// The modules tab lists only the first registered menu.
		assertFalse(shown.contains("Second"), shown);
		TestHost.run("click Casino");
		assertTrue(TestHost.screen() instanceof AddonScreen);
	}

	@Test
	void diagnosticsLinesJoinTheReport() {
		BiddingApi.registerDiagnostics(() -> "Casino addon 1.2");
		// A provider that throws produces an "Addon:" line with the exception text, and the rest
		// of the report still appears and is copied to the clipboard.
		BiddingApi.registerDiagnostics(() -> {
			throw new IllegalStateException("broken");
		});
		List<String> chat = TestHost.run("/bidding diagnose");
		assertTrue(chat.contains("[Bidding] Casino addon 1.2"), chat.toString());
		assertTrue(chat.contains("[Bidding] Addon: java.lang.IllegalStateException: broken"), chat.toString());
		assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().contains("Casino addon 1.2"));
	}

	private static int startObs() throws Exception {
		int port;
		// Binds port 0 to obtain a free port and closes the socket, so that the overlay server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ModConfig.get().obsPort = port;
		ModConfig.get().obsOverlay = true;
		assertTrue(TestHost.run("/bidding obs").get(0).startsWith("[Bidding] OBS overlay running"));
		return port;
	}

	private static String get(int port, String path) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	private static JsonObject state(int port) throws Exception {
		return JsonParser.parseString(get(port, "/state.json")).getAsJsonObject();
	}

	@Test
	void obsSectionsReachStateLabelsAndScriptsWithTheGhostFlag() throws Exception {
		// The provider receives the ghost flag; with ghostMode on it must write true into its
		// section.
		BiddingApi.registerObsSection(new BiddingApi.ObsSection("casino", (now, ghost) -> {
			JsonObject o = new JsonObject();
			o.addProperty("ghost", ghost);
			return o;
		}, "window.casino = 1;", List.of("casino_spins")));
		ModConfig.get().ghostMode = true;
		int port = startObs();
		TestHost.tick(5);
		JsonObject state = state(port);
		assertTrue(state.getAsJsonObject("casino").get("ghost").getAsBoolean(), state.toString());
		assertTrue(state.getAsJsonObject("labels").has("casino_spins"));
		// The section's script is served in /extensions.js, wrapped in its own function call.
		assertTrue(get(port, "/extensions.js").contains(";(() => {\nwindow.casino = 1;\n})();"));
	}

	@Test
	void anObsUpdateRequestPublishesAtOnce() throws Exception {
		// Counts how often the section is built, which shows when the overlay publishes.
		AtomicInteger builds = new AtomicInteger();
		BiddingApi.registerObsSection(new BiddingApi.ObsSection("counter", (now, ghost) -> {
			JsonObject o = new JsonObject();
			o.addProperty("n", builds.incrementAndGet());
			return o;
		}, "", List.of()));
		int port = startObs();
		TestHost.tick(1);
		int first = state(port).getAsJsonObject("counter").get("n").getAsInt();
		TestHost.tick(1);
		// Without a change or a request, the next tick does not rebuild the section.
		assertEquals(first, state(port).getAsJsonObject("counter").get("n").getAsInt(), "no change, no request");
		BiddingApi.requestObsUpdate();
		TestHost.tick(1);
		assertNotEquals(first, state(port).getAsJsonObject("counter").get("n").getAsInt());
	}

	@Test
	void summarySectionsReachTheSummaryScreenAndObsWithoutStreamerOnlyLines() throws Exception {
		// The second line is marked true: it is shown on the screen, but left out of the copied
		// text and of the OBS section.
		BiddingApi.registerSummarySection(() -> new BiddingApi.SummarySection(Component.literal("Casino"), List.of(
				new BiddingApi.SummaryLine(Component.literal("Spins"), "42", 0),
				new BiddingApi.SummaryLine(Component.literal("House edge"), "$900", 0, true))));
		// A provider that returns null adds no section.
		BiddingApi.registerSummarySection(() -> null);
		TestHost.run("/bidding summary");
		TestHost.tick(1);
		String shown = TestHost.screenText();
		assertTrue(shown.contains("Casino") && shown.contains("42") && shown.contains("$900"), shown);
		TestHost.run("click ⧉ Copy");
		String copied = Minecraft.getInstance().keyboardHandler.getClipboard();
		assertTrue(copied.contains("Casino: Spins 42") && !copied.contains("House edge"), copied);
		TestHost.boot().setScreen(null);

		int port = startObs();
		TestHost.run("/bidding summary obs");
		try {
			TestHost.tick(1);
			JsonObject section = state(port).getAsJsonObject("summary").getAsJsonArray("sections").get(0).getAsJsonObject();
			assertEquals("Casino", section.get("title").getAsString());
			assertEquals(1, section.getAsJsonArray("lines").size());
		} finally {
			// "summary obs" toggles, so running it again turns the OBS summary off.
			TestHost.run("/bidding summary obs");
		}
	}
}
