// Stand-in for the kinds of narrated text (NarratedElementType), written for this project's stand-in host.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
