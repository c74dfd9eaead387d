// Stand-in for the pressable widget base (AbstractButton), written for this project's stand-in host.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Mouse clicks, and Enter, Space or keypad Enter while the button is active and visible, go to
 * onPress; drawing goes to extractContents.
 */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !event.isSelection()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) playDownSound(mc.getSoundManager());
        onPress(event);
        return true;
    }

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractContents(g, mouseX, mouseY, delta);
    }

    protected abstract void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);
}
