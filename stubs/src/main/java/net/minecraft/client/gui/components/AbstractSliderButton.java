// Stand-in for the slider widget base (AbstractSliderButton), written for this project's stand-in host.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** value runs from 0 to 1; a click or drag sets it from the mouse x, left/right keys step it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Draws only the message, left-aligned and with a null font; the game's slider also draws
        // its track and handle sprites and centers the message.
        g.text(null, getMessage(), getX() + 4, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF, true);
    }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event.x()); }
    @Override protected void onDrag(MouseButtonEvent event, double dragX, double dragY) { setValueFromMouse(event.x()); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible) return false;
        if (event.key() != GLFW.GLFW_KEY_LEFT && event.key() != GLFW.GLFW_KEY_RIGHT) return false;
        setValue(value + (event.key() == GLFW.GLFW_KEY_LEFT ? -1.0 : 1.0) / Math.max(1, width - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / Math.max(1, width - 8));
    }

    private void setValue(double v) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, v));
        if (old != value) applyValue();
        updateMessage();
    }
}
