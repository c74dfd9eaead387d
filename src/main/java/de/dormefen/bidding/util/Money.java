package de.dormefen.bidding.util;

import de.dormefen.bidding.config.ModConfig;

/**
 * Formatiert Beträge ({@code long}, stets in Cent) für Menschen in der Sprache
 * des Nutzers: in Deutsch mit nachgestelltem Währungszeichen (5,50 $), in
 * Englisch mit vorangestelltem (5.50 nach $). Die Trennzeichen übernimmt
 * {@link NumberParser}.
 */
public final class Money {
    private Money() {}

    /** {@code 550} formatiert sprachbewusst zu 5,50 $ oder $5.50. */
    public static String format(long cents) {
        return format(cents, ModLang.isGermanUi());
    }

    /** Wie {@link #format(long)}, mit ausdrücklicher Sprachwahl. */
    public static String format(long cents, boolean german) {
        String symbol = ModConfig.get().currencySymbol;
        String number = NumberParser.formatMoney(cents, german);
        // German puts the symbol after, with a space; English puts it before, without one. 550
        // gives "5,50 $" or "$5.50".
        return german ? number + " " + symbol : symbol + number;
    }

    /** Erzwingt das Vorzeichen {@code +} für Verkündungen wie {@code +$10}. */
    public static String signed(long cents) {
        // The plus sign is prepended as is, and the sign of cents is not checked.
        return "+" + format(cents);
    }

    /**
     * Stets mit Vorzeichen formatiert: gesunken ({@code −$10}), gestiegen
     * ({@code +$10}). {@code Long.MIN_VALUE} wird als {@code Long.MAX_VALUE} mit Minus gezeigt.
     */
    public static String delta(long cents) {
        return (cents < 0 ? "−" : "+")
                + format(cents == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(cents));
    }

    /** Wie {@link #format(long)}, verdichtet höhere Beträge (ab 1.000 $). */
    public static String compact(long cents) {
        return compact(cents, ModLang.isGermanUi());
    }

    public static String compact(long cents, boolean german) {
        String symbol = ModConfig.get().currencySymbol;
        String number = NumberParser.formatCompact(cents, german);
        // The symbol is placed the same way as in format.
        return german ? number + " " + symbol : symbol + number;
    }

    /** Formatiert ohne Währungszeichen. */
    public static String plain(long cents, boolean german) {
        return NumberParser.formatMoney(cents, german);
    }

    /** Neutrale Bearbeitungsform ohne Tausendertrennzeichen und mit Punkt. */
    public static String input(long cents) {
        // For example, 123450 gives "1234.5".
        return NumberParser.formatPlain(cents);
    }
}
