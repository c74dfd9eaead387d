// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.tree;

/** The unnamed top of the tree; its children are the command names. */
public class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() {
		super("", null);
	}
}
