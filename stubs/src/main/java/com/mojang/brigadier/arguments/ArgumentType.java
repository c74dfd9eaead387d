// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value from the reader; on failure throws with the reader's position. */
public interface ArgumentType<T> {
	T parse(StringReader reader) throws CommandSyntaxException;
}
