package kr.beldevio.morenaturalvillager.runtime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Offscreen and offline village simulation: leisure loot, end-of-work and bedtime storing,
 * recovery supply and iron smelting.
 */
public final class PaperBehaviorPort {
    private static final List<Item> MASON_GATHERING_MATERIALS = List.of(
            Items.STONE, Items.COBBLESTONE, Items.GRANITE, Items.DIORITE,
            Items.ANDESITE, Items.DEEPSLATE, Items.SANDSTONE
    );

        private final Map<java.util.UUID, PaperRuntimeState> runtime = new HashMap<>();
        private final Random random = new Random();

        /**
         * Used both for leisure loot and for picking the plank species of regional supply.
         */
        private enum LeisureRegion {
        PLAINS,
        FOREST,
        BIRCH_FOREST,
        DARK_FOREST,
        TAIGA,
        SNOWY,
        SAVANNA,
        JUNGLE,
        SWAMP,
        MANGROVE,
        CHERRY,
        PALE_GARDEN,
        DESERT,
        BADLANDS,
        COAST,
        MOUNTAIN,
        GENERIC
    }

    private enum SupplySource {
        VISIBLE_WORK,
        LOCAL_GATHERING,
        HIDDEN_GATHERING,
        LIVESTOCK,
        REGIONAL_MATERIAL,
        SPECIAL,
        PROFESSION_PRIVATE
    }

    private enum StoragePolicy {
        NORMAL_STORAGE,
        RESIDENT_ONLY
    }

    private static final class BasicStockRule {
        final Item material;
        final int baseTarget;
        final SupplyTier tier;
        final SupplySource source;
        final StoragePolicy storagePolicy;
        final Set<ResourceKey<VillagerProfession>> professions;
        BasicStockRule(Item material, int baseTarget, SupplyTier tier, SupplySource source,
                       StoragePolicy storagePolicy, Set<ResourceKey<VillagerProfession>> professions) {
            this.material = material;
            this.baseTarget = baseTarget;
            this.tier = tier;
            this.source = source;
            this.storagePolicy = storagePolicy;
            this.professions = professions;
        }
    }

    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        /**
         * A value of -1 means no active supply day has been recorded yet.
         */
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

    private static final class OffscreenLifecycleResult {
        int leisureRolls;
        int leisureGenerated;
        int workStored;
        int bedtimeStored;

        /**
         * A leisure roll that produced nothing still counts as activity.
         */
        boolean hasActivity() {
            return leisureRolls > 0
                    || leisureGenerated > 0
                    || workStored > 0
                    || bedtimeStored > 0;
        }
    }

    private OffscreenLifecycleResult simulateOffscreenVillageLifecycle(
            VillageEconomy village,
            ServerLevel level,
            List<Villager> residents,
            long fromGameTime,
            long toGameTime
    ) {
        OffscreenLifecycleResult result = new OffscreenLifecycleResult();
        // A missing input, no residents, or an empty or backward range returns an all-zero result.
        if (village == null || level == null || residents == null || residents.isEmpty() || toGameTime <= fromGameTime) {
            return result;
        }

        long dayTicks = 24_000L;
        long firstDay = Math.floorDiv(fromGameTime, dayTicks);
        long lastDay = Math.floorDiv(toGameTime, dayTicks);
        // Both window ends are inclusive, so a range that only touches a window edge still counts
        // that day. The per-day markers on the runtime state stop a window from being handled
        // twice when back-to-back catch-up ranges share a boundary. Example: 10_000 to 35_000
        // covers days 0 and 1 and overlaps both leisure windows, 9_001-12_000 and 33_001-36_000.
        for (long day = firstDay; day <= lastDay; day++) {
            // Leisure and bedtime windows, as tick offsets within the day.
            long dayStart = day * dayTicks;
            // Bedtime, 11_000 to 11_950, sits inside the leisure window, so one range can trigger
            // both passes for a day. The leisure pass always runs first.
            long leisureStart = dayStart + 9_001L;
            long leisureEnd = dayStart + 12_000L;
            long bedtimeStart = dayStart + 11_000L;
            long bedtimeEnd = dayStart + 11_950L;

            if (intervalOverlaps(fromGameTime, toGameTime, leisureStart, leisureEnd)) {
                for (Villager resident : residents) {
                    if (!eligibleForOfflineLifecycle(resident)) {
                        continue;
                    }
                    // Runtime state is created on first use, keyed by villager UUID.
                    PaperRuntimeState state = runtime.computeIfAbsent(resident.getUUID(), ignored -> new PaperRuntimeState());
                    PaperAssignment assignment = offlineLifecycleAssignment(resident, level);
                    boolean unemployed = resident.getVillagerData().profession()
                            .is(net.minecraft.world.entity.npc.villager.VillagerProfession.NONE)
                            || resident.getVillagerData().profession()
                            .is(net.minecraft.world.entity.npc.villager.VillagerProfession.NITWIT);

                    // End-of-work storing runs before the leisure roll. Loot added below is
                    // therefore left out of this day's work-storage transfer.
                    if (!unemployed && assignment != null && state.lastCleanupDay != day) {
                        result.workStored += performOffscreenEndOfWorkStore(resident, assignment, state, day);
                    }

                    // Here && binds before ||. An employed resident with no assignment is skipped.
                    // NONE and NITWIT residents always have a null assignment, yet they still get
                    // a leisure roll. Any resident is skipped once this day's roll is recorded.
                    if (!unemployed && assignment == null || state.lastLeisureDay == day) {
                        continue;
                    }
                    state.lastLeisureDay = day;
                    result.leisureRolls++;
                    double chance = leisureLootChance(resident, day);
                    // A chance of 1.0 or more always passes and uses no random draw. Otherwise the
                    // roll must land below the chance.
                    if (!(chance >= 1.0D) && !(random.nextDouble() < chance)) {
                        continue;
                    }
                    LeisureRegion region = resolveLeisureRegion(resident, assignment);
                    Item material = rollLeisureLoot(region);
                    if (material == null) {
                        continue;
                    }
                    VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(resident.getUUID());
                    // The seed mixes day and item, with a different multiplier from the keepsake
                    // seed below.
                    int amount = 1 + profile.smallActionYieldBonus(day * 31L + material.hashCode());
                    int accepted = addToResident(resident, material, amount);
                    result.leisureGenerated += accepted;
                    Item keepsake = null;
                    int keepsakeAccepted = 0;
                    if (profile.keepExtra(day * 131L + material.hashCode())) {
                        Item extra = rollLeisureLoot(region);
                        // The keepsake is a second roll from the same region. It is dropped when
                        // it repeats the main item.
                        if (extra != null && extra != material) {
                            keepsakeAccepted = addToResident(resident, extra, 1);
                            result.leisureGenerated += keepsakeAccepted;
                            if (keepsakeAccepted > 0) keepsake = extra;
                        }
                    }
                    if (accepted > 0 || keepsakeAccepted > 0) {
                        rvGlobal("OFFSCREEN_LEISURE",
                                "villager=" + resident.getUUID()
                                        + " day=" + day
                                        + " region=" + region
                                        + " item=" + material
                                        + " amount=" + accepted
                                        + " keepsake=" + (keepsake == null ? "-" : keepsake)
                                        + " keepsakeAmount=" + keepsakeAccepted
                                        + " chance=" + chance
                                        + " professionItemAcquired=" + professionItemAcquiredToday(resident, day));
                    }
                }
            }

            if (intervalOverlaps(fromGameTime, toGameTime, bedtimeStart, bedtimeEnd)) {
                for (Villager resident : residents) {
                    if (!eligibleForOfflineLifecycle(resident)) {
                        continue;
                    }
                    PaperRuntimeState state = runtime.computeIfAbsent(resident.getUUID(), ignored -> new PaperRuntimeState());
                    if (state.lastBedtimeStoreDay == day) {
                        continue;
                    }
                    result.bedtimeStored += performOffscreenBedtimeStore(resident, state, day);
                }
            }
        }
        return result;
    }

    private boolean intervalOverlaps(long fromGameTime, long toGameTime, long windowStart, long windowEnd) {
        return toGameTime >= windowStart && fromGameTime <= windowEnd;
    }

    private boolean eligibleForOfflineLifecycle(Villager resident) {
        return resident != null
                && resident.isAlive()
                && !resident.isRemoved()
                && !resident.isBaby()
                && !resident.isNoAi();
    }

    private PaperAssignment offlineLifecycleAssignment(Villager resident, ServerLevel level) {
        boolean unemployed = resident.getVillagerData().profession()
                .is(net.minecraft.world.entity.npc.villager.VillagerProfession.NONE)
                || resident.getVillagerData().profession()
                .is(net.minecraft.world.entity.npc.villager.VillagerProfession.NITWIT);
        // Unemployed and nitwit villagers get no assignment.
        return unemployed ? null : resolveAssignment(resident, level, System.currentTimeMillis());
    }

    private int performOffscreenEndOfWorkStore(
            Villager resident,
            PaperAssignment assignment,
            PaperRuntimeState state,
            long day
    ) {
        if (resident == null || assignment == null || state == null || !(resident.level() instanceof ServerLevel level)) {
            return 0;
        }
        int movable = countMovableInventory(resident, true);
        // Having nothing to move still marks the day.
        if (movable <= 0) {
            state.lastCleanupDay = day;
            return 0;
        }
        BlockPos storagePos = assignment.workStorage();
        Container storage = containerAt(level, storagePos);
        // If work storage is missing or has no room, the resident's personal storage is used
        // instead.
        if (storage == null || !storageHasAnyRoom(storage)) {
            PaperStorageResolution fallback = resolvePersonalStorage(resident, level, assignment.job(), assignment.home());
            storagePos = fallback.location();
            storage = containerAt(level, storagePos);
        }
        // The day is marked before the storage check. A day with no reachable storage is given up,
        // not retried.
        state.lastCleanupDay = day;
        if (storage == null || storagePos == null) {
            rvGlobal("OFFSCREEN_STORE_CATCHUP",
                    "phase=end_of_work villager=" + resident.getUUID()
                            + " day=" + day
                            + " result=no-storage movable=" + movable);
            return 0;
        }
        int moved = transferInventoryWithReserve(resident, storage, true);
        if (moved > 0) {
            rvGlobal("OFFSCREEN_STORE_CATCHUP",
                    "phase=end_of_work villager=" + resident.getUUID()
                            + " day=" + day
                            + " moved=" + moved
                            + " storage=" + storagePos);
        }
        return moved;
    }

    private int performOffscreenBedtimeStore(Villager resident, PaperRuntimeState state, long day) {
        if (resident == null || state == null || !(resident.level() instanceof ServerLevel level)) {
            return 0;
        }
        BlockPos home = memoryPos(resident, MemoryModuleType.HOME, level.dimension());
        // No home, or a bed held for a player, ends the bedtime store for the day.
        if (home == null || VillageTheftSystem.INSTANCE.isPlayerReservedBed(level, home)) {
            state.lastBedtimeStoreDay = day;
            return 0;
        }
        int movable = countMovableInventory(resident, false);
        // Unlike the other exits, an empty inventory leaves the day unmarked. A later pass in the
        // same window can still store.
        if (movable <= 0) {
            return 0;
        }
        BlockPos job = memoryPos(resident, MemoryModuleType.JOB_SITE, level.dimension());
        PaperStorageResolution resolution = resolveSleepingBedtimeStorage(resident, level, job, home);
        BlockPos storagePos = resolution.location();
        Container storage = containerAt(level, storagePos);
        // As with end-of-work, a missing container still uses up the day.
        state.lastBedtimeStoreDay = day;
        if (storage == null || storagePos == null) {
            rvGlobal("OFFSCREEN_STORE_CATCHUP",
                    "phase=bedtime villager=" + resident.getUUID()
                            + " day=" + day
                            + " result=no-storage movable=" + movable);
            return 0;
        }
        int moved = transferInventoryWithReserve(resident, storage, false);
        if (moved > 0) {
            rvGlobal("OFFSCREEN_STORE_CATCHUP",
                    "phase=bedtime villager=" + resident.getUUID()
                            + " day=" + day
                            + " moved=" + moved
                            + " storage=" + storagePos);
        }
        return moved;
    }

    private long recoveryTicks() {
        // 72_000 ticks is three 24_000-tick days. The floor of 1 keeps the divisor nonzero.
        return Math.max(1L, Math.round(72000.0D));
    }
        private int addToResident(Villager resident, Item material, int amount) {
            if (resident == null || material == null || amount <= 0) {
                return 0;
            }
            // addStack returns the count that did not fit, so the difference is what was accepted.
            int left = addStack(resident.getInventory(), new ItemStack(material, amount));
            return amount - left;
        }


    private boolean guaranteedFullRecoverySource(SupplySource source) {
        return source == SupplySource.VISIBLE_WORK
                || source == SupplySource.LOCAL_GATHERING
                || source == SupplySource.REGIONAL_MATERIAL;
    }

    /**
     * This is the same stone-and-mason test that resolveSupplyMaterial uses to vary the material.
     */
    private boolean usesChanceBasedFullRecovery(BasicStockRule rule) {
        return rule != null
                && rule.material == Items.STONE
                && rule.professions.contains(VillagerProfession.MASON);
    }

    private int rollFullRecoveryChanceSupply(
            VillageEconomy village,
            ServerLevel level,
            List<Villager> residents,
            BasicStockRule rule,
            int workers,
            int days
    ) {
        int generated = 0;
        // At least one day runs even when days is zero or less. Each worker gets one attempt per
        // day.
        for (int day = 0; day < Math.max(1, days); day++) {
            for (int attempt = 0; attempt < workers; attempt++) {
                if (random.nextDouble() >= supplyChance(rule.material, rule.tier)) {
                    continue;
                }
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) {
                    continue;
                }
                Item supplied = resolveSupplyMaterial(rule, recipient);
                if (supplied == null) {
                    continue;
                }
                int target = targetAmount(village, supplied, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, supplied);
                // Room is recounted from loaded stock on every attempt, so supply stops once the
                // village reaches its target. Negative counts are treated as zero.
                int room = Math.max(0, target - Math.max(0, current));
                if (room <= 0) {
                    continue;
                }
                int rolledAmount = randomSupplyAmount(supplied, rule.tier, recipient);
                VillagerLifestyleProfile supplyProfile = VillagerLifestyleProfile.from(recipient.getUUID());
                // The seed uses the current game time on every day of the loop. Attempts with the
                // same index therefore share a seed across days.
                rolledAmount += supplyProfile.professionWorkYieldBonus(level.getGameTime() ^ supplied.hashCode() ^ attempt);
                int amount = Math.min(room, rolledAmount);
                int accepted = addSupplyToRecipient(recipient, rule, supplied, amount, true);
                generated += accepted;
                if (supplied == Items.RAW_IRON && accepted > 0) {
                    System.out.println("[MNV-RV] RAW_IRON_SUPPLY mode=recovery villager=" + recipient.getUUID()
                            + " rolled=" + rolledAmount + " accepted=" + accepted + " room=" + room);
                }
                if (isCoalOrMeatSupply(supplied) && accepted > 0) {
                    System.out.println("[MNV-RV] COAL_MEAT_SUPPLY mode=recovery villager=" + recipient.getUUID()
                            + " material=" + supplied + " rolled=" + rolledAmount + " accepted=" + accepted + " room=" + room);
                }
                tracePatch6Supply("recovery", recipient, supplied, rolledAmount, accepted, room);
            }
        }
        return generated;
    }

    private int addSupplyToRecipient(Villager resident, BasicStockRule rule, Item material, int amount, boolean offscreen) {
        if (resident == null || rule == null || material == null || amount <= 0) {
            return 0;
        }
        // RESIDENT_ONLY materials always go to the villager's inventory. Other offscreen supply
        // tries work storage first.
        int accepted = rule.storagePolicy == StoragePolicy.RESIDENT_ONLY
                ? addToResident(resident, material, amount)
                : offscreen
                ? addToRecipientOffscreen(resident, material, amount)
                : addToResident(resident, material, amount);
        if (accepted > 0) {
            // Only accepted items mark the acquisition, tagged as offscreen or active.
            markProfessionItemAcquired(resident, (offscreen ? "offscreen-supply:" : "active-supply:") + material);
        }
        return accepted;
    }

    private Item resolveSupplyMaterial(BasicStockRule rule, Villager recipient) {
        if (rule == null) {
            return null;
        }
        if (rule.material == Items.STONE && rule.professions.contains(VillagerProfession.MASON)) {
            // Stone for masons is swapped for one of the seven gathering materials, chosen
            // uniformly.
            return MASON_GATHERING_MATERIALS.get(random.nextInt(MASON_GATHERING_MATERIALS.size()));
        }
        if (rule.source == SupplySource.REGIONAL_MATERIAL && rule.material == Items.OAK_PLANKS && recipient != null) {
            PaperAssignment assignment = resolveAssignment(
                    recipient,
                    (ServerLevel) recipient.level(),
                    System.currentTimeMillis()
            );
            LeisureRegion region = resolveLeisureRegion(recipient, assignment);
            // The switch covers every LeisureRegion. A new region constant will not compile until
            // it is mapped here.
            return switch (region) {
                case PLAINS, FOREST, SWAMP, COAST, GENERIC -> Items.OAK_PLANKS;
                case BIRCH_FOREST -> Items.BIRCH_PLANKS;
                case DARK_FOREST -> Items.DARK_OAK_PLANKS;
                case TAIGA, SNOWY, MOUNTAIN -> Items.SPRUCE_PLANKS;
                case SAVANNA, DESERT, BADLANDS -> Items.ACACIA_PLANKS;
                case JUNGLE -> Items.JUNGLE_PLANKS;
                case MANGROVE -> Items.MANGROVE_PLANKS;
                case CHERRY -> Items.CHERRY_PLANKS;
                case PALE_GARDEN -> Items.PALE_OAK_PLANKS;
            };
        }
        return rule.material;
    }

    private int addToRecipientOffscreen(Villager resident, Item material, int amount) {
        if (resident == null || material == null || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        PaperAssignment assignment = resolveAssignment(resident, (ServerLevel) resident.level(), System.currentTimeMillis());
        Container storage = assignment == null ? null : containerAt(resident.level(), assignment.workStorage());
        if (storage != null) {
            // Work storage is filled first and any overflow goes to the resident's inventory. The
            // return value counts both.
            remaining = addStack(storage, new ItemStack(material, remaining));
        }
        if (remaining > 0) {
            remaining = addStack(resident.getInventory(), new ItemStack(material, remaining));
        }
        return amount - remaining;
    }

    private int simulateOfflineVillageWork(VillageEconomy village, ServerLevel level, List<Villager> residents, long delta) {
        // Gaps under 6_000 ticks do no offline work.
        if (delta < 6000L || residents.isEmpty()) {
            return 0;
        }
        // Work scales with the gap, up to one full recovery period. Example: delta 36_000 gives
        // fraction 0.5 and 6 rounds. 6_000 gives 1 round, and 72_000 or more caps at 12.
        double fraction = Math.min(1.0D, (double) delta / (double) recoveryTicks());
        int operations = Math.max(1, Math.min(12, (int) Math.ceil(12.0D * fraction)));
        int completed = 0;
        Villager smelter = selectOfflineIronSmelter(residents);
        // Each round smelts once, then lets butchers cook, then gives every living adult one craft
        // attempt.
        for (int round = 0; round < operations; round++) {
            if (smelter != null && offlineSmeltIron(village, level, residents, smelter)) {
                completed++;
            }
            for (Villager resident : residents) {
                if (!resident.isAlive() || resident.isBaby()) {
                    continue;
                }
                if (profession(resident, VillagerProfession.BUTCHER) && offlineCookOne(village, level, residents, resident, round)) {
                    completed++;
                }
            }
            for (Villager resident : residents) {
                if (!resident.isAlive() || resident.isBaby()) {
                    continue;
                }
                if (offlineCraftOne(village, level, residents, resident, round)) {
                    completed++;
                }
            }
        }
        return completed;
    }

    /**
     * This prefers the first living adult armorer. Otherwise it takes the first toolsmith or
     * weaponsmith seen, or returns null.
     */
    private Villager selectOfflineIronSmelter(List<Villager> residents) {
        Villager fallback = null;
        for (Villager resident : residents) {
            if (!resident.isAlive() || resident.isBaby()) {
                continue;
            }
            if (profession(resident, VillagerProfession.ARMORER)) {
                return resident;
            }
            if (fallback == null
                    && (profession(resident, VillagerProfession.TOOLSMITH)
                    || profession(resident, VillagerProfession.WEAPONSMITH))) {
                fallback = resident;
            }
        }
        return fallback;
    }

    private boolean offlineSmeltIron(VillageEconomy village, ServerLevel level, List<Villager> residents, Villager smelter) {
        PaperAssignment assignment = resolveAssignment(smelter, level, System.currentTimeMillis());
        // Ingots and any returned material go to the smelter's work storage, or to its own
        // inventory when that is missing.
        Container output = assignment == null ? null : containerAt(level, assignment.workStorage());
        if (output == null) {
            output = smelter.getInventory();
        }
        List<Container> inventories = offlineInventoryOrder(level, residents, smelter);
        int target = targetAmount(village, Items.IRON_INGOT, baseTarget(Items.IRON_INGOT));
        int current = countItemAcross(inventories, Items.IRON_INGOT);
        int missing = Math.max(0, target - current);
        if (missing <= 0) {
            return false;
        }
        Item raw = null;
        int rawAvailable = 0;
        // Strict > keeps the earlier candidate on a tie, so raw iron wins over ore at equal
        // counts.
        for (Item candidate : List.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE)) {
            int available = usableOfflineAmount(village, inventories, candidate);
            if (available > rawAvailable) {
                raw = candidate;
                rawAvailable = available;
            }
        }
        int coalAvailable = usableOfflineAmount(village, inventories, Items.COAL);
        if (raw == null || rawAvailable <= 0 || coalAvailable <= 0) {
            return false;
        }
        // A batch is at most 8 and never more than the shortfall. Example: missing 5 with 20 raw
        // gives a batch of 5, costing one coal.
        int batch = Math.min(Math.min(8, 8), Math.min(rawAvailable, missing));
        // Room for the ingots is checked before anything is removed.
        if (batch <= 0 || !canFitStacks(output, List.of(new ItemStack(Items.IRON_INGOT, batch)))) {
            return false;
        }
        if (removeItemAcross(inventories, raw, batch) != batch) {
            return false;
        }
        if (removeItemAcross(inventories, Items.COAL, 1) != 1) {
            // Raw material taken for a failed smelt goes into the output container, not back to
            // where it came from.
            addStack(output, new ItemStack(raw, batch));
            return false;
        }
        int left = addStack(output, new ItemStack(Items.IRON_INGOT, batch));
        int produced = batch - left;
        // Ingots that did not fit are returned as raw. If none fit, the coal is returned too and
        // the smelt does not count.
        if (left > 0) {
            addStack(output, new ItemStack(raw, left));
        }
        if (produced <= 0) {
            addStack(output, new ItemStack(Items.COAL, 1));
            return false;
        }
        return true;
    }

}
