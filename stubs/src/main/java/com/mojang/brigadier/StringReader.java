// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line. */
public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public boolean canRead(int length) {
		return cursor + length <= string.length();
	}

	public boolean canRead() {
		return canRead(1);
	}

	public char peek() {
		return string.charAt(cursor);
	}

	public char read() {
		return string.charAt(cursor++);
	}

	public void skip() {
		cursor++;
	}

	public String getRemaining() {
		return string.substring(cursor);
	}

	public void skipWhitespace() {
		while (canRead() && Character.isWhitespace(peek())) skip();
	}

	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
				|| c == '_' || c == '-' || c == '.' || c == '+';
	}

	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) skip();
		return string.substring(start, cursor);
	}

	/** A quoted string ("..." or '...', backslash escapes the quote or itself) or an unquoted one. */
	public String readString() throws CommandSyntaxException {
		if (!canRead() || (peek() != '"' && peek() != '\'')) return readUnquotedString();
		char quote = read();
		StringBuilder out = new StringBuilder();
		while (canRead()) {
			char c = read();
			if (c == '\\') {
				if (!canRead()) break;
				char next = read();
				if (next != quote && next != '\\') {
					cursor--;
					throw error("Invalid escape sequence '\\" + next + "' in quoted string");
				}
				out.append(next);
			} else if (c == quote) {
				return out.toString();
			} else {
				out.append(c);
			}
		}
		throw error("Unclosed quoted string");
	}

	/**
	 * Only int and float readers exist here, while Brigadier's reader also has readLong,
	 * readDouble, readBoolean and expect.
	 */
	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber("integer");
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw error("Invalid integer '" + number + "'");
		}
	}

	public float readFloat() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber("float");
		try {
			return Float.parseFloat(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw error("Invalid float '" + number + "'");
		}
	}

	/**
	 * Character.isDigit also accepts non-ASCII digits, while Brigadier's reader allows only 0-9,
	 * '.' and '-' in a number.
	 */
	private String readNumber(String kind) throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
		if (cursor == start) throw error("Expected " + kind);
		return string.substring(start, cursor);
	}

	private CommandSyntaxException error(String text) {
		return new CommandSyntaxException(new LiteralMessage(text), string, cursor);
	}
}
