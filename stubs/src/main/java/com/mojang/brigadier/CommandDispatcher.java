// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree and runs command lines (without the leading '/') against it. Words are
 * separated by single spaces; literals are tried before arguments, and a failed branch is backed
 * out of so the next child can try.
 */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	/** Parses the whole line, then runs the command of the node it ends on and returns its result. */
	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> args = new LinkedHashMap<>();
		CommandNode<S> end = walk(root, reader, args);
		return end.getCommand().run(new CommandContext<>(source, input, args));
	}

	private CommandNode<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> args)
			throws CommandSyntaxException {
		if (!reader.canRead()) {
			if (node.getCommand() != null) return node;
			throw error("Unknown or incomplete command", reader, reader.getCursor());
		}
		int start = reader.getCursor();
		if (node.getChildren().isEmpty()) throw error("Incorrect argument for command", reader, start);
		CommandSyntaxException best = null;
		for (CommandNode<S> child : node.getChildren()) {
			Map<String, Object> branch = new LinkedHashMap<>(args);
			try {
				parseChild(child, reader, branch);
				if (reader.canRead()) reader.skip(); // the separating space
				CommandNode<S> end = walk(child, reader, branch);
				args.putAll(branch);
				return end;
			} catch (CommandSyntaxException e) {
				// The error that got furthest wins; on a tie the later one (arguments come after literals).
				if (best == null || e.getCursor() >= best.getCursor()) best = e;
				reader.setCursor(start);
			}
		}
		throw best;
	}

	/** Reads one child's word or value; afterwards the reader is at the end or at a space. */
	private void parseChild(CommandNode<S> child, StringReader reader, Map<String, Object> args)
			throws CommandSyntaxException {
		int start = reader.getCursor();
		if (child instanceof ArgumentCommandNode<S, ?> argument) {
			Object value;
			try {
				value = argument.getType().parse(reader);
			} catch (CommandSyntaxException e) {
				if (e.getCursor() >= 0) throw e;
				throw new CommandSyntaxException(e.getRawMessage(), reader.getString(), start);
			}
			args.put(child.getName(), value);
		} else {
			while (reader.canRead() && reader.peek() != ' ') reader.skip();
			if (!reader.getString().substring(start, reader.getCursor()).equals(child.getName()))
				throw error("Unknown or incomplete command", reader, start);
		}
		if (reader.canRead() && reader.peek() != ' ')
			throw error("Expected whitespace to end one argument, but found trailing data", reader, reader.getCursor());
	}

	private static CommandSyntaxException error(String text, StringReader reader, int cursor) {
		return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), cursor);
	}

	/**
	 * Proposals for the last word of the input: names of literal children that start with it, and
	 * what an argument's {@code suggests} provider returns that starts with it (both ignoring case).
	 */
	public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
		List<Place<S>> places = new ArrayList<>();
		collect(root, new StringReader(input), new LinkedHashMap<>(), places);
		Set<String> texts = new LinkedHashSet<>();
		for (Place<S> place : places) {
			String typed = input.substring(place.start).toLowerCase(Locale.ROOT);
			for (CommandNode<S> child : place.node.getChildren()) {
				List<String> offered = new ArrayList<>();
				if (child instanceof ArgumentCommandNode<S, ?> argument) {
					if (argument.getCustomSuggestions() == null) continue;
					try {
						Suggestions got = argument.getCustomSuggestions().getSuggestions(
								new CommandContext<>(source, input, place.args),
								new SuggestionsBuilder(input, place.start)).join();
						for (Suggestion s : got.getList()) offered.add(s.getText());
					} catch (CommandSyntaxException e) {
						continue;
					}
				} else {
					offered.add(child.getName());
				}
				for (String text : offered)
					if (text.toLowerCase(Locale.ROOT).startsWith(typed)) texts.add(text);
			}
		}
		List<Suggestion> list = new ArrayList<>();
		for (String text : texts) list.add(new Suggestion(text));
		return CompletableFuture.completedFuture(new Suggestions(list));
	}

	private record Place<S>(CommandNode<S> node, int start, Map<String, Object> args) {}

	/** Finds every node whose children could take the last word (the text after the last space). */
	private void collect(CommandNode<S> node, StringReader reader, Map<String, Object> args, List<Place<S>> out) {
		int start = reader.getCursor();
		if (reader.getRemaining().indexOf(' ') < 0) {
			out.add(new Place<>(node, start, args));
			return;
		}
		for (CommandNode<S> child : node.getChildren()) {
			reader.setCursor(start);
			Map<String, Object> branch = new LinkedHashMap<>(args);
			try {
				parseChild(child, reader, branch);
			} catch (CommandSyntaxException e) {
				continue;
			}
			if (!reader.canRead()) continue;
			reader.skip();
			collect(child, reader, branch, out);
		}
	}
}
