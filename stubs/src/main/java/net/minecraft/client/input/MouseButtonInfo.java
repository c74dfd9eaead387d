// Stand-in for a mouse button with modifiers (MouseButtonInfo), written for this project's stand-in host.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers { }
