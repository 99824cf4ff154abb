package kr.beldevio.morenaturalvillager.runtime;
import java.nio.file.Path;
import java.util.ArrayList;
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
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

// Shared state, constant tables and the server tick loop that drives villager work, leisure and storage behaviour.
public final class PaperBehaviorPort {

    /**
     * Tracks one storage block shown as open, the number of villagers using it, and whether this
     * class opened it.
     */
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

    private record VisualStorageRelease(String key, long releaseAtTick) {}

    private record OpenedShepherdAccess(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Per-village economy record; lastActiveSupplyDay starts at -1 so no day counts as already
     * supplied.
     */
    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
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

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final PaperBehaviorPort INSTANCE = new PaperBehaviorPort();

    private static final Set<Item> STORAGE_BLOCK_ITEMS = Set.of(Items.CHEST, Items.TRAPPED_CHEST, Items.BARREL);
    private static final Set<Item> EXCHANGE_MATERIALS = Set.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE,
            Items.COAL, Items.IRON_INGOT, Items.STICK, Items.FLINT, Items.FEATHER, Items.STRING, Items.LEATHER,
            Items.PAPER, Items.BOOK, Items.COMPASS, Items.REDSTONE, Items.SHEARS, Items.FISHING_ROD, Items.BEEF,
            Items.PORKCHOP, Items.MUTTON, Items.CHICKEN, Items.RABBIT, Items.COD, Items.SALMON);
    private static final Set<Item> COOKED_PUBLIC_GOODS = Set.of(Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON, Items.COOKED_RABBIT, Items.COOKED_COD, Items.COOKED_SALMON, Items.BAKED_POTATO);
    private static final Set<Item> FARMER_STORAGE = Set.of(Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO,
            Items.BEETROOT, Items.BEETROOT_SEEDS, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS);
    private static final Set<Item> ARMORER_INPUTS = Set.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);
    private static final Set<Item> BUTCHER_INPUTS = Set.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON,
            Items.RABBIT, Items.COD, Items.SALMON, Items.POTATO);
    private static final List<Item> MASON_GATHERING_MATERIALS = List.of(Items.STONE, Items.COBBLESTONE, Items.GRANITE,
            Items.DIORITE, Items.ANDESITE, Items.DEEPSLATE, Items.SANDSTONE);
    private static final Set<Item> PLANKS = Set.of(
            Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS, Items.JUNGLE_PLANKS, Items.ACACIA_PLANKS,
            Items.DARK_OAK_PLANKS, Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS, Items.PALE_OAK_PLANKS,
            Items.BAMBOO_PLANKS, Items.CRIMSON_PLANKS, Items.WARPED_PLANKS);
    /**
     * The cast fixes the element type of Set.of to Item, so the result fits Set<Item>.
     */
    private static final Set<Item> WOOLS = Set.of((Item) Items.WOOL.white(), Items.WOOL.orange(), Items.WOOL.magenta(),
            Items.WOOL.lightBlue(), Items.WOOL.yellow(), Items.WOOL.lime(), Items.WOOL.pink(), Items.WOOL.gray(),
            Items.WOOL.lightGray(), Items.WOOL.cyan(), Items.WOOL.purple(), Items.WOOL.blue(), Items.WOOL.brown(),
            Items.WOOL.green(), Items.WOOL.red(), Items.WOOL.black());
    private static final double RESOURCE_EXCHANGE_RANGE = 1.45D;
    /**
     * Must equal RESOURCE_EXCHANGE_RANGE squared: 1.45 * 1.45 = 2.1025. Change both together.
     */
    private static final double RESOURCE_EXCHANGE_RANGE_SQ = 2.1025D;
    private static final double SHEPHERD_WOOL_SEARCH_RADIUS = 4.0D;
    private static final double SHEPHERD_ACCESS_CORRIDOR = 1.35D;
    private static final double SHEPHERD_ACCESS_OPEN_RANGE = 2.45D;
    /**
     * Must equal SHEPHERD_ACCESS_OPEN_RANGE squared: 2.45 * 2.45 = 6.0025, with the floating-point
     * tail of that product. Change both together.
     */
    private static final double SHEPHERD_ACCESS_OPEN_RANGE_SQ = 6.002500000000001D;

    private static final String INITIAL_FISHERMAN_ROD_TAG = "mnv.initial_fisherman_rod_granted";
    private static final String INITIAL_SHEPHERD_SHEARS_TAG = "mnv.initial_shepherd_shears_granted";


    private static final List<PaperCraftPlan> ARMORER_CRAFTS = List.of(
            plan("iron_boots", Items.IRON_BOOTS, 1, one(Items.IRON_INGOT, 4)),
            plan("iron_helmet", Items.IRON_HELMET, 1, one(Items.IRON_INGOT, 5)),
            plan("iron_leggings", Items.IRON_LEGGINGS, 1, one(Items.IRON_INGOT, 7)),
            plan("iron_chestplate", Items.IRON_CHESTPLATE, 1, one(Items.IRON_INGOT, 8)));
    private static final List<PaperCraftPlan> WEAPONSMITH_CRAFTS = List.of(
            plan("iron_sword", Items.IRON_SWORD, 1, two(Items.IRON_INGOT, 2, Items.STICK, 1)),
            plan("iron_axe", Items.IRON_AXE, 1, two(Items.IRON_INGOT, 3, Items.STICK, 2)));
    private static final List<PaperCraftPlan> TOOLSMITH_CRAFTS = List.of(
            plan("iron_pickaxe", Items.IRON_PICKAXE, 1, two(Items.IRON_INGOT, 3, Items.STICK, 2)),
            plan("iron_shovel", Items.IRON_SHOVEL, 1, two(Items.IRON_INGOT, 1, Items.STICK, 2)),
            plan("iron_hoe", Items.IRON_HOE, 1, two(Items.IRON_INGOT, 2, Items.STICK, 2)),
            plan("shears", Items.SHEARS, 1, one(Items.IRON_INGOT, 2)));
    private static final List<PaperCraftPlan> FLETCHER_CRAFTS = List.of(
            plan("arrows", Items.ARROW, 4, three(Items.FLINT, 1, Items.STICK, 1, Items.FEATHER, 1)),
            plan("bow", Items.BOW, 1, two(Items.STICK, 3, Items.STRING, 3)),
            plan("fishing_rod", Items.FISHING_ROD, 1, two(Items.STICK, 3, Items.STRING, 2)));
    private static final List<PaperCraftPlan> LEATHERWORKER_CRAFTS = List.of(
            plan("leather_boots", Items.LEATHER_BOOTS, 1, one(Items.LEATHER, 4)),
            plan("leather_helmet", Items.LEATHER_HELMET, 1, one(Items.LEATHER, 5)),
            plan("leather_leggings", Items.LEATHER_LEGGINGS, 1, one(Items.LEATHER, 7)),
            plan("leather_chestplate", Items.LEATHER_CHESTPLATE, 1, one(Items.LEATHER, 8)));
    private static final List<PaperCraftPlan> LIBRARIAN_CRAFTS = List.of(
            plan("book", Items.BOOK, 1, two(Items.PAPER, 3, Items.LEATHER, 1)),
            plan("bookshelf", Items.BOOKSHELF, 1, List.of(new PaperIngredient(Set.of(Items.BOOK), 3), new PaperIngredient(PLANKS, 6))));
    private static final List<PaperCraftPlan> CARTOGRAPHER_CRAFTS = List.of(
            plan("map", Items.MAP, 1, two(Items.PAPER, 8, Items.COMPASS, 1)));
    private static final List<PaperCraftPlan> CARTOGRAPHER_NATURAL_EXTENSION_CRAFTS = List.of(
            new PaperCraftPlan("compass", Items.COMPASS, 1, two(Items.IRON_INGOT, 4, Items.REDSTONE, 1)));
    private static final List<PaperCraftPlan> MASON_CRAFTS = List.of(
            plan("stone_bricks", Items.STONE_BRICKS, 4, one(Items.STONE, 4)),
            plan("bricks", Items.BRICKS, 1, one(Items.BRICK, 4)));
    private static final List<PaperCraftPlan> CLERIC_CRAFTS = List.of(
            plan("fermented_spider_eye", Items.FERMENTED_SPIDER_EYE, 1, three(Items.SPIDER_EYE, 1, Items.SUGAR, 1, Items.BROWN_MUSHROOM, 1)),
            plan("blaze_powder", Items.BLAZE_POWDER, 2, one(Items.BLAZE_ROD, 1)));
    private static final List<PaperCraftPlan> FISHERMAN_CRAFTS = List.of(
            plan("fishing_rod", Items.FISHING_ROD, 1, two(Items.STICK, 3, Items.STRING, 2)));
    private static final List<PaperCraftPlan> SHEPHERD_CRAFTS = List.of(
            plan("shears", Items.SHEARS, 1, one(Items.IRON_INGOT, 2)));
    private static final Map<Item, Integer> BASE_FINISHED_TARGETS = createFinishedTargets();

    private final Map<UUID, PaperRuntimeState> runtime = new HashMap<>();
    private final Map<UUID, Long> professionItemAcquiredDays = new HashMap<>();
    private final Map<UUID, PaperAssignment> assignments = new HashMap<>();
    private final Map<String, PaperReservation> workstationReservations = new HashMap<>();
    private final Map<String, PaperResourceReservation> resourceReservations = new HashMap<>();
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    private final Map<UUID, Set<OpenedShepherdAccess>> shepherdOpenedAccess = new HashMap<>();
    private final Map<String, VisualStorageUse> visualStorageUses = new HashMap<>();
    private final Map<PaperRuntimeState, String> activeVisualStorageKeys = new HashMap<>();
    private final List<VisualStorageRelease> pendingVisualStorageReleases = new ArrayList<>();


    private final Map<String, VillageEconomy> villages = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Map<ResourceKey<Level>, VanillaVillageResolver> villageResolvers = new HashMap<>();
    private final Map<String, String> stableComponentKeys = new HashMap<>();
    private final Set<String> craftingSupportProvisioned = new LinkedHashSet<>();
    private final Set<String> craftingSupportMissingLogged = new HashSet<>();
    private final Set<String> furnaceSupportProvisioned = new LinkedHashSet<>();
    private final Set<String> furnaceSupportMissingLogged = new HashSet<>();
    private final Set<String> lifestyleStorageProvisioned = new LinkedHashSet<>();
    private final Set<String> lifestyleStorageMissingLogged = new HashSet<>();
    private final Set<String> lifestyleStorageExistingLogged = new HashSet<>();
    private final Map<String, LinkedHashSet<BlockPos>> knownVillageStorages = new HashMap<>();
    private final Map<UUID, Long> lifestyleStorageRetryAt = new HashMap<>();
    private final Map<UUID, Integer> bedtimeStorageFallbackAttempts = new HashMap<>();
    private final Set<String> guaranteedFarmHandled = new LinkedHashSet<>();
    private final Map<String, Long> guaranteedFarmRetryAt = new HashMap<>();
    private final Set<String> villagesObservedOffscreen = new HashSet<>();
    /**
     * The *_MS constants are wall-clock milliseconds, compared against the
     * System.currentTimeMillis value passed to tick.
     */
    private static final long LIFESTYLE_STORAGE_RETRY_MS = 10000L;
    private static final int LIFESTYLE_COMMUNAL_STORAGE_RADIUS = 24;
    private static final int LIFESTYLE_STORAGE_PLACEMENT_RADIUS = 4;
    private static final int MAX_KNOWN_STORAGES_PER_VILLAGE = 64;
    private static final long GUARANTEED_FARM_RETRY_MS = 120000L;
    private static final int GUARANTEED_FARM_EXISTING_RADIUS = 18;
    private static final int GUARANTEED_FARM_MIN_FARMLAND = 6;
    private static final int GUARANTEED_FARM_FALLBACK_RADIUS = 24;
    private static final int GUARANTEED_FARM_HALF_SIZE = 2;
    private final Random random = new Random();

    private long mainTickCounter;
    private long storageVisualTick;

    private long lastVillageScanAt;
    private long lastEconomySaveAt;
    private boolean economyDirty;
    private boolean persistenceLoaded;
    private Path economyFile;
    private MinecraftServer currentServer;

    private PaperBehaviorPort() {}

    /**
     * Called once per server tick. Persistence and visual storage release run every tick, while
     * the heavier behaviour pass is throttled.
     */
    public void onEndServerTick(MinecraftServer server) {
        ensurePersistenceLoaded(server);
        currentServer = server;
        // Visual storage releases are checked every tick, before the throttle, so a release is
        // never held back until the next 40-tick pass.
        storageVisualTick++;
        releaseDueVisualStorage();
        mainTickCounter++;
        // Warm-up: the first 80 ticks skip the behaviour pass. At 20 ticks per second this is
        // about 4 seconds.
        if (mainTickCounter < 80L) {
            return;
        }
        // After warm-up, the pass runs on counters 80, 120, 160 and so on, about every 2 seconds.
        // cleanupAll resets the counter, so the warm-up repeats after a cleanup.
        if (((mainTickCounter - 80L) % 40L) != 0L) {
            return;
        }
        tick(server, System.currentTimeMillis());
    }

    public void shutdown(MinecraftServer server) {
        // Loads persistence first so the save below has data and a target file, even if no tick
        // has run yet.
        ensurePersistenceLoaded(server);
        rvGlobal("SHUTDOWN_BEGIN", "villages=" + villages.size() + " runtimeStates=" + runtime.size());
        // Must run before cleanupAll, which clears the villages and sets economyFile to null.
        saveVillageEconomy(true);
        cleanupAll();
        rvGlobal("SHUTDOWN_END", "cleanup-complete");
    }

    public void cleanupAll() {
        // Iterates over a copy of the entries, so runtime can change during the loop without a
        // ConcurrentModificationException.
        for (Map.Entry<UUID, PaperRuntimeState> entry : new ArrayList<>(runtime.entrySet())) {
            PaperRuntimeState state = entry.getValue();
            if (state.fishingPresentationActive) {
                PaperFishingPresentation.INSTANCE.endFishingPresentation(null, state);
            }
        }
        runtime.clear();
        professionItemAcquiredDays.clear();
        assignments.clear();
        workstationReservations.clear();
        resourceReservations.clear();
        groundItemClaims.clear();
        // Each close runs before its map is cleared, while the open entries are still recorded.
        closeAllShepherdAccess();
        shepherdOpenedAccess.clear();
        closeAllVisualStorage();
        visualStorageUses.clear();
        activeVisualStorageKeys.clear();
        pendingVisualStorageReleases.clear();
        villages.clear();
        villagerVillageIds.clear();
        villageResolvers.clear();
        stableComponentKeys.clear();
        craftingSupportProvisioned.clear();
        craftingSupportMissingLogged.clear();
        furnaceSupportProvisioned.clear();
        furnaceSupportMissingLogged.clear();
        lifestyleStorageProvisioned.clear();
        lifestyleStorageMissingLogged.clear();
        lifestyleStorageExistingLogged.clear();
        knownVillageStorages.clear();
        lifestyleStorageRetryAt.clear();
        bedtimeStorageFallbackAttempts.clear();
        guaranteedFarmHandled.clear();
        guaranteedFarmRetryAt.clear();
        villagesObservedOffscreen.clear();
        mainTickCounter = 0L;
        storageVisualTick = 0L;
        lastVillageScanAt = 0L;
        lastEconomySaveAt = 0L;
        economyDirty = false;
        // With this reset, the next ensurePersistenceLoaded call loads from disk again.
        persistenceLoaded = false;
        economyFile = null;
        currentServer = null;
    }

    /**
     * now is wall-clock milliseconds. Every timeout in this method, such as 60_000 for 60 s, uses
     * that unit.
     */
    private void tick(MinecraftServer server, long now) {
        currentServer = server;
        cleanReservations(now);
        cleanResourceReservations(now);
        cleanGroundItemClaims(now);
        boolean economyRefreshed = false;
        for (ServerLevel level : server.getAllLevels()) {
            // Levels with no players are skipped entirely. Their villagers keep their state, but
            // the wall-clock timeouts keep running, so a task can time out on the first pass after
            // a player returns.
            if (level.players().isEmpty()) continue;
            // The entity query result is copied into a separate list before the resolver and the
            // loop use it.
            List<Villager> villagers = new ArrayList<>(level.getEntities(EntityTypes.VILLAGER, v -> true));
            // One resolver per dimension, created the first time that dimension is ticked.
            VanillaVillageResolver resolver = villageResolvers.computeIfAbsent(level.dimension(), ignored -> new VanillaVillageResolver());
            resolver.refreshVillagers(level, villagers);
            reconcileVillageIdentities(level, villagers, resolver);
            boolean villageReentry = trackVillagePresence(level, villagers);
            // Economies refresh when a village is re-entered or when 10 s have passed since the
            // last scan. lastVillageScanAt is only updated after all levels are done, so every
            // level that qualifies in the same pass is refreshed.
            if (villageReentry || now - lastVillageScanAt >= 10_000L) {
                refreshVillageEconomies(level, villagers, now);
                economyRefreshed = true;
            }
            for (Villager villager : villagers) {
                if (!eligible(villager, level, server)) continue;
                grantInitialProfessionToolIfNeeded(villager);
                PaperRuntimeState state = runtime.computeIfAbsent(villager.getUUID(), ignored -> new PaperRuntimeState());
                // Being a theft witness comes before all other work: any running task is aborted,
                // and the villager is skipped until it is no longer busy.
                if (VillageTheftSystem.INSTANCE.isWitnessBusy(villager.getUUID())) {
                    if (state.task != PaperTaskType.IDLE) {
                        abortTask(villager, state, now, false, "theft-witness-priority");
                    }
                    continue;
                }
                // Per-villager throttle. Nothing below runs until nextActionAt has passed.
                if (now < state.nextActionAt) continue;
                // A bedtime store already in progress is continued before the ground pickup and
                // profession checks, so it is not interrupted by them.
                if (state.task == PaperTaskType.BEDTIME_HOME_STORE) {
                    continueBedtimeHomeStore(villager, state, now);
                    continue;
                }
                // Time of day in the 0..23999 range of one day cycle.
                long dayTime = level.getDefaultClockTime() % 24000L;
                // A bedtime store only starts from IDLE. When it starts, it is advanced in the
                // same pass.
                if (state.task == PaperTaskType.IDLE && isBedtimeStorageTime(dayTime) && tryStartBedtimeHomeStore(villager, state, now)) {
                    continueBedtimeHomeStore(villager, state, now);
                    continue;
                }
                if (state.task == PaperTaskType.GROUND_ITEM_PICKUP) {
                    // Ground pickup has its own 60 s limit, checked before the profession check,
                    // so it also applies to unemployed villagers and nitwits.
                    if (now - state.taskStartedAt > 60_000L) {
                        abortTask(villager, state, now, false, "ground-item-task-timeout");
                        continue;
                    }
                    continueGroundItemPickup(villager, state, now);
                    continue;
                }
                if (state.task == PaperTaskType.IDLE && tryStartGroundItemPickup(villager, state, now)) {
                    continueGroundItemPickup(villager, state, now);
                    continue;
                }

                Holder<VillagerProfession> profession = villager.getVillagerData().profession();
                // Villagers with no profession and nitwits never get an assignment. They only
                // patrol during work time or look for leisure during leisure time.
                if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
                    if (state.task == PaperTaskType.IDLE && isWorkTime(dayTime)) {
                        VillageTheftSystem.INSTANCE.tickUnemployedWatchPatrol(villager, dayTime);
                    }
                    if (state.task == PaperTaskType.IDLE && isLeisureTime(dayTime)) {
                        processLeisureOpportunity(villager, null, state);
                    }
                    continue;
                }

                PaperAssignment assignment = resolveAssignment(villager, level, now);
                // Without a job site, the villager is marked blocked and any running task is
                // aborted, every pass until a site is resolved.
                if (assignment == null || assignment.job() == null) {
                    setBlocked(state, "no-job-site");
                    abortTask(villager, state, now, false, "no-job-site");
                    continue;
                }

                if (state.task != PaperTaskType.IDLE) {
                    if (now - state.taskStartedAt > 60_000L) {
                        // These values are captured before abortTask so the checks and the log
                        // after it describe the task that timed out.
                        PaperTaskType timedOut = state.task; long cleanupDay = state.cleanupDay; BlockPos timeoutTarget = state.target; String timeoutReason = timedOut == PaperTaskType.END_OF_WORK_STORE ? "end-of-work-path-timeout" : timedOut == PaperTaskType.BEDTIME_HOME_STORE ? "bedtime-path-timeout" : "task-timeout";
                        abortTask(villager, state, now, true, timeoutReason);
                        if (timedOut == PaperTaskType.END_OF_WORK_STORE) {
                            // The captured cleanup day is written to lastCleanupDay even though
                            // the store could not reach its storage.
                            state.lastCleanupDay = cleanupDay;
                            rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID() + " result=path-unreachable storage=" + timeoutTarget);
                        }
                        continue;
                    }
                    continueTask(villager, assignment, state, now);
                    continue;
                }
                if (isWorkTime(dayTime)) {
                    chooseTask(villager, assignment, state, now);
                    continue;
                }
                if (isLeisureTime(dayTime)) {
                    // End-of-work cleanup gets the first chance. Leisure is only tried if the
                    // cleanup left the villager IDLE.
                    tryStartEndOfWorkCleanup(villager, assignment, state, now);
                    if (state.task == PaperTaskType.IDLE) processLeisureOpportunity(villager, assignment, state);
                }
            }
        }
        if (economyRefreshed) lastVillageScanAt = now;
        // Saves are throttled to at most one every 60 s, and only when there are unsaved changes.
        // shutdown forces a final save.
        if (economyDirty && now - lastEconomySaveAt >= 60_000L) saveVillageEconomy(false);
    }

}
