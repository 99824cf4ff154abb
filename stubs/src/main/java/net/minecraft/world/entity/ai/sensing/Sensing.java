// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Line of sight: same level, eyes at most 128 blocks apart, and no block whose state canOcclude()
 * on the eye-to-eye segment (sampled every 0.2 blocks).
 */
public class Sensing {
    private static final double MAX_DISTANCE = 128.0D;
    private static final double STEP = 0.2D;
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean hasLineOfSight(Entity target) {
        if (target == null || target.level() != mob.level()) {
            return false;
        }
        Vec3 from = mob.getEyePosition();
        Vec3 to = target.getEyePosition();
        double dist = from.distanceTo(to);
        if (dist > MAX_DISTANCE) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(dist / STEP));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos block = BlockPos.containing(from.lerp(to, (double) i / steps));
            if (!block.equals(last)) {
                if (mob.level().getBlockState(block).canOcclude()) {
                    return false;
                }
                last = block;
            }
        }
        return true;
    }
}
