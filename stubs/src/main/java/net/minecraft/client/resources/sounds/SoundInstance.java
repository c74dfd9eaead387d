// Stand-in for a playable sound (SoundInstance), written for this project's stand-in host.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getLocation();
}
