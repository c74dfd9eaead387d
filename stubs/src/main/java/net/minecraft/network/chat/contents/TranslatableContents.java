// Stand-in for the game's TranslatableContents (net.minecraft.network.chat.contents.TranslatableContents), written for this project's stand-in host.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.IllegalFormatException;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    /** Fills %s, %d and %n$s placeholders as the game does; a component argument counts by its text. */
    @Override
    public String resolve() {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
