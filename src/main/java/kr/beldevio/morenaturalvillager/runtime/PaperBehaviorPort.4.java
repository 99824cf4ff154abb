package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PaperBehaviorPort {
    /**
     * Farm items a farmer keeps a work reserve of when the farmer reserve is kept.
     */
    private static final Set<Item> FARMER_STORAGE = Set.of(Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO,
            Items.BEETROOT, Items.BEETROOT_SEEDS, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS);

    private final Map<UUID, PaperRuntimeState> runtime = new HashMap<>();
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    /**
     * Per-villager count of failed bedtime storage searches.
     */
    private final Map<UUID, Integer> bedtimeStorageFallbackAttempts = new HashMap<>();

    private MinecraftServer currentServer;

    private void continueEndOfWorkStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        ServerLevel level = (ServerLevel) villager.level();
        // The stored target wins over the assignment's work storage, so a fallback chosen earlier
        // is kept.
        BlockPos storagePos = state.target != null ? state.target : assignment == null ? null : assignment.workStorage();
        Container storage = containerAt(level, storagePos);
        // Missing or full storage falls back to personal storage. The target is updated so later
        // calls go to the same container.
        if (storage == null || !storageHasAnyRoom(storage)) {
            BlockPos job = assignment == null ? memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension()) : assignment.job();
            BlockPos home = assignment == null ? memoryPos(villager, MemoryModuleType.HOME, level.dimension()) : assignment.home();
            PaperStorageResolution fallback = resolvePersonalStorage(villager, level, job, home);
            storagePos = fallback.location();
            storage = containerAt(level, storagePos);
            state.target = storagePos;
        }
        if (storage != null && storagePos != null) {
            // This returns false while the villager is still walking or waiting. The task stays
            // active and is tried again on the next call.
            if (!this.prepareStorageDeposit(villager, storagePos, state, now, "end-of-work-cleanup")) {
                return;
            }
            int moved = this.transferInventoryWithReserve(villager, storage, true);
            // The cleanup day is read before finishTask, so the day recorded is the one this
            // cleanup was for, whatever finishTask does to the state.
            long day = state.cleanupDay;
            this.finishTask(villager, state, now, false, 4000L);
            state.lastCleanupDay = day;
            VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
            PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID() + " result=success moved=" + moved + " storage=" + storagePos + " occupiedSlots=" + this.occupiedStorageSlots(storage) + " targetSlots=" + profile.targetOccupiedSlots());
            return;
        }
        // With no storage the cleanup still ends and the day is recorded.
        long day = state.cleanupDay;
        this.finishTask(villager, state, now, false, 4000L);
        state.lastCleanupDay = day;
        state.blockedReason = "end-of-work-no-storage";
        PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID() + " result=no-storage");
    }

    private boolean tryStartBedtimeHomeStore(Villager villager, PaperRuntimeState state, long now) {
        if (state.task != PaperTaskType.IDLE) {
            return false;
        }
        ServerLevel level = (ServerLevel) villager.level();
        // The day index is whole 24000-tick days of game time. Game time 50000 gives day 2.
        long day = Math.floorDiv(level.getGameTime(), 24000L);
        if (state.lastBedtimeStoreDay == day) {
            return false;
        }
        BlockPos home = PaperBehaviorPort.memoryPos(villager, MemoryModuleType.HOME, level.dimension());
        // No home, or a bed held by a player: mark the day done so it is not checked again until
        // the next day.
        if (home == null || VillageTheftSystem.INSTANCE.isPlayerReservedBed(level, home)) {

            state.lastBedtimeStoreDay = day;
            return false;
        }
        int movable = this.countMovableInventory(villager, false);
        // The day is not marked here, so the villager is checked again once it carries something
        // movable.
        if (movable <= 0) {
            return false;
        }
        // A sleeping villager deposits without walking. The day is marked done either way.
        if (villager.isSleeping()) {
            BlockPos job = PaperBehaviorPort.memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension());
            PaperStorageResolution sleepingStorage = resolveSleepingBedtimeStorage(villager, level, job, home);
            Container target = this.containerAt(level, sleepingStorage.location());
            if (target != null && this.storageHasAnyRoom(target)) {
                int moved = this.transferInventoryWithReserve(villager, target, false);
                state.lastBedtimeStoreDay = day;
                this.bedtimeStorageFallbackAttempts.remove(villager.getUUID());
                PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=already-sleeping-finalize moved=" + moved + " storage=" + sleepingStorage.location());
            } else {
                state.lastBedtimeStoreDay = day;
                PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=already-sleeping-no-storage movable=" + movable);
            }
            return false;
        }
        PaperBedtimeStorageChoice choice = this.resolveBedtimeHomeChoice(villager, home);
        if (choice == null) {
            // Counts consecutive failures to find bedtime storage. The first failure retries after
            // 1500; the second gives up for the day and clears the counter.
            int attempts = this.bedtimeStorageFallbackAttempts.merge(villager.getUUID(), 1, Integer::sum);
            if (attempts >= 2) {
                this.bedtimeStorageFallbackAttempts.remove(villager.getUUID());
                state.lastBedtimeStoreDay = day;
                state.blockedReason = "bedtime-no-storage-or-path";
                PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=no-storage-or-path movable=" + movable);
            } else {
                // Math.max(500L, 1500L) is always 1500.
                state.nextActionAt = now + Math.max(500L, 1500L);
            }
            return false;
        }
        this.bedtimeStorageFallbackAttempts.remove(villager.getUUID());
        state.target = choice.storage();
        state.bedtimeApproach = choice.approach();
        state.bedtimeStoreDay = day;
        this.startTask(state, PaperTaskType.BEDTIME_HOME_STORE, now);
        // Seeds the distance and progress time used to detect stalls while walking.
        state.bedtimeBestDistance = Math.sqrt(villager.position().distanceToSqr(PaperBehaviorPort.center(choice.storage())));
        state.bedtimeLastProgressAt = now;
        state.bedtimeStallRetries = 0;
        PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=started storage=" + choice.storage() + " movable=" + movable);
        return true;
    }

    private void continueBedtimeHomeStore(Villager villager, PaperRuntimeState state, long now) {
        ServerLevel level;
        Container alternate;
        // Captured up front so every way out of this method records the day the store was started
        // for.
        long completedDay = state.bedtimeStoreDay;
        level = (ServerLevel) villager.level();
        BlockPos storagePos = state.target;
        Container storage = this.containerAt(level, storagePos);
        if (storage == null || !this.storageHasAnyRoom(storage)) {
            BlockPos home = PaperBehaviorPort.memoryPos(villager, MemoryModuleType.HOME, level.dimension());
            PaperBedtimeStorageChoice fallback = this.resolveBedtimeHomeChoice(villager, home);
            // Switch only to a different container that exists and has room. Otherwise the task
            // ends and the day is marked done.
            if (fallback != null && !fallback.storage().equals(storagePos) && (alternate = this.containerAt(level, fallback.storage())) != null && this.storageHasAnyRoom(alternate)) {
                state.target = fallback.storage();
                state.bedtimeApproach = fallback.approach();
                state.bedtimeBestDistance = Math.sqrt(villager.position().distanceToSqr(PaperBehaviorPort.center(fallback.storage())));
                state.bedtimeLastProgressAt = now;
                state.bedtimeStallRetries = 0;
                PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=fallback-home-storage from=" + storagePos + " to=" + fallback.storage());
                return;
            }

            this.finishTask(villager, state, now, false, 250L);
            state.lastBedtimeStoreDay = completedDay;
            state.blockedReason = storage == null ? "bedtime-home-storage-unavailable"
                    : "bedtime-home-storage-full";
            PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID()
                    + " result=" + (storage == null ? "storage-unavailable" : "storage-full")
                    + " storage=" + storagePos);
            return;
        }
        if (!this.prepareBedtimeStorageDeposit(villager, storagePos, state, now)) {
            return;
        }
        int moved = this.transferInventoryWithReserve(villager, storage, false);

        this.finishTask(villager, state, now, false, 250L);
        state.lastBedtimeStoreDay = completedDay;
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID() + " result=success moved=" + moved
                + " storage=" + storagePos + " occupiedSlots=" + this.occupiedStorageSlots(storage)
                + " targetSlots=" + profile.targetOccupiedSlots());
    }

    private boolean prepareBedtimeStorageDeposit(
            Villager villager,
            BlockPos storage,
            PaperRuntimeState state,
            long now
    ) {
        if (villager == null || storage == null || state == null) {
            return false;
        }
        // The villager fell asleep on the way, so deposit in place without walking. The task ends
        // even when the container is gone and nothing moved.
        if (villager.isSleeping()) {
            long attemptedDay = state.bedtimeStoreDay;
            Container target = this.containerAt(villager.level(), storage);
            int moved = target == null ? 0
                    : this.transferInventoryWithReserve(villager, target, false);
            this.finishTask(villager, state, now, false, 250L);
            state.lastBedtimeStoreDay = attemptedDay;
            PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID()
                    + " result=sleep-took-over-finalize moved=" + moved
                    + " storage=" + storage);
            return false;
        }
        if (!PaperBehaviorPort.near(villager, storage)) {
            Vec3 approach = state.bedtimeApproach;
            // Pick a new approach if none was kept or the kept spot is no longer a safe place to
            // stand.
            if (approach == null
                    || !this.isSafeStand((ServerLevel) villager.level(), BlockPos.containing(approach))) {
                approach = this.findUnclaimedBedtimeApproach(villager, storage, null);
                state.bedtimeApproach = approach;
            }
            if (approach == null) {
                this.setBlocked(state, "no-free-bedtime-approach");
                // Math.min(500L, 1500L) is always 500.
                state.nextActionAt = now + Math.min(500L, 1500L);
                return false;
            }
            double distance = Math.sqrt(villager.position().distanceToSqr(PaperBehaviorPort.center(storage)));
            // Progress means getting at least 0.75 closer than the best distance so far. With a
            // best of 10.0, a distance of 9.25 counts and resets the stall retries, while 9.3 does
            // not.
            if (!Double.isFinite(state.bedtimeBestDistance)) {
                state.bedtimeBestDistance = distance;
                state.bedtimeLastProgressAt = now;
            } else if (distance <= state.bedtimeBestDistance - 0.75) {
                state.bedtimeBestDistance = distance;
                state.bedtimeLastProgressAt = now;
                state.bedtimeStallRetries = 0;
            } else if (now - state.bedtimeLastProgressAt >= 9000L) {
                int retry = ++state.bedtimeStallRetries;
                if (retry > 3) {
                    long attemptedDay = state.bedtimeStoreDay;
                    this.abortTask(villager, state, now, false, "bedtime-home-store-stalled");
                    state.lastBedtimeStoreDay = attemptedDay;
                    PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID()
                            + " result=path-unreachable storage=" + storage);
                    return false;
                }
                Vec3 oldApproach = approach;
                Vec3 alternate = this.findUnclaimedBedtimeApproach(
                        villager, storage, oldApproach);
                if (alternate != null) {
                    approach = alternate;
                    state.bedtimeApproach = alternate;
                }
                // Stop the current path and clear the path timestamp and reason, so the move below
                // starts from a fresh state.
                villager.getNavigation().stop();
                state.lastPathAt = 0;
                state.lastReason = "";
                state.bedtimeBestDistance = distance;
                state.bedtimeLastProgressAt = now;
            }
            this.requestBedtimeHomeMove(villager, approach, state, now);
            return false;
        }

        this.clearBedtimeHomeWalkTarget(villager, state);
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(PaperBehaviorPort.center(storage));

        // Storage is used in two steps. The first arrival opens it and waits 500. Polling happens
        // at least every 250, so at now=1000 waitUntil is 1500 and nextActionAt is 1250.
        if (!state.storageInteractionActive) {
            this.beginStorageInteraction(villager, state, storage);
            state.waitUntil = now + 500L;
            state.nextActionAt = Math.min(state.waitUntil, now + 250L);
            return false;
        }

        if (now < state.waitUntil) {
            state.nextActionAt = Math.min(state.waitUntil, now + 250L);
            return false;
        }

        return true;
    }

    private PaperBedtimeStorageChoice resolveBedtimeHomeChoice(
            Villager villager,
            BlockPos home
    ) {
        if (villager == null || home == null
                || !(villager.level() instanceof ServerLevel level)) {
            return null;
        }

        PaperBedtimeStorageChoice existing = this.findNearestAvailableBedtimeStorage(
                villager, home, 12);
        if (existing != null) {
            return existing;
        }
        // Uses the same 12-block radius as the search above.
        if (this.findNearestExistingStorage(level, home, 12) != null) {
            // Storage exists nearby but is full or unreachable: do not generate another one.
            return null;
        }

        BlockPos job = PaperBehaviorPort.memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension());
        BlockPos generated = this.ensureHomeLifestyleStorage(
                villager, level, job, home);
        // Generated storage is used only if it has room and a free approach.
        if (generated == null || !this.storageHasAnyRoom(this.containerAt(level, generated))) {
            return null;
        }

        Vec3 approach = this.findUnclaimedBedtimeApproach(
                villager, generated, null);
        return approach == null ? null : new PaperBedtimeStorageChoice(generated, approach);
    }

    private PaperBedtimeStorageChoice findNearestAvailableBedtimeStorage(
            Villager owner,
            BlockPos home,
            int radius
    ) {
        if (owner == null || home == null
                || !(owner.level() instanceof ServerLevel level)) {
            return null;
        }

        List<BlockPos> candidates =
                this.findStorageCandidates(level, home, radius, this::isBedtimeStorage);
        // Drop candidates with no place to stand, then try them from nearest to the home outward.
        candidates.removeIf(candidate ->
                this.findStandLocation(level, candidate, owner.position()) == null);
        candidates.sort(Comparator.comparingDouble(candidate ->
                candidate.distSqr(home)));

        for (BlockPos candidate : candidates) {
            if (!this.storageHasAnyRoom(this.containerAt(level, candidate))) {
                // Full storage: try the next nearest one.
                continue;
            }
            Vec3 approach = this.findUnclaimedBedtimeApproach(
                    owner, candidate, null);
            if (approach != null) {
                return new PaperBedtimeStorageChoice(candidate, approach);
            }
        }
        return null;
    }

    private Vec3 findUnclaimedBedtimeApproach(
            Villager owner,
            BlockPos storage,
            Vec3 excluded
    ) {
        if (owner == null || storage == null
                || !(owner.level() instanceof ServerLevel level)) {
            return null;
        }

        List<Vec3> candidates = new ArrayList<>();
        for (BlockPos candidate : PaperBehaviorPort.adjacentStandPositions(storage)) {
            if (!this.isSafeStand(level, candidate)) {
                continue;
            }
            Vec3 point = PaperBehaviorPort.centerFeet(candidate);
            // The excluded approach is matched by block, not by exact position, so a stalled
            // villager never retries the same block.
            if (excluded != null && BlockPos.containing(excluded).equals(candidate)
                    || this.isBedtimeApproachClaimed(owner.getUUID(), point)) {
                continue;
            }
            candidates.add(point);
        }

        BlockPos home = PaperBehaviorPort.memoryPos(owner, MemoryModuleType.HOME, level.dimension());
        Vec3 homeCenter = home == null ? null
                : PaperBehaviorPort.center(home);
        // Approaches are ordered by distance to the home, or to the villager when there is no
        // home. Ties go to the spot nearer the villager.
        candidates.sort(Comparator
                .comparingDouble((Vec3 point) -> homeCenter == null
                        ? owner.position().distanceToSqr(point)
                        : homeCenter.distanceToSqr(point))
                .thenComparingDouble(owner.position()::distanceToSqr));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private boolean isBedtimeApproachClaimed(
            UUID owner,
            Vec3 point
    ) {
        // A missing point is treated as taken, so it is never handed out.
        if (point == null) {
            return true;
        }
        BlockPos candidate = BlockPos.containing(point);
        // There is no claim table for approaches. A spot counts as claimed when another villager
        // with an active bedtime store has an approach in the same block.
        for (Map.Entry<UUID, PaperRuntimeState> entry : this.runtime.entrySet()) {
            if (entry.getKey().equals(owner)) {
                continue;
            }
            PaperRuntimeState other = entry.getValue();
            if (other.task == PaperTaskType.BEDTIME_HOME_STORE
                    && other.bedtimeApproach != null
                    && BlockPos.containing(other.bedtimeApproach).equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reserve is used up across stacks in slot order, the same way the transfer does it. With
     * 12 wheat reserved and stacks of 8 and 10, the first stack is kept whole and 4 are kept from
     * the second, so 6 are counted.
     */
    private int countMovableInventory(Villager villager, boolean keepFarmerWorkReserve) {
        Map<Item, Integer> reserve = this.storageReserveMap(villager, keepFarmerWorkReserve);
        int total = 0;
        for (int i = 0; i < villager.getInventory().getContainerSize(); ++i) {
            ItemStack stack = villager.getInventory().getItem(i);
            if (stack.isEmpty() || this.isProfessionPrivateMaterial(villager, stack.getItem())) continue;
            int movable = stack.getCount();
            int keep = reserve.getOrDefault(stack.getItem(), 0);
            int used = Math.min(keep, movable);
            if (used > 0) {
                reserve.put(stack.getItem(), keep - used);
            }
            total += Math.max(0, movable - used);
        }
        return total;
    }

    private Map<Item, Integer> storageReserveMap(Villager villager, boolean keepFarmerWorkReserve) {
        Map<Item, Integer> result = new HashMap<>();
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        for (int i = 0; i < villager.getInventory().getContainerSize(); ++i) {
            ItemStack stack = villager.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            // Breeding food is capped by the profile's carried food reserve unless the farmer work
            // reserve is kept. In that case, farmers keep at least 12 of villager food and the
            // profile's material reserve of other farm items.
            int reserve = PaperBehaviorPort.breedingFoodReserve(stack.getItem());
            if (!keepFarmerWorkReserve && reserve > 0) {
                reserve = Math.min(reserve, profile.carriedFoodReserve());
            }
            if (keepFarmerWorkReserve && profession(villager, VillagerProfession.FARMER) && FARMER_STORAGE.contains(stack.getItem())) {
                reserve = Math.max(reserve, PaperBehaviorPort.isVillagerFood(stack.getItem()) ? 12 : profile.carriedMaterialReserve());
            }
            if (reserve <= 0) continue;
            result.put(stack.getItem(), reserve);
        }
        return result;
    }

    private int transferInventoryWithReserve(Villager villager, Container target, boolean keepFarmerWorkReserve) {
        Map<Item, Integer> reserve = this.storageReserveMap(villager, keepFarmerWorkReserve);
        int moved = 0;
        SimpleContainer inventory = villager.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || this.isProfessionPrivateMaterial(villager, stack.getItem())) {
                continue;
            }
            int keep = reserve.getOrDefault(stack.getItem(), 0);
            int reservedHere = Math.min(keep, stack.getCount());
            reserve.put(stack.getItem(), Math.max(0, keep - reservedHere));
            int movable = stack.getCount() - reservedHere;
            if (movable <= 0) continue;
            // Only the movable part is offered. The slot shrinks by what was accepted, so a
            // partial insert leaves the rest in the villager's inventory.
            int accepted = this.insertStack(target, stack.copyWithCount(movable));
            if (accepted <= 0) continue;
            stack.shrink(accepted);
            moved += accepted;
            if (!stack.isEmpty()) continue;
            // An emptied slot is set to the empty stack.
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        inventory.setChanged();
        target.setChanged();
        // Every transfer ends the storage interaction, including the ones made in place while
        // sleeping.
        this.endStorageInteraction(this.runtime.get(villager.getUUID()));
        return moved;
    }

    private boolean tryStartGroundItemPickup(Villager villager, PaperRuntimeState state, long now) {
        if (state.task != PaperTaskType.IDLE) return false;
        ItemEntity item = this.nearestGroundItem(villager, now);
        if (item == null) return false;
        // The claim holds until 60000 past now. Other villagers skip the item until then, but the
        // owner can still pick it.
        this.groundItemClaims.put(item.getUUID(), new PaperReservation(villager.getUUID(), now + 60000L));
        state.targetEntity = item.getUUID();
        this.startTask(state, PaperTaskType.GROUND_ITEM_PICKUP, now);
        return true;
    }

    private ItemEntity nearestGroundItem(Villager villager, long now) {
        ServerLevel level = (ServerLevel) villager.level();
        double radius = 4.0;
        AABB box = villager.getBoundingBox().inflate(radius);
        ItemEntity best = null;
        // Starting at radius squared (16) keeps only items strictly within 4 blocks, even though
        // the inflated box reaches further at its corners.
        double bestDistance = radius * radius;
        for (ItemEntity item : level.getEntities(EntityTypes.ITEM, box, e -> e.isAlive() && !e.getItem().isEmpty())) {
            PaperReservation claim = this.groundItemClaims.get(item.getUUID());
            // Skip items claimed by another villager whose claim has not expired.
            if (claim != null && claim.expiresAt > now && !claim.owner.equals(villager.getUUID())) {
                continue;
            }
            if (!this.canAcceptAny(villager.getInventory(), item.getItem())) {
                continue;
            }
            if (!this.isPreferredGroundCollector(villager, item, now)) continue;
            double distance = villager.distanceToSqr(item);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = item;
            }
        }
        return best;
    }

    private boolean isPreferredGroundCollector(
            Villager candidate,
            ItemEntity item,
            long now
    ) {
        ServerLevel level = (ServerLevel) candidate.level();
        double candidateDistance = candidate.distanceToSqr(item);
        for (Villager other : level.getEntities(EntityTypes.VILLAGER,
                item.getBoundingBox().inflate(4.0), v -> true)) {
            // With no current server, every other villager is skipped and the candidate is always
            // preferred.
            if (other.getUUID().equals(candidate.getUUID())
                    || this.currentServer == null
                    || !this.eligible(other, level, this.currentServer)) {
                continue;
            }
            PaperRuntimeState otherState = this.runtime.get(other.getUUID());
            PaperTaskType otherTask = otherState == null ? PaperTaskType.IDLE : otherState.task;
            long otherNext = otherState == null ? 0L : otherState.nextActionAt;

            // Villagers that are busy, still waiting, or unable to take the item do not compete
            // for it.
            if (otherTask != PaperTaskType.IDLE || now < otherNext
                    || !this.canAcceptAny(other.getInventory(), item.getItem())) {
                continue;
            }
            double otherDistance = other.distanceToSqr(item);
            // A closer idle villager within 4 blocks of the item takes precedence.
            if (otherDistance <= 16.0 && otherDistance + 1.0e-6 < candidateDistance) {
                return false;
            }
        }
        return true;
    }

}
