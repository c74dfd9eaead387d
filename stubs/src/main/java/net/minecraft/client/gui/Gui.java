// Stand-in for the game's in-world GUI (net.minecraft.client.gui.Gui), written for this project's stand-in host.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() { return chat; }

    public Screen screen() { return minecraft.screen; }

    public void setScreen(Screen screen) { minecraft.setScreen(screen); }
}
