// Stand-in for the key binding options screen (KeyBindsScreen), written for this project's stand-in host.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
