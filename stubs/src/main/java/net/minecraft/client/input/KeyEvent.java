// Stand-in for a key press (KeyEvent), written for this project's stand-in host.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** key: a GLFW key code; modifiers: GLFW_MOD_* bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) { this(key, 0, 0); }
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean isSelection() { return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER; }
}
