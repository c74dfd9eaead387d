// Stand-in for the frame's collected world submissions (SubmitNodeStorage), written for this project's stand-in host.
package net.minecraft.client.renderer;

public class SubmitNodeStorage extends SubmitNodeCollector {
    public SubmitNodeStorage() { }

    public void clear() { texts().clear(); }
}
