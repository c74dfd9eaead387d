// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A node of the command tree: a name, an optional command and the children in the order added. */
public abstract class CommandNode<S> {
	private final String name;
	private Command<S> command;
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

	protected CommandNode(String name, Command<S> command) {
		this.name = name;
		this.command = command;
	}

	public String getName() {
		return name;
	}

	public Command<S> getCommand() {
		return command;
	}

	/** The children, literal nodes first, each group in the order added. */
	public Collection<CommandNode<S>> getChildren() {
		List<CommandNode<S>> out = new ArrayList<>();
		for (CommandNode<S> c : children.values()) if (c instanceof LiteralCommandNode) out.add(c);
		for (CommandNode<S> c : children.values()) if (!(c instanceof LiteralCommandNode)) out.add(c);
		return Collections.unmodifiableList(out);
	}

	/** Adds a child; a child with the same name is merged (its command and children are added). */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> old = children.get(node.name);
		if (old == null || old.getClass() != node.getClass()) {
			children.put(node.name, node);
			return;
		}
		if (node.command != null) old.command = node.command;
		for (CommandNode<S> grandChild : node.children.values()) old.addChild(grandChild);
	}
}
