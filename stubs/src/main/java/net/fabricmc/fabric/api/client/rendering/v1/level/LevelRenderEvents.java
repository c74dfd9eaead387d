// Stand-in for Fabric API's LevelRenderEvents (net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(ls -> c -> ls.forEach(l -> l.collectSubmits(c)));

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
