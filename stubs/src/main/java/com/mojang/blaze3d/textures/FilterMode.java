// Stand-in for texture filtering (FilterMode), written for this project's stand-in host.
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
