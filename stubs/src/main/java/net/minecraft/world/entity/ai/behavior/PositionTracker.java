// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A position that may move (a block or an entity). */
public interface PositionTracker {
    /** The point to look at. */
    Vec3 currentPosition();

    /** The block to walk to. */
    BlockPos currentBlockPosition();
}
