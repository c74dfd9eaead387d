// Stand-in for the sound engine front (SoundManager), written for this project's stand-in host.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Silent: sounds are accepted and dropped. */
public class SoundManager {
    public SoundManager() { }

    public void play(SoundInstance sound) { }
}
