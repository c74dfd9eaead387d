// Stand-in for the text measurer (Font), written for this project's stand-in host.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Every character is 6 px wide (formatting codes 0), a line is 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == '\u00A7' && i + 1 < text.length()) { i += 2; continue; }
            if (cp != '\n') n++;
            i += Character.charCount(cp);
        }
        // Each visible code point counts a fixed 6 px, while the game's Font sums each glyph's own
        // advance; "ab" gives 12 here.
        return n * CHAR_WIDTH;
    }

    public int width(Component text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.getString()); }

    /** Longest prefix of {@code text} that fits into {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int i = 0;
        while (i < text.length()) {
            int next = i + Character.charCount(text.codePointAt(i));
            if (width(text.substring(0, next)) > maxWidth) break;
            i = next;
        }
        return text.substring(0, i);
    }

    /** Word-wraps the text into lines no wider than {@code maxWidth} (long words are cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Wrapping breaks only at spaces and newlines and cuts long words, so lines may break
        // elsewhere than in the game.
        for (String line : wrap(text == null ? "" : text.getString(), Math.max(CHAR_WIDTH, maxWidth))) out.add(FormattedCharSequence.of(line));
        return out;
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); continue; }
                if (!line.isEmpty()) { lines.add(line.toString()); line.setLength(0); }
                while (width(word) > maxWidth) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, Character.charCount(word.codePointAt(0)));
                    lines.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
