// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A straight-line path: its goal (a point, or an entity to follow), the accuracy (stop distance in
 * blocks) and whether the line is clear up to within accuracy of the goal.
 */
public class Path {
    private final Vec3 goal;
    private final Entity goalEntity;
    private final double accuracy;
    private final boolean reached;

    public Path(Vec3 goal, Entity goalEntity, double accuracy, boolean reached) {
        this.goal = goal;
        this.goalEntity = goalEntity;
        this.accuracy = accuracy;
        this.reached = reached;
    }

    public boolean canReach() { return reached; }
    public BlockPos getTarget() { return goalEntity != null ? goalEntity.blockPosition() : BlockPos.containing(goal); }
    /** The goal point (the followed entity's current position for an entity path). */
    public Vec3 getGoal() { return goalEntity != null ? goalEntity.position() : goal; }
    public Entity getGoalEntity() { return goalEntity; }
    public double getAccuracy() { return accuracy; }

    @Override
    public String toString() {
        return "Path[to " + getTarget() + ", accuracy=" + accuracy + ", reach=" + reached + "]";
    }
}
