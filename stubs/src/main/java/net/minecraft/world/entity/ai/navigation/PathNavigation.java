// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line navigation. A path is the straight segment from the mob's feet to the goal; it can
 * reach when every block the segment crosses at feet level (sampled every 0.2 blocks, the mob's own
 * block excepted) has an empty collision shape, is an open door or open fence gate, or is a closed
 * wooden door while doors may be opened/passed -- at least up to within the accuracy of the goal.
 * Walking: each tick the mob moves straight toward the goal by
 * {@link #BLOCKS_PER_TICK_AT_SPEED_1} * speed modifier blocks (0.1 blocks/tick = 2 blocks/s at the
 * mod's usual 0.4). It stops at half the accuracy from the goal (moveTo(x,y,z): accuracy 0, so
 * exactly at the point; moveTo(entity): accuracy 1, so 0.5 blocks from it), or earlier where a
 * block bars the way. Closed wooden doors on the way are opened, and closed again once the mob is 2
 * blocks past them.
 */
public class PathNavigation {
    public static final double BLOCKS_PER_TICK_AT_SPEED_1 = 0.25D;
    private static final double SAMPLE_STEP = 0.2D;
    private static final double EPS = 1.0E-4D;

    private final Mob mob;
    private final NodeEvaluator nodeEvaluator = new NodeEvaluator();
    private final List<BlockPos> openedDoors = new ArrayList<>();
    private boolean canOpenDoors;
    private Path path;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    private boolean doorsAllowed() { return canOpenDoors || nodeEvaluator.canOpenDoors() || nodeEvaluator.canPassDoors(); }

    public Path createPath(BlockPos pos, int accuracy) {
        return pos == null ? null : plan(Vec3.atBottomCenterOf(pos), null, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return entity == null ? null : plan(entity.position(), entity, accuracy);
    }

    /** Walks to the exact point; false (and no walk) when the straight line is blocked. */
    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(plan(new Vec3(x, y, z), null, 0.0D), speed);
    }

    /** Follows the entity until within 1 block of it; false when the straight line is blocked. */
    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    /** Walks the path if it can reach its goal, else refuses (returns false) and keeps the current walk. */
    public boolean moveTo(Path path, double speed) {
        if (path == null || !path.canReach()) {
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public boolean isDone() { return path == null; }
    public void stop() { path = null; }
    public Path getPath() { return path; }

    /** The block of the current goal (the followed entity's current block), or null when idle. */
    public BlockPos getTargetPos() { return path == null ? null : path.getTarget(); }

    /** Moves the mob one tick along the current path. Called by Mob.tick(). */
    public void tick() {
        closePassedDoors();
        if (path == null) {
            return;
        }
        Entity goalEntity = path.getGoalEntity();
        if (goalEntity != null && (goalEntity.isRemoved() || goalEntity.level() != mob.level())) {
            path = null;
            return;
        }
        Vec3 pos = mob.position();
        Vec3 goal = path.getGoal();
        double dist = pos.distanceTo(goal);
        double stop = path.getAccuracy() * 0.5D;
        if (dist <= stop + EPS) {
            path = null;
            return;
        }
        double move = Math.min(mob.getBaseWalkSpeed() * speedModifier, dist - stop);
        Vec3 dir = goal.subtract(pos).scale(1.0D / dist);
        Vec3 next = pos.add(dir.scale(move));
        BlockPos nextBlock = feetBlock(next);
        if (!nextBlock.equals(feetBlock(pos))) {
            Level level = mob.level();
            BlockState state = level.getBlockState(nextBlock);
            if (isClosedWoodenDoor(state) && doorsAllowed() && state.getBlock() instanceof DoorBlock door) {
                door.setOpen(mob, level, state, nextBlock, true);
                openedDoors.add(nextBlock.immutable());
            } else if (!passable(level, nextBlock, state)) {
                path = null;
                return;
            }
        }
        mob.setPos(next.x, next.y, next.z);
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (horizontal > EPS) {
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        if (next.distanceTo(goal) <= stop + EPS) {
            path = null;
        }
    }

    private Path plan(Vec3 goal, Entity goalEntity, double accuracy) {
        Level level = mob.level();
        Vec3 start = mob.position();
        BlockPos startBlock = feetBlock(start);
        double dist = start.distanceTo(goal);
        int steps = Math.max(1, (int) Math.ceil(dist / SAMPLE_STEP));
        Vec3 lastClear = start;
        BlockPos checked = startBlock;
        boolean clear = true;
        for (int i = 1; i <= steps && clear; i++) {
            Vec3 point = start.lerp(goal, (double) i / steps);
            BlockPos block = feetBlock(point);
            if (!block.equals(checked)) {
                clear = passable(level, block, level.getBlockState(block));
                checked = block;
            }
            if (clear) {
                lastClear = point;
            }
        }
        boolean reached = lastClear.distanceTo(goal) <= accuracy + EPS;
        return new Path(goal, goalEntity, accuracy, reached);
    }

    private boolean passable(Level level, BlockPos pos, BlockState state) {
        if (state.getCollisionShape(level, pos).isEmpty()) {
            return true;
        }
        if (state.getBlock() instanceof DoorBlock) {
            return isOpen(state, DoorBlock.OPEN) || (doorsAllowed() && DoorBlock.isWoodenDoor(state));
        }
        return state.getBlock() instanceof FenceGateBlock && isOpen(state, FenceGateBlock.OPEN);
    }

    private static boolean isOpen(BlockState state, BooleanProperty open) {
        return state.hasProperty(open) && state.getValue(open);
    }

    private static boolean isClosedWoodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock && DoorBlock.isWoodenDoor(state) && !isOpen(state, DoorBlock.OPEN);
    }

    private void closePassedDoors() {
        if (openedDoors.isEmpty()) {
            return;
        }
        Level level = mob.level();
        Vec3 pos = mob.position();
        openedDoors.removeIf(door -> {
            if (Vec3.atBottomCenterOf(door).distanceTo(new Vec3(pos.x, door.getY(), pos.z)) < 2.0D) {
                return false;
            }
            BlockState state = level.getBlockState(door);
            if (state.getBlock() instanceof DoorBlock block && isOpen(state, DoorBlock.OPEN)) {
                block.setOpen(mob, level, state, door, false);
            }
            return true;
        });
    }

    private static BlockPos feetBlock(Vec3 point) {
        return new BlockPos((int) Math.floor(point.x), (int) Math.floor(point.y + 1.0E-3D), (int) Math.floor(point.z));
    }
}
