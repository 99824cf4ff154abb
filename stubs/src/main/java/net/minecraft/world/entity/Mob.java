// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

/**
 * A mob with navigation, look control and sensing (never no-AI). Each tick: the AI step, then the
 * navigation moves the mob, then afterNavigation(), then the look control turns the head.
 */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation;
    private final LookControl lookControl;
    private final Sensing sensing;

    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this);
        lookControl = new LookControl(this);
        sensing = new Sensing(this);
    }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public Sensing getSensing() { return sensing; }

    public boolean isNoAi() { return false; }

    /** Base walking speed of this mob in blocks per tick at speed modifier 1.0. */
    public double getBaseWalkSpeed() { return PathNavigation.BLOCKS_PER_TICK_AT_SPEED_1; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            customServerAiStep(serverLevel);
        }
        navigation.tick();
        afterNavigation();
        lookControl.tick();
    }

    /** The mob's own AI for one tick (nothing in the base mob). */
    public void customServerAiStep(ServerLevel level) {
    }

    /** Hook run right after the navigation moved the mob. */
    protected void afterNavigation() {
    }
}
