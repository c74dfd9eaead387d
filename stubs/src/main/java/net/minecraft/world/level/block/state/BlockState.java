// Stand-in for a block state (BlockState), written for this project's stand-in host.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public static final BlockState AIR = new BlockState(true);

    private final boolean air;

    public BlockState(boolean air) { this.air = air; }

    public boolean isAir() { return air; }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return air ? VoxelShape.EMPTY : VoxelShape.BLOCK; }
}
