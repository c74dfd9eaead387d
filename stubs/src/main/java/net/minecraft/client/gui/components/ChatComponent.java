// Stand-in for the game's chat box (net.minecraft.client.gui.components.ChatComponent), written for this project's stand-in host:
// keeps the lines shown to the player and prints them through the host.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public void addMessage(Component message) {
        String text = message.getString();
        lines.add(text);
        Minecraft.out.accept("[chat] " + text);
    }

    public List<String> lines() { return lines; }
}
