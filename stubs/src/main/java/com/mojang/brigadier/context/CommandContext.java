// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.context;

import java.util.Map;

/** What a command sees when it runs: the source, the input and the parsed arguments by name. */
public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;

	public CommandContext(S source, String input, Map<String, Object> arguments) {
		this.source = source;
		this.input = input;
		this.arguments = Map.copyOf(arguments);
	}

	public S getSource() {
		return source;
	}

	public String getInput() {
		return input;
	}

	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No argument '" + name + "' on this command");
		Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class
				: clazz == float.class ? Float.class : clazz == double.class ? Double.class
				: clazz == boolean.class ? Boolean.class : clazz;
		if (!boxed.isInstance(value))
			throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
					+ ", not a " + clazz.getSimpleName());
		return (V) value;
	}
}
