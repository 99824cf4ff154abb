// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where a block was clicked. */
public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
