// Stand-in for the game's Direction (net.minecraft.core.Direction), written for this project's stand-in host.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public enum Axis { X, Y, Z }
}
