package kr.beldevio.morenaturalvillager.runtime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PaperBehaviorPort {
    private final Map<String, PaperResourceReservation> resourceReservations = new HashMap<>();

    private final Map<UUID, Set<OpenedShepherdAccess>> shepherdOpenedAccess = new HashMap<>();

    private final Map<String, VillageEconomy> villages = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Map<String, String> stableComponentKeys = new HashMap<>();
    private final Set<String> guaranteedFarmHandled = new LinkedHashSet<>();
    private final Map<String, Long> guaranteedFarmRetryAt = new HashMap<>();
    private final Random random = new Random();
    private long lastEconomySaveAt;
    private boolean economyDirty;
    private boolean persistenceLoaded;

    private Path economyFile;
    private MinecraftServer currentServer;

    /**
     * Levels are resolved through the server, so nothing can be closed before a server is known.
     * The map entries themselves are kept.
     */
    private void closeAllShepherdAccess() {
        if (currentServer == null) {
            return;
        }
        for (Set<OpenedShepherdAccess> opened : shepherdOpenedAccess.values()) {
            closeShepherdAccess(opened);
        }
    }

    /**
     * Closes only gates and wooden doors this villager opened that are still open and not powered,
     * so a redstone-held block is left as it is. Levels that cannot be resolved are skipped.
     */
    private void closeShepherdAccess(Set<OpenedShepherdAccess> opened) {
        for (OpenedShepherdAccess access : opened) {
            ServerLevel level = currentServer.getLevel(access.dimension());
            if (level == null) {
                continue;
            }
            BlockState blockState = level.getBlockState(access.pos());
            Block block = blockState.getBlock();
            if (block instanceof FenceGateBlock && blockState.hasProperty(FenceGateBlock.OPEN) && Boolean.TRUE.equals(
                            blockState.getValue(
                                    FenceGateBlock.OPEN
                            )
                    ) && (
                            !blockState.hasProperty(
                                    FenceGateBlock.POWERED
                            ) || !Boolean.TRUE.equals(
                                    blockState.getValue(
                                            FenceGateBlock.POWERED
                                    )
                            )
                    )) {
                // Flags 10 combine the client-sync flag and the immediate-update flag and leave
                // out the neighbour-update flag.
                level.setBlock(access.pos(), (BlockState) blockState.setValue(FenceGateBlock.OPEN, false), 10);
                continue;
            }
            if (block instanceof DoorBlock door && (
                            DoorBlock.isWoodenDoor(blockState) && blockState.hasProperty(
                                    DoorBlock.OPEN
                            ) && Boolean.TRUE.equals(
                                    blockState.getValue(
                                            DoorBlock.OPEN
                                    )
                            ) && (
                                    !blockState.hasProperty(
                                            DoorBlock.POWERED
                                    ) || !Boolean.TRUE.equals(
                                            blockState.getValue(
                                                    DoorBlock.POWERED
                                            )
                                    )
                            )
            )) {
                // Uses the door's own setOpen, which updates both halves, with no entity as the
                // cause.
                door.setOpen(null, level, blockState, access.pos(), false);
            }
        }
    }

    /**
     * Returns the nearest safe standing spot among the eight horizontal neighbours at the target's
     * height, or null if none is safe. With a null origin every distance is 0, so the first safe
     * spot in list order wins.
     */
    private Vec3 findStandLocation(ServerLevel level, BlockPos target, Vec3 from) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : adjacentStandPositions(target)) {
            if (!isSafeStand(level, pos)) {
                continue;
            }
            Vec3 candidate = centerFeet(pos);
            double distance = from == null ? 0.0 : from.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static List<BlockPos> adjacentStandPositions(BlockPos target) {
        return List.of(
                target.east(),
                target.west(),
                target.north(),
                target.south(),
                target.east().north(),
                target.east().south(),
                target.west().north(),
                target.west().south()
        );
    }

    /**
     * Feet and head cells must have no collision and the cell below must have one. Water has no
     * collision shape, so a spot over water is rejected.
     */
    private boolean isSafeStand(ServerLevel level, BlockPos feet) {
        return isPaperPassable(level, feet)
                && isPaperPassable(level, feet.above())
                && !isPaperPassable(level, feet.below());
    }

    private boolean isPaperPassable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static boolean near(Villager villager, BlockPos target) {
        // 7.84 is 2.8 squared, so this means within 2.8 blocks of the block centre.
        return target != null && villager.position().distanceToSqr(center(target)) <= 7.839999999999999;
    }

    private static boolean near(Vec3 a, Vec3 b) {
        return a != null && b != null && a.distanceToSqr(b) <= 7.839999999999999;
    }

    private static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private static Vec3 centerFeet(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /**
     * Scans a box of radius by 8 blocks by radius around the anchor. Example: radius 8 checks 17 ×
     * 9 × 17 = 2601 positions. Water counts only if a dry spot next to it can be stood on.
     */
    private BlockPos findNearestWater(ServerLevel level, BlockPos anchor, int radius) {
        if (anchor == null) {
            return null;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-radius, -4, -radius), anchor.offset(radius, 4, radius))
        ) {
            if (!level.getBlockState(pos).is(Blocks.WATER) || findStandLocationForWater(level, pos) == null) {
                continue;
            }
            double distance = pos.distSqr(anchor);
            if (distance < bestDistance) {
                bestDistance = distance;
                // betweenClosed reuses one mutable position, so the kept result must be copied.
                best = pos.immutable();
            }
        }
        return best;
    }

    private Vec3 findStandLocationForWater(ServerLevel level, BlockPos water) {
        return findStandLocation(level, water, center(water));
    }

    private Sheep findNearestShearableSheep(Villager villager, BlockPos anchor, int radius) {
        if (villager == null || anchor == null) {
            return null;
        }
        ServerLevel level = (ServerLevel) villager.level();
        // The origin is the block's corner, not its centre. The box is a cube, and the distance
        // check then trims it to a sphere of the radius.
        Vec3 origin = new Vec3(anchor.getX(), anchor.getY(), anchor.getZ());
        AABB box = new AABB(origin, origin).inflate(radius);
        Sheep best = null;
        double bestDistance = (double) radius * radius;
        for (Sheep sheep : level.getEntities(EntityTypes.SHEEP, box, s -> s.isAlive() && !s.isBaby() && s.readyForShearing())
        ) {
            double distance = origin.distanceToSqr(sheep.position());
            // With <= a later sheep at an equal distance replaces the earlier one.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = sheep;
            }
        }
        return best;
    }

    private Sheep findSheepById(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof Sheep sheep ? sheep : null;
    }

    private int collectNearbyWool(ServerLevel level, Vec3 center, SimpleContainer inventory, double radius) {
        int moved = 0;
        AABB box = new AABB(center, center).inflate(radius);
        double radiusSq = radius * radius;
        for (ItemEntity entity : level.getEntities(EntityTypes.ITEM, box, e -> e.isAlive() && !e.getItem().isEmpty())) {
            if (entity.position().distanceToSqr(center) > radiusSq) {
                continue;
            }
            ItemStack stack = entity.getItem();
            if (!WOOLS.contains(stack.getItem())) {
                continue;
            }
            // A copy is offered so the ground stack shrinks only by what the inventory accepted. A
            // partial pickup leaves the rest on the ground with its reduced count.
            int accepted = insertStack(inventory, stack.copy());
            if (accepted <= 0) {
                continue;
            }
            stack.shrink(accepted);
            if (stack.isEmpty()) {
                entity.discard();
            } else {
                entity.setItem(stack);
            }
            moved += accepted;
        }
        return moved;
    }

    /**
     * Odds are 60% cod, 25% salmon, 13% pufferfish and 2% tropical fish.
     */
    private ItemStack rollVanillaFishCatch() {
        int roll = random.nextInt(100);
        if (roll < 60) {
            return new ItemStack(Items.COD);
        }
        if (roll < 85) {
            return new ItemStack(Items.SALMON);
        }
        if (roll < 98) {
            return new ItemStack(Items.PUFFERFISH);
        }
        return new ItemStack(Items.TROPICAL_FISH);
    }

    private void trackBorrowedCargo(PaperRuntimeState state, ItemStack stack) {
        if (state == null || stack == null || stack.isEmpty()) {
            return;
        }
        state.borrowedCargo.add(stack.copy());
    }

    /**
     * Shrinks the recorded copies only, not any real inventory. An amount larger than what is
     * tracked is simply used up.
     */
    private void consumeBorrowedCargo(PaperRuntimeState state, Item material, int amount) {
        if (state == null || material == null || amount <= 0) {
            return;
        }
        int remaining = amount;
        for (int i = 0; i < state.borrowedCargo.size() && remaining > 0; ) {
            ItemStack stack = state.borrowedCargo.get(i);
            if (stack.getItem() != material) {
                i++;
                continue;
            }
            int use = Math.min(remaining, stack.getCount());
            stack.shrink(use);
            remaining -= use;
            // The index advances only when the stack is kept, because removal shifts the next
            // stack into slot i.
            if (stack.isEmpty()) {
                state.borrowedCargo.remove(i);
            } else {
                i++;
            }
        }
    }

    private int transferTrackedMaterialToStorage(
            Villager villager, PaperRuntimeState state, Container storage, Item material, int maxAmount
    ) {
        int tracked = 0;
        for (ItemStack stack : state.borrowedCargo) {
            if (stack.getItem() == material) {
                tracked += stack.getCount();
            }
        }
        // Caps the deposit at what was recorded as borrowed, so the villager's own items stay with
        // it. Example: max 10 with 6 tracked moves at most 6.
        int wanted = Math.min(maxAmount, tracked);
        int moved = transferItem(villager.getInventory(), storage, material, wanted);
        if (moved > 0) {
            consumeBorrowedCargo(state, material, moved);
        }
        return moved;
    }

    private void returnBorrowedCargo(Villager villager, PaperRuntimeState state) {
        state.borrowedCargo.clear();
    }

    /**
     * Unlike transitionTask, this resets the start time, blocked reason and wait, and leaves
     * nextActionAt alone.
     */
    private void startTask(PaperRuntimeState state, PaperTaskType task, long now) {
        PaperTaskType previous = state.task;
        state.task = task;
        state.taskStartedAt = now;
        state.blockedReason = "";
        state.lastReason = "";
        state.lastPathAt = 0L;
        state.waitUntil = 0L;
        rvTask("START", state, "" + previous + "->" + task);
    }

    /**
     * Keeps the task start time and blocked reason and only delays the next action.
     */
    private void transitionTask(PaperRuntimeState state, PaperTaskType next, long now, long delay) {
        PaperTaskType previous = state.task;
        state.task = next;
        state.lastReason = "";
        state.lastPathAt = 0L;
        state.nextActionAt = now + delay;
        rvTask("TRANSITION", state, "" + previous + "->" + next + " delayMs=" + delay);
    }

    /**
     * Claims, reservations and storage are released before resetTaskState, because the reservation
     * key needs taskMaterial and exchangePartner. A failure always uses a 15000 ms cooldown and
     * ignores delay.
     */
    private void finishTask(Villager villager, PaperRuntimeState state, long now, boolean failed, long delay) {
        rvTask("FINISH", state, "failed=" + failed + " cooldownMs=" + (failed ? 15000L : delay));
        if (state.task == PaperTaskType.BEDTIME_HOME_STORE) {
            clearBedtimeHomeWalkTarget(villager, state);
        }
        PaperFishingPresentation.INSTANCE.endFishingPresentation(villager, state);
        releaseGroundItemClaim(villager, state);
        releaseShepherdWoolClaims(villager);
        closeShepherdAccess(villager);
        releaseTaskReservation(villager, state);
        endStorageInteraction(state);
        if (state.exchangePartner != null && state.taskMaterial != null) {
            resourceReservations.remove(resourceKey(state.exchangePartner, state.taskMaterial));
        }
        returnBorrowedCargo(villager, state);
        resetTaskState(state);
        state.nextActionAt = now + (failed ? 15000L : delay);
    }

    /**
     * Does nothing while idle. The 4000 ms delay applies only when failed is false.
     */
    private void abortTask(Villager villager, PaperRuntimeState state, long now, boolean failed, String reason) {
        if (state.task == PaperTaskType.IDLE) {
            return;
        }
        rvTask("ABORT", state, "failed=" + failed + " reason=" + (reason == null ? "" : reason));
        setBlocked(state, reason);
        finishTask(villager, state, now, failed, 4000L);
        // Written again after finishing so the reason stays readable while the villager is idle.
        state.blockedReason = reason == null ? "" : reason;
    }

    private void resetTaskState(PaperRuntimeState state) {
        state.task = PaperTaskType.IDLE;
        state.plan = null;
        state.craftInputs.clear();
        state.borrowedCargo.clear();
        state.taskMaterial = null;
        state.exchangePartner = null;
        state.exchangeAmount = 0;
        state.supplyRequester = null;
        state.supplyAmount = 0;
        state.storeAmount = 0;
        state.target = null;
        state.furnaceTarget = null;
        state.bedtimeApproach = null;
        state.fishingBobberLocation = null;
        state.fishingCastStartLocation = null;
        state.fishingCastStartedAt = 0L;
        state.fishingCastUntil = 0L;
        state.fishingBobber = null;
        state.fishingBobberTop = null;
        state.fishingBobberStem = null;
        state.fishingRodDisplay = null;
        state.fishingLineDisplay = null;
        state.fishingPreviousMainHand = null;
        state.fishingBiteAt = 0L;
        state.fishingBobberDipUntil = 0L;
        state.fishingLastVisualAt = 0L;
        state.fishingBitePlayed = false;
        state.fishingPresentationActive = false;
        state.targetEntity = null;
        state.waitUntil = 0L;
        state.bedtimeLastProgressLogAt = 0L;
        state.bedtimeLastProgressAt = 0L;
        // Infinity makes the first distance measured count as progress. Long.MIN_VALUE days never
        // match a real day.
        state.bedtimeBestDistance = Double.POSITIVE_INFINITY;
        state.bedtimeStallRetries = 0;
        state.cleanupDay = Long.MIN_VALUE;
        state.bedtimeStoreDay = Long.MIN_VALUE;
        state.taskStartedAt = 0L;
        state.lastReason = "";
        state.lastPathAt = 0L;
    }

    private void setBlocked(PaperRuntimeState state, String reason) {
        state.blockedReason = reason == null ? "" : reason;
    }

    /**
     * True at the first slot that allows the item and is either empty or holds the same item and
     * components below its stack limit.
     */
    private boolean canAcceptAny(Container inventory, ItemStack stack) {
        if (inventory == null || stack == null || stack.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.canPlaceItem(slot, stack)) {
                continue;
            }
            ItemStack current = inventory.getItem(slot);
            if (current.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(current, stack)
                    && current.getCount() < inventory.getMaxStackSize(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each component from the resolver onto a persistent economy id, so a village keeps its
     * economy while its component key changes between scans. Each component and each economy is
     * claimed at most once; economies in this dimension that share residents with a claimed one
     * and stay unclaimed are merged into it.
     */
    private void reconcileVillageIdentities(
            ServerLevel level, List<Villager> villagers, VanillaVillageResolver resolver
    ) {
        Map<UUID, String> previous = new HashMap<>(villagerVillageIds);
        Map<String, List<Villager>> components = new LinkedHashMap<>();
        for (Villager villager : villagers) {
            String component = resolver.villageKey(villager.getUUID());
            if (component != null) {
                components.computeIfAbsent(component, ignored -> new ArrayList<>()).add(villager);
            }
        }

        List<IdentityCandidate> candidates = new ArrayList<>();
        for (Map.Entry<String, List<Villager>> componentEntry : components.entrySet()) {
            String component = componentEntry.getKey();
            Set<UUID> members = new HashSet<>();
            for (Villager resident : componentEntry.getValue()) {
                members.add(resident.getUUID());
            }
            for (VillageEconomy economy : villages.values()) {
                if (!economy.dimension.equals(level.dimension())) {
                    continue;
                }
                int runtimeOverlap = 0;
                for (UUID member : members) {
                    if (economy.id.equals(previous.get(member))) {
                        runtimeOverlap++;
                    }
                }
                int persistedOverlap = 0;
                for (UUID member : members) {
                    if (economy.residentIds.contains(member)) {
                        persistedOverlap++;
                    }
                }
                // Current membership outweighs persisted residents, which outweigh key matches.
                int score = runtimeOverlap * 100_000 + persistedOverlap * 1_000;
                // Example: two members already mapped here, three persisted residents and a
                // matching key give 200000 + 3000 + 100 = 203100.
                if (component.equals(economy.componentKey)) {
                    score += 100;
                }
                if (component.equals(economy.id)) {
                    score += 10;
                }
                // Economies with no overlap and no key match never become candidates; they can
                // only be reached through the exact-id fallback below.
                if (score > 0) {
                    candidates.add(new IdentityCandidate(component, economy.id, score));
                }
            }
        }

        // Highest score first, with ties broken by component and then economy id, so the greedy
        // pass gives the same pairing on every run.
        candidates.sort(
                Comparator.comparingInt(IdentityCandidate::score)
                        .reversed()
                        .thenComparing(IdentityCandidate::component)
                        .thenComparing(IdentityCandidate::economyId)
        );
        Map<String, String> componentToStable = new LinkedHashMap<>();
        Set<String> claimedEconomies = new HashSet<>();
        // Greedy one-to-one pairing: once a component or an economy is taken, every lower-scored
        // candidate using either is skipped.
        for (IdentityCandidate candidate : candidates) {
            if (componentToStable.containsKey(candidate.component())
                    || claimedEconomies.contains(candidate.economyId())) {
                continue;
            }
            componentToStable.put(candidate.component(), candidate.economyId());
            claimedEconomies.add(candidate.economyId());
        }

        for (String component : components.keySet()) {
            if (componentToStable.containsKey(component)) {
                continue;
            }
            VillageEconomy exact = villages.get(component);
            // add() returns false for an economy that is already claimed, so the exact-id match is
            // used only when no other component holds it.
            if (exact != null && exact.dimension.equals(level.dimension()) && claimedEconomies.add(exact.id)) {
                componentToStable.put(component, exact.id);
                continue;
            }
            String stable = component;
            // The component key already names an economy or a claimed id, so a fresh id in this
            // dimension is minted to keep two components from sharing a stable id.
            if (villages.containsKey(stable) || claimedEconomies.contains(stable)) {
                stable = level.dimension().identifier() + "|native=" + UUID.randomUUID();
            }
            componentToStable.put(component, stable);
            claimedEconomies.add(stable);
        }

        for (Map.Entry<String, List<Villager>> componentEntry : components.entrySet()) {
            String stable = componentToStable.get(componentEntry.getKey());
            // Null for freshly minted or unmatched ids that have no economy yet, so there is
            // nothing to merge into.
            VillageEconomy target = villages.get(stable);
            if (target == null) {
                continue;
            }
            Set<UUID> members = new HashSet<>();
            for (Villager resident : componentEntry.getValue()) {
                members.add(resident.getUUID());
            }
            List<VillageEconomy> merge = new ArrayList<>();
            for (VillageEconomy other : villages.values()) {
                // Claimed economies are skipped so that an economy mapped to another component is
                // never folded into this one.
                if (other == target
                        || !other.dimension.equals(level.dimension())
                        || claimedEconomies.contains(other.id)) {
                    continue;
                }
                boolean overlaps = false;
                for (UUID member : members) {
                    if (other.residentIds.contains(member)) {
                        overlaps = true;
                        break;
                    }
                }
                if (overlaps) {
                    merge.add(other);
                }
            }
            for (VillageEconomy other : merge) {
                mergeEconomyState(target, other);
                villages.remove(other.id);
                economyDirty = true;
            }
        }

        for (Villager villager : villagers) {
            String component = resolver.villageKey(villager.getUUID());
            // Villagers that no longer belong to a component lose their mapping, but they are not
            // removed from any economy's resident set.
            if (component == null) {
                villagerVillageIds.remove(villager.getUUID());
                continue;
            }
            String stable = componentToStable.get(component);
            villagerVillageIds.put(villager.getUUID(), stable);
            stableComponentKeys.put(stable, component);
            VillageEconomy economy = villages.get(stable);
            if (economy != null) {
                economy.componentKey = component;
                if (economy.residentIds.add(villager.getUUID())) {
                    economyDirty = true;
                }
            }
        }
    }

    /**
     * Folds the economy being dropped into the surviving one. A created time of 0 counts as
     * unknown, so the earliest non-zero value wins. Example: 0 and 500 give 500; 300 and 500 give
     * 300.
     */
    private void mergeEconomyState(VillageEconomy target, VillageEconomy other) {
        // The farm-handled mark moves to the survivor. The pending retry time of the dropped id is
        // discarded, not carried over.
        if (guaranteedFarmHandled.remove(other.id)) {
            guaranteedFarmHandled.add(target.id);
        }
        guaranteedFarmRetryAt.remove(other.id);
        target.createdGameTime = target.createdGameTime == 0L
                ? other.createdGameTime
                : other.createdGameTime == 0L
                ? target.createdGameTime
                : Math.min(target.createdGameTime, other.createdGameTime);
        target.lastProcessedGameTime = Math.max(target.lastProcessedGameTime, other.lastProcessedGameTime);
        target.lastPlayerActiveGameTime = Math.max(target.lastPlayerActiveGameTime, other.lastPlayerActiveGameTime);
        target.lastActiveSupplyDay = Math.max(target.lastActiveSupplyDay, other.lastActiveSupplyDay);
        target.lastFullRecoveryGameTime = Math.max(target.lastFullRecoveryGameTime, other.lastFullRecoveryGameTime);
        target.ageTicks = Math.max(target.ageTicks, other.ageTicks);
        target.fullRecoveryCount += other.fullRecoveryCount;
        target.residentIds.addAll(other.residentIds);
    }

    /**
     * Loads once. A null server leaves it unloaded so a later call can retry. The save clock
     * starts now, so loading does not trigger an immediate save.
     */
    private void ensurePersistenceLoaded(MinecraftServer server) {
        if (persistenceLoaded || server == null) {
            return;
        }
        economyFile = server.getWorldPath(LevelResource.DATA)
                .resolve("more_natural_villager-village-economy.properties");
        loadVillageEconomy();
        persistenceLoaded = true;
        lastEconomySaveAt = System.currentTimeMillis();
        rvGlobal(
                "PERSIST_LOAD",
                "file=" + economyFile + " villages=" + villages.size()
        );
    }

    private record IdentityCandidate(String component, String economyId, int score) {

    }

    /**
     * The dimension is kept because the same position can exist in several levels.
     */
    private record OpenedShepherdAccess(ResourceKey<Level> dimension, BlockPos pos) {

    }

    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
        /**
         * A created time of 0 means unknown. A supply day of -1 means no supply day has been
         * recorded.
         */
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        long lastActiveSupplyDay = -1L;
        long lastFullRecoveryGameTime;
        long ageTicks;
        int fullRecoveryCount;
        int population;
        final Map<ResourceKey<VillagerProfession>, Integer> professionCounts = new LinkedHashMap<>();

        VillageEconomy(String id, ResourceKey<Level> dimension) {
            this.id = id;
            this.dimension = dimension;
        }
    }
}
