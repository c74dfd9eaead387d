// Stand-in for the game's Options (net.minecraft.client.Options), written for this project's stand-in host:
// the key mappings, saved as key_<name>:<key> lines in options.txt under the game directory and read back at start.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];

    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }

    /** Reads back the lines {@link #save} writes; a mapping without a line keeps its key. */
    public void load() {
        Path file = file();
        try {
            if (!Files.isRegularFile(file)) return;
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                for (KeyMapping k : keyMappings)
                    if (k.getName().equals(line.substring(4, colon))) k.setKey(InputConstants.getKey(line.substring(colon + 1)));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping k : keyMappings) lines.add("key_" + k.getName() + ":" + k.key().getName());
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("options.txt");
    }
}
