package de.dormefen.bidding.obs;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.config.ModConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * HTTP-Overlay für OBS – als Browserquelle einbinden ({@link #url()}). Eine Seite für alle
 * Versteigerungen ({@code overlay.html}), live per Server-Sent-Events: {@code /events} schiebt
 * jeden Snapshot ({@link #publishState}) sofort. Zusätzliche Blöcke kommen über
 * {@link BiddingApi#obsSections()}.
 *
 * <p><b>Sicherheit:</b> lauscht ausschließlich auf der Loopback-Adresse und antwortet nur auf
 * loopback-{@code Host}-Header. Ein geänderter {@code obs.port} startet den Server über
 * {@link #applyConfig()} neu. Höchstens {@link #MAX_STREAMS} {@code /events}-Verbindungen
 * gleichzeitig, jede mit einem eigenen Stream-Thread. {@link #stop()} schließt alle offenen
 * Streams.</p>
 */
public final class ObsOverlayServer {

	/** Maximale Länge der Request-Zeile. */
	private static final int MAX_REQUEST_LINE = 2048;
	/** Maximale Anzahl gelesener Header-Zeilen. */
	private static final int MAX_HEADERS = 64;
	/** Maximale ignorierte Anfrage-Bodylänge. */
	private static final long MAX_BODY = 64 * 1024;
	/** Höchstzahl gleichzeitig gehaltener {@code /events}-Verbindungen. */
	static final int MAX_STREAMS = 6;
	/** Spätestens nach dieser Zeit ohne neuen Snapshot wird ein {@code : ping} gesendet. */
	private static final long HEARTBEAT_MS = 10_000;

	public enum Status { OFF, RUNNING, FAILED }

	private static final Object STATE_LOCK = new Object();
	/**
	 * Copy-on-write, so stop() can iterate while stream threads remove themselves.
	 */
	private static final List<Socket> STREAMS = new CopyOnWriteArrayList<>();
	private static long stateVersion;
	private static int streamCounter;
	private static ServerSocket socket;
	private static ExecutorService workers;
	private static volatile Status status = Status.OFF;
	private static volatile String stateJson = "{\"state\":\"IDLE\"}";
	private static volatile byte[] itemPng;
	private static volatile byte[] nextPng;
	private static byte[] overlayHtml;

	private ObsOverlayServer() {}

	/** Startet, stoppt oder startet den Server um, je nach {@link ModConfig#obsOverlay}. */
	public static synchronized void applyConfig() {
		ModConfig config = ModConfig.get();
		boolean running = socket != null && !socket.isClosed();
		if (!config.obsOverlay) {
			// Also clears a FAILED status when nothing is open.
			stop();
			return;
		}
		// Same port and still open: the server keeps running and the existing streams stay
		// connected.
		if (running && socket.getLocalPort() == config.obsPort) return;
		stop();
		start(config.obsPort);
	}

	private static void start(int port) {
		try {
			ServerSocket server = new ServerSocket();
			try {
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
			} catch (IOException | RuntimeException e) {
				// A socket that could not be bound is closed, so a failed start leaks nothing.
				server.close();
				throw e;
			}
			socket = server;
			// Only two workers, since /events connections move to their own threads and short
			// requests finish quickly.
			workers = Executors.newFixedThreadPool(2, runnable -> {
				Thread thread = new Thread(runnable, "Bidding-OBS-Worker");
				thread.setDaemon(true);
				return thread;
			});
			Thread acceptor = new Thread(() -> acceptLoop(server), "Bidding-OBS");
			acceptor.setDaemon(true);
			acceptor.start();
			status = Status.RUNNING;
			BiddingModClient.LOGGER.info("[Bidding] OBS-Overlay läuft auf {}", url());
		} catch (IOException | RuntimeException e) {
			status = Status.FAILED;
			BiddingModClient.LOGGER.warn("[Bidding] OBS-Overlay konnte Port {} nicht öffnen.", port, e);
		}
	}

	public static synchronized void stop() {
		// Streams zuerst, ihre Threads warten sonst blockiert im wait().
		for (Socket stream : STREAMS) try { stream.close(); } catch (IOException ignored) {}
		STREAMS.clear();
		// Wakes stream threads blocked in wait() so they see their closed socket and exit instead
		// of sleeping out the heartbeat.
		synchronized (STATE_LOCK) { STATE_LOCK.notifyAll(); }
		if (socket != null) {
			try { socket.close(); } catch (IOException ignored) {}
			socket = null;
		}
		if (workers != null) {
			workers.shutdownNow();
			workers = null;
		}
		status = Status.OFF;
	}

	public static Status status() {
		return status;
	}

	public static boolean running() {
		return status == Status.RUNNING;
	}

	/** Die Browser-Quellen-URL fürs OBS-Overlay. */
	public static String url() {
		// Built from the configured port, not from the currently bound socket.
		return "http://127.0.0.1:" + ModConfig.get().obsPort + "/overlay";
	}

	/** Veröffentlicht einen neuen Snapshot-JSON-String und weckt alle offenen {@code /events}-Streams. */
	static void publishState(String json) {
		synchronized (STATE_LOCK) {
			stateJson = json;
			stateVersion++;
			STATE_LOCK.notifyAll();
		}
	}

	/** Anzahl der aktuell offenen {@code /events}-Verbindungen. */
	public static int streamCount() {
		return STREAMS.size();
	}

	/** Setzt das PNG für {@code /item.png}. */
	static void publishItem(byte[] png) {
		itemPng = png;
	}

	static void publishNext(byte[] png) {
		nextPng = png;
	}

	private static void acceptLoop(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				// Reads the field once into a local because stop() can null it concurrently; null
				// means shutdown, so the client is just closed.
				ExecutorService pool = workers;
				if (pool == null) {
					client.close();
					continue;
				}
				try {
					pool.execute(() -> handle(client));
				} catch (RejectedExecutionException e) {
					client.close();
				}
			} catch (SocketException ignored) {
				return; // Server wurde gestoppt
			} catch (IOException | RuntimeException e) {
				BiddingModClient.LOGGER.debug("[Bidding] OBS-Verbindung fehlgeschlagen.", e);
			}
		}
	}

	private static void handle(Socket client) {
		boolean handedOver = false; // /events behält den Socket nach dem Return
		try {
			// Keeps a slow client from holding one of the two workers indefinitely; startStream
			// resets it to 0 for /events.
			client.setSoTimeout(3000);
			InputStream in = client.getInputStream();
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			if (requestLine == null || requestLine.length() > MAX_REQUEST_LINE) return;
			String host = null;
			long contentLength = 0;
			for (int i = 0; i < MAX_HEADERS; i++) {
				String header = reader.readLine();
				if (header == null || header.isEmpty()) break;
				// The match is case-insensitive, and a repeated header overwrites the earlier
				// value.
				if (header.regionMatches(true, 0, "Host:", 0, 5)) {
					host = header.substring(5).trim();
				}
				if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
					contentLength = parseLength(header.substring(15));
				}
			}

			// Einen angekündigten Body (begrenzt) überspringen.
			long rest = Math.min(contentLength, MAX_BODY);
			// Skips at most MAX_BODY; for example, Content-Length 100000 skips only 65536 chars.
			while (rest > 0) {
				long skipped = reader.skip(rest);
				if (skipped <= 0) break; // Client hat weniger gesendet als deklariert
				rest -= skipped;
			}

			String[] parts = requestLine.split(" ");
			OutputStream out = client.getOutputStream();
			if (parts.length < 2) {
				respond(out, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			// The Host check runs before the method check, so a foreign Host gets 403 even for
			// other methods.
			if (!isLocalHost(host)) {
				respond(out, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			boolean head = "HEAD".equals(parts[0]);
			if (!"GET".equals(parts[0]) && !head) {
				respond(out, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			String path = parts[1];
			int query = path.indexOf('?');
			// For example, "/state.json?t=5" becomes "/state.json".
			if (query >= 0) path = path.substring(0, query);

			switch (path) {
				case "/", "/overlay", "/overlay.html" -> respond(out, 200, "text/html; charset=utf-8", overlayHtml(), head);
				case "/state.json" -> respond(out, 200, "application/json; charset=utf-8",
					stateJson.getBytes(StandardCharsets.UTF_8), head);
				case "/events" -> {
					// HEAD braucht keinen verwalteten Stream.
					if (head) {
						respond(out, 200, "text/event-stream; charset=utf-8", new byte[0], true);
					} else synchronized (STREAMS) {
						// Check and registration under one lock, so two workers cannot both pass
						// the limit.
						if (STREAMS.size() >= MAX_STREAMS || status != Status.RUNNING) {
							respond(out, 503, "text/plain", "Busy".getBytes(StandardCharsets.UTF_8), false);
						} else {
							// The socket now belongs to the stream thread, so the finally block
							// must not close it.
							startStream(client, out);
							handedOver = true;
						}
					}
				}
				case "/extensions.js" -> respond(out, 200, "application/javascript; charset=utf-8",
					extensionScripts(), head);
				case "/item.png", "/next.png" -> {
					byte[] png = "/next.png".equals(path) ? nextPng : itemPng;
					if (png == null) respond(out, 404, "text/plain", new byte[0], head);
					else respond(out, 200, "image/png", png, head);
				}
				default -> respond(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), head);
			}
		} catch (IOException | RuntimeException e) {
			// Nicht geloggt.
		} finally {
			if (!handedOver) {
				// Ausgabe zuerst halb schließen, dann den Socket schließen.
				try { if (!client.isClosed() && !client.isOutputShutdown()) client.shutdownOutput(); }
				catch (IOException ignored) {}
				try { client.close(); } catch (IOException ignored) {}
			}
		}
	}

	private static void startStream(Socket client, OutputStream out) throws IOException {
		client.setSoTimeout(0);
		client.setTcpNoDelay(true);
		String headers = "HTTP/1.1 200 OK\r\n"
			+ "Content-Type: text/event-stream; charset=utf-8\r\n"
			+ "Cache-Control: no-store\r\n"
			+ "X-Content-Type-Options: nosniff\r\n"
			+ "Connection: keep-alive\r\n\r\n"
			+ "retry: 1000\n\n";
		out.write(headers.getBytes(StandardCharsets.UTF_8));
		out.flush();
		// Registered only after the headers went out; if writing throws, the socket is never
		// listed and handle() closes it.
		STREAMS.add(client);
		Thread thread = new Thread(() -> streamLoop(client, out),
			"Bidding-OBS-Stream-" + ++streamCounter);
		thread.setDaemon(true);
		thread.start();
	}

	private static void streamLoop(Socket client, OutputStream out) {
		// Starts at -1 so the first pass sees a differing version and sends the current snapshot
		// at once, even before any publishState call.
		long sent = -1;
		try {
			while (!client.isClosed() && status == Status.RUNNING) {
				String json;
				long version;
				synchronized (STATE_LOCK) {
					// Wartet auf einen neuen Snapshot, höchstens bis zum Heartbeat.
					if (stateVersion == sent) STATE_LOCK.wait(HEARTBEAT_MS);
					json = stateJson;
					version = stateVersion;
				}
				if (version != sent) {
					// The JSON goes out as a single data line; a line break inside it would end
					// the field early.
					out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
					sent = version;
				} else {
					// A line starting with ':' is a comment that EventSource ignores; it only
					// keeps the connection alive.
					out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
				}
				out.flush();
			}
		} catch (IOException | RuntimeException ignored) {
			// Verbindung beendet.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Frees the slot counted against MAX_STREAMS.
			STREAMS.remove(client);
			try { client.close(); } catch (IOException ignored) {}
		}
	}

	private static long parseLength(String value) {
		// Negative values and non-numbers both yield 0, so nothing is skipped.
		try { return Math.max(0, Long.parseLong(value.trim())); }
		catch (NumberFormatException ignored) { return 0; }
	}

	/**
	 * Erlaubt einen fehlenden oder leeren Host sowie {@code 127.0.0.1}, {@code localhost} und
	 * {@code ::1}; ein Port wird ignoriert.
	 */
	static boolean isLocalHost(String host) {
		if (host == null || host.isEmpty()) return true;
		String name = host.toLowerCase(Locale.ROOT);
		// For example, "[::1]:8080" becomes "::1"; without a closing bracket the name stays
		// unchanged and is refused.
		if (name.startsWith("[")) {
			int end = name.indexOf(']');
			name = end > 0 ? name.substring(1, end) : name;
		} else {
			int colon = name.indexOf(':');
			// An unbracketed "::1" is cut down to an empty string here and is therefore refused.
			if (colon >= 0) name = name.substring(0, colon);
		}
		return name.equals("127.0.0.1") || name.equals("localhost") || name.equals("::1");
	}

	private static void respond(OutputStream out, int code, String type, byte[] body, boolean headOnly)
		throws IOException {
		String reason = switch (code) {
			case 200 -> "OK";
			case 400 -> "Bad Request";
			case 403 -> "Forbidden";
			case 405 -> "Method Not Allowed";
			case 503 -> "Service Unavailable";
			// Also covers 404 and any other code.
			default -> "Not Found";
		};
		String headers = "HTTP/1.1 " + code + " " + reason + "\r\n"
			+ "Content-Type: " + type + "\r\n"
			+ "Content-Length: " + body.length + "\r\n"
			+ "Cache-Control: no-store\r\n"
			+ "X-Content-Type-Options: nosniff\r\n"
			+ "Connection: close\r\n\r\n";
		out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
		// For HEAD, Content-Length still reports the full body length.
		if (!headOnly) out.write(body);
		out.flush();
	}

	/** Alle {@link BiddingApi#obsSections()} als ein JS - jeder Block in eigener Scope. */
	private static byte[] extensionScripts() {
		StringBuilder js = new StringBuilder("window.biddingExtensions = window.biddingExtensions || [];\n");
		for (BiddingApi.ObsSection section : BiddingApi.obsSections()) {
			// The leading ';' keeps a preceding script without a trailing semicolon from merging
			// with this block, and the IIFE keeps each section's top-level names local.
			js.append(";(() => {\n").append(section.script()).append("\n})();\n");
		}
		return js.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static synchronized byte[] overlayHtml() {
		// The fallback page is cached as well, so a missing resource is not retried until restart.
		if (overlayHtml == null) {
			try (InputStream in = ObsOverlayServer.class.getResourceAsStream(
				"/assets/bidding/obs/overlay.html")) {
				overlayHtml = in != null ? in.readAllBytes()
					: "<h1>overlay.html fehlt</h1>".getBytes(StandardCharsets.UTF_8);
			} catch (IOException e) {
				overlayHtml = "<h1>overlay.html nicht lesbar</h1>".getBytes(StandardCharsets.UTF_8);
			}
		}
		return overlayHtml;
	}
}
