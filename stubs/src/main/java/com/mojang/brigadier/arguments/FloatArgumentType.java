// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within [min, max]. */
public class FloatArgumentType implements ArgumentType<Float> {
	private final float min;
	private final float max;

	private FloatArgumentType(float min, float max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Only this two-bound factory exists here; Brigadier also has floatArg() and floatArg(min),
	 * which default missing bounds to ±Float.MAX_VALUE.
	 */
	public static FloatArgumentType floatArg(float min, float max) {
		return new FloatArgumentType(min, max);
	}

	public static float getFloat(CommandContext<?> context, String name) {
		return context.getArgument(name, Float.class);
	}

	@Override
	public Float parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		float value = reader.readFloat();
		String problem = value < min ? "less than " + min : value > max ? "more than " + max : null;
		if (problem == null) return value;
		reader.setCursor(start);
		throw new CommandSyntaxException(new LiteralMessage("Float must not be " + problem + ", found " + value),
				reader.getString(), start);
	}
}
