// Stand-in for the game's InputConstants (com.mojang.blaze3d.platform.InputConstants), written for this project's stand-in host.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    /** Keys the host holds down (GLFW codes), read by {@link #isKeyDown}. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static boolean isKeyDown(Window window, int key) {
        return HELD.contains(key);
    }

    /** The key a saved name ({@link Key#getName}) stands for; a name it can't read is no key. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            try {
                return type.getOrCreate(Integer.parseInt(name.substring(type.prefix.length() + 1)));
            } catch (NumberFormatException e) {
                return UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() {
            return value == -1 ? "key.keyboard.unknown" : type.prefix + "." + value;
        }

        /** The key's label: the GLFW name where there is one, else its code. */
        public Component getDisplayName() {
            if (value == -1) return Component.literal("-");
            String name = type == Type.KEYSYM ? KeyNames.of(value) : null;
            return Component.literal(name != null ? name : type.prefix + " " + value);
        }
    }

    private static final class KeyNames {
        static String of(int code) {
            if (code >= 32 && code <= 96) return String.valueOf((char) code);
            if (code >= 320 && code <= 329) return "Keypad " + (code - 320);
            return switch (code) {
                case 256 -> "Escape"; case 257 -> "Enter"; case 266 -> "Page Up"; case 267 -> "Page Down";
                case 268 -> "Home"; case 269 -> "End"; case 281 -> "Scroll Lock"; case 284 -> "Pause";
                default -> null;
            };
        }
    }
}
