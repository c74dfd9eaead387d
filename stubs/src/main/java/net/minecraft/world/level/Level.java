// Stand-in for a world (Level), written for this project's stand-in host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** An empty world: all air, so every ray misses. */
public class Level {
    public Level() { }

    public BlockState getBlockState(BlockPos pos) { return BlockState.AIR; }

    public BlockHitResult clip(ClipContext context) { return BlockHitResult.miss(context.getTo()); }
}
