// Stand-in for the chat input screen (ChatScreen), written for this project's stand-in host.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String initial;
    private final boolean isDraft;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial == null ? "" : initial;
        this.isDraft = isDraft;
    }

    /** The text the chat field opens with. */
    public String initialText() { return initial; }
    public boolean isDraft() { return isDraft; }
}
