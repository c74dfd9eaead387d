// Stand-in for the modifier-carrying input (InputWithModifiers), written for this project's stand-in host.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public interface InputWithModifiers {
    int modifiers();
    default boolean hasShiftDown() { return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0; }
    default boolean hasControlDown() { return (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0; }
    default boolean hasAltDown() { return (modifiers() & GLFW.GLFW_MOD_ALT) != 0; }
}
