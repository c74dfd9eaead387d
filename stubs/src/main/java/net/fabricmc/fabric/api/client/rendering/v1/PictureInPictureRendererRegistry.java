// Stand-in for Fabric API's PictureInPictureRendererRegistry (net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry), written for this project's stand-in host:
// keeps the factories; the stand-in draws no picture-in-picture.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private PictureInPictureRendererRegistry() {}

    public static void register(Factory factory) { FACTORIES.add(factory); }

    public static List<Factory> factories() { return FACTORIES; }

    public record Context(MultiBufferSource.BufferSource bufferSource) {}

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }
}
