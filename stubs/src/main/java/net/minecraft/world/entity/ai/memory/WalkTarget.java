// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.ai.behavior.PositionTracker;

/** Where a brain wants to walk: a tracked target, a speed modifier and a close-enough distance in blocks. */
public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public PositionTracker getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
    public int getCloseEnoughDist() { return closeEnoughDist; }

    @Override
    public String toString() {
        return "WalkTarget[" + target + ", speed=" + speedModifier + ", closeEnough=" + closeEnoughDist + "]";
    }
}
