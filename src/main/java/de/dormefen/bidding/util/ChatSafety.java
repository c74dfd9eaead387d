/*
 * Cleans chat text that the mod sends and receives, and sends or shows chat lines. Outgoing text
 * loses color codes and disallowed characters, has its whitespace collapsed and is capped at 256
 * chars. sendPublicChat sends only that cleaned form. Incoming text loses formatting codes and
 * invisible characters, and its whitespace is normalized. info shows local lines behind an
 * accent-colored tag.
 */
package de.dormefen.bidding.util;

import de.dormefen.bidding.compat.McCompat;
import de.dormefen.bidding.config.ModConfig;

import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.StringUtil;

/** Bereinigt ein- und ausgehende Chat-Texte des Mods. */
public final class ChatSafety {
	public static final int MAX_CHAT_LENGTH = 256;
	public static final String PREFIX_TEXT = "[Bidding]";
	/**
	 * Matches Unicode format characters (category Cf) and several filler characters that render
	 * blank, so normalizeIncoming can delete them outright.
	 */
	private static final Pattern INVISIBLE = Pattern.compile("[\\p{Cf}\\u034F\\u115F\\u1160\\u3164\\uFFA0]");

	private ChatSafety() {
	}

	public static String sanitizeOutgoing(String text) {
		if (text == null)
			return "";
		String stripped = StringUtil.stripColor(text);

		StringBuilder sb = new StringBuilder(stripped.length());
		stripped.codePoints().forEach(cp -> {
			// Every whitespace code point, including tabs and newlines, becomes a space. Other
			// code points stay only if Minecraft allows them in chat.
			if (Character.isWhitespace(cp))
				sb.append(' ');
			else if (StringUtil.isAllowedChatCharacter(cp))
				sb.appendCodePoint(cp);
		});
		// Collapsing before trimming turns "  a\t\tb " into "a b".
		String clean = sb.toString().replaceAll(" {2,}", " ").trim();
		if (clean.length() > MAX_CHAT_LENGTH) {
			// Length counts UTF-16 chars. The cut leaves room for the one-char ellipsis, so the
			// result is 256 chars. If char 254 is a high surrogate, cut becomes 254 and the result
			// is 255 chars.
			int cut = MAX_CHAT_LENGTH - 1;
			// kein Surrogatpaar zerschneiden
			if (Character.isHighSurrogate(clean.charAt(cut - 1)))
				cut--;
			clean = clean.substring(0, cut) + "…";
		}
		return clean;
	}

	public static String normalizeIncoming(String text) {
		if (text == null)
			return "";
		String stripped = ChatFormatting.stripFormatting(text);
		if (stripped == null)
			return "";
		stripped = INVISIBLE.matcher(stripped).replaceAll("");
		// Java's \s does not match the no-break spaces U+00A0 and U+202F, so they are turned into
		// plain spaces first.
		return stripped
				.replace((char) 0x00A0, ' ')
				.replace((char) 0x202F, ' ')
				.replaceAll("\\s+", " ")
				.trim();
	}

	/** Sendet eine bereinigte oeffentliche Chatnachricht; im Ghost-Modus und fuer Befehle nicht. */
	public static boolean sendPublicChat(String message) {
		if (ModConfig.get().ghostMode)
			return false;
		var mc = Minecraft.getInstance();
		if (mc == null)
			return false;
		var connection = mc.getConnection();
		if (connection == null || mc.player == null)
			return false;
		String safe = sanitizeOutgoing(message);
		// The slash check runs on the cleaned text, so " /cmd" trims to "/cmd" and is refused.
		if (safe.isEmpty() || safe.startsWith("/"))
			return false;
		connection.sendChat(safe);
		return true;
	}

	/** Zeigt eine lokale [Bidding]-Spielerhinweiszeile im Chat. */
	public static void info(Component message) {
		var mc = Minecraft.getInstance();
		if (!McCompat.chatReady(mc) || message == null)
			return;
		MutableComponent line = Component.literal(PREFIX_TEXT + " ")
				.withColor(ModConfig.get().accent())
				.append(message.copy().withStyle(s -> s.getColor() == null ? s.withColor(ChatFormatting.GRAY) : s));
		McCompat.addChatMessage(mc, line);
	}

	public static void info(String translationKey, Object... args) {
		info(Component.translatable(translationKey, args));
	}
}
