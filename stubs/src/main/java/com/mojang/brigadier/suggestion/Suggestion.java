// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.suggestion;

/** One proposed text for the word being typed. */
public class Suggestion {
	private final String text;

	public Suggestion(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
