// Stand-in for the game's FormattedCharSequence (net.minecraft.util.FormattedCharSequence), written for this project's stand-in host.
package net.minecraft.util;

/** A line of text ready for drawing; the stand-in keeps it as a plain string. */
public interface FormattedCharSequence {
    String getString();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
