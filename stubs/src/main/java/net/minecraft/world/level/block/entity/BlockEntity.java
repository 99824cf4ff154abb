// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data attached to a block position; created and removed by Level.setBlock. */
public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private BlockState blockState;
    private Level level;
    private boolean removed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The level updates this when a state of the same block replaces the old one. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    /** Marks the data changed; the stand-in saves no chunks, so nothing else is to do. */
    public void setChanged() {
    }

    /** Called once per level tick; furnaces smelt here. */
    public void tick() {
    }
}
