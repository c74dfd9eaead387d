// Stand-in for the submitted-features drawer (FeatureRenderDispatcher), written for this project's stand-in host.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage storage = new SubmitNodeStorage();

    public FeatureRenderDispatcher() { }

    public SubmitNodeStorage getSubmitNodeStorage() { return storage; }

    /** Would draw what was submitted; here it just empties the storage. */
    public void renderAllFeatures() { storage.clear(); }
}
