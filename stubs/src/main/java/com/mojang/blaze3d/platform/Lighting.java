// Stand-in for the shader light setup (Lighting), written for this project's stand-in host.
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN }

    public Lighting() { }

    public void setupFor(Entry entry) { }
}
