// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tracks a (possibly moving) entity; looks at its eyes when trackEyeHeight, else at its feet. */
public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    public Entity getEntity() { return entity; }
    @Override public Vec3 currentPosition() { return trackEyeHeight ? entity.getEyePosition() : entity.position(); }
    @Override public BlockPos currentBlockPosition() { return entity.blockPosition(); }
    @Override public String toString() { return "EntityTracker[" + entity + "]"; }
}
