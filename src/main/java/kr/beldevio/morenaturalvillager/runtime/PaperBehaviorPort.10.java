package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PaperBehaviorPort {
    /**
     * Leases keyed by workstationKey. Each holds its owner and expiry time in ms.
     */
    private final Map<String, PaperReservation> workstationReservations = new HashMap<>();

    /**
     * Claims on dropped item entities, keyed by the item entity UUID.
     */
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    private final Map<UUID, Set<OpenedShepherdAccess>> shepherdOpenedAccess = new HashMap<>();
    private final Map<String, VisualStorageUse> visualStorageUses = new HashMap<>();

    private final Random random = new Random();
    private MinecraftServer currentServer;

    private static final class VisualStorageUse {
        final ResourceKey<Level> dimension;
        final BlockPos location;
        int users;
        boolean pluginOpened;

        VisualStorageUse(ResourceKey<Level> dimension, BlockPos location) {
            this.dimension = dimension;
            this.location = location;
        }
    }

    private record OpenedShepherdAccess(ResourceKey<Level> dimension, BlockPos pos) {
    }

    private void releaseVisualStorage(String key) {
        VisualStorageUse use = visualStorageUses.get(key);
        if (use == null) {
            return;
        }
        // Reference count of villagers using this storage, floored at zero. Visuals are only reset
        // when the last user releases.
        use.users = Math.max(0, use.users - 1);
        if (use.users != 0) {
            return;
        }
        visualStorageUses.remove(key);
        // The storage is only closed again if this class opened it. One that was already open or
        // driven elsewhere is left alone.
        if (!use.pluginOpened || currentServer == null) {
            return;
        }
        ServerLevel level = currentServer.getLevel(use.dimension);
        if (level != null) {
            setStorageVisualState(level, use.location, false);
        }
    }

    private boolean setStorageVisualState(ServerLevel level, BlockPos location, boolean open) {
        if (level == null || location == null || !isStorage(level, location)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(location);
        boolean humanViewerPresent = false;
        if (blockEntity instanceof ChestBlockEntity chest) {
            humanViewerPresent = !chest.getEntitiesWithContainerOpen().isEmpty();
        } else if (blockEntity instanceof BarrelBlockEntity barrel) {
            humanViewerPresent = !barrel.getEntitiesWithContainerOpen().isEmpty();
        }
        // If any entity has the container open through vanilla means, its lid state is left
        // untouched. Returns false so the caller does not treat the storage as plugin-opened.
        if (humanViewerPresent) {
            return false;
        }
        Block block = level.getBlockState(location).getBlock();
        boolean animated = false;
        if (blockEntity instanceof ChestBlockEntity) {
            // Chest block event 1 sets the lid's open count: 1 opens it, 0 closes it.
            level.blockEvent(location, block, 1, open ? 1 : 0);
            animated = true;
        } else if (blockEntity instanceof BarrelBlockEntity) {
            BlockState blockState = level.getBlockState(location);
            if (blockState.hasProperty(BarrelBlock.OPEN)) {
                // Flag 3 applies neighbour updates and client sync so the barrel texture changes
                // for players.
                level.setBlock(location, blockState.setValue(BarrelBlock.OPEN, open), 3);
                animated = true;
            }
        }
        // Sound plays only when a visual change was actually made. A barrel without the OPEN
        // property stays silent.
        if (animated) {
            level.playSound(
                    null,
                    location,
                    block == Blocks.BARREL
                            ? (open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE)
                            : (open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE),
                    net.minecraft.sounds.SoundSource.BLOCKS,
                    0.8F,
                    1.0F);
        }
        return animated;
    }

    private void closeAllVisualStorage() {
        if (currentServer == null) {
            return;
        }
        // Iterates a copy of the entries. Entries stay in the map, so later releases still count
        // down correctly.
        for (VisualStorageUse use : new ArrayList<>(visualStorageUses.values())) {
            if (!use.pluginOpened) {
                continue;
            }
            ServerLevel level = currentServer.getLevel(use.dimension);
            if (level != null) {
                setStorageVisualState(level, use.location, false);
            }
        }
    }

    private String storageVisualKey(ServerLevel level, BlockPos pos) {
        // Key format is "<dimension id>|x,y,z", identical to workstationKey, so the same block in
        // two dimensions gets distinct keys.
        return level.dimension().identifier() + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private boolean acquireTaskReservation(
            Villager villager,
            PaperRuntimeState state,
            BlockPos target,
            long now
    ) {
        if (target == null) {
            return false;
        }
        String key = workstationKey(villager.level(), target);
        PaperReservation reservation = workstationReservations.get(key);
        // A live reservation held by another villager blocks this one. An expired one, or one this
        // villager already owns, is overwritten with a fresh 45-second lease.
        if (reservation != null && reservation.expiresAt > now && !reservation.owner.equals(villager.getUUID())) {
            return false;
        }
        workstationReservations.put(key, new PaperReservation(villager.getUUID(), now + 45000L));
        state.reservedWorkstation = target;
        return true;
    }

    private void renewTaskReservation(Villager villager, PaperRuntimeState state, long now) {
        if (state.reservedWorkstation == null) {
            return;
        }
        PaperReservation reservation = workstationReservations.get(workstationKey(villager.level(), state.reservedWorkstation));
        // Renews only while this villager still owns the entry. If it expired and was cleaned or
        // taken over, nothing is renewed here.
        if (reservation != null && reservation.owner.equals(villager.getUUID())) {
            reservation.expiresAt = now + 45000L;
        }
    }

    private void releaseTaskReservation(Villager villager, PaperRuntimeState state) {
        if (state.reservedWorkstation != null) {
            String key = workstationKey(villager.level(), state.reservedWorkstation);
            PaperReservation reservation = workstationReservations.get(key);
            if (reservation != null && reservation.owner.equals(villager.getUUID())) {
                workstationReservations.remove(key);
            }
        }
        // The villager's own record is cleared even when the map entry belonged to someone else.
        state.reservedWorkstation = null;
    }

    private void cleanReservations(long now) {
        // Uses <= so an entry at exactly now is removed, matching acquire's > now test for a live
        // lease.
        workstationReservations.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private static String workstationKey(Level level, BlockPos pos) {
        return level.dimension().identifier() + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private void requestBedtimeHomeMove(
            Villager villager,
            Vec3 stand,
            PaperRuntimeState state,
            long now
    ) {
        if (villager == null || stand == null || state == null) {
            return;
        }
        BlockPos desired = BlockPos.containing(stand);
        Optional<WalkTarget> current = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            BlockPos active = walk.getTarget().currentBlockPosition();
            // Skips re-issuing when the brain already walks to this block at speed 0.4 within
            // distance 1. Speed is compared with a tolerance because it is a float.
            if (desired.equals(active)
                    && Math.abs(walk.getSpeedModifier() - 0.4F) < 0.0001F
                    && walk.getCloseEnoughDist() == 1) {
                return;
            }
        }
        // Evaluates to 1500 ms between repeated bedtime route requests.
        long throttleMs = Math.max(250L, 1500L);
        if ("bedtime-home-store".equals(state.lastReason) && now - state.lastPathAt < throttleMs) {
            return;
        }
        // Door flags are set on both navigation and its node evaluator before the walk target is
        // written. Path building then routes through doors.
        villager.getNavigation().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
        BehaviorUtils.setWalkAndLookTargetMemories(villager, desired, 0.4F, 1);
        state.lastPathAt = now;
        state.lastReason = "bedtime-home-store";
        rvGlobal(
                "BEDTIME_HOME_ROUTE",
                "villager=" + villager.getUUID()
                        + " storage=" + state.target
                        + " approach=" + desired
                        + " doors=vanilla-brain");
    }

    private void clearBedtimeHomeWalkTarget(Villager villager, PaperRuntimeState state) {
        if (villager == null || state == null || state.bedtimeApproach == null) {
            return;
        }
        BlockPos desired = BlockPos.containing(state.bedtimeApproach);
        Optional<WalkTarget> current = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        // Only a walk target pointing at the bedtime approach is erased, so targets set by other
        // behaviours survive.
        if (current.isPresent() && desired.equals(current.get().getTarget().currentBlockPosition())) {
            villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        if (navigationAlreadyTargets(villager, desired)) {
            villager.getNavigation().stop();
        }
    }

    private void requestMove(Villager villager, BlockPos target, PaperRuntimeState state, long now, String reason) {
        Vec3 stand = findStandLocation((ServerLevel) villager.level(), target, villager.position());
        if (stand == null) {
            setBlocked(state, "no-safe-stand:" + reason);
            return;
        }
        requestMoveExact(villager, stand, state, now, reason);
    }

    private void requestMoveExact(Villager villager, Vec3 stand, PaperRuntimeState state, long now, String reason) {
        requestMoveExact(villager, stand, state, now, reason, 10000L);
    }

    private void requestMoveExact(
            Villager villager,
            Vec3 stand,
            PaperRuntimeState state,
            long now,
            String reason,
            long retryMs
    ) {
        if (stand == null) {
            return;
        }
        // The retry window is at least 250 ms. The shorter overload uses 10000 ms.
        long effectiveRetryMs = Math.max(250L, retryMs);
        BlockPos desiredTarget = BlockPos.containing(stand);
        // Same reason with an active path to the same block means the move is already in progress.
        if (reason.equals(state.lastReason) && navigationAlreadyTargets(villager, desiredTarget)) {
            return;
        }
        if (now - state.lastPathAt < effectiveRetryMs && reason.equals(state.lastReason)) {
            return;
        }
        if (isShepherdMovementTask(state.task)
                && prepareShepherdAccessOnRoute(villager, stand, state, now, reason)) {
            return;
        }
        villager.getNavigation().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
        boolean accepted = villager.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.4D);
        // lastPathAt is stamped even when moveTo is rejected. A refused path is therefore not
        // retried until the retry window passes.
        state.lastPathAt = now;
        state.lastReason = reason;
        if (!accepted) {
            setBlocked(state, "path-not-accepted:" + reason);
        }
    }

    private void requestMoveToEntity(
            Villager villager,
            Entity target,
            PaperRuntimeState state,
            long now,
            String reason,
            long retryMs
    ) {
        if (villager == null || target == null || !target.isAlive()) {
            return;
        }
        long effectiveRetryMs = Math.max(250L, retryMs);
        BlockPos desiredTarget = target.blockPosition();
        if (reason.equals(state.lastReason) && navigationAlreadyTargets(villager, desiredTarget)) {
            return;
        }
        if (now - state.lastPathAt < effectiveRetryMs && reason.equals(state.lastReason)) {
            return;
        }
        if (isShepherdMovementTask(state.task)
                && prepareShepherdAccessOnRoute(villager, target.position(), state, now, reason)) {
            return;
        }
        villager.getNavigation().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
        boolean accepted = villager.getNavigation().moveTo(target, 0.4D);
        state.lastPathAt = now;
        state.lastReason = reason;
        if (!accepted) {
            setBlocked(state, "path-not-accepted:" + reason);
        }
    }

    private boolean navigationAlreadyTargets(Villager villager, BlockPos desiredTarget) {
        // A finished navigation has no active target, so it never counts as a match.
        if (villager == null || desiredTarget == null || villager.getNavigation().isDone()) {
            return false;
        }
        BlockPos activeTarget = villager.getNavigation().getTargetPos();
        return desiredTarget.equals(activeTarget);
    }

    private boolean isShepherdMovementTask(PaperTaskType task) {
        return task == PaperTaskType.SHEPHERD_GO_SHEEP
                || task == PaperTaskType.SHEPHERD_COLLECT
                || task == PaperTaskType.SHEPHERD_STORE;
    }

    private void faceExchangePartners(Villager first, Villager second) {
        if (first == null || second == null) {
            return;
        }
        first.getLookControl().setLookAt(second, 30.0F, 30.0F);
        second.getLookControl().setLookAt(first, 30.0F, 30.0F);
    }

    private ItemEntity findNearestDroppedWool(
            ServerLevel level,
            Vec3 center,
            double radius,
            Villager collector
    ) {
        if (level == null || center == null || collector == null) {
            return null;
        }
        // The cube from inflate is narrowed to a sphere by the squared-distance check below.
        // Candidates are ranked by distance to the collector, not to the centre.
        AABB box = new AABB(center, center).inflate(radius);
        double radiusSq = radius * radius;
        ItemEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ItemEntity item : level.getEntities(EntityTypes.ITEM, box, e -> e.isAlive() && !e.getItem().isEmpty())) {
            if (!WOOLS.contains(item.getItem().getItem()) || item.position().distanceToSqr(center) > radiusSq) {
                continue;
            }
            PaperReservation claim = groundItemClaims.get(item.getUUID());
            // Items claimed by another villager are skipped. The collector's own claims still
            // qualify.
            if (claim != null && !claim.owner.equals(collector.getUUID())) {
                continue;
            }
            if (!canAcceptAny(collector.getInventory(), item.getItem())) {
                continue;
            }
            double distance = collector.distanceToSqr(item);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = item;
            }
        }
        return best;
    }

    private int pickupDroppedItem(Villager villager, ItemEntity item) {
        if (villager == null || item == null || !item.isAlive() || item.getItem().isEmpty()) {
            return 0;
        }
        // A copy is offered to the inventory, and left is what did not fit. Example: 10 dropped
        // with room for 6 gives accepted 6 and left 4.
        ItemStack dropped = item.getItem().copy();
        int left = addStack(villager.getInventory(), dropped);
        int accepted = dropped.getCount() - left;
        if (accepted <= 0) {
            return 0;
        }
        // Pickup pitch ranges from 1.8 to 2.2.
        villager.take(item, accepted);
        ((ServerLevel) villager.level()).playSound(
                null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.25F, 1.8F + this.random.nextFloat() * 0.4F);
        if (left <= 0) {
            item.discard();
        } else {
            // On a partial pickup the item entity keeps only the remainder instead of being
            // discarded.
            item.setItem(dropped.copyWithCount(left));
        }
        return accepted;
    }

    private void releaseShepherdWoolClaims(Villager villager) {
        if (villager == null) {
            return;
        }
        UUID owner = villager.getUUID();
        // Drops every ground-item claim held by this villager, whatever item it was on.
        groundItemClaims.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner));
    }

    private boolean prepareShepherdAccessOnRoute(
            Villager villager,
            Vec3 target,
            PaperRuntimeState state,
            long now,
            String reason
    ) {
        // Returns true only when this method has issued a move of its own (or tried to), telling
        // the caller to skip its move this tick. False means nothing is in the way, or the access
        // was just opened.
        if (villager == null || target == null || !(villager.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos access = findNearestClosedShepherdAccessOnRoute(level, villager.position(), target);
        if (access == null) {
            return false;
        }
        Vec3 accessCenter = center(access);
        double distanceSq = villager.position().distanceToSqr(accessCenter);
        // The shepherd must be within 2.45 blocks of the gate or door centre to open it in place.
        // After opening it returns false, so the caller still issues its own move through the
        // now-open access.
        if (distanceSq <= 2.45D * 2.45D) {
            openShepherdAccess(villager, level, access, Math.sqrt(distanceSq));
            return false;
        }
        Vec3 approach = findShepherdAccessApproach(level, access, villager.position());
        if (approach == null) {
            return false;
        }
        villager.getNavigation().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
        boolean accepted = villager.getNavigation().moveTo(approach.x, approach.y, approach.z, 0.4D);
        state.lastPathAt = now;
        state.lastReason = reason;
        if (accepted) {
            rvGlobal(
                    "SHEPHERD_ACCESS_APPROACH",
                    "villager=" + villager.getUUID()
                            + " pos=" + access
                            + " stand=" + BlockPos.containing(approach)
                            + " distance=" + Math.sqrt(distanceSq));
        } else {
            setBlocked(state, "path-not-accepted:" + reason + "-access-approach");
        }
        return true;
    }

    private Vec3 findShepherdAccessApproach(ServerLevel level, BlockPos access, Vec3 from) {
        if (level == null || access == null || from == null) {
            return null;
        }
        Vec3 accessCenter = center(access);
        double fromX = from.x - accessCenter.x;
        double fromZ = from.z - accessCenter.z;
        Vec3 bestSameSide = null;
        double bestSameSideDistance = Double.MAX_VALUE;
        for (BlockPos pos : adjacentStandPositions(access)) {
            if (!isSafeStand(level, pos)) {
                continue;
            }
            Vec3 candidate = centerFeet(pos);
            double candidateX = candidate.x - accessCenter.x;
            double candidateZ = candidate.z - accessCenter.z;
            // A positive dot product means the candidate lies on the same side of the access as
            // the villager. This keeps the approach tile from being one that needs the closed gate
            // to reach.
            double sideDot = fromX * candidateX + fromZ * candidateZ;
            if (sideDot <= 0.0D) {
                continue;
            }
            double distance = from.distanceToSqr(candidate);
            if (distance < bestSameSideDistance) {
                bestSameSideDistance = distance;
                bestSameSide = candidate;
            }
        }
        // When no safe tile exists on the villager's side, it falls back to any stand location
        // near the access.
        return bestSameSide != null ? bestSameSide : findStandLocation(level, access, from);
    }

    private BlockPos findNearestClosedShepherdAccessOnRoute(ServerLevel level, Vec3 from, Vec3 target) {
        // The search box spans the route's XZ extent padded by one block, and from one block below
        // to two above. Y is clamped to the world's height so no position outside the level is
        // read.
        int minX = (int) Math.floor(Math.min(from.x, target.x)) - 1;
        int maxX = (int) Math.ceil(Math.max(from.x, target.x)) + 1;
        int minY = Math.max(level.getMinY(), (int) Math.floor(Math.min(from.y, target.y)) - 1);
        int maxY = Math.min(level.getMaxY() - 1, (int) Math.ceil(Math.max(from.y, target.y)) + 2);
        int minZ = (int) Math.floor(Math.min(from.z, target.z)) - 1;
        int maxZ = (int) Math.ceil(Math.max(from.z, target.z)) + 1;
        // Only blocks whose centre lies within 1.35 blocks (horizontally) of the straight line
        // from villager to target count as on the route.
        double corridorSq = 1.35D * 1.35D;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            Vec3 c = center(pos);
            if (distanceToSegmentSqXZ(c, from, target) > corridorSq) {
                continue;
            }
            BlockState blockState = level.getBlockState(pos);
            if (!isClosedShepherdAccess(blockState)) {
                continue;
            }
            double distance = from.distanceToSqr(c);
            if (distance < bestDistance) {
                bestDistance = distance;
                // betweenClosed yields a reused mutable position, so the match is copied before
                // the loop moves it.
                best = pos.immutable();
            }
        }
        return best;
    }

    private boolean isClosedShepherdAccess(BlockState blockState) {
        if (blockState == null) {
            return false;
        }
        Block block = blockState.getBlock();
        // Powered gates and doors are excluded, since redstone holds their state. Iron doors are
        // also excluded, because only wooden doors pass isWoodenDoor.
        if (block instanceof FenceGateBlock) {
            return blockState.hasProperty(FenceGateBlock.OPEN)
                    && !blockState.getValue(FenceGateBlock.OPEN)
                    && (!blockState.hasProperty(FenceGateBlock.POWERED) || !blockState.getValue(FenceGateBlock.POWERED));
        }
        if (block instanceof DoorBlock) {
            return DoorBlock.isWoodenDoor(blockState)
                    && blockState.hasProperty(DoorBlock.OPEN)
                    && !blockState.getValue(DoorBlock.OPEN)
                    && (!blockState.hasProperty(DoorBlock.POWERED) || !blockState.getValue(DoorBlock.POWERED));
        }
        return false;
    }

    private void openShepherdAccess(Villager villager, ServerLevel level, BlockPos pos, double distance) {
        BlockState blockState = level.getBlockState(pos);
        Block block = blockState.getBlock();
        boolean opened = false;
        if (block instanceof FenceGateBlock && isClosedShepherdAccess(blockState)) {
            // Flag 10 combines client sync (2) and immediate update (8), without the neighbour
            // update of flag 1.
            level.setBlock(pos, blockState.setValue(FenceGateBlock.OPEN, true), 10);
            opened = true;
        } else if (block instanceof DoorBlock door && isClosedShepherdAccess(blockState)) {
            door.setOpen(villager, level, blockState, pos, true);
            opened = true;
        }
        if (!opened) {
            return;
        }
        // Each opened access is recorded per villager so closeShepherdAccess can shut exactly
        // those later. The set ignores a repeat opening of the same block.
        shepherdOpenedAccess
                .computeIfAbsent(villager.getUUID(), ignored -> new LinkedHashSet<>())
                .add(new OpenedShepherdAccess(level.dimension(), pos.immutable()));
        rvGlobal(
                "SHEPHERD_ACCESS_OPEN",
                "villager=" + villager.getUUID()
                        + " pos=" + pos
                        + " block=" + block
                        + " distance=" + distance);
    }

    private double distanceToSegmentSqXZ(Vec3 point, Vec3 start, Vec3 end) {
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double lenSq = dx * dx + dz * dz;
        // A near-zero-length segment means from and target coincide. The plain point distance is
        // used to avoid dividing by zero.
        if (lenSq <= 1.0E-9D) {
            double px = point.x - start.x;
            double pz = point.z - start.z;
            return px * px + pz * pz;
        }
        // t is the projection of the point onto the segment, clamped to the ends. Example: start
        // (0,0), end (10,0), point (5,3) gives t=0.5 and 9.0. Point (-2,0) gives t=-0.2, clamped
        // to 0, and 4.0.
        double t = ((point.x - start.x) * dx + (point.z - start.z) * dz) / lenSq;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double cx = start.x + t * dx;
        double cz = start.z + t * dz;
        double px = point.x - cx;
        double pz = point.z - cz;
        return px * px + pz * pz;
    }

    private void closeShepherdAccess(Villager villager) {
        if (villager == null) {
            return;
        }
        // The record is removed before closing, so each opened access is closed at most once. With
        // no running server, the record is dropped without closing anything.
        Set<OpenedShepherdAccess> opened = shepherdOpenedAccess.remove(villager.getUUID());
        if (opened == null || opened.isEmpty() || currentServer == null) {
            return;
        }
        closeShepherdAccess(opened);
    }

}
