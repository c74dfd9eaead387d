// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/** Matches one whole word equal to its name. */
public class LiteralCommandNode<S> extends CommandNode<S> {
	public LiteralCommandNode(String literal, Command<S> command) {
		super(literal, command);
	}
}
