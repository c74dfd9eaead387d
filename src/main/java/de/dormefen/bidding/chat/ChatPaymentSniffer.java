package de.dormefen.bidding.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.util.NumberParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Gelernte Zahlungsformate pro Server: live aus dem Chat kalibriert oder als Vorlage gesetzt.
 * Gespeichert in {@code bidding/chat-formats.json} im Config-Ordner.
 *
 * <p>Jedes Format ist ein Regex mit den benannten Gruppen {@code player} und {@code amount},
 * genau wie die Vorlagen im {@code CalibrationScreen}. {@link #testLearnedPattern} liest beide
 * Arten gleich.</p>
 */
public final class ChatPaymentSniffer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Dieselben Flags wie die eingebauten Muster im {@link ChatPacketListener}. */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /** Spielername als Gruppe, in derselben Form wie in den Vorlagen. */
    private static final String PLAYER_GROUP = "(?<player>[.*]?[A-Za-z0-9_]{2,16})(?![A-Za-z0-9_])";
    /** Betrag mit optionalem Waehrungszeichen und Kuerzel (k/m/b/mio/mrd), lesbar fuer NumberParser. */
    private static final String AMOUNT = "(?:[$€]\\s?)?\\d[\\d.,]*(?:\\s?(?:mio|mrd|k|m|b)\\b)?(?:\\s?[$€])?";
    private static final String AMOUNT_GROUP = "(?<amount>" + AMOUNT + ")";

    /** Sucht Betraege in einer Beispielzeile; nie mitten in einem Wort wie "Steve500". */
    private static final Pattern AMOUNT_TOKEN = Pattern.compile("(?<![\\p{L}\\p{N}_])" + AMOUNT, FLAGS);
    /** Namensform eines Wortes in der Beispielzeile; mindestens ein Buchstabe oder Unterstrich. */
    private static final Pattern NAME_TOKEN =
            Pattern.compile("(?<![A-Za-z0-9_.*])[.*]?[A-Za-z0-9_]{3,16}(?![A-Za-z0-9_])");
    private static final Pattern HAS_LETTER = Pattern.compile("[A-Za-z_]");
    /** Zahlen im festen Text (Kontostand, Nummern) werden allgemein, damit das Muster wieder passt. */
    private static final Pattern LITERAL_NUMBER = Pattern.compile("\\d[\\d.,]*");
    private static final String ANY_NUMBER = "\\d[\\d.,]*";

    /** Platzhalter der lesbaren Form, wie in den Vorlagen ("<Spieler> hat dir <Betrag> gegeben."). */
    private static final String HUMAN_PLAYER = "<Spieler>";
    private static final String HUMAN_AMOUNT = "<Betrag>";

    /** Ein gespeichertes Format: der Regex und seine lesbare Form fuer die Anzeige. */
    public static final class ServerFormatEntry {
        public final String regex;
        public final String humanFormat;
        /** null, wenn sich der Regex nicht kompilieren laesst; dann erkennt der Eintrag nichts. */
        private final Pattern pattern;

        ServerFormatEntry(String regex, String humanFormat) {
            this.regex = regex;
            this.humanFormat = humanFormat;
            this.pattern = compile(regex);
        }
    }

    /** Meldet eine gelernte Zahlung an den Kalibrierungs-Bildschirm. */
    @FunctionalInterface
    public interface CalibrationCallback {
        void onCalibrated(String player, long amount, String format);
    }

    /** Server-Schluessel (wie {@link ChatPacketListener#serverKey()}) auf das Format. */
    private static final Map<String, ServerFormatEntry> FORMATS = new HashMap<>();

    /**
     * Read and set only under the synchronized methods that call ensureLoaded.
     */
    private static boolean loaded;

    private static volatile boolean calibrating;
    private static volatile CalibrationCallback callback;
    /** Der Server, fuer den beim Start der Kalibrierung gelernt wird. */
    private static volatile String calibrationServer;

    private ChatPaymentSniffer() {
    }

    /**
     * Der Schluessel, unter dem Formate gespeichert werden. Es ist derselbe, unter dem
     * {@link ChatPacketListener#detect} nachschlaegt; {@code mc} ist ohnehin die einzige Instanz.
     */
    public static String getServerAddress(Minecraft mc) {
        return ChatPacketListener.serverKey();
    }

    /** Das Format des Servers, oder null, wenn keines gespeichert ist. */
    public static synchronized ServerFormatEntry getServerPattern(String server) {
        ensureLoaded();
        return FORMATS.get(key(server));
    }

    /** Loescht das Format des Servers; danach gelten wieder nur die eingebauten Muster. */
    public static synchronized void resetServerPattern(String server) {
        ensureLoaded();
        if (FORMATS.remove(key(server)) != null) {
            save();
        }
    }

    /** Setzt ein Format mit den Gruppen {@code player} und {@code amount}. Ungueltige Regexe werden verworfen. */
    public static synchronized void setServerPreset(String server, String regex, String humanFormat) {
        ensureLoaded();
        ServerFormatEntry entry = new ServerFormatEntry(regex, humanFormat);
        if (entry.pattern == null) {
            return;
        }
        FORMATS.put(key(server), entry);
        save();
    }

    /** Die naechste erkannte Zahlungszeile im Chat wird zum Format dieses Servers. */
    public static void startCalibration(Minecraft mc) {
        calibrationServer = getServerAddress(mc);
        calibrating = true;
    }

    /** Beendet das Lauschen; der Callback wird ebenfalls vergessen. */
    public static void stopCalibration() {
        calibrating = false;
        callback = null;
    }

    public static boolean isCalibrating() {
        return calibrating;
    }

    public static void setCalibrationCallback(CalibrationCallback cb) {
        callback = cb;
    }

    /**
     * Lernt aus einer Chatzeile: findet Spieler und Betrag, macht den Rest der Zeile zu festem
     * Text und speichert das Muster. Liefert true, wenn die Zeile als Beispiel verbraucht wurde.
     */
    public static boolean tryCalibrate(String text, Minecraft mc) {
        if (!calibrating || text == null || text.isBlank()) {
            return false;
        }
        // An outgoing payment is never learned as the incoming format.
        if (ChatPacketListener.detectOutgoing(text) != null) {
            return false;
        }
        int[] spans = locate(text, mc);
        if (spans == null) {
            return false;
        }
        int playerStart = spans[0], playerEnd = spans[1], amountStart = spans[2], amountEnd = spans[3];
        String player = text.substring(playerStart, playerEnd);
        long amount = NumberParser.parseAmount(text.substring(amountStart, amountEnd));

        // The two fields in text order, with the fixed text before, between and after them.
        boolean playerFirst = playerStart < amountStart;
        int firstStart = playerFirst ? playerStart : amountStart;
        int firstEnd = playerFirst ? playerEnd : amountEnd;
        int secondStart = playerFirst ? amountStart : playerStart;
        int secondEnd = playerFirst ? amountEnd : playerEnd;
        String before = text.substring(0, firstStart);
        String between = text.substring(firstEnd, secondStart);
        String after = text.substring(secondEnd);

        String regex = literal(before) + (playerFirst ? PLAYER_GROUP : AMOUNT_GROUP)
                + literal(between) + (playerFirst ? AMOUNT_GROUP : PLAYER_GROUP) + literal(after);
        String human = before + (playerFirst ? HUMAN_PLAYER : HUMAN_AMOUNT)
                + between + (playerFirst ? HUMAN_AMOUNT : HUMAN_PLAYER) + after;

        // The learned pattern must read its own sample back to the same player and amount.
        ServerFormatEntry entry = new ServerFormatEntry(regex, human);
        ChatPacketListener.Detection check = read(entry, text);
        if (check == null || !check.player().equals(player) || check.amount() != amount) {
            return false;
        }

        String server = calibrationServer != null ? calibrationServer : getServerAddress(mc);
        synchronized (ChatPaymentSniffer.class) {
            ensureLoaded();
            FORMATS.put(key(server), entry);
            save();
        }
        CalibrationCallback cb = callback;
        stopCalibration();
        if (cb != null) {
            cb.onCalibrated(player, amount, human);
        }
        return true;
    }

    /**
     * Die Zahlung nach dem gespeicherten Format des Servers, oder null. Der Betrag ist in Cent,
     * wie bei den eingebauten Mustern.
     */
    static ChatPacketListener.Detection testLearnedPattern(String text, String serverKey) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        ServerFormatEntry entry = getServerPattern(serverKey);
        return entry == null ? null : read(entry, text);
    }

    private static ChatPacketListener.Detection read(ServerFormatEntry entry, String text) {
        if (entry.pattern == null) {
            return null;
        }
        try {
            Matcher m = entry.pattern.matcher(text);
            while (m.find()) {
                // Like the built-in patterns, text before the match must look like a server
                // prefix, so a player cannot pass the format off inside his own sentence.
                if (!ChatPacketListener.prefixOk(text.substring(0, m.start()))) continue;
                String player = m.group("player");
                String rawAmount = m.group("amount");
                if (player == null || rawAmount == null) continue;
                long amount = NumberParser.parseAmount(rawAmount);
                if (amount > 0 && !player.isBlank()) {
                    return new ChatPacketListener.Detection(player.strip(), amount);
                }
            }
        } catch (IllegalArgumentException e) {
            // The regex lacks the group player or amount.
            return null;
        }
        return null;
    }

    /**
     * Grenzen von Spieler und Betrag in der Zeile als {playerStart, playerEnd, amountStart,
     * amountEnd}, oder null. Zuerst die normale Erkennung; sonst ein Online-Spieler als Name und
     * der erste Betrag daneben.
     */
    private static int[] locate(String text, Minecraft mc) {
        String self = selfName(mc);
        ChatPacketListener.Detection known = ChatPacketListener.detect(text);
        if (known != null) {
            if (known.player().equalsIgnoreCase(self)) {
                return null;
            }
            Matcher name = Pattern.compile("(?<![A-Za-z0-9_.*])" + Pattern.quote(known.player())
                    + "(?![A-Za-z0-9_])").matcher(text);
            while (name.find()) {
                int[] amount = findAmount(text, name.start(), name.end(), known.amount());
                if (amount != null) {
                    return new int[]{name.start(), name.end(), amount[0], amount[1]};
                }
            }
            return null;
        }
        Matcher name = NAME_TOKEN.matcher(text);
        while (name.find()) {
            String candidate = name.group();
            if (!HAS_LETTER.matcher(candidate).find() || candidate.equalsIgnoreCase(self)
                    || !isOnlinePlayer(mc, candidate)) {
                continue;
            }
            int[] amount = findAmount(text, name.start(), name.end(), -1L);
            if (amount != null) {
                return new int[]{name.start(), name.end(), amount[0], amount[1]};
            }
        }
        return null;
    }

    /** Der erste Betrag ausserhalb des Namens; mit {@code wanted >= 0} nur einer mit genau diesem Wert. */
    private static int[] findAmount(String text, int nameStart, int nameEnd, long wanted) {
        Matcher m = AMOUNT_TOKEN.matcher(text);
        while (m.find()) {
            if (m.start() < nameEnd && m.end() > nameStart) continue;
            long value = NumberParser.parseAmount(m.group());
            if (value > 0 && (wanted < 0 || value == wanted)) {
                return new int[]{m.start(), m.end()};
            }
        }
        return null;
    }

    /** Fester Text als Regex: quotiert, nur Zahlen darin passen auf jede Zahl. */
    private static String literal(String part) {
        StringBuilder out = new StringBuilder();
        Matcher m = LITERAL_NUMBER.matcher(part);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) out.append(Pattern.quote(part.substring(last, m.start())));
            out.append(ANY_NUMBER);
            last = m.end();
        }
        if (last < part.length()) out.append(Pattern.quote(part.substring(last)));
        return out.toString();
    }

    private static boolean isOnlinePlayer(Minecraft mc, String name) {
        ClientPacketListener connection = mc != null ? mc.getConnection() : null;
        if (connection == null) return false;
        // Bedrock names may carry a leading '.' or '*'; both forms are looked up.
        String bare = (name.startsWith(".") || name.startsWith("*")) ? name.substring(1) : name;
        return connection.getPlayerInfoIgnoreCase(name) != null
                || connection.getPlayerInfoIgnoreCase(bare) != null;
    }

    private static String selfName(Minecraft mc) {
        return (mc != null && mc.player != null) ? mc.player.getName().getString() : "";
    }

    private static Pattern compile(String regex) {
        if (regex == null || regex.isBlank()) return null;
        try {
            return Pattern.compile(regex, FLAGS);
        } catch (PatternSyntaxException e) {
            BiddingModClient.LOGGER.warn("[Bidding] Ungültiges Zahlungsformat ignoriert: {}", regex, e);
            return null;
        }
    }

    /** Schluessel wie {@link ChatPacketListener#serverKey()}: getrimmt und klein, sonst "local". */
    private static String key(String server) {
        if (server == null || server.isBlank()) return "local";
        return server.trim().toLowerCase(Locale.ROOT);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("chat-formats.json");
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not tried again in this session.
        loaded = true;
        Path path = file();
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject servers = root.has("servers") ? root.getAsJsonObject("servers") : new JsonObject();
            for (Map.Entry<String, JsonElement> server : servers.entrySet()) {
                // Entries that are not objects or have no regex are skipped.
                if (!server.getValue().isJsonObject()) continue;
                JsonObject o = server.getValue().getAsJsonObject();
                if (!o.has("regex") || !o.get("regex").isJsonPrimitive()) continue;
                String human = o.has("humanFormat") && o.get("humanFormat").isJsonPrimitive()
                        ? o.get("humanFormat").getAsString() : null;
                ServerFormatEntry entry = new ServerFormatEntry(o.get("regex").getAsString(), human);
                if (entry.pattern != null) FORMATS.put(key(server.getKey()), entry);
            }
        } catch (Exception e) {
            BiddingModClient.LOGGER.warn("[Bidding] chat-formats.json konnte nicht gelesen werden.", e);
        }
    }

    /** Schreibt erst in eine tmp-Datei und verschiebt sie dann ueber die echte. */
    private static void save() {
        JsonObject servers = new JsonObject();
        for (Map.Entry<String, ServerFormatEntry> e : FORMATS.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("regex", e.getValue().regex);
            o.addProperty("humanFormat", e.getValue().humanFormat);
            servers.add(e.getKey(), o);
        }
        JsonObject root = new JsonObject();
        root.add("servers", servers);
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling("chat-formats.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            BiddingModClient.LOGGER.warn("[Bidding] chat-formats.json konnte nicht gespeichert werden.", e);
        }
    }
}
