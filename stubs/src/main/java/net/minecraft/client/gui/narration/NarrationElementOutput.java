// Stand-in for the narration sink (NarrationElementOutput), written for this project's stand-in host.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
