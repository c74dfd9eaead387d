/*
 * Runs the overlay's HTTP server on a loopback port and checks what it serves: the live auction as
 * JSON, the page and its assets, the server-sent event stream, and the refusal of bad requests. It
 * also checks the chat command that reports the server's status and toggles the summary. serve()
 * picks a free port and enables the overlay through config and applyConfig, as the settings switch
 * does. off() disables it after each test. Requests use a shared HTTP/1.1 client, or raw sockets
 * where the exact bytes and status line matter.
 */
package de.dormefen.bidding.obs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.auction.SessionSummary;
import de.dormefen.bidding.config.ModConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ObsOverlayServerTest {
	/**
	 * Pinned to HTTP/1.1 to match the status lines compared below; the 5 s connect timeout makes a
	 * server that is down fail fast instead of hanging.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(5)).build();
	private int port;

	/** Turns the overlay on, as the settings switch does, on a free loopback port. */
	private void serve() throws IOException {
		// Binding port 0 lets the system pick a free port. The socket is closed before the overlay
		// binds to that port, so the port is only very likely still free.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ModConfig.get().obsPort = port;
		ModConfig.get().obsOverlay = true;
		// applyConfig reads both fields set above, so it must run after them.
		ObsOverlayServer.applyConfig();
		assertEquals(ObsOverlayServer.Status.RUNNING, ObsOverlayServer.status());
	}

	@AfterEach
	void off() {
		ModConfig.get().obsOverlay = false;
		ObsOverlayServer.applyConfig();
		TestHost.idle();
	}

	private HttpResponse<String> get(String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private JsonObject state() throws Exception {
		return JsonParser.parseString(get("/state.json").body()).getAsJsonObject();
	}

	/** Sends raw request bytes and returns the status line. */
	private String raw(String request) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			// ISO-8859-1 turns each character into one byte, so the request is sent exactly as
			// written; only the status line is read back.
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
		}
	}

	/**
	 * In an event stream the payload follows the six-character "data: " prefix; other lines, such
	 * as blank separators, are skipped, and the end of the stream fails the test.
	 */
	private static String nextData(Iterator<String> lines) {
		while (lines.hasNext()) {
			String line = lines.next();
			if (line.startsWith("data: ")) return line.substring(6);
		}
		throw new AssertionError("stream ended");
	}

	@Test
	void overlayServesTheLiveAuctionAndPushesBids() throws Exception {
		TestHost.idle();
		serve();
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.run("msg Steve has sent you $150");
		TestHost.tick(1);

		JsonObject st = state();
		assertEquals("RUNNING", st.get("state").getAsString());
		assertEquals("Diamond", st.getAsJsonObject("item").get("name").getAsString());
		assertEquals(3, st.getAsJsonObject("item").get("count").getAsInt());
		assertEquals("Steve", st.getAsJsonObject("leader").get("name").getAsString());
		assertEquals("$150", st.getAsJsonObject("leader").get("amount").getAsString());
		assertEquals("Steve", st.getAsJsonArray("ranking").get(0).getAsJsonObject().get("name").getAsString());
		long remaining = st.get("remainingMs").getAsLong();
		// The auction was started with 60 s just before, so between 50 and 60 seconds remain.
		assertTrue(remaining > 50_000 && remaining <= 60_000, "remainingMs " + remaining);
		assertEquals(60_000, st.get("totalMs").getAsLong());

		// The page and what it loads.
		String page = get("/overlay").body();
		for (String needed : List.of("'/events'", "'/state.json'", "\"/extensions.js\""))
			assertTrue(page.contains(needed), needed);
		// The root path serves the same page as /overlay.
		assertEquals(page, get("/").body());
		HttpResponse<String> js = get("/extensions.js");
		assertEquals(200, js.statusCode());
		assertTrue(js.body().startsWith("window.biddingExtensions"));
		HttpResponse<String> art = get("/item.png");
		assertEquals(200, art.statusCode());
		assertEquals("image/png", art.headers().firstValue("Content-Type").orElseThrow());

		HttpResponse<Stream<String>> events = HTTP.send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + "/events")).build(), HttpResponse.BodyHandlers.ofLines());
		assertEquals(200, events.statusCode());
		assertEquals("text/event-stream; charset=utf-8", events.headers().firstValue("Content-Type").orElseThrow());
		Iterator<String> lines = events.body().iterator();
		// The first event carries the current state, with Steve, before any new bid.
		assertTrue(nextData(lines).contains("\"name\":\"Steve\""));
		TestHost.run("msg Alex has sent you $300");
		TestHost.tick(1);
		// Alex's bid pushes a new event with Alex leading and two bidders.
		JsonObject pushed = JsonParser.parseString(nextData(lines)).getAsJsonObject();
		assertEquals("Alex", pushed.getAsJsonObject("leader").get("name").getAsString());
		assertEquals(2, pushed.get("bidders").getAsInt());
		// Closing the body ends the stream on the client side.
		events.body().close();
	}

	@Test
	void refusesForeignHostsOtherMethodsBadLinesUnknownPathsAndTooManyStreams() throws Exception {
		TestHost.idle();
		serve();
		TestHost.run("hand diamond 1");
		TestHost.run("/bidding start 1000 100 60");
		TestHost.tick(1);
		// A Host header that is not local is refused with 403, even for a GET.
		assertEquals("HTTP/1.1 403 Forbidden", raw("GET /state.json HTTP/1.1\r\nHost: evil.example\r\n\r\n"));
		// A POST with a foreign host also gets 403, not 405, so the host check comes before the
		// method check.
		assertEquals("HTTP/1.1 403 Forbidden", raw("POST /state.json HTTP/1.1\r\nHost: attacker:" + port + "\r\n\r\n"));
		// An IPv6 loopback host with a port, and a query string on the path, are both accepted.
		assertEquals("HTTP/1.1 200 OK", raw("GET /state.json?t=1 HTTP/1.1\r\nHost: [::1]:" + port + "\r\n\r\n"));
		assertEquals("HTTP/1.1 405 Method Not Allowed",
				raw("POST /state.json HTTP/1.1\r\nHost: localhost\r\nContent-Length: 2\r\n\r\n{}"));
		// A request line that cannot be parsed gets 400.
		assertEquals("HTTP/1.1 400 Bad Request", raw("GARBAGE\r\n\r\n"));
		assertEquals(404, get("/nope").statusCode());

		List<Socket> streams = new ArrayList<>();
		try {
			// Opens the maximum number of event streams and waits up to 5 s for the server to
			// count each one before opening the next, so the limit is really reached.
			for (int i = 0; i < ObsOverlayServer.MAX_STREAMS; i++) {
				Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				s.setSoTimeout(5000);
				streams.add(s);
				OutputStream out = s.getOutputStream();
				out.write("GET /events HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				assertEquals("HTTP/1.1 200 OK", in.readLine());
				long until = System.currentTimeMillis() + 5000;
				while (ObsOverlayServer.streamCount() <= i && System.currentTimeMillis() < until) Thread.sleep(5);
			}
			// One stream more than the limit is refused with 503.
			assertEquals("HTTP/1.1 503 Service Unavailable", raw("GET /events HTTP/1.1\r\n\r\n"));
		} finally {
			for (Socket s : streams) s.close();
		}
	}

	@Test
	void obsCommandReportsStatusCopiesTheUrlAndShowsTheSummary() throws Exception {
		TestHost.idle();
		SessionSummary.get().showOnObs(System.currentTimeMillis(), 0);
		ModConfig.get().obsOverlay = false;
		assertEquals(List.of("[Bidding] OBS overlay is off (settings)."), TestHost.run("/bidding obs"));

		// The bound socket holds the port, so the overlay cannot open it and the command reports
		// the port.
		try (ServerSocket taken = new ServerSocket()) {
			taken.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ModConfig.get().obsPort = taken.getLocalPort();
			ModConfig.get().obsOverlay = true;
			assertEquals(List.of("[Bidding] OBS overlay could not open port " + taken.getLocalPort() + "."),
					TestHost.run("/bidding obs"));
		}
		ModConfig.get().obsOverlay = false;
		// After the overlay is turned off, the status reads "off" again rather than the earlier
		// port failure.
		assertEquals(List.of("[Bidding] OBS overlay is off (settings)."), TestHost.run("/bidding obs"), "a failed port is cleared");

		serve();
		String url = "http://127.0.0.1:" + port + "/overlay";
		assertEquals(List.of("[Bidding] OBS overlay running: " + url,
				"[Bidding] In OBS add a Browser source with this URL (copied)."), TestHost.run("/bidding obs"));
		// The command copies the overlay URL to the clipboard, and that URL answers with 200.
		assertEquals(url, Minecraft.getInstance().keyboardHandler.getClipboard());
		assertEquals(200, get(URI.create(url).getPath()).statusCode());

		assertEquals(List.of("[Bidding] Summary shown on OBS."), TestHost.run("/bidding summary obs"));
		// The tick lets the summary change reach the state the server hands out.
		TestHost.tick(1);
		assertEquals("Session summary", state().getAsJsonObject("summary").get("title").getAsString());
		assertEquals(List.of("[Bidding] Summary hidden on OBS."), TestHost.run("/bidding summary obs"));
		TestHost.tick(1);
		// After the second toggle the state no longer has a summary.
		assertTrue(!state().has("summary"));
	}
}
