// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within [min, max]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int min;
	private final int max;

	private IntegerArgumentType(int min, int max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Only this two-bound factory exists here; Brigadier also has integer() and integer(min),
	 * which default missing bounds to Integer.MIN_VALUE and MAX_VALUE.
	 */
	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int value = reader.readInt();
		String problem = value < min ? "less than " + min : value > max ? "more than " + max : null;
		if (problem == null) return value;
		reader.setCursor(start);
		throw new CommandSyntaxException(new LiteralMessage("Integer must not be " + problem + ", found " + value),
				reader.getString(), start);
	}
}
