// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * A villager: profession, 8-slot inventory, gossips and a brain. Its AI step (customServerAiStep, run
 * by Mob.tick before the navigation moves it) senses NEAREST_LIVING_ENTITIES (living entities within
 * 16 blocks, nearest first), walks toward WALK_TARGET and looks at LOOK_TARGET unless something
 * already asked the look control this tick. A new WALK_TARGET issues a path with its speed and
 * close-enough distance (the navigation walks to half that distance); when the walk ends within the
 * close-enough distance, WALK_TARGET and LOOK_TARGET are erased (right after the navigation moved).
 * A walk that ended short is retried; an unreachable target, or a retry from the same spot, is erased.
 * While the mod drives the navigation itself, a WALK_TARGET already issued waits.
 */
public class Villager extends Mob {
    public static final double SENSE_RANGE = 16.0D;

    private final Brain<Villager> brain = new Brain<>(MemoryModuleType.values());
    private final SimpleContainer inventory = new SimpleContainer(8);
    private final GossipContainer gossips = new GossipContainer();
    private VillagerData villagerData = new VillagerData(Holder.of(VillagerProfession.NONE));
    private WalkTarget issuedWalk;
    private Path issuedPath;
    private Vec3 issuedFrom;

    public Villager(EntityType<Villager> type, Level level) {
        super(type, level);
    }

    @Override public Brain<Villager> getBrain() { return brain; }
    public SimpleContainer getInventory() { return inventory; }
    public GossipContainer getGossips() { return gossips; }
    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) { this.villagerData = data; }
    public void setProfession(ResourceKey<VillagerProfession> profession) { setVillagerData(villagerData.withProfession(profession)); }

    /** One brain step (the mixin target). */
    public void customServerAiStep(ServerLevel level) {
        senseNearestLiving(level);
        Optional<WalkTarget> walk = brain.getMemory(MemoryModuleType.WALK_TARGET);
        PathNavigation navigation = getNavigation();
        if (walk.isEmpty()) {
            issuedWalk = null;
            issuedPath = null;
        } else if (!sameWalk(walk.get(), issuedWalk)) {
            if (within(walk.get())) {
                finishWalk();
            } else {
                issuedFrom = null;
                issueWalk(walk.get());
            }
        } else if (navigation.getPath() != issuedPath && navigation.isDone()) {
            if (within(walk.get())) {
                finishWalk();
            } else {
                issueWalk(walk.get());
            }
        }
        Optional<PositionTracker> look = brain.getMemory(MemoryModuleType.LOOK_TARGET);
        if (look.isPresent() && !getLookControl().isLookingAtTarget()) {
            getLookControl().setLookAt(look.get().currentPosition());
        }
    }

    /** Erases a WALK_TARGET whose walk ended within its close-enough distance. */
    @Override
    protected void afterNavigation() {
        Optional<WalkTarget> walk = brain.getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isPresent() && issuedPath != null && sameWalk(walk.get(), issuedWalk)
                && getNavigation().isDone() && within(walk.get())) {
            finishWalk();
        }
    }

    /** Starts the navigation toward the walk target; an unreachable one (or a retry without progress) is erased. */
    private void issueWalk(WalkTarget walk) {
        PositionTracker target = walk.getTarget();
        boolean stuck = issuedFrom != null && position().distanceToSqr(issuedFrom) < 1.0E-6D;
        if (stuck || (target instanceof EntityTracker tracker && tracker.getEntity().isRemoved())) {
            finishWalk();
            return;
        }
        Path path = target instanceof EntityTracker tracker
                ? getNavigation().createPath(tracker.getEntity(), walk.getCloseEnoughDist())
                : getNavigation().createPath(target.currentBlockPosition(), walk.getCloseEnoughDist());
        if (getNavigation().moveTo(path, walk.getSpeedModifier())) {
            issuedWalk = walk;
            issuedPath = path;
            issuedFrom = position();
        } else {
            finishWalk();
        }
    }

    private void finishWalk() {
        if (issuedPath != null && getNavigation().getPath() == issuedPath) {
            getNavigation().stop();
        }
        brain.eraseMemory(MemoryModuleType.WALK_TARGET);
        brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
        issuedWalk = null;
        issuedPath = null;
        issuedFrom = null;
    }

    private static Vec3 walkGoal(WalkTarget walk) {
        return walk.getTarget() instanceof EntityTracker tracker
                ? tracker.getEntity().position()
                : Vec3.atBottomCenterOf(walk.getTarget().currentBlockPosition());
    }

    private boolean within(WalkTarget walk) {
        return position().distanceTo(walkGoal(walk)) <= walk.getCloseEnoughDist() + 1.0E-4D;
    }

    private static boolean sameWalk(WalkTarget a, WalkTarget b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getSpeedModifier() != b.getSpeedModifier()
                || a.getCloseEnoughDist() != b.getCloseEnoughDist()) {
            return false;
        }
        if (a.getTarget() instanceof EntityTracker ta) {
            return b.getTarget() instanceof EntityTracker tb && ta.getEntity() == tb.getEntity();
        }
        return !(b.getTarget() instanceof EntityTracker)
                && a.getTarget().currentBlockPosition().equals(b.getTarget().currentBlockPosition());
    }

    private void senseNearestLiving(ServerLevel level) {
        List<LivingEntity> nearby = new ArrayList<>();
        double rangeSqr = SENSE_RANGE * SENSE_RANGE;
        for (Entity entity : level.getAllEntities()) {
            if (entity != this && entity instanceof LivingEntity living && living.isAlive()
                    && distanceToSqr(living) <= rangeSqr) {
                nearby.add(living);
            }
        }
        nearby.sort(Comparator.comparingDouble(this::distanceToSqr));
        brain.setMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES, nearby);
    }
}
