// Stand-in for a mouse click at a position (MouseButtonEvent), written for this project's stand-in host.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, new MouseButtonInfo(button, 0)); }
    public int button() { return buttonInfo.button(); }
    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
