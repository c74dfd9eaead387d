// Stand-in for Fabric Loader (net.fabricmc.loader.api.FabricLoader), written for this project's stand-in host:
// the mods are the fabric.mod.json files on the class path; the game directory is ./run unless the
// property bidding.host.gameDir says otherwise, and the config directory is its config/ folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private List<ModContainer> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() {
        return Path.of(System.getProperty("bidding.host.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() { return getGameDir().resolve("config"); }

    public synchronized Collection<ModContainer> getAllMods() {
        if (mods == null) {
            List<ModContainer> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        found.add(new ModContainer(JsonParser.parseReader(reader).getAsJsonObject()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = found;
        }
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** The class names a mod lists under an entrypoint, e.g. "client" or "modmenu". */
    public List<String> getEntrypointClasses(String key) {
        List<String> names = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(key))
                entrypoints.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }
}
