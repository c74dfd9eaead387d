// Stand-in for the game's KeyboardHandler (net.minecraft.client.KeyboardHandler), written for this project's stand-in host: a clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        Minecraft.out.accept("[clipboard] " + text);
    }

    public String getClipboard() { return clipboard; }
}
