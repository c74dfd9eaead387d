// Stand-in for the chat input screen (ChatScreen), written for this project's stand-in host:
// a text field opened with the given text; Enter sends the line as the game does and closes the chat.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    protected final String initial;
    private final boolean isDraft;
    protected EditBox input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial == null ? "" : initial;
        this.isDraft = isDraft;
    }

    /** The text the chat field opens with. */
    public String initialText() { return initial; }
    public boolean isDraft() { return isDraft; }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox")));
        input.setMaxLength(256);
        input.setValue(initial);
        setFocused(input);
    }

    /** Enter: a line with a leading slash is a command (client commands first), any other is chat. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_KP_ENTER) return super.keyPressed(event);
        String line = input.getValue().strip();
        if (line.startsWith("/")) ClientCommands.sendCommand(line.substring(1));
        else if (!line.isEmpty()) minecraft.getConnection().sendChat(line);
        if (minecraft.screen == this) minecraft.setScreen(null);
        return true;
    }
}
