// Stand-in for the loaded resource packs (ResourceManager), written for this project's stand-in host.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Looks resources up on the class path as /assets/&lt;namespace&gt;/&lt;path&gt;. */
public class ResourceManager {
    public ResourceManager() { }

    public Optional<Resource> getResource(Identifier id) {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        if (ResourceManager.class.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> {
            InputStream in = ResourceManager.class.getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(path);
            return in;
        }));
    }
}
