// Stand-in for a full-window overlay such as the loading overlay (Overlay), written for this project's stand-in host.
package net.minecraft.client.gui.screens;

public class Overlay {
    public Overlay() { }
}
