// Stand-in for the string helpers (StringUtil), written for this project's stand-in host.
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private StringUtil() { }

    /** Removes section-sign formatting codes. */
    public static String stripColor(String text) { return text == null ? null : FORMATTING_CODE.matcher(text).replaceAll(""); }

    /** Chat accepts every character except the section sign, DEL and control characters. */
    public static boolean isAllowedChatCharacter(int codepoint) { return codepoint != '\u00A7' && codepoint >= ' ' && codepoint != 127; }
}
