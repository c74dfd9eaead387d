// Stand-in for a block's collision shape (VoxelShape), written for this project's stand-in host.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** Either empty or the full unit cube. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true), BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
    public double min(Direction.Axis axis) { return empty ? Double.POSITIVE_INFINITY : 0.0; }
    public double max(Direction.Axis axis) { return empty ? Double.NEGATIVE_INFINITY : 1.0; }
}
