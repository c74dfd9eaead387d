// Stand-in for the loaded resource packs (ResourceManager), written for this project's stand-in host.
// The game's own art is not here: an item texture of an item the registry knows is a blank placeholder PNG.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.awt.image.BufferedImage;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Looks resources up on the class path as /assets/&lt;namespace&gt;/&lt;path&gt;; item textures of the game get a placeholder. */
public class ResourceManager {
    private static final String ITEM_TEXTURE = "textures/item/";

    public ResourceManager() { }

    public Optional<Resource> getResource(Identifier id) {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        if (ResourceManager.class.getResource(path) == null) return placeholder(id);
        return Optional.of(new Resource(() -> {
            InputStream in = ResourceManager.class.getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(path);
            return in;
        }));
    }

    /** A blank 16x16 PNG for minecraft:textures/item/&lt;item&gt;.png of a registered item. */
    private static Optional<Resource> placeholder(Identifier id) {
        String path = id.getPath();
        if (!id.getNamespace().equals("minecraft") || !path.startsWith(ITEM_TEXTURE) || !path.endsWith(".png")
                || BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(
                        path.substring(ITEM_TEXTURE.length(), path.length() - 4))).isEmpty()) return Optional.empty();
        return Optional.of(new Resource(() -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
            return new ByteArrayInputStream(png.toByteArray());
        }));
    }
}
