// Stand-in for the game's KeyMapping (net.minecraft.client.KeyMapping), written for this project's stand-in host:
// a named binding with a default key, buffered clicks and matching against key events.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(defaultKey);
        this.key = this.defaultKey;
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    /** The bound key; the Fabric helper reads it as {@code getBoundKeyOf}. */
    public InputConstants.Key key() { return key; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public boolean isDefault() { return key.equals(defaultKey); }

    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    /** A press as the game's input handler records it. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public static void resetMapping() {
    }

    @Override
    public int compareTo(KeyMapping other) { return name.compareTo(other.name); }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
