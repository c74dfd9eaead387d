// Stand-in for Fabric API's KeyMappingHelper (net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper), written for this project's stand-in host.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** Adds the mapping to the game's options, where the controls screen and options.txt find it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.addKeyMapping(mapping);
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.key();
    }
}
