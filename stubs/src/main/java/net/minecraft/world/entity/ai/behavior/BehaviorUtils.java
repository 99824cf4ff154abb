// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    /** Writes WALK_TARGET (block, speed, close-enough) and LOOK_TARGET (the block) into the entity's brain. */
    public static void setWalkAndLookTargetMemories(LivingEntity entity, BlockPos target, float speed, int closeEnough) {
        setWalkAndLookTargetMemories(entity, new BlockPosTracker(target), speed, closeEnough);
    }

    /** Writes WALK_TARGET (following the entity) and LOOK_TARGET (its eyes) into the walker's brain. */
    public static void setWalkAndLookTargetMemories(LivingEntity entity, Entity target, float speed, int closeEnough) {
        Brain<?> brain = entity.getBrain();
        if (brain == null) {
            return;
        }
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new EntityTracker(target, false), speed, closeEnough));
        brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
    }

    private static void setWalkAndLookTargetMemories(LivingEntity entity, PositionTracker tracker, float speed, int closeEnough) {
        Brain<?> brain = entity.getBrain();
        if (brain == null) {
            return;
        }
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(tracker, speed, closeEnough));
        brain.setMemory(MemoryModuleType.LOOK_TARGET, tracker);
    }
}
