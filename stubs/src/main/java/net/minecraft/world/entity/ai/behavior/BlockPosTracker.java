// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Tracks a fixed block; looks at its centre. */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
    }

    @Override public Vec3 currentPosition() { return Vec3.atCenterOf(pos); }
    @Override public BlockPos currentBlockPosition() { return pos; }
    @Override public String toString() { return "BlockPosTracker[" + pos + "]"; }
}
