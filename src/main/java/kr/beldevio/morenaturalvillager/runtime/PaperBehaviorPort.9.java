package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PaperBehaviorPort {
    private final Map<String, VisualStorageUse> visualStorageUses = new HashMap<>();
    /**
     * At most one active storage key per runtime state.
     */
    private final Map<PaperRuntimeState, String> activeVisualStorageKeys = new HashMap<>();
    private final List<VisualStorageRelease> pendingVisualStorageReleases = new ArrayList<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Set<String> lifestyleStorageProvisioned = new LinkedHashSet<>();
    private final Set<String> lifestyleStorageMissingLogged = new HashSet<>();
    private final Set<String> lifestyleStorageExistingLogged = new HashSet<>();
    /**
     * Insertion order drives the 64-entry eviction in rememberVillageStorage.
     */
    private final Map<String, LinkedHashSet<BlockPos>> knownVillageStorages = new HashMap<>();
    /**
     * Values are System.currentTimeMillis times, not game ticks.
     */
    private final Map<UUID, Long> lifestyleStorageRetryAt = new HashMap<>();
    private long storageVisualTick;
    private boolean economyDirty;

    private static final class VisualStorageUse {
        final ResourceKey<Level> dimension;
        final BlockPos location;
        int users;
        /**
         * Result of the visual open done by the first user.
         */
        boolean pluginOpened;

        VisualStorageUse(ResourceKey<Level> dimension, BlockPos location) {
            this.dimension = dimension;
            this.location = location;
        }
    }

    private record VisualStorageRelease(String key, long releaseAtTick) {}

    /**
     * Fallback order: a storage with room within 12 of home, then a newly generated bedside chest,
     * then the nearest remembered village storage, then a storage with room within 8 of the job
     * site. Null villager, level or home yields NONE.
     */
    private PaperStorageResolution resolveSleepingBedtimeStorage(Villager villager, ServerLevel level, BlockPos job,
            BlockPos home) {
        if (villager != null && level != null && home != null) {
            // Ownership is not required here; only village-owned hits are remembered.
            BlockPos nearHome = findNearestWritableStorageNoPath(level, home, 12, false);
            if (nearHome != null) {
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, nearHome)) {
                    rememberVillageStorage(villager, nearHome);
                }
                return new PaperStorageResolution(nearHome, PaperStorageSource.HOME_FALLBACK);
            }
            BlockPos generated = ensureHomeLifestyleStorage(villager, level, job, home);
            if (generated != null) {
                return new PaperStorageResolution(generated, PaperStorageSource.HOME_FALLBACK);
            }
            String villageId = villagerVillageIds.get(villager.getUUID());
            if (villageId != null) {
                LinkedHashSet<BlockPos> known = knownVillageStorages.get(villageId);
                if (known != null) {
                    BlockPos best = null;
                    double bestDistance = Double.MAX_VALUE;
                    for (BlockPos candidate : new ArrayList<>(known)) {
                        if (level.hasChunkAt(candidate) && isStorage(level, candidate)
                                && VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, candidate)
                                && storageHasAnyRoom(containerAt(level, candidate))) {
                            // Ranked by distance to home, without any reachability check.
                            double distance = candidate.distSqr(home);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = candidate;
                            }
                        }
                    }
                    if (best != null) {
                        return new PaperStorageResolution(best, PaperStorageSource.VILLAGE_FALLBACK);
                    }
                }
            }
            if (job != null) {
                BlockPos existingWork = findNearestWritableStorageNoPath(level, job, 8, false);
                if (existingWork != null) {
                    return new PaperStorageResolution(existingWork, PaperStorageSource.WORKSITE);
                }
            }
            return new PaperStorageResolution(null, PaperStorageSource.NONE);
        }
        return new PaperStorageResolution(null, PaperStorageSource.NONE);
    }

    private BlockPos findNearestExistingStorage(ServerLevel level, BlockPos anchor, int radius) {
        if (level != null && anchor != null) {
            List<BlockPos> candidates = findStorageCandidates(level, anchor, radius, this::isStorage);
            candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(anchor)));
            return candidates.isEmpty() ? null : candidates.get(0);
        }
        return null;
    }

    private BlockPos findNearestWritableStorageNoPath(ServerLevel level, BlockPos anchor, int radius,
            boolean requireVillageOwned) {
        if (level != null && anchor != null) {
            List<BlockPos> candidates = findStorageCandidates(level, anchor, radius, this::isStorage);
            candidates.sort(Comparator.comparingDouble(candidate1 -> candidate1.distSqr(anchor)));
            for (BlockPos candidate : candidates) {
                // && binds tighter than ||, so a candidate is skipped when ownership is required
                // but missing, or when it has no room.
                if (requireVillageOwned && !VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, candidate)
                        || !storageHasAnyRoom(containerAt(level, candidate))) {
                    continue;
                }
                return candidate;
            }
            return null;
        }
        return null;
    }

    /**
     * Ranks by distance from `from` to the block centre, not from the anchor. Candidates without a
     * stand location are dropped.
     */
    private BlockPos findNearestStorage(ServerLevel level, BlockPos anchor, int radius, Vec3 from, boolean bedtimeOnly) {
        if (anchor == null) {
            return null;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : findStorageCandidates(level, anchor, radius,
                bedtimeOnly ? this::isBedtimeStorage : this::isStorage)) {
            if (findStandLocation(level, pos, from) == null) {
                continue;
            }
            double distance = from.distanceToSqr(center(pos));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    private BlockPos findNearestPersonalChest(Villager owner, BlockPos anchor, int radius) {
        return findNearestPreferredStorage(owner, anchor, radius, false);
    }

    /**
     * Returns the candidate nearest the anchor that has room, a stand location and a path from the
     * owner's position.
     */
    private BlockPos findNearestPreferredStorage(Villager owner, BlockPos anchor, int radius,
            boolean requireVillageOwned) {
        if (owner != null && anchor != null && owner.level() instanceof ServerLevel level) {
            List<BlockPos> candidates = findStorageCandidates(level, anchor, radius, this::isStorage);
            candidates.sort(Comparator.comparingDouble(candidate1 -> candidate1.distSqr(anchor)));
            for (BlockPos candidate : candidates) {
                if (requireVillageOwned && !VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, candidate)
                        || !storageHasAnyRoom(containerAt(level, candidate))) {
                    continue;
                }
                Vec3 stand = findStandLocation(level, candidate, owner.position());
                if (stand != null && canNavigateToStorage(owner, stand)) {
                    return candidate;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Tries the village's remembered storages first, picking the reachable one nearest the anchor.
     * Only then scans 24 blocks around the anchor. Without a village id it returns null without
     * any scan.
     */
    private BlockPos findCommunalVillageStorage(Villager villager, BlockPos anchor) {
        if (villager != null && anchor != null && villager.level() instanceof ServerLevel level) {
            String villageId = villagerVillageIds.get(villager.getUUID());
            if (villageId == null) {
                return null;
            }
            LinkedHashSet<BlockPos> known = knownVillageStorages.computeIfAbsent(villageId,
                    ignored -> new LinkedHashSet<>());
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            // Iterates a copy because entries are removed from the set inside the loop.
            for (BlockPos candidate : new ArrayList<>(known)) {
                if (level.hasChunkAt(candidate) && isStorage(level, candidate)
                        && VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, candidate)
                        && storageHasAnyRoom(containerAt(level, candidate))) {
                    Vec3 stand = findStandLocation(level, candidate, villager.position());
                    if (stand != null && canNavigateToStorage(villager, stand)) {
                        double distance = candidate.distSqr(anchor);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                    // Valid but unreachable entries are kept; only invalid ones fall through to
                    // removal.
                    continue;
                }
                // Forget remembered storages that are gone, full or no longer village-owned.
                known.remove(candidate);
            }
            if (best != null) {
                return best;
            }
            List<BlockPos> discovered = findStorageCandidates(level, anchor, 24, this::isStorage);
            discovered.sort(Comparator.comparingDouble(candidate1 -> candidate1.distSqr(anchor)));
            for (BlockPos candidate : discovered) {
                if (!level.isVillage(SectionPos.of(candidate))
                        || !VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, candidate)
                        || !storageHasAnyRoom(containerAt(level, candidate))) {
                    continue;
                }
                // Remembered before the path check, so an owned storage with room is cached even
                // when unreachable right now.
                rememberVillageStorage(villager, candidate);
                Vec3 stand = findStandLocation(level, candidate, villager.position());
                if (stand != null && canNavigateToStorage(villager, stand)) {
                    return candidate;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Does nothing for a villager with no village id.
     */
    private void rememberVillageStorage(Villager villager, BlockPos pos) {
        if (villager != null && pos != null) {
            String villageId = villagerVillageIds.get(villager.getUUID());
            if (villageId == null) {
                return;
            }
            LinkedHashSet<BlockPos> known = knownVillageStorages.computeIfAbsent(villageId,
                    ignored -> new LinkedHashSet<>());
            // Adding a position already present keeps its original slot. Eviction therefore
            // follows first insertion, not last use.
            known.add(pos.immutable());
            // Keep at most 64 entries per village, dropping the oldest first.
            while (known.size() > 64) {
                // The first element of a LinkedHashSet is the oldest insertion.
                Iterator<BlockPos> iterator = known.iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
            return;
        }
    }

    /**
     * Generates at most one bedside chest per home. Each villager is throttled to one try per
     * 10000 ms of wall-clock time after a refusal or failure. Any chest, trapped chest or barrel
     * within the search box blocks generation, even a full one.
     */
    private BlockPos ensureHomeLifestyleStorage(Villager villager, ServerLevel level, BlockPos job, BlockPos home) {
        if (villager != null && level != null && home != null) {
            long now = System.currentTimeMillis();
            long retryAt = lifestyleStorageRetryAt.getOrDefault(villager.getUUID(), 0L);
            if (now < retryAt) {
                return null;
            }
            BlockPos primaryAnchor = home;
            String supportKey = lifestyleStorageKey(level, home);
            // A home gets at most one generated chest; it is never respawned once provisioned.
            if (lifestyleStorageProvisioned.contains(supportKey)) {
                if (lifestyleStorageMissingLogged.add(supportKey)) {
                    rvGlobal("LIFESTYLE_STORAGE_NO_RESPAWN",
                            "villager=" + String.valueOf(villager.getUUID()) + " anchor=" + home
                            + " reason=provisioned-home-storage-missing");
                }
                lifestyleStorageRetryAt.put(villager.getUUID(), now + 10000L);
                return null;
            }
            // Uses the room-agnostic search on purpose: a full chest near home still counts as
            // existing storage.
            BlockPos existingHomeStorage = findNearestExistingStorage(level, home, 12);
            if (existingHomeStorage != null) {
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, existingHomeStorage)) {
                    rememberVillageStorage(villager, existingHomeStorage);
                }
                lifestyleStorageRetryAt.put(villager.getUUID(), now + 10000L);
                if (lifestyleStorageExistingLogged.add(supportKey)) {
                    rvGlobal("LIFESTYLE_STORAGE_EXISTING_HOME",
                            "villager=" + String.valueOf(villager.getUUID()) + " storage=" + existingHomeStorage
                            + " anchor=" + home + " generation=blocked usability=deferred");
                }
                return null;
            }
            Block storageBlock = Blocks.CHEST;
            BlockPos placed = placeLifestyleStorage(level, home, job, home, storageBlock);
            if (placed == null) {
                lifestyleStorageRetryAt.put(villager.getUUID(), now + 10000L);
                rvGlobal("LIFESTYLE_STORAGE_RESULT",
                        "villager=" + String.valueOf(villager.getUUID()) + " result=no-safe-home-placement anchor="
                        + home);
                return null;
            }
            // On success it clears the log-once flags and the retry time, so later states log
            // again.
            lifestyleStorageProvisioned.add(supportKey);
            lifestyleStorageMissingLogged.remove(supportKey);
            lifestyleStorageExistingLogged.remove(supportKey);
            lifestyleStorageRetryAt.remove(villager.getUUID());
            economyDirty = true;
            VillageTheftSystem.INSTANCE.markGeneratedVillageStorage(level, placed, "r4.5.1-home-lifestyle-storage");
            rememberVillageStorage(villager, placed);
            rvGlobal("LIFESTYLE_STORAGE_RESULT",
                    "villager=" + String.valueOf(villager.getUUID()) + " result=generated-home block=" + storageBlock
                    + " pos=" + placed + " anchor=" + home + " placement=bedside-once");
            return placed;
        }
        return null;
    }

    /**
     * Example: home (10, 64, -3) gives "<dimension id>|10,64,-3". The key depends only on
     * dimension and home position, not on the villager.
     */
    private String lifestyleStorageKey(ServerLevel level, BlockPos anchor) {
        return String.valueOf(level.dimension().identifier()) + "|" + anchor.getX() + "," + anchor.getY() + ","
                + anchor.getZ();
    }

    /**
     * Tries the four side cells, then the four diagonals, all at the home's Y, and keeps the first
     * usable one. The anchor argument is only null-checked.
     */
    private BlockPos placeLifestyleStorage(ServerLevel level, BlockPos anchor, BlockPos job, BlockPos home, Block block) {
        if (level != null && anchor != null && home != null && block != null) {
            List<BlockPos> candidates = List.of(home.north(), home.south(), home.west(), home.east(),
                    home.north().west(), home.north().east(), home.south().west(), home.south().east());
            for (BlockPos candidate : candidates) {
                if (!level.hasChunkAt(candidate) || !isSafeBedsideStorageCell(level, candidate, job, home)) {
                    continue;
                }
                // Overwrites whatever block is there; isSafeBedsideStorageCell decides whether
                // that is allowed.
                level.setBlockAndUpdate(candidate, bedsideStorageState(level, home, block));
                if (level.getBlockEntity(candidate) instanceof Container
                        && findStandLocation(level, candidate, center(home)) != null) {
                    return candidate.immutable();
                }
                // Undo the placement when the chest is unusable or unreachable.
                level.setBlockAndUpdate(candidate, Blocks.AIR.defaultBlockState());
            }
            return null;
        }
        return null;
    }

    /**
     * Chests are turned to face away from the bed's FACING direction. Other blocks, or a home that
     * is not a bed, get the default state.
     */
    private BlockState bedsideStorageState(ServerLevel level, BlockPos home, Block block) {
        BlockState placed = block.defaultBlockState();
        if (level != null && home != null) {
            if (block != Blocks.CHEST && block != Blocks.TRAPPED_CHEST) {
                return placed;
            }
            BlockState bedState = level.getBlockState(home);
            if (bedState.hasProperty(BedBlock.FACING) && placed.hasProperty(ChestBlock.FACING)) {
                Direction facing = bedState.getValue(BedBlock.FACING);
                return placed.setValue(ChestBlock.FACING, facing.getOpposite());
            }
            return placed;
        }
        return placed;
    }

    private boolean isSafeBedsideStorageCell(ServerLevel level, BlockPos candidate, BlockPos job, BlockPos home) {
        if (!isSafeSupportCell(level, candidate)) {
            return false;
        }
        if (candidate.equals(home)) {
            return false;
        }
        if (job != null && candidate.equals(job)) {
            return false;
        }
        // Never block a door or fence gate next to the cell.
        for (Direction direction : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos nearby = candidate.relative(direction);
            Block block = level.getBlockState(nearby).getBlock();
            if (block instanceof DoorBlock || block instanceof FenceGateBlock) {
                return false;
            }
        }
        // distSqr of at most 2 allows only the eight same-level neighbours: 1 for a side cell, 2
        // for a diagonal.
        return candidate.distSqr(home) <= 2.0;
    }

    /**
     * Has the side effect of enabling door opening and passing on the villager's navigation; the
     * setting is left in place. Accuracy 0 asks for a path to the exact stand block. A
     * RuntimeException counts as reachable, while null inputs count as unreachable.
     */
    private boolean canNavigateToStorage(Villager villager, Vec3 stand) {
        if (villager != null && stand != null) {
            try {
                villager.getNavigation().setCanOpenDoors(true);
                villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
                villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
                net.minecraft.world.level.pathfinder.Path path = villager.getNavigation()
                        .createPath(BlockPos.containing(stand), 0);
                return path != null;
            } catch (RuntimeException ignored) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a box of (2r+1) by (2r+1) by 9 blocks around the anchor. Radius 12 gives 25*25*9 =
     * 5625 positions; radius 24 gives 21609. Unloaded chunks are skipped, and level must be
     * non-null.
     */
    private List<BlockPos> findStorageCandidates(ServerLevel level, BlockPos anchor, int radius,
            BiPredicate<ServerLevel, BlockPos> predicate) {
        List<BlockPos> result = new ArrayList<>();
        if (anchor == null) {
            return result;
        }
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-radius, -4, -radius),
                anchor.offset(radius, 4, radius))) {
            if (!level.hasChunkAt(pos) || !predicate.test(level, pos)) {
                continue;
            }
            // betweenClosed reuses one mutable position, so each hit must be copied.
            result.add(pos.immutable());
        }
        return result;
    }

    /**
     * Block type and block entity must both match; other containers such as barrels outside this
     * list are not treated as storage.
     */
    private boolean isStorage(ServerLevel level, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        Block block = level.getBlockState(pos).getBlock();
        return (block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST || block == Blocks.BARREL)
                && level.getBlockEntity(pos) instanceof Container;
    }

    private boolean isBedtimeStorage(ServerLevel level, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        return isStorage(level, pos);
    }

    /**
     * Reports room when any slot is empty or below its cap, with no regard to which item is being
     * stored. The cap is min(container limit, item limit): a stack of 16 of an item that stacks to
     * 16 counts as full.
     */
    private boolean storageHasAnyRoom(Container target) {
        if (target == null) {
            return false;
        }
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            ItemStack stack = target.getItem(slot);
            if (stack.isEmpty()) {
                return true;
            }
            int max = Math.min(target.getMaxStackSize(), stack.getMaxStackSize());
            if (stack.getCount() < max) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every lookup on a server level also reports the position to observeResidentStorage,
     * including room checks during searches.
     */
    private Container containerAt(Level level, BlockPos pos) {
        if (level != null && pos != null) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity instanceof Container container) {
                if (level instanceof ServerLevel serverLevel) {
                    VillageTheftSystem.INSTANCE.observeResidentStorage(serverLevel, pos);
                }
                return container;
            }
            return null;
        }
        return null;
    }

    /**
     * Refuses only storage that VillageTheftSystem reports as player-placed.
     */
    private boolean residentMayWithdrawStorage(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && !VillageTheftSystem.INSTANCE.isPlayerPlacedStorage(level, pos);
    }

    private Container residentWithdrawalStorage(Villager villager, PaperAssignment assignment) {
        if (villager != null && assignment != null && assignment.workStorage() != null
                && villager.level() instanceof ServerLevel level) {
            if (!residentMayWithdrawStorage(level, assignment.workStorage())) {
                return null;
            }
            return containerAt(level, assignment.workStorage());
        }
        return null;
    }

    private int occupiedStorageSlots(Container storage) {
        if (storage == null) {
            return 0;
        }
        int occupied = 0;
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            if (!storage.getItem(slot).isEmpty()) {
                occupied++;
            }
        }
        return occupied;
    }

    /**
     * Returns true only once the villager is near and the interaction has begun. Otherwise it
     * requests a move on every call.
     */
    private boolean moveToStorageIfNeeded(Villager villager, PaperAssignment assignment, PaperRuntimeState state,
            long now, String reason) {
        BlockPos storage = assignment.workStorage();
        if (storage == null) {
            return false;
        }
        if (near(villager, storage)) {
            villager.getNavigation().stop();
            villager.getLookControl().setLookAt(center(storage));
            beginStorageInteraction(villager, state, storage);
            return true;
        }
        requestMove(villager, storage, state, now, reason);
        return false;
    }

    /**
     * Works as a small state machine across calls. Returns true only once the villager is near,
     * the storage is open and the wait has passed. Example: a first call with now=1000 sets
     * waitUntil=1500 and nextActionAt=1250; a call at 1250 sets nextActionAt=1500; a call at 1500
     * returns true.
     */
    private boolean prepareStorageDeposit(Villager villager, BlockPos storage, PaperRuntimeState state, long now,
            String reason) {
        if (villager != null && storage != null && state != null) {
            if (!near(villager, storage)) {
                requestMove(villager, storage, state, now, reason);
                return false;
            }
            villager.getNavigation().stop();
            villager.getLookControl().setLookAt(center(storage));
            // Open the storage first and wait briefly before the deposit happens.
            if (!state.storageInteractionActive) {
                beginStorageInteraction(villager, state, storage);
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
        return false;
    }

    /**
     * Reference-counts visual use per storage key. Calling again for the same storage is a no-op.
     * Switching to another storage ends the old interaction first, so a state never holds more
     * than one key.
     */
    private void beginStorageInteraction(Villager villager, PaperRuntimeState state, BlockPos storage) {
        if (villager != null && state != null && storage != null && villager.level() instanceof ServerLevel level) {
            String key = storageVisualKey(level, storage);
            String activeKey = activeVisualStorageKeys.get(state);
            if (state.storageInteractionActive && key.equals(activeKey)) {
                return;
            }
            if (state.storageInteractionActive) {
                endStorageInteraction(state);
            }
            VisualStorageUse use = visualStorageUses.get(key);
            if (use == null) {
                use = new VisualStorageUse(level.dimension(), storage.immutable());
                visualStorageUses.put(key, use);
            }
            use.users++;
            // Only the first user opens the storage visually.
            if (use.users == 1) {
                use.pluginOpened = setStorageVisualState(level, storage, true);
            }
            activeVisualStorageKeys.put(state, key);
            state.storageInteractionActive = true;
            state.activeStorage = storage.immutable();
            return;
        }
    }

    /**
     * Drops the state's active key and clears its flags at once, but does not touch the use count
     * here. The key is only queued and goes to releaseVisualStorage once storageVisualTick reaches
     * the release tick.
     */
    private void endStorageInteraction(PaperRuntimeState state) {
        if (state != null && state.storageInteractionActive) {
            String key = activeVisualStorageKeys.remove(state);
            state.storageInteractionActive = false;
            state.activeStorage = null;
            // The visual close is delayed by 12 ticks.
            if (key != null) {
                pendingVisualStorageReleases.add(new VisualStorageRelease(key, storageVisualTick + 12L));
            }
            return;
        }
    }

    /**
     * Walks the list backwards so that remove(index) never shifts an entry that has not been
     * checked yet. Every release due at or before storageVisualTick is handed to
     * releaseVisualStorage in this pass.
     */
    private void releaseDueVisualStorage() {
        if (pendingVisualStorageReleases.isEmpty()) {
            return;
        }
        for (int index = pendingVisualStorageReleases.size() - 1; index >= 0; index--) {
            VisualStorageRelease release = pendingVisualStorageReleases.get(index);
            if (release.releaseAtTick() <= storageVisualTick) {
                pendingVisualStorageReleases.remove(index);
                releaseVisualStorage(release.key());
            }
        }
    }
}
