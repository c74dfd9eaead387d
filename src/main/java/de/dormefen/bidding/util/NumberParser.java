package de.dormefen.bidding.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Vermittelt zwischen {@code long}-Cents und deren Darstellung für Spielende.
 *
 * <p>Trennzeichen der Beträge: deutsch {@code 1.000.005,47}, englisch {@code 1,000,005.47}.
 * Die Eingabeerkennung akzeptiert beide Schreibweisen. Gerundet wird stets {@code DOWN}.</p>
 */
public final class NumberParser {
    /** Fehlercode von {@link #parseAmount}: kein gültiger Cent-Wert in den long-Grenzen. */
    public static final long INVALID = -1L;

    /** Faktor zwischen Cents und der Anzeigeeinheit ($). */
    public static final long SCALE = 100;

    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1_000);
    private static final BigDecimal MILLION = BigDecimal.valueOf(1_000_000);
    private static final BigDecimal BILLION = BigDecimal.valueOf(1_000_000_000);
    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

    /** Höchste zulässige Sekundenzahl für {@link #parseSeconds}: 24 Stunden. */
    public static final int MAX_SECONDS = 24 * 60 * 60;

    /** Tausendertrenner (Leer, geschütztes Leer, schmales geschütztes Leer, Unterstrich, Apostroph) und Währungszeichen. */
    private static final Pattern NOISE =
            Pattern.compile("[\\s\\u00A0\\u202F_'’$€£]");
    /** Währungswörter, die nach der Bereinigung am Ende stehen. */
    private static final Pattern CURRENCY_WORDS =
            Pattern.compile("(dollars?|coins?|taler|usd|eur|euro|münzen|muenzen)$");
    private static final Pattern DIGITS_AND_SEPARATORS = Pattern.compile("[0-9.,]+");
    private static final Pattern DOT_GROUPS = Pattern.compile("\\d{1,3}(\\.\\d{3})+");
    private static final Pattern COMMA_GROUPS = Pattern.compile("\\d{1,3}(,\\d{3})+");

    private NumberParser() {}

    /**
     * Liest einen Betrag in Cent, etwa {@code 1.234,56}, {@code 1,234.56}, {@code 5k},
     * {@code 2mio} oder {@code 1,5mrd}. Nachkommastellen über zwei Ziffern werden abgeschnitten.
     * Negatives, Leeres und Unerkanntes liefert {@link #INVALID}.
     */
    public static long parseAmount(String raw) {
        if (raw == null) return INVALID;
        // Lowercasing comes first so the suffix checks see "k" for "K". Removing the noise lets "1
        // 234,56" and "5 k" through.
        String s = NOISE.matcher(raw.trim().toLowerCase(Locale.ROOT)).replaceAll("");
        s = CURRENCY_WORDS.matcher(s).replaceAll("");
        if (s.startsWith("+")) s = s.substring(1);
        // Because of the isEmpty check here, charAt below always has a last character.
        if (s.isEmpty() || s.startsWith("-")) return INVALID; // keine negativen Beträge
        BigDecimal multiplier = BigDecimal.ONE;
        // Mehrbuchstabige Suffixe vor den einbuchstabigen prüfen.
        if (s.endsWith("mrd")) { multiplier = BILLION; s = s.substring(0, s.length() - 3); }
        else if (s.endsWith("mio")) { multiplier = MILLION; s = s.substring(0, s.length() - 3); }
        else {
            char last = s.charAt(s.length() - 1);
            if (last == 'k') multiplier = THOUSAND;
            else if (last == 'm') multiplier = MILLION;
            else if (last == 'b') multiplier = BILLION;
            // The identity comparison works because multiplier is only ever one of the shared
            // constants.
            if (multiplier != BigDecimal.ONE) s = s.substring(0, s.length() - 1); // Suffix abgestreift
        }
        // "5.k" becomes "5." and then "5".
        s = stripTrailingSeparators(s);
        // ",5k" becomes "0,5" with multiplier 1000.
        if (!s.isEmpty() && (s.charAt(0) == '.' || s.charAt(0) == ',')) s = "0" + s; // ,5k
        if (s.isEmpty() || !DIGITS_AND_SEPARATORS.matcher(s).matches()) return INVALID;

        s = normalizeSeparators(s, multiplier != BigDecimal.ONE);
        if (s == null) return INVALID;
        try {
            // Multiplies and truncates toward zero. "1,5mrd" gives 1.5 × 10^9 dollars, which is
            // 150000000000 cents. "1.2345" gives 1.2345 dollars, which is 123.45 cents, cut to
            // 123.
            BigDecimal value = new BigDecimal(s).multiply(multiplier).movePointRight(2)
                    .setScale(0, RoundingMode.DOWN);
            // Above Long.MAX_VALUE, longValue would wrap silently, so such values are rejected
            // here.
            if (value.signum() < 0 || value.compareTo(LONG_MAX) > 0) return INVALID;
            return value.longValue();
        } catch (NumberFormatException | ArithmeticException e) {
            return INVALID;
        }
    }

    /** Ob {@link #parseAmount} einen gültigen Betrag liefern würde. */
    public static boolean isValidAmount(String raw) {
        return parseAmount(raw) != INVALID;
    }

    /**
     * Liest eine Sekundenzahl von 1 bis {@link #MAX_SECONDS}, etwa {@code 90} oder {@code 90s}.
     * Alles andere liefert {@code -1}.
     */
    public static int parseSeconds(String raw) {
        if (raw == null) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // Only one trailing "s" is removed; the trim lets "90 s" through.
        if (s.endsWith("s")) s = s.substring(0, s.length() - 1).trim();
        // Six digits at most (999999) keeps parseInt from overflowing before the range check.
        if (s.isEmpty() || s.length() > 6) return -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1; // -60, 1.5, "zwei"
        }
        int value = Integer.parseInt(s);
        return value >= 1 && value <= MAX_SECONDS ? value : -1;
    }

    /** Volle Genauigkeit mit Dollarzeichen in deutscher Schreibweise. */
    public static String formatExact(long cents) {
        return formatExact(cents, "$", true);
    }

    /**
     * Wie {@link #formatExact(long)}, jedoch mit wählbarem Währungszeichen und Sprache.
     * Negative Beträge erhalten ein vorangestelltes Minus.
     */
    public static String formatExact(long cents, String symbol, boolean german) {
        return (cents < 0 ? "-" : "") + (symbol == null ? "" : symbol)
                + formatMoney(cents == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(cents), german);
    }

    /** Kompakte englische Anzeige mit Dollarzeichen, etwa {@code $1.5k} oder {@code $120.5M}. */
    public static String formatCompact(long cents) {
        return "$" + formatCompact(cents, false);
    }

    /** Ganze Zahl mit sprachüblichen Tausendertrennzeichen. */
    public static String formatNumber(long value, boolean german) {
        // GERMANY groups with ".", US with ",". 1234567 gives "1.234.567" or "1,234,567".
        return String.format(german ? Locale.GERMANY : Locale.US, "%,d", value);
    }

    /** {@code 123456} formatiert sprachbewusst zu {@code 1.234,56} oder {@code 1,234.56}; ohne Symbol. */
    public static String formatMoney(long cents, boolean german) {
        long v = cents == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(cents);
        String whole = formatNumber(v / SCALE, german);
        long rest = v % SCALE;
        // 123456 splits into 1234 and 56. A remainder of 5 prints as "05", and 0 prints no
        // decimals, so 500 gives "5".
        String text = rest == 0 ? whole : whole + (german ? ',' : '.') + String.format(Locale.ROOT, "%02d", rest);
        return cents < 0 ? "-" + text : text;
    }

    /** Symbolloser Eingabewert ohne Tausendertrennzeichen und mit Punkt. */
    public static String formatPlain(long cents) {
        // stripTrailingZeros turns 10.00 into 1E+1, so scale <= 0 goes through BigInteger to print
        // "10". 150 gives "1.5".
        BigDecimal value = BigDecimal.valueOf(cents).movePointLeft(2).stripTrailingZeros();
        return value.scale() <= 0 ? value.toBigInteger().toString() : value.toPlainString();
    }

    public static String formatCompact(long cents, boolean german) {
        // Unter 1.000 $ exakt, darüber verkürzt mit k/M/B/T.
        long c = Math.max(0, cents); // negative Beträge als 0 anzeigen
        // 100000 cents is $1000, so everything below stays exact.
        if (c < 100_000) return formatMoney(c, german);
        // Cents are dropped here, before scaling.
        long v = c / SCALE; // Anzeigeeinheiten (Dollar)
        String suffix;
        long unit;
        int decimals;
        if (v >= 1_000_000_000_000L) { suffix = "T"; unit = 1_000_000_000_000L; decimals = 2; }
        else if (v >= 1_000_000_000L) { suffix = "B"; unit = 1_000_000_000L; decimals = 2; }
        else if (v >= 1_000_000L) { suffix = "M"; unit = 1_000_000L; decimals = 2; }
        else { suffix = "k"; unit = 1_000L; decimals = 1; }
        // Truncates toward zero: $1550 gives "1.5k", and $1999999 gives "1.99M", not "2M".
        BigDecimal scaled = BigDecimal.valueOf(v).divide(BigDecimal.valueOf(unit),
                decimals, RoundingMode.DOWN).stripTrailingZeros();
        String text = scaled.scale() <= 0 ? scaled.toBigInteger().toString() : scaled.toPlainString();
        if (german) text = text.replace('.', ','); // deutsches Dezimalkomma
        return text + suffix;
    }

    /** Countdown: {@code 00:30}, ab einer Stunde {@code 1:00:05}. Negative Werte zählen als 0. */
    public static String formatClock(int totalSeconds) {
        int s = Math.max(0, totalSeconds);
        int hours = s / 3600;
        int minutes = (s % 3600) / 60;
        int seconds = s % 60;
        // Hours are not capped, so 90000 seconds gives "25:00:00".
        if (hours > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    // ---- Helfer für den Betragsparser ----------------------------------------

    private static String stripTrailingSeparators(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '.' || s.charAt(end - 1) == ',')) end--;
        return s.substring(0, end);
    }

    /**
     * Vereinheitlicht die Trennzeichen eines Betrags zu einem Dezimalpunkt oder liefert
     * {@code null}. Mit {@code hasSuffix} gilt ein einzelnes Trennzeichen stets als Dezimaltrenner.
     */
    private static String normalizeSeparators(String s, boolean hasSuffix) {
        int dots = count(s, '.'), commas = count(s, ',');
        if (dots == 0 && commas == 0) return s; // 1234
        if (dots > 0 && commas > 0) {
            // beide erscheinen – das hinterste ist der Dezimaltrenner
            char decimal = s.lastIndexOf('.') > s.lastIndexOf(',') ? '.' : ',';
            char group = decimal == '.' ? ',' : '.';
            if (count(s, decimal) > 1) return null; // „1.234,50,5"
            String integerPart = s.substring(0, s.lastIndexOf(decimal));
            // The integer part must be complete groups of three, so "12.34,5" is rejected.
            if (!(decimal == '.' ? COMMA_GROUPS : DOT_GROUPS).matcher(integerPart).matches()) return null;
            return s.replace(String.valueOf(group), "").replace(decimal, '.');
        }
        char sep = dots > 0 ? '.' : ',';
        int occurrences = dots + commas;
        if (occurrences > 1) {
            // mehrere gleiche Trennzeichen können nur Tausendergruppen sein
            return (sep == '.' ? DOT_GROUPS : COMMA_GROUPS).matcher(s).matches()
                    ? s.replace(String.valueOf(sep), "") : null;
        }
        // Without a suffix, "1,234" gives 1234, while "1,23" and "1,2345" give decimals. With a
        // suffix, "1,234k" means 1.234 × 1000.
        int digitsAfter = s.length() - s.indexOf(sep) - 1;
        if (hasSuffix || digitsAfter != 3) return s.replace(sep, '.');
        // genau drei Ziffern danach ohne Suffix: Tausendertrenner
        return s.replace(String.valueOf(sep), "");
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }
}
