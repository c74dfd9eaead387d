package de.dormefen.bidding.chat;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Liest Geld-Nachrichten des Servers mit und gibt erkannte Zahlungen an den
 * {@link AuctionManager} weiter.
 */
public final class ChatPacketListener {

    /**
     * UNICODE_CASE makes umlauts match case-insensitively. FROM_RANK turns case sensitivity back
     * on with (?-i:) so that rank tokens must be uppercase.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    // Spielername, optional mit Bedrock-Prefix ('.' oder '*').
    private static final String NAME = "(?<![A-Za-z0-9_.*])[.*]?[A-Za-z0-9_]{2,16}(?![A-Za-z0-9_])";
    // Betrag mit optionalem Waehrungssymbol, Kuerzel (k/m/b/mio/mrd) und Waehrungswort.
    private static final String AMOUNT =
            "(?:[$€]\\s?)?\\d[\\d.,]*(?:\\s?(?:mio|mrd|k|m|b)\\b)?(?:\\s?[$€])?"
                    + "(?:\\s(?:coins?|dollars?|taler|münzen|muenzen|euro)\\b)?";
    // Bis zu drei Rang-Bloecke vor dem Absender: Klammern, GROSSGESCHRIEBENE Tokens
    // oder Server-Glyphen. Der Absender ist immer der Name dahinter.
    private static final String FROM_RANK =
            "(?:(?:" + "\\[[^\\]]{1,24}\\]|\\([^)]{1,24}\\)"
                    + "|(?-i:[A-Z][A-Z0-9_]{1,15})(?=\\s)"
                    // Server-Prefix-Glyphen ohne Whitespace, Buchstaben, Ziffern, . _ * [ (
                    + "|[^\\sA-Za-z0-9_.*\\[(]{1,24})"
                    + "\\s*){0,3}";

    /**
     * Eingehende Zahlungen. Jedes Muster muss zusaetzlich {@link #prefixOk} und
     * {@link #tailOk} bestehen.
     */
    private static final List<Pattern> INCOMING = List.of(
            p("(?:\\byou(?:'ve|\\s+have)?\\s+)?(?<![A-Za-z])received\\s+(?<amount>" + AMOUNT + ")\\s+"
                    + "from\\s+" + FROM_RANK + "(?<player>" + NAME + ")"),
            p("(?<amount>" + AMOUNT + ")\\s+(?:has\\s+been\\s+|have\\s+been\\s+)?received\\s+from\\s+"
                    + FROM_RANK + "(?<player>" + NAME + ")"),
            p("(?:you\\s+(?:(?:have\\s+)?been|were|got)\\s+)?paid\\s+(?<amount>" + AMOUNT + ")\\s+by\\s+"
                    + FROM_RANK + "(?<player>" + NAME + ")"),
            p("(?<player>" + NAME + ")\\s+(?:has\\s+)?(?:sent|paid|given|gave|transferred)\\s+you\\s+"
                    + "(?<amount>" + AMOUNT + ")"),
            p("(?<player>" + NAME + ")\\s+(?:has\\s+)?(?:sent|paid|transferred)\\s+(?<amount>" + AMOUNT + ")\\s+to\\s+you"),
            // Deutsch.
            p("(?<player>" + NAME + ")\\s+hat\\s+dir\\s+(?<amount>" + AMOUNT + ")\\s+"
                    + "(?:gegeben|überwiesen|ueberwiesen|gesendet|geschickt|bezahlt|gezahlt|transferiert)"),
            p("du\\s+hast\\s+(?<amount>" + AMOUNT + ")\\s+von\\s+" + FROM_RANK + "(?<player>" + NAME + ")"
                    + "\\s+(?:erhalten|bekommen)"),
            p("du\\s+hast\\s+von\\s+" + FROM_RANK + "(?<player>" + NAME + ")\\s+"
                    + "(?<amount>" + AMOUNT + ")\\s+(?:erhalten|bekommen)"),
            p("(?<amount>" + AMOUNT + ")\\s+(?:wurden?\\s+(?:dir\\s+)?)?von\\s+"
                    + FROM_RANK + "(?<player>" + NAME + ")\\s+"
                    + "(?:erhalten|bekommen|überwiesen|gesendet|gutgeschrieben)"),
            p("(?:erhalten|bekommen)\\s*:?\\s*(?<amount>" + AMOUNT + ")\\s+von\\s+"
                    + FROM_RANK + "(?<player>" + NAME + ")"),
            p("\\+\\s?(?<amount>" + AMOUNT + ")\\s+(?:from|von)\\s+" + FROM_RANK + "(?<player>" + NAME + ")")
    );

    /**
     * Ausgehende Zahlungen: sie werden nur gemeldet und nie als Gebot gewertet.
     */
    private static final List<Pattern> OUTGOING_PAYMENTS = List.of(
            p("you\\s+(?:have\\s+)?(?:paid|sent|given|gave|transferred)\\s+(?<amount>" + AMOUNT + ")\\s+to\\s+(?<player>" + NAME + ")"),
            p("you\\s+(?:have\\s+)?(?:paid|sent|given|gave)\\s+(?<player>" + NAME + ")\\s+(?<amount>" + AMOUNT + ")"),
            p("(?<amount>" + AMOUNT + ")\\s+(?:has\\s+been\\s+)?(?:sent|paid|transferred)\\s+to\\s+(?<player>" + NAME + ")"),
            p("du\\s+hast\\s+(?<player>" + NAME + ")\\s+(?<amount>" + AMOUNT + ")\\s+(?:gegeben|überwiesen|ueberwiesen|gesendet|geschickt|gezahlt|bezahlt)"),
            p("du\\s+hast\\s+(?<amount>" + AMOUNT + ")\\s+an\\s+(?<player>" + NAME + ")\\s+(?:gegeben|überwiesen|ueberwiesen|gesendet|geschickt|gezahlt|bezahlt)"),
            p("(?<player>" + NAME + ")\\s+hat\\s+(?<amount>" + AMOUNT + ")\\s+(?:von\\s+dir\\s+)?(?:erhalten|bekommen)"),
            p("(?:erfolgreich|successfully)\\s+(?<amount>" + AMOUNT + ")\\s+(?:an|to)\\s+(?<player>" + NAME + ")\\s+(?:gesendet|überwiesen|sent|paid)?")
    );

    private ChatPacketListener() {
    }

    /**
     * Bausteine der generischen Formate: Betrag und Name stehen in zwei
     * unbenannten Gruppen und werden per {@link #assignRoles} zugeordnet.
     */
    private static final String SPEC_AMOUNT = "\\$?\\s?([0-9][0-9.,]*(?:\\s?(?:mio|mrd|[kmb])(?![a-z]))?)\\s?\\$?";
    private static final String SPEC_NAME =
            "((?<![A-Za-z0-9_.*])[.*]?[A-Za-z0-9_]{2,16}(?![A-Za-z0-9_]))";
    /**
     * The name must be followed by the end of the line, punctuation, or erhalten/bekommen. This
     * stops "from Steve and ..." from taking a partial sentence.
     */
    private static final String SPEC_END = "(?=\\s*(?:$|[.!,:;(\\[]|erhalten|bekommen))";

    /** Generische Formate als letzter Versuch nach den eingebauten Mustern. */
    private static final List<Pattern> SPEC_FORMATS = List.of(
            p("(?:du\\s+hast|you\\s+received)\\s+" + SPEC_AMOUNT + "\\s+(?:von|from)\\s+" + SPEC_NAME + SPEC_END),
            p(SPEC_NAME + "\\s+hat\\s+dir\\s+" + SPEC_AMOUNT + "\\s+(?:gegeben|überwiesen|ueberwiesen)"),
            p("(?:received|erhalten)\\s+" + SPEC_AMOUNT + "\\s+(?:from|von)\\s+" + SPEC_NAME + SPEC_END)
    );

    /** Ein Feld, das mit einer Ziffer (optional nach Waehrungssymbol) beginnt, kann ein Betrag sein. */
    private static final Pattern AMOUNT_START = Pattern.compile("^[$€]?\\s?\\d");

    /** Namensform eines Feldes; mindestens ein Buchstabe oder Unterstrich. */
    private static final Pattern NAME_SHAPE = Pattern.compile("[.*]?[A-Za-z0-9_]{3,16}");
    /**
     * A field made only of digits is never taken as a name.
     */
    private static final Pattern HAS_LETTER = Pattern.compile("[A-Za-z_]");

    /** Kennung eines Betrags: Symbol, Trennzeichen oder Kuerzel direkt am Ende. */
    private static final Pattern AMOUNT_MARKER =
            Pattern.compile("[$€.,]|\\d\\s?(?:k|m|b|mio|mrd)$", Pattern.CASE_INSENSITIVE);

    /** Wortanfang, der auch Umlaute und Ziffern beachtet. */
    private static final String WORD_START = "(?<![\\p{L}\\p{N}_])";

    /** Kennzeichen einer ausgehenden Zahlung; dann werden die eingehenden Muster uebersprungen. */
    private static final Pattern OUTGOING = p(
            WORD_START + "(?:you\\s+(?:have\\s+)?(?:paid|sent|gave|given|transferred)\\b"
                    + "|du\\s+hast\\b(?!.*\\b(?:erhalten|bekommen)\\b)"
                    + "|(?:sent|paid|transferred)\\s+to\\b(?!\\s+you)"
                    + "|(?:überwiesen|gesendet|gezahlt)\\s+an\\b)");

    /** Trenner zwischen Absender und Text im Spieler-Chat. */
    private static final Pattern CHAT_SEPARATOR =
            Pattern.compile("\\s(?:»|›|>>|->|→|\\|)\\s|:\\s");

    /** Prefix aus optionaler Glyphe und bis zu drei Rang-Bloecken, der als Server-Text gilt. */
    private static final Pattern PAYMENT_PREFIX = Pattern.compile(
            "^(?:[^\\p{L}\\p{N}\\s*<]{1,3}\\s*)?(?:(?:[A-Z][A-Z0-9_]{1,15}|\\[[^\\]]{1,24}\\]|\\([^)]{1,24}\\))\\s*){0,3}$");

    /** Zeichen, die in einem Prefix auf Spieler-Chat hindeuten. */
    private static final Pattern PREFIX_FORBIDDEN = Pattern.compile(
            "[»›<>→]|->|(?<![\\])])\\s*:(?:\\s|$)");

    /**
     * Longer prefixes are treated as chat text, unless they form a rank block.
     */
    private static final int PREFIX_MAX_LENGTH = 48;
    private static final int PREFIX_MAX_TOKENS = 4;

    /** Private Nachrichten ("Name -> me" oder "whispers to you"). */
    private static final Pattern WHISPER = p(
            "^\\[?(?:(?<![A-Za-z0-9_.*])[.*]?[A-Za-z0-9_]{2,16}(?![A-Za-z0-9_]))"
                    + "\\s*(?:->|→)\\s*(?:me|mir|dir|you)\\]?"
                    + "|\\b(?:whispers to you|flüstert dir)\\b");

    /** Naechster Wort-Block mit Namensform hinter dem gefundenen Namen. */
    private static final Pattern NEXT_NAME = Pattern.compile(
            "\\s+([.*]?[A-Za-z0-9_]{3,16})(?![A-Za-z0-9_])");

    /** Satzzeichen, die oft direkt am Namen kleben. */
    private static final Pattern NAME_TRIM = Pattern.compile("^[^A-Za-z0-9_]+|[^A-Za-z0-9_]+$");

    /** Woerter, die nie ein Absender sind. */
    private static final Set<String> NOT_A_PLAYER = Set.of(
            "the", "a", "an", "server", "console", "system", "bank", "admin", "you", "your", "du", "dir", "mir",
            "me", "von", "from", "money", "geld", "coins", "dollar", "euro", "konto", "account", "balance",
            "interest", "zinsen", "shop", "store", "market", "markt", "auction", "auktion", "auctionhouse", "ah",
            "job", "jobs", "quest", "quests", "vote", "voting", "daily", "reward", "rewards", "belohnung",
            "crate", "sell", "sold", "verkauf", "tax", "steuer", "refund", "lottery", "lotto", "casino",
            "kit", "event", "dein", "deinem", "deinen", "deiner", "einem", "einer");

    /** Uebersetzungs-Keys von Vanilla-Nachrichten: Tod, Join/Leave, Chat, Befehle, Fortschritte. */
    private static final List<String> VANILLA_KEYS = List.of(
            "death.", "multiplayer.player.", "chat.type.", "commands.",
            "advancements.", "chat.square_brackets");

    /**
     * Todes-, Join/Leave- und Fortschrittsmeldungen sind nie eine Zahlung.
     */
    private static final Pattern NOT_A_PAYMENT_PHRASE = p(
            "\\b(?:was\\s+(?:slain|killed|shot|blown\\s+up|squashed|squished|impaled|fireballed"
                    + "|pricked|stung|poked|struck|pummeled|frozen)"
                    + "|died|drowned|blew\\s+up|hit\\s+the\\s+ground|fell\\s+(?:from|off|out|into)"
                    + "|went\\s+up\\s+in\\s+flames|burned\\s+to\\s+death|walked\\s+into"
                    + "|tried\\s+to\\s+swim|froze\\s+to\\s+death|starved|suffocated|withered\\s+away"
                    + "|experienced\\s+kinetic|joined\\s+the\\s+game|left\\s+the\\s+game"
                    + "|has\\s+(?:made|completed|reached)\\s+the\\s+(?:advancement|challenge|goal)"
                    + "|wurde\\s+von|ist\\s+gestorben|ertrank|explodierte|verbrannte|erfror"
                    + "|verhungerte|erstickte"
                    + "|ist\\s+(?:in|aus|von)\\s+.{0,40}gefallen"
                    + "|hat\\s+das\\s+spiel\\s+(?:betreten|verlassen)"
                    + "|hat\\s+den\\s+fortschritt|hat\\s+die\\s+herausforderung)\\b");

    /** Wenn der Rest direkt mit einem Wort weiterschreibt ("100 points to buy ..."). */
    private static final Pattern TAIL_CONTINUES = Pattern.compile("^\\s+\\p{L}");

    /** Ein angehaengter Kontostand beendet die Zahlungsnachricht trotzdem. */
    private static final Pattern TAIL_BALANCE = p(
            "^\\s*[.!,;:|•-]*\\s*[(\\[]?\\s*(?:new\\s+|neuer\\s+)?(?:balance|kontostand|guthaben|konto)\\b");

    /** Gleicher Actionbar-Text innerhalb dieses Fensters wird nur einmal ausgewertet. */
    private static final long ACTIONBAR_DEDUPE_MS = 2500;

    /**
     * Zeitfenster, in dem dasselbe (Spieler, Betrag) aus unterschiedlichem Kanal
     * (Actionbar/Chat) nur einmal zaehlt.
     */
    private static final long CROSS_CHANNEL_MS = 3000;

    /**
     * The player name is stored lower-cased. overlay records the channel the payment came from.
     */
    private record Recent(String player, long amount, long timeMs, boolean overlay) {
    }

    /**
     * This lock guards RECENT and the last action bar fields. The allow-phase flag is per thread
     * and needs no lock.
     */
    private static final Object STATE_LOCK = new Object();
    private static final Deque<Recent> RECENT = new ArrayDeque<>();
    private static final ThreadLocal<Boolean> EVALUATED_IN_ALLOW_PHASE =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static String lastActionBarText = "";
    private static long lastActionBarMs;

    record Detection(String player, long amount) {
    }

    public static void register() {
        // The allow phase runs before the game phase for the same message. When pay messages are
        // hidden, detection happens here so that a recognized payment can be hidden, and the
        // thread-local flag stops the game phase from counting it a second time.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            boolean evaluateNow = !ModConfig.get().showPayMessages;
            EVALUATED_IN_ALLOW_PHASE.set(evaluateNow);
            if (!evaluateNow) {
                return true;
            }
            // Returning false hides the line from chat, so only recognized payments disappear.
            // Unrecognized text still shows.
            return !process(message, overlay).recognized();
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // The flag is reset after one use. Because the allow phase sets it again for every
            // message, a value left over from a hidden message is overwritten before anything
            // reads it.
            if (Boolean.TRUE.equals(EVALUATED_IN_ALLOW_PHASE.get())) {
                EVALUATED_IN_ALLOW_PHASE.set(Boolean.FALSE);
                return;
            }
            process(message, overlay);
        });
    }

    /**
     * Wertet eine empfangene Nachricht aus und reicht eine erkannte Zahlung weiter.
     */
    static AuctionManager.PaymentResult process(Component message, boolean overlay) {
        try {
            if (message == null) return AuctionManager.PaymentResult.INVALID;
            String text = ChatSafety.normalizeIncoming(message.getString());
            // Leere, ueberlange und eigene Statusmeldungen ("[Bidding] ...") nie auswerten.
            if (text.isEmpty() || text.length() > 512 || text.startsWith("[Bidding]")) {
                return AuctionManager.PaymentResult.INVALID;
            }
            long now = System.currentTimeMillis();

            if (overlay) {
                if (!ModConfig.get().scanActionBar) return AuctionManager.PaymentResult.INVALID;
                synchronized (STATE_LOCK) {
                    // Servers often resend the same action bar text to keep it visible. The
                    // timestamp moves forward on every repeat, so a bar resent every 2000 ms is
                    // evaluated only once until it pauses for at least 2500 ms.
                    boolean refresh = text.equals(lastActionBarText)
                            && now - lastActionBarMs < ACTIONBAR_DEDUPE_MS;
                    lastActionBarText = text;
                    lastActionBarMs = now;
                    if (refresh) return AuctionManager.PaymentResult.INVALID;
                }
            }

            // Player chat is rejected before any pattern runs. Otherwise a player could type a
            // fake payment line.
            if (looksLikePlayerChat(text)) return AuctionManager.PaymentResult.INVALID;

            // Vanilla-Nachrichten und Geld in einem Namen mit Hover sind keine Zahlung.
            if (isVanillaMessage(message) || paymentInsideName(message)) {
                return AuctionManager.PaymentResult.INVALID;
            }

            // Calibration consumes the line before normal detection, so a sample message is never
            // also booked as a bid.
            if (ChatPaymentSniffer.isCalibrating()
                    && ChatPaymentSniffer.tryCalibrate(text, Minecraft.getInstance())) {
                return AuctionManager.PaymentResult.ACCEPTED;
            }

            // Ausgehende Zahlungen werden nur gemeldet, nie als Gebot gewertet.
            Detection outgoing = detectOutgoing(text);
            if (outgoing != null) {
                BiddingApi.notifyOutgoingPayment(outgoing.player(), outgoing.amount());
                return AuctionManager.PaymentResult.INVALID;
            }

            // Outgoing detection must run first. Otherwise a line such as "you paid 100 to Bob"
            // could reach the incoming patterns.
            Detection detection = detect(text);
            // Eine Zahlung von uns selbst ist kein Gebot.
            if (detection != null && !detection.player().equalsIgnoreCase(selfName())) {
                return submit(detection, text, overlay, now);
            }
            return AuctionManager.PaymentResult.INVALID;
        } catch (RuntimeException e) {
            return AuctionManager.PaymentResult.INVALID;
        }
    }

    /** Filtert Kanal-Duplikate und leitet die Zahlung an Restore, Addons oder die Auktion weiter. */
    private static AuctionManager.PaymentResult submit(Detection detection, String raw,
                                                       boolean overlay, long now) {
        String player = detection.player();
        long amount = detection.amount();
        // A payment can show up in both the chat and the action bar. Only a match from the other
        // channel within 3000 ms counts as a duplicate, so two identical chat lines still count as
        // two payments.
        if (isCrossChannelDuplicate(player, amount, now, overlay)) {
            AuditLog.log("DUPLICATE_IGNORED", "player=" + player
                    + " | amount=" + AuditLog.money(amount)
                    + " | channel=" + (overlay ? "actionbar" : "chat")
                    + " | msg=" + AuditLog.quote(raw));
            return AuctionManager.PaymentResult.DUPLICATE;
        }

        AuctionManager manager = AuctionManager.get();
        AuctionManager.PaymentResult result = null;
        // While a restore is pending and no auction is running, payments are buffered instead of
        // being bid. A refused buffer makes the payment invalid and stops here.
        if (manager.state() != AuctionState.RUNNING && AuctionRestore.pending() != null) {
            if (!AuctionRestore.buffer(player, amount, raw, now)) {
                return AuctionManager.PaymentResult.INVALID;
            }
            ChatSafety.info("bidding.restore.buffered", player, Money.format(amount));
            result = AuctionManager.PaymentResult.ACCEPTED;
        } else if (manager.state() != AuctionState.RUNNING) {
            // Without a running auction, addons get the payment first. A null result from them
            // still falls through to processBid.
            result = handOver(player, amount, raw, now);
        }
        if (result == null) {
            result = manager.processBid(player, amount, raw, now, Transaction.Check.NONE);
        }
        // Only recognized payments are remembered for duplicate checks. The list keeps at most 32
        // entries, with the oldest dropped first.
        if (result.recognized()) {
            synchronized (STATE_LOCK) {
                RECENT.addLast(new Recent(player.toLowerCase(Locale.ROOT), amount, now, overlay));
                while (RECENT.size() > 32) RECENT.removeFirst();
            }
        }
        return result;
    }

    /**
     * Ohne laufende Auktion duerfen Addons die Zahlung uebernehmen; der erste
     * Handler mit Ergebnis gewinnt.
     */
    private static AuctionManager.PaymentResult handOver(String player, long amount, String raw, long now) {
        for (BiddingApi.PaymentHandler handler : BiddingApi.paymentHandlers()) {
            try {
                AuctionManager.PaymentResult result = handler.handle(player, amount, serverKey(), now);
                // A null result means this handler declined. An exception is logged and the next
                // handler is tried, so one broken addon cannot block the others.
                if (result != null) return result;
            } catch (RuntimeException e) {
                BiddingModClient.LOGGER.error("[Bidding] Addon konnte eine Zahlung nicht verarbeiten.", e);
            }
        }
        return null;
    }

    private static boolean isCrossChannelDuplicate(String player, long amount, long now, boolean overlay) {
        String key = player.toLowerCase(Locale.ROOT);
        synchronized (STATE_LOCK) {
            var it = RECENT.iterator();
            while (it.hasNext()) {
                Recent r = it.next();
                // Expired entries are pruned during the same pass, which keeps the scan short
                // between the size caps in submit.
                if (now - r.timeMs() > CROSS_CHANNEL_MS) {
                    it.remove();
                    continue;
                }
                // The stored player name is lower-cased, so the key must be lower-cased the same
                // way or a duplicate would be missed.
                if (r.overlay() != overlay && r.amount() == amount && r.player().equals(key)) {
                    // Eintrag verbrauchen, damit er nur ein einziges Duplikat abfaengt.
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * This resets all duplicate state, including the flag for the calling thread only.
     */
    static void clear() {
        synchronized (STATE_LOCK) {
            RECENT.clear();
            lastActionBarText = "";
            lastActionBarMs = 0;
        }
        EVALUATED_IN_ALLOW_PHASE.set(Boolean.FALSE);
    }

    static Detection detectOutgoing(String text) {
        for (Pattern pattern : OUTGOING_PAYMENTS) {
            Matcher m = pattern.matcher(text);
            // Only the first match of each outgoing pattern is tried, unlike the incoming
            // patterns, which try every match.
            if (m.find() && prefixOk(text.substring(0, m.start()))) {
                long amount = NumberParser.parseAmount(m.group("amount"));
                String player = m.group("player");
                // A zero or unparsable amount, or a name from NOT_A_PLAYER, is skipped so the next
                // pattern can try.
                if (amount > 0 && isPlausibleName(player)) return new Detection(player, amount);
            }
        }
        return null;
    }

    /**
     * Gelernte Muster zuerst, dann die eingebauten eingehenden Muster und zuletzt
     * die generischen Formate.
     */
    static Detection detect(String text) {
        // Death, join and advancement phrases end detection before any learned or built-in pattern
        // runs.
        if (NOT_A_PAYMENT_PHRASE.matcher(text).find()) return null;
        Detection custom = ChatPaymentSniffer.testLearnedPattern(text, serverKey());
        // A learned pattern still has to yield a plausible name. If it does not, the built-in
        // patterns are tried.
        if (custom != null && isPlausibleName(custom.player())) {
            return custom;
        }
        // Ausgehend vor eingehend anschauen. Sonst lassen sich Nachrichten wie
        // "you paid ... to Bob" als "player=you" uebernehmen.
        if (!OUTGOING.matcher(text).find()) {
            Detection incoming = firstMatch(text);
            if (incoming != null) {
                return incoming;
            }
        }
        return firstSpecMatch(text);
    }

    private static Detection firstMatch(String text) {
        for (Pattern pattern : INCOMING) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                // Every match is tried, so a rejected first occurrence does not hide a valid later
                // one.
                if (!prefixOk(text.substring(0, m.start()))) continue;
                String player = m.group("player");
                int end = m.end();
                // Oft steht ein Rang oder Gildenname direkt vor dem Spieler. Wenn nur
                // das DAHINTER ein Online-Spieler ist, wechselt der Absender.
                int[] better = preferOnlineNeighbour(text, player, m.end("player"));
                if (better != null) {
                    player = text.substring(better[0], better[1]);
                    end = better[1];
                }
                // The tail is checked from the end of the name the switch settled on.
                if (!tailOk(text.substring(end))) continue;
                long amount = NumberParser.parseAmount(m.group("amount"));
                if (amount > 0 && isPlausibleName(player)) {
                    return new Detection(player, amount);
                }
            }
        }
        return null;
    }

    private static Detection firstSpecMatch(String text) {
        for (Pattern pattern : SPEC_FORMATS) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                if (!prefixOk(text.substring(0, m.start())) || !tailOk(text.substring(m.end()))) continue;
                Detection roles = assignRoles(m);
                if (roles != null && isPlausibleName(roles.player())) {
                    return roles;
                }
            }
        }
        return null;
    }

    /**
     * Ordnet die zwei Felder eines generischen Matches Betrag und Name zu.
     * Ist die Zuordnung nicht eindeutig, wird nichts geraten.
     */
    static Detection assignRoles(Matcher m) {
        // The spec formats have exactly two capture groups, because every other group in them is
        // non-capturing. Any other count means the matcher is not from SPEC_FORMATS.
        if (m.groupCount() != 2 || m.group(1) == null || m.group(2) == null) {
            return null;
        }
        String first = m.group(1).strip();
        String second = m.group(2).strip();
        boolean firstIsAmount = canBeAmount(first) && canBeName(second);
        boolean secondIsAmount = canBeAmount(second) && canBeName(first);
        // When both fields could be an amount, a marker decides. A marker is $, €, '.' or ',', or
        // a trailing k/m/b/mio/mrd after a digit. If both fields are marked, or neither is, no
        // result is returned.
        if (firstIsAmount && secondIsAmount) {
            // Beide Felder koennten Betrag sein: nur ein Feld mit Betrags-Kennung entscheidet.
            boolean firstMarked = AMOUNT_MARKER.matcher(first).find();
            boolean secondMarked = AMOUNT_MARKER.matcher(second).find();
            if (firstMarked == secondMarked) {
                return null;
            }
            firstIsAmount = firstMarked;
            secondIsAmount = secondMarked;
        }
        // This also returns null when neither field fits either role.
        if (firstIsAmount == secondIsAmount) {
            return null;
        }
        long amount = NumberParser.parseAmount(m.group(firstIsAmount ? 1 : 2));
        return amount > 0 ? new Detection(m.group(firstIsAmount ? 2 : 1), amount) : null;
    }

    private static boolean canBeAmount(String value) {
        return AMOUNT_START.matcher(value).find() && NumberParser.parseAmount(value) > 0;
    }

    private static boolean canBeName(String value) {
        return NAME_SHAPE.matcher(value).matches() && HAS_LETTER.matcher(value).find();
    }

    /**
     * Liefert die Grenzen eines Online-Spielers direkt hinter einem Namen, der
     * selbst nicht online ist, sonst null.
     */
    private static int[] preferOnlineNeighbour(String text, String player, int playerEnd) {
        // The switch happens only when the matched name is not online. The next word must be
        // online and must not be your own name.
        if (player == null || isOnlinePlayer(player)) {
            return null;
        }
        Matcher next = NEXT_NAME.matcher(text);
        next.region(playerEnd, text.length());
        // lookingAt anchors the search at the end of the matched name, so only the word directly
        // after it is considered.
        if (!next.lookingAt()) {
            return null;
        }
        String candidate = next.group(1);
        // The candidate must not be your own name.
        if (isOnlinePlayer(candidate) && !candidate.equalsIgnoreCase(selfName())) {
            return new int[]{next.start(1), next.end(1)};
        }
        return null;
    }

    /**
     * Prueft den Text vor einem Match. Erlaubt sind ein leerer Prefix, ein
     * Server-Rangblock oder ein kurzer Prefix ohne Chat-Zeichen und ohne Spielernamen.
     */
    static boolean prefixOk(String prefix) {
        if (prefix == null) {
            return true;
        }
        String p = prefix.strip();
        if (p.isEmpty()) {
            return true;
        }
        // Ein Spielername vor dem Match deutet auf einen geschriebenen Satz hin.
        if (namesOnlinePlayer(p)) {
            return false;
        }
        // Rangblock ohne Pfeil gilt als Server-Zeile.
        if (PAYMENT_PREFIX.matcher(prefix).matches() && !prefix.contains("->") && !prefix.contains("→")) {
            return true;
        }
        if (p.length() > PREFIX_MAX_LENGTH) {
            return false;
        }
        // A prefix starting with '*' or '<' is never accepted as server text.
        if (p.startsWith("*") || p.startsWith("<")) {
            return false;
        }
        if (PREFIX_FORBIDDEN.matcher(p).find()) {
            return false;
        }
        String[] tokens = p.split("\\s+");
        // More than four words before the match count as a written sentence, not a prefix.
        if (tokens.length > PREFIX_MAX_TOKENS) {
            return false;
        }
        String self = selfName();
        for (String token : tokens) {
            String bare = NAME_TRIM.matcher(token).replaceAll("");
            // Tokens shorter than three characters are not checked against player names.
            if (bare.length() >= 3 && (bare.equalsIgnoreCase(self) || isOnlinePlayer(bare))) {
                return false;
            }
        }
        return true;
    }

    /** Enthaelt der Text den eigenen Namen oder den eines Online-Spielers? */
    private static boolean namesOnlinePlayer(String text) {
        String self = selfName();
        for (String token : text.split("\\s+")) {
            String bare = NAME_TRIM.matcher(token).replaceAll("");
            if (bare.length() >= 3 && (bare.equalsIgnoreCase(self) || isOnlinePlayer(bare))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Der Rest nach dem Match darf nicht mit einem Wort weitergehen, ausser es
     * folgt ein Kontostand.
     */
    static boolean tailOk(String rest) {
        // Example: "100 points to buy a rank" is rejected because a word follows. ", balance:
        // 5000" and "(new balance ...)" are accepted.
        if (rest == null || rest.isBlank()) return true;
        return TAIL_BALANCE.matcher(rest).find()
                || !TAIL_CONTINUES.matcher(rest).find();
    }

    /** Enthaelt die Nachricht einen Vanilla-Uebersetzungs-Key? */
    static boolean isVanillaMessage(Component message) {
        return containsVanillaKey(message, 0);
    }

    /** Durchsucht Argumente und Geschwister rekursiv, bis zur Tiefe 12. */
    private static boolean containsVanillaKey(Component component, int depth) {
        // The depth cap of 12 bounds recursion on deeply nested components.
        if (component == null || depth > 12) return false;
        if (component.getContents() instanceof TranslatableContents translatable) {
            String key = translatable.getKey();
            for (String prefix : VANILLA_KEYS) {
                if (key.startsWith(prefix)) return true;
            }
            // Vanilla keys can sit inside the arguments of a translation, such as a death message
            // wrapped in another message, so arguments are searched too.
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof Component inner && containsVanillaKey(inner, depth + 1)) {
                    return true;
                }
            }
        }
        for (Component sibling : component.getSiblings()) {
            if (containsVanillaKey(sibling, depth + 1)) return true;
        }
        return false;
    }

    /**
     * Steckt eine Zahlung im Text eines Abschnitts mit Entity- oder Item-Hover
     * (z.B. ein Spielername)? Dann ist sie gefaelscht.
     */
    static boolean paymentInsideName(Component message) {
        StringBuilder current = new StringBuilder();
        Object[] hover = {null};
        boolean[] spoof = {false};
        message.visit((style, part) -> {
            HoverEvent event = style.getHoverEvent();
            Object named = (event instanceof HoverEvent.ShowEntity
                    || event instanceof HoverEvent.ShowItem) ? event : null;
            // Consecutive parts are grouped by the identity of their entity or item hover event.
            // Each finished group is checked with detect on its own text.
            if (named != hover[0]) {
                // detect never calls paymentInsideName, so this cannot recurse.
                if (hover[0] != null && detect(ChatSafety.normalizeIncoming(current.toString())) != null) {
                    spoof[0] = true;
                }
                current.setLength(0);
                hover[0] = named;
            }
            if (named != null) current.append(part);
            // Returning empty keeps the visit going over all parts.
            return Optional.empty();
        }, Style.EMPTY);
        // The last group is checked here, because the visitor only flushes a group when the hover
        // changes.
        if (hover[0] != null && detect(ChatSafety.normalizeIncoming(current.toString())) != null) {
            spoof[0] = true;
        }
        return spoof[0];
    }

    /** Ergebnis von {@link #analyze}: Uebersetzungs-Key und gegebenenfalls die erkannte Zahlung. */
    public record Analysis(String key, String player, long amount) {
    }

    /**
     * Beurteilt einen Chat-Text wie der Empfangsweg, ohne daraus zu buchen.
     */
    public static Analysis analyze(String raw) {
        String text = ChatSafety.normalizeIncoming(raw == null ? "" : raw);
        if (text.isEmpty()) return new Analysis("bidding.detect.none", null, 0L);
        if (looksLikePlayerChat(text)) return new Analysis("bidding.detect.chat", null, 0L);
        Detection detection = detect(text);
        if (detection != null) {
            return new Analysis("bidding.detect.ok", detection.player(), detection.amount());
        }
        // Eine Zahlung hinter einem Chat-Trenner hat ein Spieler nur geschrieben.
        Matcher separator = CHAT_SEPARATOR.matcher(text);
        // This mirrors the live path, where looksLikePlayerChat rejects such a line before
        // detection. Here it is reported as chat instead of none.
        if (separator.find() && detect(text.substring(separator.end())) != null) {
            return new Analysis("bidding.detect.chat", null, 0L);
        }
        if (OUTGOING.matcher(text).find()) {
            return new Analysis("bidding.detect.outgoing", null, 0L);
        }
        return new Analysis("bidding.detect.none", null, 0L);
    }

    /**
     * Sieht die Zeile nach Spieler-Chat statt nach Systemausgabe aus?
     */
    static boolean looksLikePlayerChat(String text) {
        if (text.startsWith("<")) return true; // Vanilla-Chat ("<Name> Text")
        if (WHISPER.matcher(text).find()) return true;

        Matcher separator = CHAT_SEPARATOR.matcher(text);
        // Only a separator within the first 64 characters counts. A colon deep inside a server
        // sentence does not make it chat.
        if (separator.find() && separator.start() <= 64) {
            String prefix = text.substring(0, separator.start()).trim();
            if (prefix.isEmpty()) {
                return false;
            }
            // Ist schon der Teil vor dem Trenner eine Zahlung, ist es kein Chat.
            if (detect(prefix) != null) return false;
            String[] tokens = prefix.split("\\s+");
            // Mehrere Woerter vor dem Trenner: Rang plus Name.
            if (tokens.length >= 2) return true;
            // Ein einzelnes Wort zaehlt nur, wenn es der eigene oder ein Online-Spielername ist.
            String bare = tokens[0].replaceAll("^[\\[(]+|[\\])]+$", "");
            String self = selfName();
            return bare.equalsIgnoreCase(self) || isOnlinePlayer(bare);
        }
        return false;
    }

    private static boolean isPlausibleName(String name) {
        return name != null && !NOT_A_PLAYER.contains(name.toLowerCase(Locale.ROOT));
    }

    private static boolean isOnlinePlayer(String name) {
        ClientPacketListener connection = connection();
        if (connection == null || name == null) return false;
        // Bedrock names may carry a leading '.' or '*'. Both the full and the stripped form are
        // looked up.
        String bare = (name.startsWith(".") || name.startsWith("*")) ? name.substring(1) : name;
        return connection.getPlayerInfoIgnoreCase(name) != null
                || connection.getPlayerInfoIgnoreCase(bare) != null;
    }

    /**
     * Schluessel fuer gelernte Muster: die Server-Adresse, ohne Server "local".
     */
    public static String serverKey() {
        Minecraft mc = Minecraft.getInstance();
        ServerData server = mc != null ? mc.getCurrentServer() : null;
        // Singleplayer, or a missing address, shares the key "local". Addresses are trimmed and
        // lower-cased, so case and spacing do not split the learned patterns.
        if (server == null || server.ip == null || server.ip.isBlank()) return "local";
        return server.ip.trim().toLowerCase(Locale.ROOT);
    }

    private static String selfName() {
        Minecraft mc = Minecraft.getInstance();
        // This is empty while no player exists, for example outside a world.
        return (mc != null && mc.player != null) ? mc.player.getName().getString() : "";
    }

    private static ClientPacketListener connection() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null ? mc.getConnection() : null;
    }

    private static Pattern p(String regex) {
        return Pattern.compile(regex, FLAGS);
    }

}
