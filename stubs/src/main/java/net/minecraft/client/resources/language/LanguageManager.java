// Stand-in for the game's LanguageManager (net.minecraft.client.resources.language.LanguageManager), written for this project's stand-in host.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected = System.getProperty("bidding.host.language", "en_us");

    public String getSelected() { return selected; }
}
