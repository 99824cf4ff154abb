// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Records where the mob wants to look. Each tick (Mob.tick) a pending wish turns the head at once
 * (yHeadRot and xRot) and is then consumed.
 */
public class LookControl {
    private final Mob mob;
    private Entity lookAtEntity;
    private Vec3 wanted;
    private boolean hasWanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        lookAtEntity = entity;
        want(entity.getEyePosition());
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(double x, double y, double z) {
        lookAtEntity = null;
        want(new Vec3(x, y, z));
    }

    private void want(Vec3 pos) {
        wanted = pos;
        hasWanted = true;
    }
    /** True while a setLookAt of this tick has not been applied yet. */
    public boolean isLookingAtTarget() { return hasWanted; }

    public void tick() {
        if (!hasWanted) {
            return;
        }
        if (lookAtEntity != null && !lookAtEntity.isRemoved()) {
            wanted = lookAtEntity.getEyePosition();
        }
        Vec3 d = wanted.subtract(mob.getEyePosition());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        if (horizontal > 1.0E-5D) {
            mob.setYHeadRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        }
        mob.setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        hasWanted = false;
    }
}
