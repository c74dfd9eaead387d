// Stand-in for the render type factory (RenderTypes), written for this project's stand-in host.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background");

    private RenderTypes() { }

    public static RenderType text(Identifier texture) { return new RenderType("text[" + texture + "]"); }
    public static RenderType textBackground() { return TEXT_BACKGROUND; }
}
