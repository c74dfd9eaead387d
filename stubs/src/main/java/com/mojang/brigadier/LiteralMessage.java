// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier;

/** A plain-text {@link Message}. */
public class LiteralMessage implements Message {
	private final String text;

	public LiteralMessage(String text) {
		this.text = text;
	}

	@Override
	public String getString() {
		return text;
	}
}
