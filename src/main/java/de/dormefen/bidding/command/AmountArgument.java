package de.dormefen.bidding.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.dormefen.bidding.util.NumberParser;

/**
 * Befehlsargument fuer Betraege wie {@code 500}, {@code 1.5k}, {@code 2m} oder {@code 1.000,50}.
 * Der Wert ist in Cent, so wie ihn {@link NumberParser#parseAmount} liefert und der
 * {@code AuctionManager} erwartet.
 */
public final class AmountArgument implements ArgumentType<Long> {

    private static final SimpleCommandExceptionType EXPECTED =
            new SimpleCommandExceptionType(new LiteralMessage("Expected an amount, e.g. 500, 1.5k or 2m"));
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            value -> new LiteralMessage("Invalid amount '" + value + "' (e.g. 500, 1.5k, 2m or 1.000,50)"));

    private AmountArgument() {
    }

    public static AmountArgument amount() {
        return new AmountArgument();
    }

    /** Der geparste Betrag in Cent. */
    public static long getAmount(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, Long.class);
    }

    /**
     * Liest ein Wort bis zum naechsten Leerzeichen. Komma, Punkt und Waehrungszeichen gehoeren
     * dazu, deshalb reicht {@code readUnquotedString} hier nicht.
     */
    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String word = reader.getString().substring(start, reader.getCursor());
        if (word.isEmpty()) {
            throw EXPECTED.createWithContext(reader);
        }
        long cents = NumberParser.parseAmount(word);
        // Only INVALID is refused here. Zero passes, so the callers report it the way they report
        // any other amount they do not accept.
        if (cents == NumberParser.INVALID) {
            // The cursor goes back to the start of the word, so the error marks the whole amount.
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, word);
        }
        return cents;
    }
}
