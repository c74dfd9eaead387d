// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that could not be parsed; optionally knows the input and the cursor where it failed. */
public class CommandSyntaxException extends Exception {
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(Message message) {
		this(message, null, -1);
	}

	public CommandSyntaxException(Message message, String input, int cursor) {
		super(message.getString(), null, false, false);
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	public Message getRawMessage() {
		return message;
	}

	/** The text plus, when known, where it failed: "... at position 8: bidding <--[HERE]". */
	@Override
	public String getMessage() {
		String text = message.getString();
		if (input == null || cursor < 0) return text;
		int at = Math.min(cursor, input.length());
		String before = input.substring(Math.max(0, at - 10), at);
		return text + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
	}

	/** Position in the input, or -1 if unknown. */
	public int getCursor() {
		return cursor;
	}
}
