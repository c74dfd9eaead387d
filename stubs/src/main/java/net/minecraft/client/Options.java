// Stand-in for the game's Options (net.minecraft.client.Options), written for this project's stand-in host:
// the key mappings, saved as key_<name>:<key> lines in options.txt under the game directory.
package net.minecraft.client;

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

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping k : keyMappings) lines.add("key_" + k.getName() + ":" + k.key().getName());
        Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
