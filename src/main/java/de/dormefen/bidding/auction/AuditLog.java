/*
 * Appends one timestamped line per auction event to logs/auctions.log under the game directory.
 * log builds the line on the caller's thread and hands the file I/O to a single background thread,
 * so lines are written in submission order. write rotates the file to a time-stamped name once it
 * grows past 10 MiB. shutdown stops new entries and waits briefly for queued ones, and money and
 * quote help callers format the details text.
 */
package de.dormefen.bidding.auction;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.util.NumberParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

public final class AuditLog {
    /**
     * The size is checked before each append, so the file can pass this limit by one line before
     * it is rotated.
     */
    private static final long MAX_SIZE_BYTES = 10L * 1024L * 1024L;
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());
    /**
     * A single thread keeps appends serialized. As a daemon it does not hold the JVM open, so
     * queued entries are lost at exit unless shutdown is called.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Bidding-AuditLog");
        thread.setDaemon(true);
        return thread;
    });

    private AuditLog() {
    }

    public static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("logs").resolve("auctions.log");
    }

    public static void log(String event, String details) {
        long now = System.currentTimeMillis();
        // The timestamp is taken here rather than in write, so it reflects when the event
        // happened. Line breaks in details become spaces, which keeps each event on one line.
        String line = "[" + TIMESTAMP.format(Instant.ofEpochMilli(now)) + "] "
                + pad(event) + " | "
                + (details == null ? "" : details.replace('\n', ' ').replace('\r', ' '))
                + System.lineSeparator();
        try {
            WRITER.execute(() -> write(line));
        } catch (RuntimeException exception) {
            BiddingModClient.LOGGER.warn("[Bidding] Audit-Log nicht verfügbar.", exception);
        }
    }

    /** Waits up to two seconds for pending entries to be written. */
    public static void shutdown() {
        WRITER.shutdown();
        try {
            if (!WRITER.awaitTermination(2, TimeUnit.SECONDS)) {
                BiddingModClient.LOGGER.warn("[Bidding] Audit-Log konnte nicht vollständig geschrieben werden.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public static String money(long cents) {
        return NumberParser.formatPlain(cents);
    }

    /** Quotes text, shortens it to 300 characters and replaces double quotes that would break the log format. */
    public static String quote(String raw) {
        if (raw == null) {
            return "\"\"";
        }
        // E.g. a 301-character text keeps its first 300 characters plus an ellipsis.
        String value = raw.length() > 300 ? raw.substring(0, 300) + "…" : raw;
        return "\"" + value.replace("\"", "'") + "\"";
    }

    private static void write(String line) {
        try {
            Path path = file();
            java.nio.file.Files.createDirectories(path.getParent());
            if (java.nio.file.Files.exists(path) && java.nio.file.Files.size(path) > MAX_SIZE_BYTES) {
                // The full file is renamed with a local-time stamp, and the append below then
                // starts a fresh file.
                Path rotated = path.resolveSibling("auctions-" + FILE_STAMP.format(Instant.now()) + ".log");
                java.nio.file.Files.move(path, rotated);
            }
            java.nio.file.Files.writeString(path, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException | LinkageError exception) {
            BiddingModClient.LOGGER.warn("[Bidding] auctions.log konnte nicht geschrieben werden.",
                    exception);
        }
    }

    /**
     * Pads to 14 characters so the separators line up. Longer names are kept whole, and null
     * becomes EVENT.
     */
    private static String pad(String event) {
        String value = event == null ? "EVENT" : event;
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() < 14) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
