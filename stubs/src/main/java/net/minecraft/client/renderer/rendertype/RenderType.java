// Stand-in for a draw state (RenderType), written for this project's stand-in host.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    public RenderType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
