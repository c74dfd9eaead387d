package de.dormefen.bidding.auction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.util.NumberParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The last {@value #LIMIT} auction results as a JSON file in the config folder, with CSV export.
 */
public final class AuctionHistory {
	public static final int LIMIT = 100;

	/**
	 * One finished auction. {@code scale} is how many cents made up one displayed unit when the entry was
	 * written; {@link Entry#migrated()} converts to the current scale of 100, treating a scale of 0 or less
	 * as a factor of 100.
	 */
	public record Entry(
			long endedAtMs,
			String items,
			String winner,
			long amount,
			long pot,
			int payments,
			int bidders,
			String mode,
			String server,
			String reason,
			long scale,
			String icon) {
		/** An entry at the current scale, without icon. */
		public Entry(long endedAtMs, String items, String winner, long amount, long pot, int payments, int bidders,
				String mode, String server, String reason) {
			this(endedAtMs, items, winner, amount, pot, payments, bidders, mode, server, reason, 100L, null);
		}

		/** An entry at the current scale, with icon. */
		public Entry(long endedAtMs, String items, String winner, long amount, long pot, int payments, int bidders,
				String mode, String server, String reason, String icon) {
			this(endedAtMs, items, winner, amount, pot, payments, bidders, mode, server, reason, 100L, icon);
		}

		/** Normalizes to the current base scale (100 ¢ per unit). Saturates instead of overflowing. */
		Entry migrated() {
			if (scale == 100L) {
				return this;
			}
			// Scale 1 or 0 or less gives factor 100, scale 10 gives 10, and above 100 the integer
			// division yields 0, clamped to 1, so amounts stay as they are but are relabeled at
			// scale 100.
			long factor = scale <= 0L ? 100L : Math.max(1L, 100L / scale);
			return new Entry(
					endedAtMs, items, winner, times(amount, factor), times(pot, factor), payments, bidders, mode,
					server, reason, 100L, icon);
		}

		private static long times(long value, long factor) {
			// Saturates on the high side: 10^17 times 100 becomes Long.MAX_VALUE.
			return value > Long.MAX_VALUE / factor ? Long.MAX_VALUE : value * factor;
		}
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private static final Type LIST_TYPE = new TypeToken<List<Entry>>() {
	}.getType();

	private static final List<Entry> ENTRIES = new ArrayList<>();

	/**
	 * Read and set only under the synchronized public methods that call ensureLoaded.
	 */
	private static boolean loaded;

	private AuctionHistory() {
	}

	public static synchronized List<Entry> entries() {
		ensureLoaded();
		// A copy, so callers cannot change the stored history.
		return new ArrayList<>(ENTRIES);
	}

	public static synchronized void add(Entry entry) {
		ensureLoaded();
		// Newest first; once over LIMIT the oldest entries are dropped.
		ENTRIES.addFirst(entry);
		while (ENTRIES.size() > LIMIT) {
			ENTRIES.removeLast();
		}
		save();
	}

	/**
	 * Saves the empty list, so a later first load reads nothing back from the file.
	 */
	public static synchronized void clear() {
		ENTRIES.clear();
		save();
	}

	/** Where CSV exports land. */
	public static Path exportDir() {
		return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("exports");
	}

	/** Writes the loaded history as a spreadsheet-ready CSV file and returns its path. */
	public static synchronized Path exportCsv(boolean german) throws IOException {
		ensureLoaded();
		Files.createDirectories(exportDir());
		// Local time to the second; two exports in the same second share a name and the second
		// overwrites the first.
		String stamp = LocalDateTime.now()
				.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		Path file = exportDir().resolve("auktionen-" + stamp + ".csv");
		Files.writeString(file, toCsv(ENTRIES, german), StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Semicolon-separated CSV with a UTF-8 BOM so Excel opens € signs and umlauts correctly —
	 * in German output the comma is the decimal separator, hence ';' between columns.
	 */
	public static String toCsv(List<Entry> entries, boolean german) {
		// The BOM is the very first character, before the header row.
		StringBuilder sb = new StringBuilder("\uFEFF");
		sb.append(german
						? "Ende;Items;Gewinner;Gewinnergebot;Topf;Zahlungen;Bieter;Modus;Server;Ende durch"
						: "Ended;Items;Winner;Winning bid;Pot;Payments;Bidders;Mode;Server;Ended by")
				.append("\r\n");
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		for (Entry e : entries) {
			// Rendered in the system default time zone, so the same file exported elsewhere shows
			// other clock times.
			String when = LocalDateTime.ofInstant(
							Instant.ofEpochMilli(e.endedAtMs()), ZoneId.systemDefault())
					.format(format);
			sb.append(csv(when)).append(';')
					.append(csv(e.items())).append(';')
					.append(csv(e.winner() == null ? "" : e.winner())).append(';')
					.append(number(e.amount(), german)).append(';')
					.append(number(e.pot(), german)).append(';')
					.append(e.payments()).append(';')
					.append(e.bidders()).append(';')
					.append(csv(e.mode())).append(';')
					.append(csv(e.server())).append(';')
					.append(csv(e.reason())).append("\r\n");
		}
		return sb.toString();
	}

	private static String number(long cents, boolean german) {
		String plain = NumberParser.formatPlain(cents);
		// In German output every '.' in the formatted amount becomes ','.
		return german ? plain.replace('.', ',') : plain;
	}

	/** RFC 4180 quoting, plus neutralizing of spreadsheet formulas ('=cmd|' etc. in bidder names). */
	static String csv(String value) {
		// Line breaks become spaces so that each entry stays on one spreadsheet row; null becomes
		// empty.
		String text = value == null ? "" : value.replace("\r", " ").replace("\n", " ");
		// A leading = + - @ or tab gets an apostrophe: "-5" is written as "'-5".
		if (!text.isEmpty() && "=+-@\t".indexOf(text.charAt(0)) >= 0) {
			text = "'" + text;
		}
		// Always quoted, with inner quotes doubled: a"b becomes "a""b".
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("history.json");
	}

	private static void ensureLoaded() {
		if (loaded) {
			return;
		}
		// Set before reading, so a missing or unreadable file is not tried again in this session.
		loaded = true;
		try {
			Path file = file();
			if (!Files.isRegularFile(file)) {
				return;
			}
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				List<Entry> list = GSON.fromJson(reader, LIST_TYPE);
				// Gson bypasses compact constructors: skip null entries and entries without items.
				if (list != null) {
					// The limit counts only entries kept by the filter; stored order (newest
					// first) is preserved.
					list.stream()
							.filter(entry -> entry != null && entry.items() != null)
							.limit(LIMIT)
							// Normalize older entries to the current scale.
							.map(Entry::migrated)
							.forEach(ENTRIES::add);
				}
			}
		} catch (Exception | LinkageError e) {
			BiddingModClient.LOGGER.warn("[Bidding] history.json konnte nicht gelesen werden.", e);
			// The unreadable file is kept as history.json.broken, so the next save does not
			// destroy the old history.
			try {
				Files.move(file(), file().resolveSibling("history.json.broken"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	private static void save() {
		try {
			Path file = file();
			Files.createDirectories(file.getParent());
			// Written to a sibling temp file first, so a failed write leaves the previous
			// history.json in place.
			Path tmp = file.resolveSibling("history.json.tmp");
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				GSON.toJson(ENTRIES, LIST_TYPE, writer);
			}
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception | LinkageError e) {
			BiddingModClient.LOGGER.warn("[Bidding] history.json konnte nicht gespeichert werden.", e);
		}
	}
}
