// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The proposals for the word being typed. */
public class Suggestions {
	private final List<Suggestion> list;

	public Suggestions(List<Suggestion> list) {
		this.list = List.copyOf(list);
	}

	public List<Suggestion> getList() {
		return list;
	}
}
