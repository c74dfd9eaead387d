// Stand-in for Mojang's Brigadier library, written for this project's host stand-in.
package com.mojang.brigadier;

/** A piece of text used in command errors. */
public interface Message {
	String getString();
}
