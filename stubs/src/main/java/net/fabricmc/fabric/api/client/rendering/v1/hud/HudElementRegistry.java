// Stand-in for Fabric API's HudElementRegistry (net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry), written for this project's stand-in host:
// the HUD layers in drawing order; the host draws them each frame it renders the HUD.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        int at = ORDER.indexOf(beforeThis);
        ORDER.add(at < 0 ? ORDER.size() : at, id);
        ELEMENTS.put(id, element);
    }

    /** The registered elements, in drawing order. */
    public static List<HudElement> elements() {
        List<HudElement> result = new ArrayList<>();
        for (Identifier id : ORDER) if (ELEMENTS.containsKey(id)) result.add(ELEMENTS.get(id));
        return result;
    }
}
