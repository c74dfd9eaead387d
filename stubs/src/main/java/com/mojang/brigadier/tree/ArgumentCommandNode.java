// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

/** Parses a value with its {@link ArgumentType} and stores it under its name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
	private final ArgumentType<T> type;
	private final SuggestionProvider<S> customSuggestions;

	public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command,
			SuggestionProvider<S> customSuggestions) {
		super(name, command);
		this.type = type;
		this.customSuggestions = customSuggestions;
	}

	public ArgumentType<T> getType() {
		return type;
	}

	/** The provider given with {@code suggests}, or null. */
	public SuggestionProvider<S> getCustomSuggestions() {
		return customSuggestions;
	}
}
