package kr.beldevio.morenaturalvillager.runtime;

import static kr.beldevio.morenaturalvillager.runtime.PaperParityConstants.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Shared state, constant tables and the server tick loop that drives villager work, leisure and storage behaviour.
/**
 * Step handlers for villager work tasks, keyed by villager UUID. Each call runs one step and then
 * returns to wait, moves to the next task type, finishes or aborts. groundItemClaims is keyed by
 * the dropped item entity's UUID and maps to the villager that claimed it and an expiry time.
 *
 * Per-villager behaviour state, kept in memory and keyed by UUID. professionItemAcquiredDays holds
 * the last day a working villager gained a profession item. groundItemClaims is keyed by the item
 * entity's UUID, not the villager's.
 *
 * Offscreen and offline village simulation: leisure loot, end-of-work and bedtime storing,
 * recovery supply and iron smelting.
 */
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

    /**
     * The dimension is kept because the same position can exist in several levels.
     */
    private record OpenedShepherdAccess(ResourceKey<Level> dimension, BlockPos pos) {

    }

    /**
     * Instances are stored in villages under id. Residents point back to a village through
     * villagerVillageIds. A profession counts as present only while its entry in professionCounts
     * is above 0.
     */
    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        /**
         * This starts at -1, below any real day number.
         */
        long lastActiveSupplyDay = -1L;
        long lastFullRecoveryGameTime;
        long ageTicks;
        int fullRecoveryCount;
        int population;
        final Map<ResourceKey<VillagerProfession>, Integer> professionCounts = new LinkedHashMap<>();
        VillageEconomy(String id, ResourceKey<Level> dimension) { this.id = id; this.dimension = dimension; }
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
    /**
     * Every cooked good here has a fallback base target of 8.
     */
    private static final Set<Item> COOKED_PUBLIC_GOODS = Set.of(
            Items.COOKED_BEEF,
            Items.COOKED_PORKCHOP,
            Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON,
            Items.COOKED_RABBIT,
            Items.COOKED_COD,
            Items.COOKED_SALMON,
            Items.BAKED_POTATO
    );
    /**
     * Farm items a farmer keeps a work reserve of when the farmer reserve is kept.
     */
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
    private static final Set<Item> WOOLS = Set.of(Items.WOOL.white(), Items.WOOL.orange(), Items.WOOL.magenta(),
            Items.WOOL.lightBlue(), Items.WOOL.yellow(), Items.WOOL.lime(), Items.WOOL.pink(), Items.WOOL.gray(),
            Items.WOOL.lightGray(), Items.WOOL.cyan(), Items.WOOL.purple(), Items.WOOL.blue(), Items.WOOL.brown(),
            Items.WOOL.green(), Items.WOOL.red(), Items.WOOL.black());
    private static final double RESOURCE_EXCHANGE_RANGE = 1.45D;
    private static final double RESOURCE_EXCHANGE_RANGE_SQ = RESOURCE_EXCHANGE_RANGE * RESOURCE_EXCHANGE_RANGE;
    private static final double SHEPHERD_WOOL_SEARCH_RADIUS = 4.0D;
    private static final double SHEPHERD_ACCESS_CORRIDOR = 1.35D;
    private static final double SHEPHERD_ACCESS_OPEN_RANGE = 2.45D;
    private static final double SHEPHERD_ACCESS_OPEN_RANGE_SQ = SHEPHERD_ACCESS_OPEN_RANGE * SHEPHERD_ACCESS_OPEN_RANGE;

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
    /**
     * One rod from 3 sticks and 2 string.
     */
    private static final List<PaperCraftPlan> FISHERMAN_CRAFTS = List.of(plan("fishing_rod", Items.FISHING_ROD, 1,
            two(Items.STICK, 3, Items.STRING, 2)));
    /**
     * One pair of shears from 2 iron ingots.
     */
    private static final List<PaperCraftPlan> SHEPHERD_CRAFTS = List.of(plan("shears", Items.SHEARS, 1,
            one(Items.IRON_INGOT, 2)));
    /**
     * These targets are checked before any stock rule, so a material listed here ignores its
     * rule's base target.
     */
    private static final Map<Item, Integer> BASE_FINISHED_TARGETS = createFinishedTargets();

    private final Map<UUID, PaperRuntimeState> runtime = new HashMap<>();
    private final Map<UUID, Long> professionItemAcquiredDays = new HashMap<>();
    /**
     * All three maps are keyed by villager UUID.
     */
    private final Map<UUID, PaperAssignment> assignments = new HashMap<>();
    /**
     * Leases keyed by workstationKey. Each holds its owner and expiry time in ms.
     */
    private final Map<String, PaperReservation> workstationReservations = new HashMap<>();
    private final Map<String, PaperResourceReservation> resourceReservations = new HashMap<>();
    /**
     * Claims on dropped item entities, keyed by the item entity UUID.
     */
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    private final Map<UUID, Set<OpenedShepherdAccess>> shepherdOpenedAccess = new HashMap<>();
    private final Map<String, VisualStorageUse> visualStorageUses = new HashMap<>();
    /**
     * At most one active storage key per runtime state.
     */
    private final Map<PaperRuntimeState, String> activeVisualStorageKeys = new HashMap<>();
    private final List<VisualStorageRelease> pendingVisualStorageReleases = new ArrayList<>();


    private final Map<String, VillageEconomy> villages = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Map<ResourceKey<Level>, VanillaVillageResolver> villageResolvers = new HashMap<>();
    private final Map<String, String> stableComponentKeys = new HashMap<>();
    /**
     * This set holds the keys (dimension plus job position) whose table has been provisioned once.
     * A key is never removed, so a missing table is not replaced.
     */
    private final Set<String> craftingSupportProvisioned = new LinkedHashSet<>();
    /**
     * This set holds the keys whose missing table has already been logged. It is cleared when a
     * table is seen or placed there again.
     */
    private final Set<String> craftingSupportMissingLogged = new HashSet<>();
    /**
     * These two sets follow the same rules as the crafting sets, but for the smith's auxiliary
     * furnace.
     */
    private final Set<String> furnaceSupportProvisioned = new LinkedHashSet<>();
    private final Set<String> furnaceSupportMissingLogged = new HashSet<>();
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
    /**
     * Per-villager count of failed bedtime storage searches.
     */
    private final Map<UUID, Integer> bedtimeStorageFallbackAttempts = new HashMap<>();
    private final Set<String> guaranteedFarmHandled = new LinkedHashSet<>();
    private final Map<String, Long> guaranteedFarmRetryAt = new HashMap<>();
    /**
     * Kept in memory only. It is neither written by saveVillageEconomy nor cleared by
     * loadVillageEconomy.
     */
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
    /**
     * Used only to shuffle the order of empty slots when inserting.
     */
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
        if (((mainTickCounter - 80L) % SCAN_INTERVAL_TICKS) != 0L) {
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
            if (villageReentry || now - lastVillageScanAt >= VILLAGE_SCAN_INTERVAL_MS) {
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
                long dayTime = level.getDefaultClockTime() % MINECRAFT_DAY_TICKS;
                // A bedtime store only starts from IDLE. When it starts, it is advanced in the
                // same pass.
                if (state.task == PaperTaskType.IDLE && isBedtimeStorageTime(dayTime) && tryStartBedtimeHomeStore(villager, state, now)) {
                    continueBedtimeHomeStore(villager, state, now);
                    continue;
                }
                if (state.task == PaperTaskType.GROUND_ITEM_PICKUP) {
                    // Ground pickup has its own 60 s limit, checked before the profession check,
                    // so it also applies to unemployed villagers and nitwits.
                    if (now - state.taskStartedAt > TASK_TIMEOUT_MS) {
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
                    if (now - state.taskStartedAt > TASK_TIMEOUT_MS) {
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

    /**
     * Gives fishermen a rod and shepherds shears once. An entity tag records the grant, so a lost
     * tool is never replaced by this path.
     */
    private void grantInitialProfessionToolIfNeeded(Villager villager) {
        var profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.FISHERMAN)) {
            grantInitialProfessionTool(villager, INITIAL_FISHERMAN_ROD_TAG, Items.FISHING_ROD, "fisherman", "minecraft:fishing_rod");
        } else if (profession.is(VillagerProfession.SHEPHERD)) {
            grantInitialProfessionTool(villager, INITIAL_SHEPHERD_SHEARS_TAG, Items.SHEARS, "shepherd", "minecraft:shears");
        }
    }

    private void grantInitialProfessionTool(Villager villager, String tag, Item tool, String professionName, String itemName) {
        if (villager.entityTags().contains(tag)) return;
        // A villager that already holds the tool is only tagged, so it does not get a second one.
        if (hasItem(villager.getInventory(), tool)) {
            villager.addTag(tag);
            rvGlobal("INITIAL_PROFESSION_TOOL", "villager=" + villager.getUUID()
                    + " profession=" + professionName + " item=" + itemName + " action=already-present");
            return;
        }
        // addItem returns what did not fit. For a single tool this is either empty or the whole
        // stack.
        ItemStack remaining = villager.getInventory().addItem(new ItemStack(tool, 1));
        // A full inventory leaves the tag unset, so the grant is tried again on a later call.
        if (!remaining.isEmpty()) return;
        villager.addTag(tag);
        rvGlobal("INITIAL_PROFESSION_TOOL", "villager=" + villager.getUUID()
                + " profession=" + professionName + " item=" + itemName + " action=granted count=1");
    }

    private boolean eligible(Villager villager, ServerLevel level, MinecraftServer server) {
        if (!villager.isAlive() || villager.isRemoved() || villager.isBaby() || !villager.isEffectiveAi() || villager.isNoAi()) return false;
        // Only villagers within simulation distance (in chunks) of some player are processed
        int simulationDistance = Math.max(2, server.getPlayerList().getSimulationDistance());
        // The arithmetic shift turns block coordinates into chunk coordinates and floors
        // negatives, so x = -1 gives chunk -1, not 0.
        int vx = villager.blockPosition().getX() >> 4;
        int vz = villager.blockPosition().getZ() >> 4;
        for (ServerPlayer player : level.players()) {
            int px = player.blockPosition().getX() >> 4;
            int pz = player.blockPosition().getZ() >> 4;
            // Chebyshev distance in chunks, so a distance of 10 covers a 21 by 21 chunk square
            // around the player.
            if (Math.max(Math.abs(px - vx), Math.abs(pz - vz)) <= simulationDistance) return true;
        }
        // A level with no players never makes a villager eligible.
        return false;
    }

    /**
     * All three ranges include both ends. Work and leisure meet with no gap, and bedtime storage
     * lies inside the leisure range.
     */
    private boolean isWorkTime(long time) { return time >= WORK_START_TIME && time <= WORK_END_TIME; }
    private boolean isLeisureTime(long time) { return time >= LEISURE_START_TIME && time <= LEISURE_END_TIME; }
    private boolean isBedtimeStorageTime(long time) { return time >= BEDTIME_STORAGE_START_TIME && time <= BEDTIME_STORAGE_END_TIME; }

    private PaperAssignment resolveAssignment(Villager villager, ServerLevel level, long now) {
        BlockPos job = memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension());
        if (job == null) return null;
        BlockPos home = memoryPos(villager, MemoryModuleType.HOME, level.dimension());
        // A bed reserved by a player is treated as no home.
        if (home != null && VillageTheftSystem.INSTANCE.isPlayerReservedBed(level, home)) home = null;
        PaperAssignment current = assignments.get(villager.getUUID());
        String villageId = villagerVillageIds.get(villager.getUUID());
        // With no work storage, the cached assignment counts as usable only until the retry time.
        // The default 0L means a villager with no retry entry re-resolves on every call, assuming
        // now is never negative.
        boolean cachedStorageUsable = current != null
                && (current.workStorage() != null
                ? (isStorage(level, current.workStorage()) && storageHasAnyRoom(containerAt(level, current.workStorage())))
                : (now < lifestyleStorageRetryAt.getOrDefault(villager.getUUID(), 0L)));
        // The cached assignment is reused only while it is younger than 30000 and the job, home,
        // village id and storage check all still match. Any mismatch rebuilds it.
        if (current != null && now - current.resolvedAt() < STORAGE_ASSIGNMENT_REFRESH_MS && current.job().equals(job)
                && Objects.equals(current.home(), home)
                && Objects.equals(current.villageId(), villageId)
                && cachedStorageUsable) {
            return current;
        }
        // Support infrastructure and storage resolution run only on a cache miss.
        ensureSupportInfrastructure(villager, level, job);
        PaperStorageResolution storage = resolvePersonalStorage(villager, level, job, home);
        // resolvedAt = now restarts the 30000 reuse window.
        PaperAssignment updated = new PaperAssignment(level.dimension(), home, job, storage.location(), storage.source(), villageId, now);
        assignments.put(villager.getUUID(), updated);
        return updated;
    }

    /**
     * Returns null when the memory is missing, null or empty, or when it points into another
     * dimension.
     */
    private static BlockPos memoryPos(Villager villager, MemoryModuleType<GlobalPos> type, ResourceKey<Level> dimension) {
        Optional<GlobalPos> optional = villager.getBrain().getMemoryInternal(type);
        if (optional == null || optional.isEmpty()) return null;
        GlobalPos value = optional.get();
        return value.dimension().equals(dimension) ? value.pos() : null;
    }

    private void chooseTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        Container storage = containerAt(villager.level(), assignment.workStorage());
        Container withdrawStorage = residentWithdrawalStorage(villager, assignment);
        Item carried = findCarriedOutput(villager, profession);
        // Carried output is stored before any profession work, and only when a work container
        // exists.
        if (storage != null && carried != null && countItem(villager.getInventory(), carried) > 0) {
            state.taskMaterial = carried;
            // The whole carried count is recorded when the task starts, not as it changes later.
            state.storeAmount = countItem(villager.getInventory(), carried);
            startTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now);
            return;
        }

        if (profession.is(VillagerProfession.FARMER)) {
            chooseFarmer(villager, assignment, state, now);
        } else if (profession.is(VillagerProfession.ARMORER)) {
            if (!chooseFurnaceTask(villager, assignment, state, now, ARMORER_INPUTS)) {
                chooseCraftTask(villager, assignment, state, now, ARMORER_CRAFTS);
                if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
            }
        } else if (profession.is(VillagerProfession.BUTCHER)) {
            // Butchers have no craft plans. The blocked reason is set only if both the furnace and
            // the exchange fail.
            if (!chooseFurnaceTask(villager, assignment, state, now, BUTCHER_INPUTS)
                    && !tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-raw-food-or-fuel");
            }
        } else if (profession.is(VillagerProfession.FISHERMAN)) {
            chooseFisherman(villager, assignment, state, now);
            if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
        } else if (profession.is(VillagerProfession.SHEPHERD)) {
            chooseShepherd(villager, assignment, state, now);
            if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
        } else {
            List<PaperCraftPlan> plans = craftPlansFor(profession);
            if (!plans.isEmpty()) {
                // Weaponsmiths and toolsmiths craft first when a plan can already be met, and only
                // otherwise smelt iron. If smelting is not possible, the general crafting path
                // below sets the waiting reason.
                if (isAuxiliaryFurnaceSmith(profession)) {
                    if (selectCraftPlan(villager.getInventory(), withdrawStorage, plans, state.recipeCursor, assignment) != null) {
                        chooseCraftTask(villager, assignment, state, now, plans);
                        return;
                    }
                    if (chooseSmithFurnaceTask(villager, assignment, state, now)) return;
                }

                chooseCraftTask(villager, assignment, state, now, plans);
                if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
            } else {
                setBlocked(state, "profession-has-no-plan");
            }
        }
    }

    private void chooseFarmer(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        // A farmer needs a surplus of at least 12 before any storing trip.
        if (countFarmerSurplus(villager.getInventory()) < FARMER_TRANSFER_THRESHOLD) {
            setBlocked(state, "waiting-vanilla-harvest-surplus");
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) == null) {
            setBlocked(state, "harvest-carried-no-personal-storage");
            return;
        }
        startTask(state, PaperTaskType.FARMER_STORE, now);
    }

    /**
     * Returning true tells the caller to stop choosing, because a task started or the villager is
     * blocked waiting. Returning false lets the caller try other work.
     */
    private boolean chooseFurnaceTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now, Set<Item> allowedInputs) {
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt(level, furnacePos);
        if (furnace == null) return false;
        // The furnace is reserved before its slots are read. A reserved furnace is retried 15000
        // later.
        if (!acquireTaskReservation(villager, state, furnacePos, now)) {
            setBlocked(state, "workstation-reserved");
            state.nextActionAt = now + 15000L;
            return true;
        }

        // Slot 2 is the furnace result slot. Finished output is collected before the stock target
        // is checked, so the result slot does not stay full.
        ItemStack result = furnace.getItem(2);
        if (!result.isEmpty()) {
            startTask(state, PaperTaskType.FURNACE_COLLECT_OUTPUT, now);
            return true;
        }
        if (!furnaceProductionNeeded(villager, assignment, furnace, allowedInputs)) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "furnace-stock-target-reached");
            // Returns false only for armorers, so an armorer whose furnace stock is met falls
            // through to crafting, while a butcher stays blocked and skips the resource exchange.
            return !profession(villager, VillagerProfession.ARMORER);
        }
        // Slot 0 is input and slot 1 is fuel. When both are filled the furnace is left alone and
        // checked again 4000 later.
        if (!furnace.getItem(0).isEmpty() && !furnace.getItem(1).isEmpty()) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "furnace-processing");
            state.nextActionAt = now + ACTION_COOLDOWN_MS;
            return true;
        }

        // The villager fetches from storage only when it carries neither input nor fuel. Carrying
        // either one goes straight to delivery.
        if (!hasAny(villager.getInventory(), allowedInputs) && !hasFuel(villager.getInventory(), level)) {
            Container storage = residentWithdrawalStorage(villager, assignment);
            if (storage == null || !storageHasNeededFurnaceMaterial(storage, furnace, allowedInputs, level)) {
                releaseTaskReservation(villager, state);
                // The reservation is released so another villager can use the furnace.
                return false;
            }
            startTask(state, PaperTaskType.FURNACE_FETCH_INPUT, now);
            return true;
        }
        startTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now);
        return true;
    }

    private boolean chooseSmithFurnaceTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        ServerLevel level = (ServerLevel) villager.level();

        BlockPos furnacePos = findNearestSmithFurnace(level, assignment.job(), SMITH_FURNACE_SEARCH_RADIUS, villager.position());
        AbstractFurnaceBlockEntity furnace = furnaceAt(level, furnacePos);
        if (furnace == null) {
            setBlocked(state, "no-nearby-smith-furnace");
            return false;
        }

        // A shared smith furnace is used only if its result is empty or an iron ingot and its
        // input is empty or iron ore. Furnaces busy with other products are left alone.
        if (!furnace.getItem(2).isEmpty() && furnace.getItem(2).getItem() != Items.IRON_INGOT) {
            setBlocked(state, "smith-furnace-busy-with-other-output");
            return false;
        }
        if (!furnace.getItem(0).isEmpty() && !ARMORER_INPUTS.contains(furnace.getItem(0).getItem())) {
            setBlocked(state, "smith-furnace-busy-with-other-input");
            return false;
        }
        if (!acquireTaskReservation(villager, state, furnacePos, now)) {
            setBlocked(state, "smith-furnace-reserved");
            state.nextActionAt = now + 15000L;
            return true;
        }
        // furnaceTarget is recorded only after the reservation succeeds.
        state.furnaceTarget = furnacePos;
        if (!furnace.getItem(2).isEmpty()) {
            startTask(state, PaperTaskType.FURNACE_COLLECT_OUTPUT, now);
            return true;
        }
        // Output is collected even when the iron stock target has been reached.
        if (!villageNeeds(assignment, Items.IRON_INGOT, 1)) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "iron-stock-target-reached");
            return false;
        }
        if (!furnace.getItem(0).isEmpty() && !furnace.getItem(1).isEmpty()) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "smith-furnace-processing");
            state.nextActionAt = now + ACTION_COOLDOWN_MS;
            return true;
        }
        if (!hasAny(villager.getInventory(), ARMORER_INPUTS) && !hasFuel(villager.getInventory(), level)) {
            Container storage = residentWithdrawalStorage(villager, assignment);
            if (storage == null || !storageHasNeededFurnaceMaterial(storage, furnace, ARMORER_INPUTS, level)) {
                releaseTaskReservation(villager, state);
                setBlocked(state, "waiting-iron-ore-or-fuel");
                return false;
            }
            startTask(state, PaperTaskType.FURNACE_FETCH_INPUT, now);
            return true;
        }
        startTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now);
        return true;
    }

    private boolean isAuxiliaryFurnaceSmith(Holder<VillagerProfession> profession) {
        return profession.is(VillagerProfession.WEAPONSMITH) || profession.is(VillagerProfession.TOOLSMITH);
    }

    private void chooseCraftTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now, List<PaperCraftPlan> plans) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        PaperCraftPlan plan = selectCraftPlan(villager.getInventory(), storage, plans, state.recipeCursor, assignment);
        if (plan == null) {
            setBlocked(state, "waiting-recipe-materials");
            return;
        }
        BlockPos station = craftWorkLocation(villager, assignment);
        if (station == null) {
            setBlocked(state, "missing-craft-support");
            return;
        }
        // The craft station is reserved before any inputs are gathered.
        if (!acquireTaskReservation(villager, state, station, now)) {
            setBlocked(state, "workstation-reserved");
            state.nextActionAt = now + 15000L;
            return;
        }
        state.plan = plan;
        state.target = station;
        // Inputs already in the inventory skip the fetch and go straight to the job site. The
        // stacks are copied so later inventory changes do not alter the recorded inputs.
        List<ItemStack> exact = selectExactIngredientsCombined(villager.getInventory(), storage, plan);
        if (exact != null && hasExactStacks(villager.getInventory(), exact)) {
            state.craftInputs.clear();
            for (ItemStack stack : exact) state.craftInputs.add(stack.copy());
            // Nothing is borrowed when every input is already carried.
            state.borrowedCargo.clear();
            startTask(state, PaperTaskType.CRAFT_GO_JOB, now);
        } else if (storage != null) {
            startTask(state, PaperTaskType.CRAFT_FETCH_INPUT, now);
        } else {
            // Undo the reservation and the plan so that no stale target stays behind.
            releaseTaskReservation(villager, state);
            state.plan = null;
            state.target = null;
            setBlocked(state, "materials-not-carried-no-personal-storage");
        }
    }

    /**
     * Order of checks: fish demand, water within 12 of the job site, a carried rod, a stored rod,
     * a fletcher exchange, then crafting a rod.
     */
    private void chooseFisherman(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!villageNeedsAny(assignment, Set.of(Items.COD, Items.SALMON, Items.PUFFERFISH, Items.TROPICAL_FISH))) {
            setBlocked(state, "fish-stock-target-reached");
            return;
        }
        BlockPos water = findNearestWater((ServerLevel) villager.level(), assignment.job(), FISHERMAN_WATER_SEARCH_RADIUS);
        if (water == null) {
            setBlocked(state, "no-nearby-water");
            return;
        }
        // The water target is set before the rod is found, so the fetch task keeps it.
        state.target = water;
        if (hasItem(villager.getInventory(), Items.FISHING_ROD)) {
            startTask(state, PaperTaskType.FISH_GO_WATER, now);
            return;
        }

        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage != null && hasItem(storage, Items.FISHING_ROD)) {
            startTask(state, PaperTaskType.FISH_FETCH_ROD, now);
            return;
        }
        // If the village has a fletcher, the fisherman never crafts its own rod and waits on an
        // exchange instead.
        if (villageHasProfession(assignment, VillagerProfession.FLETCHER)) {
            if (!tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-fletcher-fishing-rod");
                state.nextActionAt = now + ACTION_COOLDOWN_MS;
            }
            return;
        }

        chooseCraftTask(villager, assignment, state, now, FISHERMAN_CRAFTS);
        if (state.task == PaperTaskType.IDLE) {
            setBlocked(state, "waiting-fishing-rod-materials");
        }
    }

    /**
     * Same order as the fisherman, with sheep within 16 of the job site and a toolsmith as the
     * shears supplier.
     */
    private void chooseShepherd(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!villageNeedsAny(assignment, WOOLS)) {
            setBlocked(state, "wool-stock-target-reached");
            return;
        }
        Sheep sheep = findNearestShearableSheep(villager, assignment.job(), SHEPHERD_SHEEP_SEARCH_RADIUS);
        if (sheep == null) {
            setBlocked(state, "no-shearable-sheep");
            return;
        }
        // The sheep is tracked by UUID, not by reference.
        state.targetEntity = sheep.getUUID();
        if (hasItem(villager.getInventory(), Items.SHEARS)) {
            startTask(state, PaperTaskType.SHEPHERD_GO_SHEEP, now);
            return;
        }

        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage != null && hasItem(storage, Items.SHEARS)) {
            startTask(state, PaperTaskType.SHEPHERD_FETCH_SHEARS, now);
            return;
        }
        // If the village has a toolsmith, the shepherd never crafts its own shears.
        if (villageHasProfession(assignment, VillagerProfession.TOOLSMITH)) {
            if (!tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-toolsmith-shears");
                state.nextActionAt = now + ACTION_COOLDOWN_MS;
            }
            return;
        }

        chooseCraftTask(villager, assignment, state, now, SHEPHERD_CRAFTS);
        if (state.task == PaperTaskType.IDLE) {
            setBlocked(state, "waiting-shears-materials");
        }
    }

    /**
     * Dispatches the running task each call. IDLE and any unlisted task do nothing.
     */
    private void continueTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        switch (state.task) {
            case FARMER_STORE -> continueFarmerStore(villager, assignment, state, now);
            case FURNACE_FETCH_INPUT -> continueFurnaceFetch(villager, assignment, state, now);
            case FURNACE_DELIVER_INPUT -> continueFurnaceDeliver(villager, assignment, state, now);
            case FURNACE_COLLECT_OUTPUT -> continueFurnaceCollect(villager, assignment, state, now);
            case CRAFT_FETCH_INPUT -> continueCraftFetch(villager, assignment, state, now);
            case CRAFT_GO_JOB -> continueCraftAtJob(villager, assignment, state, now);
            case GENERIC_STORE_OUTPUT -> continueGenericStore(villager, assignment, state, now);
            case FISH_FETCH_ROD -> continueFishFetchRod(villager, assignment, state, now);
            case FISH_GO_WATER -> continueFishGoWater(villager, assignment, state, now);
            case FISH_WAIT -> continueFishWait(villager, assignment, state, now);
            case FISH_STORE -> continueFishStore(villager, assignment, state, now);
            case SHEPHERD_FETCH_SHEARS -> continueShepherdFetch(villager, assignment, state, now);
            case SHEPHERD_GO_SHEEP -> continueShepherdGo(villager, assignment, state, now);
            case SHEPHERD_COLLECT -> continueShepherdCollect(villager, assignment, state, now);
            case SHEPHERD_STORE -> continueShepherdStore(villager, assignment, state, now);
            case RESOURCE_MEET -> continueResourceMeet(villager, assignment, state, now);
            case RESOURCE_HANDOFF -> continueResourceHandoff(villager, assignment, state, now);
            case RESOURCE_SUPPLIER_FETCH -> continueResourceSupplierFetch(villager, assignment, state, now);
            case RESOURCE_SUPPLIER_WAIT -> continueResourceSupplierWait(villager, assignment, state, now);
            case END_OF_WORK_STORE -> continueEndOfWorkStore(villager, assignment, state, now);
            case BEDTIME_HOME_STORE -> continueBedtimeHomeStore(villager, state, now);
            case GROUND_ITEM_PICKUP -> continueGroundItemPickup(villager, state, now);
            default -> {
            }
        }
    }

    /**
     * Puts a farmer's surplus harvest into writable storage. The assignment is dropped when no
     * storage resolves, so one is resolved again later.
     */
    private void continueFarmerStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            assignments.remove(villager.getUUID());
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            // This is written after finishTask, so it is the last value on the state when the step
            // returns.
            state.blockedReason = "harvest-carried-no-personal-storage";
            return;
        }
        // A false result means the villager is still getting into position for the deposit. The
        // step is retried on a later call.
        if (!prepareStorageDeposit(villager, storagePos, state, now, "farmer-store")) {
            return;
        }
        int moved = transferFarmerSurplus(villager.getInventory(), storage, assignment);
        if (moved > 0) {
            markProfessionItemAcquired(villager, "farmer-harvest");
        }
        finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
    }

    private void continueFurnaceFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Set<Item> inputs = furnaceInputsFor(villager);
        // Every failure here also drops the assignment, so a vanished furnace or storage forces
        // the assignment to be resolved again.
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnaceWorkLocation(villager, assignment, state));
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (inputs == null || furnace == null || storage == null) {
            assignments.remove(villager.getUUID());
            abortTask(villager, state, now, true, "furnace-fetch-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "fetch-furnace-materials")) {
            return;
        }
        if (!fetchBatch(storage, villager.getInventory(), furnace, inputs, state, (ServerLevel) villager.level())) {
            abortTask(villager, state, now, true, "materials-unavailable");
            return;
        }
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now, ACTION_COOLDOWN_MS);
    }

    private void continueFurnaceDeliver(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Set<Item> inputs = furnaceInputsFor(villager);
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnacePos);
        if (inputs == null || furnace == null || furnacePos == null) {
            abortTask(villager, state, now, true, "workstation-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!near(villager, furnacePos)) {
            requestMove(villager, furnacePos, state, now, "deliver-furnace-materials");
            return;
        }
        deliverToFurnace(villager.getInventory(), furnace, inputs, state, (ServerLevel) villager.level());
        finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
    }

    private void continueFurnaceCollect(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnacePos);
        if (furnace == null || furnacePos == null) {
            abortTask(villager, state, now, true, "workstation-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!near(villager, furnacePos)) {
            requestMove(villager, furnacePos, state, now, "collect-furnace-output");
            return;
        }
        // Slot 2 is the furnace result slot. An empty result ends the task quietly instead of
        // aborting it.
        ItemStack result = furnace.getItem(2);
        if (result.isEmpty()) {
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            return;
        }
        // An auxiliary smith only collects iron ingots. Any other output means the furnace was
        // reused, so the task aborts.
        if (isAuxiliaryFurnaceSmith(villager.getVillagerData().profession()) && result.getItem() != Items.IRON_INGOT) {
            abortTask(villager, state, now, true, "smith-furnace-output-changed");
            return;
        }

        // The item is captured before collecting, because collecting may leave the result slot
        // empty.
        Item output = result.getItem();
        if (!collectFurnaceResult(furnace, villager.getInventory())) {
            abortTask(villager, state, now, true, "resident-inventory-full");
            return;
        }
        markProfessionItemAcquired(villager, "furnace-output:" + output);
        releaseTaskReservation(villager, state);
        // The amount to store is everything of that item now carried, not only what this
        // collection added.
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            state.taskMaterial = output;
            state.storeAmount = countItem(villager.getInventory(), output);
            transitionTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now, ACTION_COOLDOWN_MS);
        } else {
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
        }
    }

    private void continueCraftFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (state.plan == null) {
            abortTask(villager, state, now, true, "craft-plan-missing");
            return;
        }
        renewTaskReservation(villager, state, now);
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "personal-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "craft-fetch-" + state.plan.id())) {
            return;
        }
        if (!fetchCraftInputs(storage, villager.getInventory(), state.plan, state)) {
            abortTask(villager, state, now, true, "craft-materials-changed-or-inventory-full");
            return;
        }
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.CRAFT_GO_JOB, now, ACTION_COOLDOWN_MS);
    }

    private void continueCraftAtJob(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperCraftPlan plan = state.plan;
        if (plan == null) {
            abortTask(villager, state, now, true, "craft-plan-missing");
            return;
        }
        renewTaskReservation(villager, state, now);
        // A station already stored in target is preferred over looking up the work location again.
        BlockPos station = state.target != null ? state.target : craftWorkLocation(villager, assignment);
        if (station == null) {
            abortTask(villager, state, now, true, "craft-support-missing");
            return;
        }
        if (!near(villager, station)) {
            requestMove(villager, station, state, now, "craft-at-support-" + plan.id());
            return;
        }
        if (state.craftInputs.isEmpty() || !hasExactStacks(villager.getInventory(), state.craftInputs)) {
            abortTask(villager, state, now, true, "carried-inputs-missing");
            return;
        }
        // This check runs before any input is consumed, so reaching the stock target leaves the
        // carried inputs untouched.
        if (!villageNeeds(assignment, plan.output(), plan.outputAmount())) {
            abortTask(villager, state, now, false, "stock-target-reached");
            return;
        }
        ItemStack output = new ItemStack(plan.output(), plan.outputAmount());
        // Inputs are removed before the fit check so the space they free counts toward the output.
        // If the output still doesn't fit, they are put back.
        removeExactStacks(villager.getInventory(), state.craftInputs);
        if (!canFitStacks(villager.getInventory(), List.of(output))) {
            for (ItemStack input : state.craftInputs) {
                addStack(villager.getInventory(), input.copy());
            }
            abortTask(villager, state, now, true, "resident-inventory-full-after-inputs");
            return;
        }
        // On a partial insert, the part that went in is taken back out and the inputs are
        // restored, so a failed craft leaves the inventory as it was. For example, with
        // outputAmount 4 and left 1, the 3 inserted items are removed.
        int left = addStack(villager.getInventory(), output.copy());
        if (left > 0) {
            int inserted = plan.outputAmount() - left;
            if (inserted > 0) {
                removeItem(villager.getInventory(), plan.output(), inserted);
            }
            for (ItemStack input : state.craftInputs) {
                addStack(villager.getInventory(), input.copy());
            }
            abortTask(villager, state, now, true, "resident-output-insert-failed");
            return;
        }
        markProfessionItemAcquired(villager, "craft-output:" + plan.output());
        if (plan.output() == Items.COMPASS && profession(villager, VillagerProfession.CARTOGRAPHER)) {
            rvGlobal("CARTOGRAPHER_COMPASS_CRAFT", "villager=" + villager.getUUID() + " output=minecraft:compass");
        }
        // Borrowed cargo is only consumed and the recipe cursor only advanced after the output is
        // safely in the inventory.
        for (ItemStack input : state.craftInputs) {
            consumeBorrowedCargo(state, input.getItem(), input.getCount());
        }
        state.recipeCursor++;
        releaseTaskReservation(villager, state);

        // This uses a longer 12000 ms delay than the store path's 4000 ms, since nothing is left
        // to deliver.
        if (isProfessionPrivateMaterial(villager, plan.output())) {
            // 직업 전용 재료는 창고에 넣지 않고 들고 있는다.
            finishTask(villager, state, now, false, CRAFT_COOLDOWN_MS);
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            state.taskMaterial = plan.output();
            state.storeAmount = plan.outputAmount();
            transitionTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now, ACTION_COOLDOWN_MS);
        } else {
            finishTask(villager, state, now, false, CRAFT_COOLDOWN_MS);
        }
    }

    private void continueGenericStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Item material = state.taskMaterial;
        if (material == null) {
            material = findCarriedOutput(villager, villager.getVillagerData().profession());
        }
        if (material == null) {
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            return;
        }
        // 직업 전용 재료는 창고로 보내지 않는다.
        if (isProfessionPrivateMaterial(villager, material)) {
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            return;
        }
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            assignments.remove(villager.getUUID());
            finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            state.blockedReason = "output-carried-no-personal-storage";
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "store-" + material)) {
            return;
        }
        // A positive storeAmount limits the deposit to what the task produced. For example,
        // crafting 4 while carrying 10 of that item stores only 4. Zero means store everything of
        // that item that is carried.
        int wanted = state.storeAmount > 0 ? state.storeAmount : countItem(villager.getInventory(), material);
        transferItem(villager.getInventory(), storage, material, wanted);
        finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
    }

    private void continueFishFetchRod(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "fishing-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "fisherman-fetch-rod")) {
            return;
        }
        if (!transferOne(storage, villager.getInventory(), Items.FISHING_ROD)) {
            abortTask(villager, state, now, true, "fishing-rod-missing");
            return;
        }
        // The rod is tracked as borrowed so that FISH_STORE can return it.
        trackBorrowedCargo(state, new ItemStack(Items.FISHING_ROD, 1));
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.FISH_GO_WATER, now, ACTION_COOLDOWN_MS);
    }

    private void continueFishGoWater(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!hasItem(villager.getInventory(), Items.FISHING_ROD)) {
            abortTask(villager, state, now, true, "fishing-rod-not-carried");
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos water = state.target;
        // The stored target is reused only while it is still water. Otherwise a new water block is
        // searched for within 12 of the job site.
        if (water == null || !level.getBlockState(water).is(Blocks.WATER)) {
            water = findNearestWater(level, assignment.job(), FISHERMAN_WATER_SEARCH_RADIUS);
            state.target = water;
        }
        if (water == null) {
            abortTask(villager, state, now, true, "water-missing");
            return;
        }
        Vec3 stand = findStandLocationForWater(level, water);
        if (stand == null) {
            abortTask(villager, state, now, true, "no-water-stand-position");
            return;
        }
        if (!near(villager.position(), stand)) {
            requestMoveExact(villager, stand, state, now, "fisherman-go-water");
            return;
        }

        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(water.getX() + 0.5D, water.getY() + 0.35D, water.getZ() + 0.5D);
        long span = Math.max(0L, FISHERMAN_WAIT_MAX_MS - FISHERMAN_WAIT_MIN_MS);
        // The wait is 10000 ms plus a random 0 to 8000 ms, so with now = 0, waitUntil falls
        // between 10000 and 18000.
        state.waitUntil = now + FISHERMAN_WAIT_MIN_MS + (span == 0L ? 0L : Math.abs(random.nextLong()) % (span + 1L));
        PaperFishingPresentation.INSTANCE.beginFishingPresentation(villager, state, water, now);
        // The bite comes 1200 ms before the wait ends. With the range above it lands between 8800
        // and 16800, so the now + 1000 floor never applies.
        state.fishingBiteAt = Math.max(now + 1000L, state.waitUntil - FISHERMAN_BITE_LEAD_MS);
        // A 250 ms delay lets the fishing presentation update soon after the cast.
        transitionTask(state, PaperTaskType.FISH_WAIT, now, 250L);
    }

    private void continueFishWait(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos water = state.target;
        if (water == null || !level.getBlockState(water).is(Blocks.WATER)) {
            abortTask(villager, state, now, true, "water-lost");
            return;
        }
        PaperFishingPresentation.INSTANCE.updateFishingPresentation(villager, state, now);
        if (now < state.waitUntil) {
            // The villager wakes at least once a second to update the presentation, but never
            // later than waitUntil.
            state.nextActionAt = Math.min(state.waitUntil, now + 1000L);
            return;
        }

        ItemStack catchItem = rollVanillaFishCatch();
        // 게임 틱과 잡은 아이템을 섞어 주민별 추가 수확량을 정한다.
        VillagerLifestyleProfile fishingProfile = VillagerLifestyleProfile.from(villager.getUUID());
        // Because game time is part of the seed, the same villager can get different bonuses on
        // different catches.
        int fishingBonus = fishingProfile.smallActionYieldBonus(
            villager.level().getGameTime() ^ catchItem.getItem().hashCode());
        if (fishingBonus > 0) {
            catchItem.grow(fishingBonus);
        }
        // The fit is checked before reeling, so a full inventory aborts without showing a catch.
        if (!canFitStacks(villager.getInventory(), List.of(catchItem))) {
            abortTask(villager, state, now, true, "resident-inventory-full");
            return;
        }
        PaperFishingPresentation.INSTANCE.reelFishingPresentation(villager, state, catchItem);
        int left = addStack(villager.getInventory(), catchItem.copy());
        if (left > 0) {
            abortTask(villager, state, now, true, "resident-catch-insert-failed");
            return;
        }
        markProfessionItemAcquired(villager, "fishing-catch:" + catchItem.getItem());
        // Recorded so that FISH_STORE knows which item to deposit.
        state.taskMaterial = catchItem.getItem();
        PaperFishingPresentation.INSTANCE.endFishingPresentation(villager, state);
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            transitionTask(state, PaperTaskType.FISH_STORE, now, ACTION_COOLDOWN_MS);
        } else {
            // With no work storage, the catch stays carried and the task ends with a 30000 ms
            // delay.
            finishTask(villager, state, now, false, FISHERMAN_COOLDOWN_MS);
        }
    }

    private void continueFishStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            finishTask(villager, state, now, false, FISHERMAN_COOLDOWN_MS);
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "fisherman-store-catch")) {
            return;
        }
        // The borrowed rod goes back first, then all carried items of the caught type.
        transferTrackedMaterialToStorage(villager, state, storage, Items.FISHING_ROD, 1);
        if (state.taskMaterial != null) {
            transferItem(villager.getInventory(), storage, state.taskMaterial, Integer.MAX_VALUE);
        }
        finishTask(villager, state, now, false, FISHERMAN_COOLDOWN_MS);
    }

    private void continueShepherdFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "shears-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "shepherd-fetch-shears")) {
            return;
        }
        if (!transferOne(storage, villager.getInventory(), Items.SHEARS)) {
            abortTask(villager, state, now, true, "shears-missing");
            return;
        }
        trackBorrowedCargo(state, new ItemStack(Items.SHEARS, 1));
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.SHEPHERD_GO_SHEEP, now, ACTION_COOLDOWN_MS);
    }

    private void continueShepherdGo(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!hasItem(villager.getInventory(), Items.SHEARS)) {
            abortTask(villager, state, now, true, "shears-not-carried");
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        Sheep sheep = findSheepById(level, state.targetEntity);
        // The remembered sheep is replaced when it is gone, dead, already shorn or a baby. A new
        // one is searched for within 16 of the job site.
        if (sheep == null || !sheep.isAlive() || !sheep.readyForShearing() || sheep.isBaby()) {
            sheep = findNearestShearableSheep(villager, assignment.job(), SHEPHERD_SHEEP_SEARCH_RADIUS);
            if (sheep == null) {
                abortTask(villager, state, now, true, "sheep-unavailable");
                return;
            }
            state.targetEntity = sheep.getUUID();
        }

        // The reach is 2.8 blocks, compared as a squared distance.
        if (villager.distanceToSqr(sheep) > INTERACT_RANGE * INTERACT_RANGE) {
            requestMoveToEntity(villager, sheep, state, now, "shepherd-go-sheep", 1000L);
            return;
        }
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(sheep, 30.0F, 30.0F);

        ItemStack shears = findStack(villager.getInventory(), Items.SHEARS);
        // Readiness is checked again right before shearing, because the sheep may have been shorn
        // while the villager was walking.
        if (shears.isEmpty() || !sheep.readyForShearing()) {
            abortTask(villager, state, now, true, "sheep-not-ready");
            return;
        }
        // The shear spot is saved before shearing so that wool is searched for around it even if
        // the sheep walks off.
        state.target = sheep.blockPosition();
        sheep.shear(level, SoundSource.NEUTRAL, shears);
        // The 500 ms wait before collecting gives the wool drops time to appear.
        state.waitUntil = now + 500L;
        transitionTask(state, PaperTaskType.SHEPHERD_COLLECT, now, 500L);
    }

    private void continueShepherdCollect(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (now < state.waitUntil) {
            state.nextActionAt = state.waitUntil;
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        Sheep sheep = findSheepById(level, state.targetEntity);
        Vec3 center = state.target != null ? center(state.target)
                : sheep == null ? villager.position() : sheep.position();
        ItemEntity wool = findNearestDroppedWool(level, center, SHEPHERD_WOOL_SEARCH_RADIUS, villager);
        if (wool != null) {
            // The claim is renewed on every step while the villager walks toward the wool, and
            // expires 60000 ms after the last renewal.
            groundItemClaims.put(wool.getUUID(), new PaperReservation(villager.getUUID(), now + 60000L));
            double collectSq = GROUND_ITEM_COLLECT_RANGE * GROUND_ITEM_COLLECT_RANGE;
            if (villager.distanceToSqr(wool) > collectSq) {
                requestMoveToEntity(villager, wool, state, now, "shepherd-collect-wool", 750L);
                return;
            }
            int collected = pickupDroppedItem(villager, wool);
            if (collected > 0) {
                markProfessionItemAcquired(villager, "shepherd-wool");
            }
            // The claim is released whether or not anything was picked up.
            groundItemClaims.remove(wool.getUUID());
            rvTask("SHEPHERD_WOOL_PICKUP", state, "woolItems=" + collected + " item=" + wool.getUUID());
            // The step loops back 250 ms later to look for more wool. It moves on to storing only
            // when no wool remains within 4 blocks of the center.
            state.nextActionAt = now + 250L;
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            transitionTask(state, PaperTaskType.SHEPHERD_STORE, now, ACTION_COOLDOWN_MS);
        } else {
            finishTask(villager, state, now, false, SHEPHERD_COOLDOWN_MS);
        }
    }

    private void continueShepherdStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            finishTask(villager, state, now, false, SHEPHERD_COOLDOWN_MS);
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "shepherd-store")) {
            return;
        }
        // The borrowed shears go back first, then every wool color that is carried.
        transferTrackedMaterialToStorage(villager, state, storage, Items.SHEARS, 1);
        for (Item wool : WOOLS) {
            transferItem(villager.getInventory(), storage, wool, Integer.MAX_VALUE);
        }
        finishTask(villager, state, now, false, SHEPHERD_COOLDOWN_MS);
    }

    // 하루에 한 번, 한가할 때 주민이 들고 있는 옮길 수 있는 물건을 창고에 넣는 작업을 시작한다.
    private void tryStartEndOfWorkCleanup(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (state.task != PaperTaskType.IDLE) {
            return;
        }
        // The day index is game time divided by 24000, rounded down. For example, 50000 gives day
        // 2.
        long day = Math.floorDiv(villager.level().getGameTime(), MINECRAFT_DAY_TICKS);
        if (state.lastCleanupDay == day) {
            return;
        }
        int movable = countMovableInventory(villager, true);
        if (movable <= 0) {
            // With nothing to move, the day is marked done, so the check waits until the next day.
            state.lastCleanupDay = day;
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos storagePos = assignment == null ? null : assignment.workStorage();
        Container storage = containerAt(level, storagePos);
        // Work storage is used only if it still has room.
        if (storage == null || !storageHasAnyRoom(storage)) {
            // Without an assignment, the job site and home come from the villager's brain
            // memories.
            BlockPos job = assignment == null ? memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension()) : assignment.job();
            BlockPos home = assignment == null ? memoryPos(villager, MemoryModuleType.HOME, level.dimension()) : assignment.home();
            // 작업 창고가 없거나 가득 차면 개인 창고를 대신 쓴다.
            PaperStorageResolution fallback = resolvePersonalStorage(villager, level, job, home);
            storagePos = fallback.location();
            storage = containerAt(level, storagePos);
        }
        // lastCleanupDay is not set here, so the cleanup is tried again after 10000 ms.
        if (storage == null || storagePos == null) {
            state.blockedReason = "end-of-work-no-storage";
            state.nextActionAt = now + 10000L;
            rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID()
                + " result=retry-no-storage movable=" + movable);
            return;
        }
        state.target = storagePos;
        // Only cleanupDay is set when the task starts. lastCleanupDay is not written on this path.
        state.cleanupDay = day;
        startTask(state, PaperTaskType.END_OF_WORK_STORE, now);
    }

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
            this.finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
            state.lastCleanupDay = day;
            VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
            PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID() + " result=success moved=" + moved + " storage=" + storagePos + " occupiedSlots=" + this.occupiedStorageSlots(storage) + " targetSlots=" + profile.targetOccupiedSlots());
            return;
        }
        // With no storage the cleanup still ends and the day is recorded.
        long day = state.cleanupDay;
        this.finishTask(villager, state, now, false, ACTION_COOLDOWN_MS);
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
        long day = Math.floorDiv(level.getGameTime(), MINECRAFT_DAY_TICKS);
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
                state.nextActionAt = now + Math.max(500L, BEDTIME_STORAGE_PATH_RETRY_MS);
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
        Container alternate;
        // Captured up front so every way out of this method records the day the store was started
        // for.
        long completedDay = state.bedtimeStoreDay;
        ServerLevel level = (ServerLevel) villager.level();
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
                state.nextActionAt = now + Math.min(500L, BEDTIME_STORAGE_PATH_RETRY_MS);
                return false;
            }
            double distance = Math.sqrt(villager.position().distanceToSqr(PaperBehaviorPort.center(storage)));
            // Progress means getting at least 0.75 closer than the best distance so far. With a
            // best of 10.0, a distance of 9.25 counts and resets the stall retries, while 9.3 does
            // not.
            if (!Double.isFinite(state.bedtimeBestDistance)) {
                state.bedtimeBestDistance = distance;
                state.bedtimeLastProgressAt = now;
            } else if (distance <= state.bedtimeBestDistance - BEDTIME_STORAGE_PROGRESS_MIN_BLOCKS) {
                state.bedtimeBestDistance = distance;
                state.bedtimeLastProgressAt = now;
                state.bedtimeStallRetries = 0;
            } else if (now - state.bedtimeLastProgressAt >= BEDTIME_STORAGE_STALL_TIMEOUT_MS) {
                int retry = ++state.bedtimeStallRetries;
                if (retry > BEDTIME_STORAGE_MAX_STALL_RETRIES) {
                    long attemptedDay = state.bedtimeStoreDay;
                    this.abortTask(villager, state, now, false, "bedtime-home-store-stalled");
                    state.lastBedtimeStoreDay = attemptedDay;
                    PaperBehaviorPort.rvGlobal("STORAGE_RESULT", "phase=bedtime villager=" + villager.getUUID()
                            + " result=path-unreachable storage=" + storage);
                    return false;
                }
                Vec3 alternate = this.findUnclaimedBedtimeApproach(
                        villager, storage, approach);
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
            state.waitUntil = now + STORAGE_DEPOSIT_TRANSFER_DELAY_MS;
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
                reserve = Math.max(reserve, PaperBehaviorPort.isVillagerFood(stack.getItem()) ? FARMER_RESERVE_EACH_FOOD : profile.carriedMaterialReserve());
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
        double radius = GROUND_ITEM_RADIUS;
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
                item.getBoundingBox().inflate(GROUND_ITEM_RADIUS), v -> true)) {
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
            if (otherDistance <= GROUND_ITEM_RADIUS * GROUND_ITEM_RADIUS && otherDistance + 1.0e-6 < candidateDistance) {
                return false;
            }
        }
        return true;
    }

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

    /**
     * Weights are relative within one list. A weight of zero or less is treated as zero by
     * rollWeightedLeisure.
     */
    private static final class WeightedItem {
        final Item item;
        final int weight;

        WeightedItem(Item item, int weight) {
            this.item = item;
            this.weight = weight;
        }
    }

    private void continueGroundItemPickup(Villager villager, PaperRuntimeState state, long now) {
        if (state.targetEntity == null) {
            finishTask(villager, state, now, false, GROUND_ITEM_COOLDOWN_MS);
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        ItemEntity item = findItemById(level, state.targetEntity);
        if (item == null || !item.isAlive() || item.getItem().isEmpty()) {
            finishTask(villager, state, now, false, GROUND_ITEM_COOLDOWN_MS);
            state.blockedReason = "ground-item-unavailable";
            return;
        }
        if (!canAcceptAny(villager.getInventory(), item.getItem())) {
            finishTask(villager, state, now, false, GROUND_ITEM_COOLDOWN_MS);
            state.blockedReason = "ground-item-inventory-full";
            return;
        }
        double collectSq = GROUND_ITEM_COLLECT_RANGE * GROUND_ITEM_COLLECT_RANGE;
        if (villager.distanceToSqr(item) > collectSq) {
            requestMoveExact(villager, item.position(), state, now, "ground-item-pickup");
            return;
        }
        // The copy is filled into the inventory so the ground entity's own stack is untouched
        // until the accepted count is known.
        ItemStack dropped = item.getItem().copy();
        int left = addStack(villager.getInventory(), dropped);
        int accepted = dropped.getCount() - left;
        // canAcceptAny passed, yet addStack can still take nothing; that case ends the task
        // without touching the ground item.
        if (accepted <= 0) {
            finishTask(villager, state, now, false, GROUND_ITEM_COOLDOWN_MS);
            state.blockedReason = "ground-item-inventory-full";
            return;
        }
        villager.take(item, accepted);
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.25F, 1.8F + random.nextFloat() * 0.4F);
        if (left <= 0) {
            item.discard();
        } else {
            item.setItem(dropped.copyWithCount(left));
        }
        finishTask(villager, state, now, false, GROUND_ITEM_COOLDOWN_MS);
    }

    private void releaseGroundItemClaim(Villager villager, PaperRuntimeState state) {
        if (state == null || state.targetEntity == null) {
            return;
        }
        PaperReservation claim = groundItemClaims.get(state.targetEntity);
        // Only the villager that owns the claim may release it; other villagers leave it in place.
        if (claim != null && villager != null && claim.owner.equals(villager.getUUID())) {
            groundItemClaims.remove(state.targetEntity);
        }
    }

    private void cleanGroundItemClaims(long now) {
        // A claim expiring exactly at now counts as expired.
        groundItemClaims.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private ItemEntity findItemById(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof ItemEntity item ? item : null;
    }

    private void processLeisureOpportunity(Villager villager, PaperAssignment assignment, PaperRuntimeState state) {
        if (villager == null || state == null) {
            return;
        }
        // The assignment's village id takes precedence over the cached per-villager id.
        String villageId = assignment != null && assignment.villageId() != null
                ? assignment.villageId() : villagerVillageIds.get(villager.getUUID());
        if (villageId == null) {
            return;
        }
        // floorDiv maps 24000 ticks to one day, e.g. game time 50000 gives day 2.
        long day = Math.floorDiv(villager.level().getGameTime(), MINECRAFT_DAY_TICKS);
        // The day is recorded before the chance roll, so a failed roll still uses up that day's
        // attempt.
        if (state.lastLeisureDay == day) {
            return;
        }
        state.lastLeisureDay = day;
        double chance = leisureLootChance(villager, day);
        if (chance < 1.0 && random.nextDouble() >= chance) {
            return;
        }
        LeisureRegion region = resolveLeisureRegion(villager, assignment);
        Item material = rollLeisureLoot(region);
        if (material == null) {
            return;
        }
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        // The seed mixes the day and the item hash, so the bonus can differ per day and per
        // material.
        int amount = 1 + profile.smallActionYieldBonus(day * 31L + material.hashCode());
        int left = addStack(villager.getInventory(), new ItemStack(material, amount));
        // If the inventory is full, the overflow is not dropped into the world; only the accepted
        // count is logged.
        int added = amount - left;
        Item keepsakeItem = null;
        int keepsakeAdded = 0;
        if (profile.keepExtra(day * 131L + material.hashCode())) {
            Item extra = rollLeisureLoot(region);
            // The keepsake is skipped when it rolls the same item as the main loot, so it is
            // always a different item.
            if (extra != null && extra != material) {
                int extraLeft = addStack(villager.getInventory(), new ItemStack(extra, 1));
                keepsakeAdded = 1 - extraLeft;
                if (keepsakeAdded > 0) {
                    keepsakeItem = extra;
                }
            }
        }
        rvGlobal("LEISURE_LOOT", "villager=" + villager.getUUID()
                + " region=" + region
                + " item=" + material
                + " amount=" + added
                + " keepsake=" + (keepsakeItem == null ? "-" : keepsakeItem)
                + " keepsakeAmount=" + keepsakeAdded
                + " chance=" + chance
                + " profileReserve=" + profile.reserve()
                + " profileFocus=" + profile.professionFocus()
                + " profileKeepsake=" + profile.keepsake()
                + " profileSpending=" + profile.spending()
                + " targetSlots=" + profile.targetOccupiedSlots()
                + " professionItemAcquired=" + professionItemAcquiredToday(villager, day));
    }

    private double leisureLootChance(Villager villager, long day) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return LEISURE_NO_PROFESSION_OR_NO_WORK_ITEM_CHANCE;
        }
        // A working villager who already gained a profession item today rolls at 35%. Otherwise
        // the chance is 100%, as it always is for NONE and NITWIT.
        return professionItemAcquiredToday(villager, day) ? LEISURE_AFTER_PROFESSION_ITEM_CHANCE : LEISURE_NO_PROFESSION_OR_NO_WORK_ITEM_CHANCE;
    }

    private boolean professionItemAcquiredToday(Villager villager, long day) {
        if (villager == null) {
            return false;
        }
        // No game time floor-divides to Long.MIN_VALUE, so a villager with no record never counts
        // as having acquired an item today.
        return professionItemAcquiredDays.getOrDefault(villager.getUUID(), Long.MIN_VALUE) == day;
    }

    private void markProfessionItemAcquired(Villager villager, String source) {
        if (villager == null) {
            return;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return;
        }
        long day = Math.floorDiv(villager.level().getGameTime(), MINECRAFT_DAY_TICKS);
        Long previous = professionItemAcquiredDays.put(villager.getUUID(), day);
        // Only the first mark on a new day sets economyDirty and logs. Repeat marks on the same
        // day change nothing.
        if (previous == null || previous != day) {
            economyDirty = true;
            rvGlobal("PROFESSION_ITEM_DAY", "villager=" + villager.getUUID()
                    + " day=" + day
                    + " source=" + source);
        }
    }

    private Item rollLeisureLoot(LeisureRegion region) {
        // Overall pool odds are 60% staple, 24% regional and 16% common. Regional is used when the
        // second roll is below 0.60 on the remaining 40%. An empty regional list goes straight to
        // common.
        if (random.nextDouble() < LEISURE_STAPLE_SHARE) {
            Item staple = rollWeightedLeisure(STAPLE_LEISURE_LOOT);
            if (staple != null) {
                return staple;
            }
        }
        List<WeightedItem> regional = regionalLeisureLoot(region);
        List<WeightedItem> selected = regional.isEmpty() || random.nextDouble() >= LEISURE_REGIONAL_SHARE
                ? COMMON_LEISURE_LOOT
                : regional;
        Item rolled = rollWeightedLeisure(selected);
        // A regional pool that yields nothing, because all its weights are non-positive, falls
        // back to the common pool.
        if (rolled == null && selected != COMMON_LEISURE_LOOT) {
            rolled = rollWeightedLeisure(COMMON_LEISURE_LOOT);
        }
        return rolled;
    }

    private Item rollWeightedLeisure(List<WeightedItem> pool) {
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        int total = 0;
        for (WeightedItem rule : pool) {
            total += Math.max(0, rule.weight);
        }
        if (total <= 0) {
            return null;
        }
        // pick is in [0, total). With staple weights 16,14,13,1 (total 44), picks 0-15 give bread,
        // 16-29 wheat, 30-42 apple and 43 the gold nugget. Non-positive weights are counted as
        // zero and can never be picked.
        int pick = random.nextInt(total);
        for (WeightedItem rule : pool) {
            pick -= Math.max(0, rule.weight);
            if (pick < 0) {
                return rule.item;
            }
        }
        // The loop already returns for every pick below total; this line is only a final return.
        return pool.get(pool.size() - 1).item;
    }

    private List<WeightedItem> regionalLeisureLoot(LeisureRegion region) {
        return switch (region) {
            case PLAINS -> PLAINS_LEISURE_LOOT;
            case FOREST -> FOREST_LEISURE_LOOT;
            case BIRCH_FOREST -> BIRCH_LEISURE_LOOT;
            case DARK_FOREST -> DARK_FOREST_LEISURE_LOOT;
            case TAIGA -> TAIGA_LEISURE_LOOT;
            case SNOWY -> SNOWY_LEISURE_LOOT;
            case SAVANNA -> SAVANNA_LEISURE_LOOT;
            case JUNGLE -> JUNGLE_LEISURE_LOOT;
            case SWAMP -> SWAMP_LEISURE_LOOT;
            case MANGROVE -> MANGROVE_LEISURE_LOOT;
            case CHERRY -> CHERRY_LEISURE_LOOT;
            case PALE_GARDEN -> PALE_GARDEN_LEISURE_LOOT;
            case DESERT -> DESERT_LEISURE_LOOT;
            case BADLANDS -> BADLANDS_LEISURE_LOOT;
            case COAST -> COAST_LEISURE_LOOT;
            case MOUNTAIN -> MOUNTAIN_LEISURE_LOOT;
            case GENERIC -> GENERIC_REGION_LEISURE_LOOT;
        };
    }

    private LeisureRegion resolveLeisureRegion(Villager villager, PaperAssignment assignment) {
        if (villager == null || !(villager.level() instanceof ServerLevel level)) {
            return LeisureRegion.GENERIC;
        }
        List<BlockPos> samples = new ArrayList<>();
        samples.add(villager.blockPosition());
        if (assignment != null && assignment.job() != null) {
            samples.add(assignment.job());
        }
        // With an assignment, home comes only from it, even when it is null. The HOME memory is
        // read only when there is no assignment.
        BlockPos home = assignment != null
                ? assignment.home()
                : memoryPos(villager, MemoryModuleType.HOME, level.dimension());
        if (home != null) {
            samples.add(home);
        }
        String villageId = assignment != null && assignment.villageId() != null
                ? assignment.villageId() : villagerVillageIds.get(villager.getUUID());
        BlockPos center = nativeVillageSectionCenter(villageId);
        // The village centre plus four points 12 blocks out along x and z give the village up to
        // five votes, against at most three for the villager, job site and home.
        if (center != null) {
            samples.add(center);
            samples.add(center.offset(12, 0, 0));
            samples.add(center.offset(-12, 0, 0));
            samples.add(center.offset(0, 0, 12));
            samples.add(center.offset(0, 0, -12));
        }
        Map<LeisureRegion, Integer> counts = new HashMap<>();
        LeisureRegion fallback = LeisureRegion.GENERIC;
        for (BlockPos sample : samples) {
            LeisureRegion region = leisureRegionAt(level, sample);
            if (fallback == LeisureRegion.GENERIC) {
                fallback = region;
            }
            counts.merge(region, 1, Integer::sum);
        }
        LeisureRegion best = fallback;
        int bestCount = -1;
        // Counts are never empty, because the villager's own position is always sampled. With the
        // strict ">", ties go to whichever region the HashMap yields first, not to the earlier
        // sample.
        for (Map.Entry<LeisureRegion, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    private LeisureRegion leisureRegionAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return LeisureRegion.GENERIC;
        }
        // Only the path is compared, lowercased, so any namespace with matching words maps the
        // same way. A biome with no registry key gives "" and falls through to GENERIC.
        String key = level.getBiome(pos).unwrapKey()
                .map(resourceKey -> resourceKey.identifier().getPath().toLowerCase(Locale.ROOT))
                .orElse("");
        // Order matters because biome paths contain several keywords. mangrove_swamp must hit
        // MANGROVE before "swamp". dark_forest and birch_forest must hit before plain "forest".
        // snowy_taiga stays TAIGA. snowy_plains and frozen_river become SNOWY before the coast and
        // plains checks. windswept_forest becomes MOUNTAIN.
        if (key.contains("mangrove")) return LeisureRegion.MANGROVE;
        if (key.contains("pale_garden")) return LeisureRegion.PALE_GARDEN;
        if (key.contains("cherry")) return LeisureRegion.CHERRY;
        if (key.contains("dark_forest")) return LeisureRegion.DARK_FOREST;
        if (key.contains("birch")) return LeisureRegion.BIRCH_FOREST;
        if (key.contains("jungle") || key.contains("bamboo")) return LeisureRegion.JUNGLE;
        if (key.contains("savanna")) return LeisureRegion.SAVANNA;
        if (key.contains("badlands")) return LeisureRegion.BADLANDS;
        if (key.contains("desert")) return LeisureRegion.DESERT;
        if (key.contains("swamp")) return LeisureRegion.SWAMP;
        if (key.contains("taiga") || key.contains("old_growth_pine") || key.contains("old_growth_spruce")) return LeisureRegion.TAIGA;
        // "grove" is an exact match, unlike the substring checks. cherry_grove has already
        // returned CHERRY above.
        if (key.contains("snow") || key.contains("ice_spikes") || key.contains("frozen") || key.equals("grove")) return LeisureRegion.SNOWY;
        if (key.contains("beach") || key.contains("shore") || key.contains("ocean") || key.contains("river")) return LeisureRegion.COAST;
        if (key.contains("peak") || key.contains("windswept") || key.contains("meadow") || key.contains("mountain")) return LeisureRegion.MOUNTAIN;
        if (key.contains("forest")) return LeisureRegion.FOREST;
        if (key.contains("plains") || key.contains("sunflower")) return LeisureRegion.PLAINS;
        return LeisureRegion.GENERIC;
    }

    // Parses the "|section=x,y,z" suffix of a village id into the center block of that chunk section.
    private BlockPos nativeVillageSectionCenter(String villageId) {
        if (villageId == null) {
            return null;
        }
        int marker = villageId.lastIndexOf("|section=");
        if (marker < 0) {
            return null;
        }
        // 9 is the length of "|section=". lastIndexOf means the last marker in the id wins. Fewer
        // or more than three numbers, or a non-integer, yields null.
        String[] parts = villageId.substring(marker + 9).split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            int sx = Integer.parseInt(parts[0]);
            int sy = Integer.parseInt(parts[1]);
            int sz = Integer.parseInt(parts[2]);
            // Section coordinates scale by 16, and +8 moves to the middle of the 16-block cube.
            // For example, section (2,4,-3) gives block (40,72,-40), because -3<<4 is -48.
            return new BlockPos((sx << 4) + 8, (sy << 4) + 8, (sz << 4) + 8);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static final List<WeightedItem> STAPLE_LEISURE_LOOT = List.of(
            w(Items.BREAD, 16),
            w(Items.WHEAT, 14),
            w(Items.APPLE, 13),
            w(Items.GOLD_NUGGET, 1));

    private static final List<WeightedItem> COMMON_LEISURE_LOOT = List.of(
            w(Items.BREAD, 12),
            w(Items.PAPER, 5),
            w(Items.BOOK, 2),
            w(Items.STICK, 7),
            w(Items.FEATHER, 3),
            w(Items.FLINT, 3),
            w(Items.LEATHER, 2),
            w(Items.WOOL.white(), 3));

    private static final List<WeightedItem> PLAINS_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 9),
            w(Items.WHEAT, 10),
            w(Items.POTATO, 8),
            w(Items.APPLE, 6),
            w(Items.PUMPKIN_SEEDS, 4));

    private static final List<WeightedItem> FOREST_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 9),
            w(Items.BIRCH_SAPLING, 6),
            w(Items.APPLE, 7),
            w(Items.BROWN_MUSHROOM, 4),
            w(Items.RED_MUSHROOM, 3),
            w(Items.STICK, 5));

    private static final List<WeightedItem> BIRCH_LEISURE_LOOT = List.of(
            w(Items.BIRCH_SAPLING, 12),
            w(Items.APPLE, 4),
            w(Items.STICK, 6));

    private static final List<WeightedItem> DARK_FOREST_LEISURE_LOOT = List.of(
            w(Items.DARK_OAK_SAPLING, 12),
            w(Items.APPLE, 6),
            w(Items.BROWN_MUSHROOM, 6),
            w(Items.RED_MUSHROOM, 5));

    private static final List<WeightedItem> TAIGA_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 12),
            w(Items.SWEET_BERRIES, 9),
            w(Items.SPRUCE_LOG, 5),
            w(Items.STICK, 6));

    private static final List<WeightedItem> SNOWY_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 10),
            w(Items.SNOWBALL, 8),
            w(Items.STICK, 6),
            w(Items.FEATHER, 2));

    private static final List<WeightedItem> SAVANNA_LEISURE_LOOT = List.of(
            w(Items.ACACIA_SAPLING, 12),
            w(Items.WHEAT, 7),
            w(Items.STICK, 8),
            w(Items.DEAD_BUSH, 3));

    private static final List<WeightedItem> JUNGLE_LEISURE_LOOT = List.of(
            w(Items.JUNGLE_SAPLING, 12),
            w(Items.BAMBOO, 9),
            w(Items.COCOA_BEANS, 7),
            w(Items.MELON_SEEDS, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> SWAMP_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 7),
            w(Items.CLAY_BALL, 10),
            w(Items.BROWN_MUSHROOM, 5),
            w(Items.RED_MUSHROOM, 4),
            w(Items.LILY_PAD, 4));

    private static final List<WeightedItem> MANGROVE_LEISURE_LOOT = List.of(
            w(Items.MANGROVE_PROPAGULE, 13),
            w(Items.CLAY_BALL, 10),
            w(Items.MUD, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> CHERRY_LEISURE_LOOT = List.of(
            w(Items.CHERRY_SAPLING, 13),
            w(Items.PINK_PETALS, 9),
            w(Items.STICK, 5));

    private static final List<WeightedItem> PALE_GARDEN_LEISURE_LOOT = List.of(
            w(Items.PALE_OAK_SAPLING, 13),
            w(Items.BROWN_MUSHROOM, 5),
            w(Items.STICK, 6));

    private static final List<WeightedItem> DESERT_LEISURE_LOOT = List.of(
            w(Items.CACTUS, 13),
            w(Items.DEAD_BUSH, 10),
            w(Items.SAND, 5),
            w(Items.DYE.green(), 2));

    private static final List<WeightedItem> BADLANDS_LEISURE_LOOT = List.of(
            w(Items.DEAD_BUSH, 12),
            w(Items.RED_SAND, 8),
            w(Items.TERRACOTTA, 5),
            w(Items.STICK, 4));

    private static final List<WeightedItem> COAST_LEISURE_LOOT = List.of(
            w(Items.KELP, 8),
            w(Items.CLAY_BALL, 6),
            w(Items.FLINT, 6),
            w(Items.FEATHER, 4),
            w(Items.STICK, 6));

    private static final List<WeightedItem> MOUNTAIN_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 6),
            w(Items.FLINT, 9),
            w(Items.COBBLESTONE, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> GENERIC_REGION_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 7),
            w(Items.WHEAT, 6),
            w(Items.POTATO, 5),
            w(Items.APPLE, 5),
            w(Items.STICK, 5));

    /**
     * Describes one stock target: which item, how much, its supply tier, source and storage
     * policy, and which professions it applies to.
     */
    private static final class BasicStockRule {
        final Item material; // 보유 대상 아이템
        final int baseTarget; // 기본 보유 목표
        final SupplyTier tier; // 보급 우선순위 티어
        final SupplySource source; // 보급 출처
        final StoragePolicy storagePolicy; // 보관 정책
        final Set<ResourceKey<VillagerProfession>> professions; // 적용 직업 집합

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

    /**
     * Pairs a villager with a same-village supplier and starts both sides of a hand-to-hand
     * exchange. Every failure returns false before any reservation or task state is written, so a
     * refused attempt leaves nothing to undo.
     */
    private boolean tryStartResourceExchange(Villager requester, PaperAssignment requesterAssignment,
            PaperRuntimeState state, long now) {
        PaperExchangeNeed need = findExchangeNeed(requester, requesterAssignment);
        if (need == null) {
            return false;
        }
        Villager supplier = findSupplier(requester, requesterAssignment, need.material(), need.amount(), now);
        if (supplier == null) {
            return false;
        }
        // The supplier is re-checked as idle because its state may have changed since it was
        // scored.
        PaperRuntimeState supplierState = runtime.computeIfAbsent(supplier.getUUID(), ignored -> new PaperRuntimeState());
        if (supplierState.task != PaperTaskType.IDLE) {
            return false;
        }
        int reserve = supplierReserve(supplier, need.material());
        int carried = countItem(supplier.getInventory(), need.material());
        int carriedAvailable = Math.max(0, carried - reserve);
        PaperAssignment supplierAssignment = resolveAssignment(supplier, (ServerLevel) supplier.level(), now);
        Container supplierStorage = residentWithdrawalStorage(supplier, supplierAssignment);
        int stored = supplierStorage == null ? 0 : countItem(supplierStorage, need.material());
        // Storage must cover the amount plus the supplier's reserve beyond what is carried. For
        // example, need 3, reserve 2 and carried 4 means 1 must come from storage.
        int requiredFromStorage = Math.max(0, need.amount() + reserve - carried);
        // 공급자 후보를 확정하기 전에 보급 저장소 안쪽 자원도 실제 재고로 검사해야 한다.
        if (requiredFromStorage > stored) {
            return false;
        }

        // One reservation per supplier and material keeps other requesters from claiming the same
        // stock. It lasts 20000 past now and is renewed on each meet and handoff step.
        resourceReservations.put(resourceKey(supplier.getUUID(), need.material()),
                new PaperResourceReservation(requester.getUUID(), now + RESOURCE_RESERVATION_MS));
        supplierState.supplyRequester = requester.getUUID();
        supplierState.taskMaterial = need.material();
        supplierState.supplyAmount = need.amount();
        // A supplier whose carried stock after its reserve already covers the amount skips the
        // storage trip and goes straight to waiting.
        startTask(supplierState, carriedAvailable < need.amount()
                ? PaperTaskType.RESOURCE_SUPPLIER_FETCH
                : PaperTaskType.RESOURCE_SUPPLIER_WAIT,
                now);

        state.exchangePartner = supplier.getUUID();
        state.taskMaterial = need.material();
        state.exchangeAmount = need.amount();
        state.targetEntity = supplier.getUUID();
        startTask(state, PaperTaskType.RESOURCE_MEET, now);
        rvGlobal("RESOURCE_EXCHANGE", "requester=" + requester.getUUID() + " supplier=" + supplier.getUUID()
                + " material=" + need.material() + " amount=" + need.amount());
        return true;
    }

    private PaperExchangeNeed findExchangeNeed(Villager villager, PaperAssignment assignment) {
        Container own = residentWithdrawalStorage(villager, assignment);
        List<PaperExchangeNeed> candidates = new ArrayList<>();

        if (profession(villager, VillagerProfession.SHEPHERD)) {
            candidates.add(new PaperExchangeNeed(Items.SHEARS, 1));
        }
        if (profession(villager, VillagerProfession.FISHERMAN)) {
            candidates.add(new PaperExchangeNeed(Items.FISHING_ROD, 1));
        }
        if (profession(villager, VillagerProfession.ARMORER)
                || profession(villager, VillagerProfession.TOOLSMITH)
                || profession(villager, VillagerProfession.WEAPONSMITH)) {
            candidates.add(new PaperExchangeNeed(Items.IRON_INGOT, 3));
            candidates.add(new PaperExchangeNeed(Items.COAL, 1));
            candidates.add(new PaperExchangeNeed(Items.RAW_IRON, 3));
            // Sticks are asked for by toolsmiths and weaponsmiths but not armorers.
            if (!profession(villager, VillagerProfession.ARMORER)) {
                candidates.add(new PaperExchangeNeed(Items.STICK, 2));
            }
        }
        if (profession(villager, VillagerProfession.FLETCHER)) {
            candidates.add(new PaperExchangeNeed(Items.FLINT, 1));
            candidates.add(new PaperExchangeNeed(Items.FEATHER, 1));
            candidates.add(new PaperExchangeNeed(Items.STICK, 3));
            candidates.add(new PaperExchangeNeed(Items.STRING, 2));
        }
        if (profession(villager, VillagerProfession.LEATHERWORKER)) {
            candidates.add(new PaperExchangeNeed(Items.LEATHER, 4));
        }
        if (profession(villager, VillagerProfession.LIBRARIAN)) {
            candidates.add(new PaperExchangeNeed(Items.PAPER, 3));
            candidates.add(new PaperExchangeNeed(Items.LEATHER, 1));
        }
        if (profession(villager, VillagerProfession.CARTOGRAPHER)) {
            candidates.add(new PaperExchangeNeed(Items.PAPER, 8));
            // 나침반이 없으면 나침반 재료도 수요에 포함한다.
            int compassCount = countItem(villager.getInventory(), Items.COMPASS)
                    + (own == null ? 0 : countItem(own, Items.COMPASS));
            // Compass materials are requested only while no compass is held or stored.
            if (compassCount <= 0) {
                candidates.add(new PaperExchangeNeed(Items.IRON_INGOT, 4));
                candidates.add(new PaperExchangeNeed(Items.REDSTONE, 1));
            }
        }
        if (profession(villager, VillagerProfession.MASON)) {
            candidates.add(new PaperExchangeNeed(Items.STONE, 4));
            candidates.add(new PaperExchangeNeed(Items.BRICK, 4));
        }
        if (profession(villager, VillagerProfession.CLERIC)) {
            candidates.add(new PaperExchangeNeed(Items.SPIDER_EYE, 1));
            candidates.add(new PaperExchangeNeed(Items.SUGAR, 1));
            candidates.add(new PaperExchangeNeed(Items.BROWN_MUSHROOM, 1));
        }
        if (profession(villager, VillagerProfession.BUTCHER)) {
            candidates.add(new PaperExchangeNeed(Items.COAL, 1));
            candidates.add(new PaperExchangeNeed(Items.BEEF, 1));
            candidates.add(new PaperExchangeNeed(Items.PORKCHOP, 1));
            candidates.add(new PaperExchangeNeed(Items.COD, 1));
        }

        // Candidate order is the priority: the first material short of its amount wins. The
        // request is only the shortfall, counting inventory plus own storage; paper needing 8 with
        // 5 held asks for 3.
        for (PaperExchangeNeed candidate : candidates) {
            int have = countItem(villager.getInventory(), candidate.material())
                    + (own == null ? 0 : countItem(own, candidate.material()));
            if (have < candidate.amount()) {
                return new PaperExchangeNeed(candidate.material(),
                        Math.max(1, candidate.amount() - have));
            }
        }
        return null;
    }

    private Villager findSupplier(Villager requester, PaperAssignment requesterAssignment, Item material, int amount,
            long now) {
        // Profession-private materials are never sourced from other villagers.
        if (requester == null || isProfessionPrivateMaterial(requester, material)) {
            return null;
        }
        ServerLevel level = (ServerLevel) requester.level();
        String villageId = requesterAssignment.villageId();
        Villager best = null;
        double bestScore = Double.MAX_VALUE;
        for (Villager candidate : level.getEntities(EntityTypes.VILLAGER,
                v -> v.isAlive() && !v.isBaby())) {
            if (candidate.getUUID().equals(requester.getUUID())) {
                continue;
            }
            // Both villagers need the same recorded village id. A requester with no village id
            // never gets a supplier.
            if (villageId == null || !villageId.equals(villagerVillageIds.get(candidate.getUUID()))) {
                continue;
            }
            PaperResourceReservation reservation = resourceReservations.get(resourceKey(candidate.getUUID(), material));
            // A live reservation by another requester blocks this candidate. The requester's own
            // reservation does not, so a retry can pick the same supplier.
            if (reservation != null && reservation.expiresAt > now && !reservation.requester.equals(requester.getUUID())) {
                continue;
            }
            PaperRuntimeState candidateState = runtime.computeIfAbsent(candidate.getUUID(),
                    ignored -> new PaperRuntimeState());
            if (candidateState.task != PaperTaskType.IDLE) {
                continue;
            }
            int reserve = supplierReserve(candidate, material);
            int carried = countItem(candidate.getInventory(), material);
            PaperAssignment candidateAssignment = resolveAssignment(candidate, level, now);
            Container storage = residentWithdrawalStorage(candidate, candidateAssignment);
            int stored = storage == null ? 0 : countItem(storage, material);
            // Carried plus stored stock after the candidate's own reserve must cover the whole
            // amount, or the candidate is skipped.
            if (Math.max(0, carried + stored - reserve) < amount) {
                continue;
            }
            // 신체 재고를 우선하되 거래 가능한 후보라면 거리가 가까운 보급품 보유 주민을 선택한다.
            boolean storageFetch = Math.max(0, carried - reserve) < amount;
            // A candidate who must fetch from storage gets a 1,000,000 penalty on squared
            // distance. A carrier therefore wins unless it is more than 1,000,000 squared blocks
            // farther, which is 1000 blocks when the other is adjacent.
            double score = requester.distanceToSqr(candidate) + (storageFetch ? 1_000_000.0D : 0.0D);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Base reserve is 1 for shears or rods only for their own profession and 0 otherwise, 2 iron
     * ingots for smiths, and 1 for everything else. Personality adds a retention bonus, plus 1
     * more for stock materials when profession focus is 70 or higher. For example, 2 + 1 + 1 = 4.
     */
    private int supplierReserve(Villager villager, Item material) {
        int base;
        if (material == Items.SHEARS) {
            base = profession(villager, VillagerProfession.SHEPHERD) ? 1 : 0;
        } else if (material == Items.FISHING_ROD) {
            base = profession(villager, VillagerProfession.FISHERMAN) ? 1 : 0;
        } else if (material == Items.IRON_INGOT
                && (profession(villager, VillagerProfession.ARMORER)
                        || profession(villager, VillagerProfession.TOOLSMITH)
                        || profession(villager, VillagerProfession.WEAPONSMITH))) {
            base = 2;
        } else {
            base = 1;
        }
        if (villager == null || material == null) {
            return base;
        }
        // 성격에 따라 전담 직업 품목을 얼마나 남겨 둘지 개인차를 둔다.
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        int retention = profile.storageRetentionBonus();
        if (profile.professionFocus() >= 70 && isProfessionStockMaterial(villager, material)) {
            retention += 1;
        }
        return base + retention;
    }

    /**
     * A material counts as profession stock if an active stock rule lists it for the villager's
     * profession or the profession's craft plans output it. A villager with no registered
     * profession key has none.
     */
    private boolean isProfessionStockMaterial(Villager villager, Item material) {
        if (villager == null || material == null) {
            return false;
        }
        Optional<ResourceKey<VillagerProfession>> profession = villager.getVillagerData().profession().unwrapKey();
        if (profession.isEmpty()) {
            return false;
        }
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            if (rule.material == material && rule.professions.contains(profession.get())) {
                return true;
            }
        }
        for (PaperCraftPlan plan : craftPlansFor(villager.getVillagerData().profession())) {
            if (plan.output() == material) {
                return true;
            }
        }
        return false;
    }

    private void continueResourceMeet(Villager requester, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        Villager supplier = findVillagerById((ServerLevel) requester.level(), state.exchangePartner);
        if (supplier == null || !supplier.isAlive()) {
            abortResourceExchange(requester, state, now, "supplier-unavailable");
            return;
        }
        renewResourceReservation(requester, state, now);
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.exchangeAmount);
        int reserve = material == null ? 0 : supplierReserve(supplier, material);
        int carriedAvailable = material == null ? 0 : Math.max(0,
                countItem(supplier.getInventory(), material) - reserve);
        PaperRuntimeState supplierState = runtime.get(supplier.getUUID());
        // While the supplier is still fetching or walking over and lacks enough carried stock, the
        // requester rechecks in 500 instead of walking.
        if (carriedAvailable < wanted && supplierState != null
                && (supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_FETCH
                        || supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_WAIT)) {
            // 공급자가 아직 충분히 지니지 않았으면 요청자는 잠시 기다린다.
            state.nextActionAt = now + 500L;
            return;
        }
        faceExchangePartners(requester, supplier);
        if (requester.distanceToSqr(supplier) > RESOURCE_EXCHANGE_RANGE_SQ) {
            requestMoveToEntity(requester, supplier, state, now, "resource-meet-" + state.taskMaterial, 750L);
            return;
        }
        requester.getNavigation().stop();
        supplier.getNavigation().stop();
        // Both navigations are stopped first so neither drifts out of range before the handoff
        // step.
        transitionTask(state, PaperTaskType.RESOURCE_HANDOFF, now, 750L);
    }

    private void continueResourceHandoff(Villager requester, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        renewResourceReservation(requester, state, now);
        Villager supplier = findVillagerById((ServerLevel) requester.level(), state.exchangePartner);
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.exchangeAmount);
        if (supplier == null || material == null) {
            abortResourceExchange(requester, state, now, "handoff-invalid");
            return;
        }
        faceExchangePartners(requester, supplier);
        // If they drifted apart, the exchange falls back to the meet step rather than aborting.
        if (requester.distanceToSqr(supplier) > RESOURCE_EXCHANGE_RANGE_SQ) {
            transitionTask(state, PaperTaskType.RESOURCE_MEET, now, 250L);
            return;
        }
        requester.getNavigation().stop();
        supplier.getNavigation().stop();
        rvGlobal("RESOURCE_FACE_TO_FACE", "requester=" + requester.getUUID() + " supplier=" + supplier.getUUID()
                + " distance=" + Math.sqrt(requester.distanceToSqr(supplier)) + " material=" + material);
        // Give is recomputed at handoff because the supplier's carried stock may have changed
        // since the meet. The reserve is never handed over.
        int give = Math.min(wanted,
                Math.max(0, countItem(supplier.getInventory(), material) - supplierReserve(supplier, material)));
        if (give <= 0) {
            abortResourceExchange(requester, state, now, "supplier-carried-stock-changed");
            return;
        }
        // Fit is checked before anything is removed, so a full inventory aborts without moving
        // items.
        if (!canFitStacks(requester.getInventory(), List.of(new ItemStack(material, give)))) {
            abortResourceExchange(requester, state, now, "requester-inventory-full");
            return;
        }
        int removed = removeItem(supplier.getInventory(), material, give);
        if (removed <= 0) {
            abortResourceExchange(requester, state, now, "handoff-remove-failed");
            return;
        }
        // Anything the requester could not take goes back to the supplier.
        int left = addStack(requester.getInventory(), new ItemStack(material, removed));
        if (left > 0) {
            addStack(supplier.getInventory(), new ItemStack(material, left));
        }
        // The reservation is dropped and the supplier's linked task ended only after the items
        // have moved.
        resourceReservations.remove(resourceKey(supplier.getUUID(), material));
        finishLinkedSupplierTask(requester.getUUID(), supplier, now);
        state.exchangePartner = null;
        state.exchangeAmount = 0;
        state.taskMaterial = null;
        finishTask(requester, state, now, false, ACTION_COOLDOWN_MS);
    }

    /**
     * Fetches from storage just enough that carried stock after reserve covers the request. For
     * example, wanted 3, reserve 2 and carried 1 means 4 are pulled.
     */
    private void continueResourceSupplierFetch(Villager supplier, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        UUID requesterId = state.supplyRequester;
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.supplyAmount);
        if (requesterId == null || material == null) {
            finishTask(supplier, state, now, true, FAILED_TASK_COOLDOWN_MS);
            return;
        }
        Container storage = residentWithdrawalStorage(supplier, assignment);
        if (storage == null) {
            finishTask(supplier, state, now, true, FAILED_TASK_COOLDOWN_MS);
            return;
        }
        int reserve = supplierReserve(supplier, material);
        int carriedCount = countItem(supplier.getInventory(), material);
        int needed = Math.max(0, wanted + reserve - carriedCount);
        if (needed <= 0) {
            transitionTask(state, PaperTaskType.RESOURCE_SUPPLIER_WAIT, now, 250L);
            return;
        }
        // Returns while the supplier is still walking to storage; the transfer happens on a later
        // step.
        if (!moveToStorageIfNeeded(supplier, assignment, state, now, "supplier-fetch-" + material)) {
            return;
        }
        transferItem(storage, supplier.getInventory(), material, needed);
        endStorageInteraction(state);
        // If storage held too little, the task ends the same way as when no storage exists.
        if (Math.max(0, countItem(supplier.getInventory(), material) - reserve) < wanted) {
            finishTask(supplier, state, now, true, FAILED_TASK_COOLDOWN_MS);
            return;
        }
        transitionTask(state, PaperTaskType.RESOURCE_SUPPLIER_WAIT, now, 250L);
    }

    /**
     * The supplier keeps walking toward the requester and then holds position, rechecking every
     * 250. The requester's handoff ends this task.
     */
    private void continueResourceSupplierWait(Villager supplier, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        Villager requester = findVillagerById((ServerLevel) supplier.level(), state.supplyRequester);
        if (requester == null || !requester.isAlive()) {
            finishTask(supplier, state, now, false, ACTION_COOLDOWN_MS);
            return;
        }
        faceExchangePartners(supplier, requester);
        if (supplier.distanceToSqr(requester) > RESOURCE_EXCHANGE_RANGE_SQ) {
            requestMoveToEntity(supplier, requester, state, now, "supplier-meet-" + state.taskMaterial, 750L);
            return;
        }
        supplier.getNavigation().stop();
        state.nextActionAt = now + 250L;
    }

    /**
     * Ends the supplier's task only while it is still a supplier task linked to this requester. A
     * supplier already serving someone else is left alone.
     */
    private void finishLinkedSupplierTask(UUID requesterId, Villager supplier, long now) {
        if (requesterId == null || supplier == null) {
            return;
        }
        PaperRuntimeState supplierState = runtime.get(supplier.getUUID());
        if (supplierState == null || !requesterId.equals(supplierState.supplyRequester)) {
            return;
        }
        if (supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_FETCH
                || supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_WAIT) {
            finishTask(supplier, supplierState, now, false, ACTION_COOLDOWN_MS);
        }
    }

    /**
     * Releases the reservation and the supplier before clearing the requester's exchange fields,
     * because both lookups read those fields.
     */
    private void abortResourceExchange(Villager requester, PaperRuntimeState state, long now, String reason) {
        UUID supplierId = state.exchangePartner;
        if (supplierId != null && state.taskMaterial != null) {
            resourceReservations.remove(resourceKey(supplierId, state.taskMaterial));
        }
        Villager supplier = findVillagerById((ServerLevel) requester.level(), supplierId);
        if (supplier != null) {
            finishLinkedSupplierTask(requester.getUUID(), supplier, now);
        }
        state.exchangePartner = null;
        state.exchangeAmount = 0;
        abortTask(requester, state, now, true, "exchange-" + reason);
    }

    private Villager findVillagerById(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof Villager villager ? villager : null;
    }

    /**
     * Keyed by supplier and item text, so each supplier holds at most one reservation per
     * material.
     */
    private static String resourceKey(UUID supplier, Item material) {
        return supplier + "|" + material;
    }

    /**
     * Renews only a reservation still owned by this requester; one taken over after expiry is not
     * extended.
     */
    private void renewResourceReservation(Villager requester, PaperRuntimeState state, long now) {
        if (state.exchangePartner == null || state.taskMaterial == null) {
            return;
        }
        PaperResourceReservation reservation = resourceReservations.get(
                resourceKey(state.exchangePartner, state.taskMaterial));
        if (reservation != null && reservation.requester.equals(requester.getUUID())) {
            reservation.expiresAt = now + RESOURCE_RESERVATION_MS;
        }
    }

    /**
     * Reservations expire when expiresAt is at or before now.
     */
    private void cleanResourceReservations(long now) {
        resourceReservations.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private List<PaperCraftPlan> craftPlansFor(Holder<VillagerProfession> profession) {
        if (profession.is(VillagerProfession.WEAPONSMITH)) {
            return WEAPONSMITH_CRAFTS;
        }
        if (profession.is(VillagerProfession.TOOLSMITH)) {
            return TOOLSMITH_CRAFTS;
        }
        if (profession.is(VillagerProfession.FLETCHER)) {
            return FLETCHER_CRAFTS;
        }
        if (profession.is(VillagerProfession.LEATHERWORKER)) {
            return LEATHERWORKER_CRAFTS;
        }
        if (profession.is(VillagerProfession.LIBRARIAN)) {
            return LIBRARIAN_CRAFTS;
        }
        if (profession.is(VillagerProfession.CARTOGRAPHER)) {
            // A fresh list is built on each call by joining map and compass plans, so callers
            // never touch the shared constants.
            List<PaperCraftPlan> plans = new ArrayList<>(CARTOGRAPHER_CRAFTS);
            plans.addAll(CARTOGRAPHER_NATURAL_EXTENSION_CRAFTS);
            return plans;
        }
        if (profession.is(VillagerProfession.MASON)) {
            return MASON_CRAFTS;
        }
        if (profession.is(VillagerProfession.CLERIC)) {
            return CLERIC_CRAFTS;
        }
        // Professions without plans get an empty list.
        return List.of();
    }

    /**
     * The search order is plan outputs, then cooked goods, then wool. Returns null when the
     * villager carries none of them.
     */
    private Item findCarriedOutput(Villager villager, Holder<VillagerProfession> profession) {
        List<PaperCraftPlan> plans = new ArrayList<>(craftPlansFor(profession));
        if (profession.is(VillagerProfession.ARMORER)) {
            plans.addAll(ARMORER_CRAFTS);
        }
        if (profession.is(VillagerProfession.FISHERMAN)) {
            plans.addAll(FISHERMAN_CRAFTS);
        }
        if (profession.is(VillagerProfession.SHEPHERD)) {
            plans.addAll(SHEPHERD_CRAFTS);
        }
        for (PaperCraftPlan plan : plans) {
            // A fisherman's fishing rod and a shepherd's shears are never returned as output.
            if ((profession.is(VillagerProfession.FISHERMAN) && plan.output() == Items.FISHING_ROD)
                    || (profession.is(VillagerProfession.SHEPHERD) && plan.output() == Items.SHEARS)) {
                continue;
            }
            // Outputs marked as private material for this villager are not offered.
            if (!isProfessionPrivateMaterial(villager, plan.output()) && hasItem(villager.getInventory(), plan.output())) {
                return plan.output();
            }
        }
        // Set.of has no fixed iteration order, so when several cooked items are carried, which one
        // is returned is not fixed.
        for (Item cooked : COOKED_PUBLIC_GOODS) {
            if (hasItem(villager.getInventory(), cooked)) {
                return cooked;
            }
        }
        for (Item wool : WOOLS) {
            if (hasItem(villager.getInventory(), wool)) {
                return wool;
            }
        }
        return null;
    }

    private PaperCraftPlan selectCraftPlan(Container villagerInv, Container storage, List<PaperCraftPlan> plans,
            int cursor, PaperAssignment assignment) {
        if (plans.isEmpty()) {
            return null;
        }
        for (int i = 0; i < plans.size(); i++) {
            // The cursor sets the first plan to try, and floorMod keeps a negative cursor in
            // range. With cursor 5 and 3 plans the order is index 2, 0, 1.
            PaperCraftPlan plan = plans.get(Math.floorMod(cursor + i, plans.size()));
            if (hasIngredientsCombined(villagerInv, storage, plan)
                    && villageNeeds(assignment, plan.output(), plan.outputAmount())) {
                return plan;
            }
        }
        return null;
    }

    private boolean hasIngredientsCombined(Container first, Container second, PaperCraftPlan plan) {
        if (first == null) {
            return false;
        }
        for (PaperIngredient ingredient : plan.ingredients()) {
            int total = 0;
            for (Item item : ingredient.materials()) {
                total += countItem(first, item);
                // Passing the same container twice must not double its count.
                if (second != null && second != first) {
                    total += countItem(second, item);
                }
            }
            if (total < ingredient.amount()) {
                return false;
            }
        }
        return true;
    }

    private boolean fetchCraftInputs(Container storage, SimpleContainer villagerInv, PaperCraftPlan plan,
            PaperRuntimeState state) {
        List<ItemStack> selected = selectExactIngredientsCombined(villagerInv, storage, plan);
        if (selected == null || selected.isEmpty()) {
            return false;
        }
        List<ItemStack> missing = new ArrayList<>();
        Map<Item, Integer> availableCarried = new HashMap<>();
        for (ItemStack selectedStack : selected) {
            // Carried counts are read once per item and then used up, so an item picked for two
            // ingredients is not counted twice. With 4 iron carried and two picks of 3, the first
            // uses 3 and the second uses 1, so 2 are missing.
            int carried = availableCarried.computeIfAbsent(selectedStack.getItem(), item -> countItem(villagerInv, item));
            int useCarried = Math.min(carried, selectedStack.getCount());
            availableCarried.put(selectedStack.getItem(), carried - useCarried);
            int need = selectedStack.getCount() - useCarried;
            if (need > 0) {
                missing.add(selectedStack.copyWithCount(need));
            }
        }
        // The fit check runs before anything leaves storage, so a full villager inventory leaves
        // both containers untouched.
        if (!canFitStacks(villagerInv, missing)) {
            return false;
        }
        List<ItemStack> moved = new ArrayList<>();
        for (ItemStack stack : missing) {
            // Each missing stack must come out of storage in full. Otherwise the part taken and
            // the stacks already moved are put back and the fetch fails.
            int removed = removeItem(storage, stack.getItem(), stack.getCount());
            if (removed != stack.getCount()) {
                addStack(storage, stack.copyWithCount(removed));
                rollbackMoved(villagerInv, storage, moved);
                return false;
            }
            int left = addStack(villagerInv, stack.copy());
            // The villager took only part of the stack, so that part is taken back and the whole
            // stack goes back to storage. Then the earlier moves are undone.
            if (left > 0) {
                if (left < stack.getCount()) {
                    removeItem(villagerInv, stack.getItem(), stack.getCount() - left);
                }
                addStack(storage, stack.copy());
                rollbackMoved(villagerInv, storage, moved);
                return false;
            }
            moved.add(stack.copy());
        }
        // State changes only after every move has worked. craftInputs gets the whole selection,
        // carried and fetched, but borrowedCargo gets only what came from storage.
        state.craftInputs.clear();
        for (ItemStack stack : selected) {
            state.craftInputs.add(stack.copy());
        }
        state.borrowedCargo.clear();
        for (ItemStack stack : moved) {
            trackBorrowedCargo(state, stack);
        }
        return true;
    }

    private void rollbackMoved(Container villagerInv, Container storage, List<ItemStack> moved) {
        for (ItemStack stack : moved) {
            removeItem(villagerInv, stack.getItem(), stack.getCount());
            addStack(storage, stack.copy());
        }
    }

    /**
     * Materials are taken greedily in listed order, counting both containers together. For an
     * amount of 3 with 2 of A and 5 of B, the result is A×2 and B×1. Any ingredient that stays
     * short makes the result null.
     */
    private List<ItemStack> selectExactIngredientsCombined(Container first, Container second, PaperCraftPlan plan) {
        if (first == null) {
            return null;
        }
        List<ItemStack> selected = new ArrayList<>();
        for (PaperIngredient ingredient : plan.ingredients()) {
            int remaining = ingredient.amount();
            for (Item material : ingredient.materials()) {
                int count = countItem(first, material);
                if (second != null && second != first) {
                    count += countItem(second, material);
                }
                if (count <= 0) {
                    continue;
                }
                int take = Math.min(remaining, count);
                if (take > 0) {
                    selected.add(new ItemStack(material, take));
                    remaining -= take;
                }
                if (remaining == 0) {
                    break;
                }
            }
            if (remaining > 0) {
                return null;
            }
        }
        return selected;
    }

    private boolean hasExactStacks(Container inventory, List<ItemStack> stacks) {
        // Counts are merged per item, so duplicate stacks of one item add up before the check.
        Map<Item, Integer> need = new HashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (countItem(inventory, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is checked first. Each item is removed up to its merged total, or as much as there
     * is.
     */
    private void removeExactStacks(Container inventory, List<ItemStack> stacks) {
        Map<Item, Integer> need = new HashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            removeItem(inventory, entry.getKey(), entry.getValue());
        }
    }

    private boolean canFitStacks(Container inventory, List<ItemStack> stacks) {
        // This works on copies of every slot, so the real inventory never changes. Matching stacks
        // are topped up first, then empty slots are filled, each up to its stack limit.
        List<ItemStack> simulated = new ArrayList<>(inventory.getContainerSize());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            simulated.add(inventory.getItem(i).copy());
        }
        for (ItemStack incoming : stacks) {
            int left = incoming.getCount();
            for (int i = 0; i < simulated.size() && left > 0; i++) {
                ItemStack current = simulated.get(i);
                if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, incoming)) {
                    int room = Math.max(0, inventory.getMaxStackSize(current) - current.getCount());
                    int move = Math.min(room, left);
                    if (move > 0) {
                        current.grow(move);
                        left -= move;
                    }
                }
            }
            for (int i = 0; i < simulated.size() && left > 0; i++) {
                if (simulated.get(i).isEmpty()) {
                    int move = Math.min(inventory.getMaxStackSize(incoming), left);
                    simulated.set(i, incoming.copyWithCount(move));
                    left -= move;
                }
            }
            if (left > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns how many items were accepted, and 0 for a null target or a null or empty stack.
     * Matching stacks are topped up before any empty slot is used.
     */
    private int insertStack(Container target, ItemStack incoming) {
        if (target == null || incoming == null || incoming.isEmpty()) {
            return 0;
        }
        int left = incoming.getCount();
        for (int slot = 0; slot < target.getContainerSize() && left > 0; slot++) {
            ItemStack current = target.getItem(slot);
            if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, incoming)
                    && target.canPlaceItem(slot, incoming)) {
                int room = Math.max(0, target.getMaxStackSize(current) - current.getCount());
                int move = Math.min(room, left);
                if (move > 0) {
                    current.grow(move);
                    // The grown stack is set back so the container registers the change.
                    target.setItem(slot, current);
                    left -= move;
                }
            }
        }
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            if (target.getItem(slot).isEmpty() && target.canPlaceItem(slot, incoming)) {
                empty.add(slot);
            }
        }
        // Furnace slots have fixed roles, so they are filled in order; other containers get a random free slot.
        if (!(target instanceof AbstractFurnaceBlockEntity)) {
            Collections.shuffle(empty, random);
        }
        for (int slot : empty) {
            if (left <= 0) {
                break;
            }
            int move = Math.min(target.getMaxStackSize(incoming), left);
            target.setItem(slot, incoming.copyWithCount(move));
            left -= move;
        }
        target.setChanged();
        return incoming.getCount() - left;
    }

    private boolean collectFurnaceResult(AbstractFurnaceBlockEntity furnace, Container target) {
        if (furnace == null || target == null) {
            return false;
        }
        // Slot 2 is the furnace result slot; slot 0 is input and slot 1 is fuel.
        ItemStack stack = furnace.getItem(2);
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        int left = addStack(target, stack.copy());
        if (left == 0) {
            furnace.setItem(2, ItemStack.EMPTY);
            furnace.setChanged();
            return true;
        }
        // Whatever the target could not take stays in the result slot. The return is true only if
        // at least one item moved.
        furnace.setItem(2, stack.copyWithCount(left));
        furnace.setChanged();
        return left < before;
    }

    /**
     * Returns the leftover count, unlike insertStack, which returns the accepted count.
     */
    private int addStack(Container target, ItemStack incoming) {
        return incoming.getCount() - insertStack(target, incoming);
    }

    private int countItem(Container inventory, Item material) {
        // A null inventory or item counts as 0.
        return inventory == null || material == null ? 0 : inventory.countItem(material);
    }

    private boolean hasItem(Container inventory, Item material) {
        return countItem(inventory, material) > 0;
    }

    private boolean hasAny(Container inventory, Set<Item> materials) {
        return inventory != null && inventory.hasAnyOf(materials);
    }

    private ItemStack findStack(Container inventory, Item material) {
        if (inventory == null) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == material) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Matches by item only, ignoring components. Returns the amount actually removed, which can be
     * less than asked.
     */
    private int removeItem(Container inventory, Item material, int amount) {
        if (inventory == null || material == null || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == material) {
                int take = Math.min(remaining, stack.getCount());
                inventory.removeItem(slot, take);
                remaining -= take;
            }
        }
        inventory.setChanged();
        return amount - remaining;
    }

    private int transferItem(Container source, Container target, Item material, int maxAmount) {
        if (source == null || target == null || material == null || maxAmount <= 0) {
            return 0;
        }
        // Never tries to move more than the source holds.
        int wanted = Math.min(maxAmount, countItem(source, material));
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize() && moved < wanted; slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || stack.getItem() != material) {
                continue;
            }
            int amount = Math.min(wanted - moved, stack.getCount());
            ItemStack moving = stack.copyWithCount(amount);
            int accepted = insertStack(target, moving);
            // A target that takes nothing, or only part of a stack, is full, so the loop stops.
            if (accepted <= 0) {
                break;
            }
            source.removeItem(slot, accepted);
            moved += accepted;
            if (accepted < amount) {
                break;
            }
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    private boolean transferOne(Container source, Container target, Item material) {
        return transferItem(source, target, material, 1) == 1;
    }

    private boolean hasFuel(Container inventory, ServerLevel level) {
        if (inventory == null) {
            return false;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Fuel is judged by the level's fuel values, not by a fixed item list.
            if (!stack.isEmpty() && level.fuelValues().isFuel(stack)) {
                return true;
            }
        }
        return false;
    }

    private int countFarmerSurplus(Container inventory) {
        int total = 0;
        for (Item material : FARMER_STORAGE) {
            int count = countItem(inventory, material);
            // Food crops keep 12 in the villager's hands and seeds keep none. With 20 carrots and
            // 5 wheat seeds the surplus is 8 + 5 = 13.
            int reserve = isVillagerFood(material) ? FARMER_RESERVE_EACH_FOOD : 0;
            total += Math.max(0, count - reserve);
        }
        return total;
    }

    private int transferFarmerSurplus(SimpleContainer source, Container target, PaperAssignment assignment) {
        Map<Item, Integer> remainingReserve = new HashMap<>();
        for (Item item : FARMER_STORAGE) {
            remainingReserve.put(item, isVillagerFood(item) ? FARMER_RESERVE_EACH_FOOD : 0);
        }
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || !FARMER_STORAGE.contains(stack.getItem())) {
                continue;
            }
            // The reserve is spent across slots in slot order, so it applies to the item's total
            // and not to each slot. With two slots of 10 wheat, the first keeps 10 and the second
            // keeps 2 and offers 8.
            int reserve = remainingReserve.getOrDefault(stack.getItem(), 0);
            int keep = Math.min(reserve, stack.getCount());
            remainingReserve.put(stack.getItem(), reserve - keep);
            int movable = stack.getCount() - keep;
            if (movable <= 0) {
                continue;
            }
            // The amount offered is also capped by what the village still wants of this item.
            int villageRoom = villageRemaining(assignment, stack.getItem());
            if (villageRoom <= 0) {
                continue;
            }
            movable = Math.min(movable, villageRoom);
            int accepted = insertStack(target, stack.copyWithCount(movable));
            if (accepted > 0) {
                source.removeItem(slot, accepted);
                moved += accepted;
            }
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    private static boolean isVillagerFood(Item material) {
        return material == Items.WHEAT || material == Items.CARROT || material == Items.POTATO
                || material == Items.BEETROOT;
    }

    /**
     * Bread keeps 3 and carrot, potato and beetroot keep 12. Wheat gets no reserve here, unlike in
     * isVillagerFood.
     */
    private static int breedingFoodReserve(Item material) {
        if (material == Items.BREAD) {
            return 3;
        }
        if (material == Items.CARROT || material == Items.POTATO || material == Items.BEETROOT) {
            return 12;
        }
        return 0;
    }

    private static boolean profession(Villager villager, ResourceKey<VillagerProfession> profession) {
        return villager.getVillagerData().profession().is(profession);
    }

    /**
     * Returns null for every other profession, so callers must handle a villager that has no
     * furnace inputs.
     */
    private Set<Item> furnaceInputsFor(Villager villager) {
        if (profession(villager, VillagerProfession.BUTCHER)) {
            return BUTCHER_INPUTS;
        }
        if (profession(villager, VillagerProfession.ARMORER) || profession(villager, VillagerProfession.WEAPONSMITH)
                || profession(villager, VillagerProfession.TOOLSMITH)) {
            return ARMORER_INPUTS;
        }
        return null;
    }

    /** Fetches up to 8 furnace inputs and one fuel item from storage when neither the furnace nor the villager has them. */
    private boolean fetchBatch(Container storage, SimpleContainer villagerInv, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, PaperRuntimeState state, ServerLevel level) {
        // Input is fetched only when the furnace input slot is empty and the villager carries no
        // allowed input. Fuel follows the same rule.
        boolean needInput = furnace.getItem(0).isEmpty() && !hasAny(villagerInv, inputs);
        boolean needFuel = furnace.getItem(1).isEmpty() && !hasFuel(villagerInv, level);
        boolean fetchedAnything = false;
        if (needInput) {
            // takeUpTo reads a single slot, so this can bring back fewer than 8 even when storage
            // holds more.
            ItemStack input = takeUpTo(storage, inputs, FURNACE_BATCH_SIZE, level, false);
            if (!input.isEmpty()) {
                int left = addStack(villagerInv, input.copy());
                int accepted = input.getCount() - left;
                if (accepted > 0) {
                    // Only the part the villager accepted is recorded as borrowed. The rest goes
                    // back to storage.
                    trackBorrowedCargo(state, input.copyWithCount(accepted));
                    fetchedAnything = true;
                }
                if (left > 0) {
                    addStack(storage, input.copyWithCount(left));
                }
            }
        }
        if (needFuel) {
            ItemStack fuel = takeUpTo(storage, null, 1, level, true);
            if (!fuel.isEmpty()) {
                int left = addStack(villagerInv, fuel.copy());
                int accepted = fuel.getCount() - left;
                if (accepted > 0) {
                    trackBorrowedCargo(state, fuel.copyWithCount(accepted));
                    fetchedAnything = true;
                }
                if (left > 0) {
                    addStack(storage, fuel.copyWithCount(left));
                }
            }
        }
        return fetchedAnything;
    }

    private boolean deliverToFurnace(SimpleContainer villagerInv, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, PaperRuntimeState state, ServerLevel level) {
        boolean changed = false;
        if (furnace.getItem(0).isEmpty()) {
            // The taken stack fills the empty slot whole, and it is cleared from borrowed cargo
            // because it now sits in the furnace.
            ItemStack input = takeUpTo(villagerInv, inputs, FURNACE_BATCH_SIZE, level, false);
            if (!input.isEmpty()) {
                furnace.setItem(0, input);
                consumeBorrowedCargo(state, input.getItem(), input.getCount());
                changed = true;
            }
        }
        if (furnace.getItem(1).isEmpty()) {
            ItemStack fuel = takeUpTo(villagerInv, null, 1, level, true);
            if (!fuel.isEmpty()) {
                furnace.setItem(1, fuel);
                consumeBorrowedCargo(state, fuel.getItem(), fuel.getCount());
                changed = true;
            }
        }
        if (changed) {
            furnace.setChanged();
        }
        return changed;
    }

    /**
     * Takes from the first matching slot only, so the result may be smaller than amount. When fuel
     * is true, allowed is ignored and any fuel item matches.
     */
    private ItemStack takeUpTo(Container source, Set<Item> allowed, int amount, ServerLevel level, boolean fuel) {
        if (source == null || amount <= 0) {
            return ItemStack.EMPTY;
        }
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            boolean matches = fuel
                    ? level.fuelValues().isFuel(stack)
                    : allowed != null && allowed.contains(stack.getItem());
            if (!matches) {
                continue;
            }
            int take = Math.min(amount, stack.getCount());
            ItemStack out = stack.copyWithCount(take);
            source.removeItem(slot, take);
            source.setChanged();
            return out;
        }
        return ItemStack.EMPTY;
    }

    private boolean storageHasNeededFurnaceMaterial(Container storage, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, ServerLevel level) {
        boolean needInput = furnace.getItem(0).isEmpty();
        boolean needFuel = furnace.getItem(1).isEmpty();
        // Only storage that holds something for an empty slot counts, so the result is true when
        // storage supplies at least one missing thing.
        boolean hasInput = false;
        boolean hasFuel = false;
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack stack = storage.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (needInput && inputs.contains(stack.getItem())) {
                hasInput = true;
            }
            if (needFuel && level.fuelValues().isFuel(stack)) {
                hasFuel = true;
            }
            if (hasInput && hasFuel) {
                return true;
            }
        }
        return hasInput || hasFuel;
    }

    /**
     * Smiths work only while the village needs iron ingots. A butcher works while any cooked
     * result of its inputs is needed, and inputs with no cooked result are skipped. Every other
     * profession always works.
     */
    private boolean furnaceProductionNeeded(Villager villager, PaperAssignment assignment,
            AbstractFurnaceBlockEntity furnace, Set<Item> allowedInputs) {
        if (profession(villager, VillagerProfession.ARMORER) || profession(villager, VillagerProfession.WEAPONSMITH)
                || profession(villager, VillagerProfession.TOOLSMITH)) {
            return villageNeeds(assignment, Items.IRON_INGOT, 1);
        }
        if (profession(villager, VillagerProfession.BUTCHER)) {
            for (Item input : allowedInputs) {
                Item output = cookedResult(input);
                if (output != null && villageNeeds(assignment, output, 1)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null for any input not listed, including raw iron and ores.
     */
    private static Item cookedResult(Item input) {
        if (input == Items.BEEF) {
            return Items.COOKED_BEEF;
        }
        if (input == Items.PORKCHOP) {
            return Items.COOKED_PORKCHOP;
        }
        if (input == Items.CHICKEN) {
            return Items.COOKED_CHICKEN;
        }
        if (input == Items.MUTTON) {
            return Items.COOKED_MUTTON;
        }
        if (input == Items.RABBIT) {
            return Items.COOKED_RABBIT;
        }
        if (input == Items.COD) {
            return Items.COOKED_COD;
        }
        if (input == Items.SALMON) {
            return Items.COOKED_SALMON;
        }
        if (input == Items.POTATO) {
            return Items.BAKED_POTATO;
        }
        return null;
    }

    private AbstractFurnaceBlockEntity furnaceAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        return entity instanceof AbstractFurnaceBlockEntity furnace ? furnace : null;
    }

    private BlockPos furnaceWorkLocation(Villager villager, PaperAssignment assignment, PaperRuntimeState state) {
        if (isAuxiliaryFurnaceSmith(villager.getVillagerData().profession())) {
            ServerLevel level = (ServerLevel) villager.level();
            // A cached target is reused while it is still a furnace or blast furnace; its contents
            // and reachability are not rechecked here, only during a rescan.
            if (state.furnaceTarget != null && isSmithFurnace(level, state.furnaceTarget)) {
                return state.furnaceTarget;
            }
            BlockPos found = findNearestSmithFurnace(level, assignment.job(), SMITH_FURNACE_SEARCH_RADIUS, villager.position());
            // A null result is cached as well, so the next call scans again rather than reusing a
            // stale position.
            state.furnaceTarget = found;
            return found;
        }
        return assignment.job();
    }

    private BlockPos findNearestSmithFurnace(ServerLevel level, BlockPos anchor, int radius, Vec3 from) {
        if (level == null || anchor == null) {
            return null;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Height is capped at 4. For radius 10 the scan covers 21 x 9 x 21 = 3969 cells.
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            anchor.offset(-radius, -vertical, -radius),
            anchor.offset(radius, vertical, radius)
        )) {
            if (!isSmithFurnace(level, pos)) {
                continue;
            }
            AbstractFurnaceBlockEntity furnace = furnaceAt(level, pos);
            if (furnace == null) {
                continue;
            }
            // Slot 2 is the furnace output and slot 0 the input. Furnaces holding anything other
            // than iron ingots or armorer ore are skipped so the smith never takes over another
            // job's smelting.
            ItemStack result = furnace.getItem(2);
            ItemStack smelting = furnace.getItem(0);
            if ((!result.isEmpty() && result.getItem() != Items.IRON_INGOT)
                || (!smelting.isEmpty() && !ARMORER_INPUTS.contains(smelting.getItem()))) {
                continue;
            }
            if (findStandLocation(level, pos, from) == null) {
                continue;
            }
            // Distance is measured from the job anchor, not from the villager; the villager
            // position is used only to check that the furnace can be reached.
            double distance = pos.distSqr(anchor);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    private boolean isSmithFurnace(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Block block = level.getBlockState(pos).getBlock();
        if (block != Blocks.FURNACE && block != Blocks.BLAST_FURNACE) {
            return false;
        }
        return level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity;
    }

    private boolean needsCraftingTable(Holder<VillagerProfession> profession) {
        return profession != null
            && (profession.is(VillagerProfession.WEAPONSMITH)
                || profession.is(VillagerProfession.TOOLSMITH)
                || profession.is(VillagerProfession.ARMORER)
                || profession.is(VillagerProfession.FLETCHER)
                || profession.is(VillagerProfession.LEATHERWORKER)
                || profession.is(VillagerProfession.LIBRARIAN));
    }

    private BlockPos craftWorkLocation(Villager villager, PaperAssignment assignment) {
        if (villager == null || assignment == null || assignment.job() == null) {
            return null;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (!needsCraftingTable(profession)) {
            return assignment.job();
        }
        // A crafting profession with no table within 5 blocks gets null here; there is no fallback
        // to the job block.
        return findNearbyBlock((ServerLevel) villager.level(), assignment.job(), Blocks.CRAFTING_TABLE, 5);
    }

    private void ensureSupportInfrastructure(Villager villager, ServerLevel level, BlockPos job) {
        if (villager == null || level == null || job == null) {
            return;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (needsCraftingTable(profession)) {
            String supportKey = craftingSupportKey(level, job);
            // A librarian counts only a table directly beside the lectern. A table elsewhere
            // within range does not stop a new one from being placed.
            BlockPos existing = profession.is(VillagerProfession.LIBRARIAN)
                ? findLibrarianSideCraftingTable(level, job)
                : findNearbyBlock(level, job, Blocks.CRAFTING_TABLE, 5);
            if (existing != null) {
                markCraftingSupportProvisioned(supportKey, villager, job, existing, "observed-existing");
            } else if (!craftingSupportProvisioned.contains(supportKey)) {
                BlockPos placed;
                if (profession.is(VillagerProfession.ARMORER)) {
                    placed = placeArmorerCraftingTable(level, job);
                } else if (profession.is(VillagerProfession.LIBRARIAN)) {
                    placed = placeLibrarianCraftingTable(level, job);
                } else {
                    placed = placeSupportBlock(level, job, Blocks.CRAFTING_TABLE);
                }
                if (placed != null) {
                    markCraftingSupportProvisioned(supportKey, villager, job, placed, "auto-placed");
                }
            } else if (craftingSupportMissingLogged.add(supportKey)) {
                rvGlobal(
                    "CRAFT_SUPPORT_NO_RESPAWN",
                    "villager=" + villager.getUUID()
                        + " job=" + job
                        + " reason=provisioned-table-missing"
                );
            }
        }
        if (isAuxiliaryFurnaceSmith(profession)) {
            String supportKey = furnaceSupportKey(level, job);
            // Either furnace type within 10 blocks satisfies the requirement, whatever its
            // contents.
            BlockPos existing = findNearbyEither(level, job, Blocks.FURNACE, Blocks.BLAST_FURNACE, SMITH_FURNACE_SEARCH_RADIUS);
            if (existing != null) {
                markFurnaceSupportProvisioned(supportKey, villager, job, existing, "observed-existing");
            } else if (!furnaceSupportProvisioned.contains(supportKey)) {
                BlockPos placed = placeSupportBlock(level, job, Blocks.FURNACE);
                if (placed != null) {
                    markFurnaceSupportProvisioned(supportKey, villager, job, placed, "auto-placed");
                }
            } else if (furnaceSupportMissingLogged.add(supportKey)) {
                rvGlobal(
                    "FURNACE_SUPPORT_NO_RESPAWN",
                    "villager=" + villager.getUUID()
                        + " job=" + job
                        + " reason=provisioned-furnace-missing"
                );
            }
        }
    }

    /**
     * The format is the same as the furnace key. Each key goes into its own set, so they never
     * clash.
     */
    private String craftingSupportKey(ServerLevel level, BlockPos job) {
        return level.dimension().identifier() + "|" + job.getX() + "," + job.getY() + "," + job.getZ();
    }

    private String furnaceSupportKey(ServerLevel level, BlockPos job) {
        return level.dimension().identifier() + "|" + job.getX() + "," + job.getY() + "," + job.getZ();
    }

    private void markCraftingSupportProvisioned(
        String supportKey,
        Villager villager,
        BlockPos job,
        BlockPos table,
        String action
    ) {
        // Clearing the logged flag lets a later disappearance be reported again.
        craftingSupportMissingLogged.remove(supportKey);
        // economyDirty is raised only on the first provisioning of a key, not on every later
        // observation.
        if (!craftingSupportProvisioned.add(supportKey)) {
            return;
        }
        economyDirty = true;
        rvGlobal(
            "CRAFT_SUPPORT_ONCE",
            "action=" + action
                + " villager=" + villager.getUUID()
                + " job=" + job
                + " table=" + table
        );
    }

    private void markFurnaceSupportProvisioned(
        String supportKey,
        Villager villager,
        BlockPos job,
        BlockPos furnace,
        String action
    ) {
        furnaceSupportMissingLogged.remove(supportKey);
        if (!furnaceSupportProvisioned.add(supportKey)) {
            return;
        }
        economyDirty = true;
        rvGlobal(
            "FURNACE_SUPPORT_ONCE",
            "action=" + action
                + " villager=" + villager.getUUID()
                + " job=" + job
                + " furnace=" + furnace
        );
    }

    private BlockPos findNearbyBlock(ServerLevel level, BlockPos center, Block block, int radius) {
        if (level == null || center == null || block == null) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -vertical, -radius),
            center.offset(radius, vertical, radius)
        )) {
            if (!level.getBlockState(pos).is(block)) {
                continue;
            }
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private BlockPos findNearbyEither(ServerLevel level, BlockPos center, Block first, Block second, int radius) {
        if (level == null || center == null) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -vertical, -radius),
            center.offset(radius, vertical, radius)
        )) {
            Block block = level.getBlockState(pos).getBlock();
            if (block != first && block != second) {
                continue;
            }
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private BlockPos findLibrarianSideCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockState lectern = level.getBlockState(job);
        if (!lectern.is(Blocks.LECTERN) || !lectern.hasProperty(LecternBlock.FACING)) {
            return null;
        }
        Direction facing = lectern.getValue(LecternBlock.FACING);
        // The clockwise side is tried first, so it wins when both sides hold a table.
        for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise())) {
            BlockPos candidate = job.relative(side);
            if (level.getBlockState(candidate).is(Blocks.CRAFTING_TABLE)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private BlockPos placeLibrarianCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockState lectern = level.getBlockState(job);
        if (!lectern.is(Blocks.LECTERN) || !lectern.hasProperty(LecternBlock.FACING)) {
            return null;
        }
        Direction facing = lectern.getValue(LecternBlock.FACING);
        for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise())) {
            BlockPos candidate = job.relative(side);
            if (!level.getBlockState(candidate).isAir()) {
                continue;
            }
            if (!isSafeSupportCell(level, candidate)) {
                continue;
            }
            // The new table must be reachable, and the lectern must keep at least one stand spot
            // other than the table cell.
            if (findStandLocation(level, candidate, center(job)) == null) {
                continue;
            }
            // Without this check the new table could block the last stand spot that gives access
            // to the lectern.
            if (!hasStandLocationExcluding(level, job, candidate)) {
                continue;
            }
            level.setBlockAndUpdate(candidate, Blocks.CRAFTING_TABLE.defaultBlockState());
            rvGlobal(
                "LIBRARIAN_CRAFT_SUPPORT_SIDE",
                "job=" + job
                    + " facing=" + facing
                    + " side=" + side
                    + " table=" + candidate
            );
            return candidate.immutable();
        }
        return null;
    }

    private BlockPos placeArmorerCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockPos best = null;
        int bestScore = Integer.MIN_VALUE;
        int radius = SAFE_PLACEMENT_RADIUS;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The job block's own cell is skipped.
                if (x == 0 && z == 0) {
                    continue;
                }
                int horizontalDistance = Math.max(Math.abs(x), Math.abs(z));
                if (horizontalDistance > radius) {
                    continue;
                }
                // The four cells directly beside the job block are skipped, so the table lands on
                // a diagonal or further out.
                if (Math.abs(x) + Math.abs(z) == 1) {
                    continue;
                }
                BlockPos candidate = job.offset(x, 0, z);
                if (!level.getBlockState(candidate).isAir()) {
                    continue;
                }
                if (!isSafeSupportCell(level, candidate)) {
                    continue;
                }
                if (findStandLocation(level, candidate, center(job)) == null) {
                    continue;
                }
                if (!hasStandLocationExcluding(level, job, candidate)) {
                    continue;
                }
                int solidSides = 0;
                if (!isPaperPassable(level, candidate.east())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.west())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.north())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.south())) {
                    solidSides++;
                }
                // Prefer cells backed by more solid neighbours, then the closer ones.
                int distanceSq = x * x + z * z;
                // A solid side is worth 100 and the largest distanceSq inside radius 4 is 32, so
                // more solid neighbours always win. Example: (2,1) with two solid sides scores 200
                // - 5 = 195, while (1,1) with one scores 100 - 2 = 98. On a tie the first cell in
                // x-then-z order is kept.
                int score = solidSides * 100 - distanceSq;
                if (best == null || score > bestScore) {
                    best = candidate.immutable();
                    bestScore = score;
                }
            }
        }
        if (best != null) {
            level.setBlockAndUpdate(best, Blocks.CRAFTING_TABLE.defaultBlockState());
            return best;
        }
        // If no diagonal or farther cell qualifies, the generic ring placement is used, which may
        // also use cells directly beside the job.
        return placeSupportBlock(level, job, Blocks.CRAFTING_TABLE);
    }

    private boolean hasStandLocationExcluding(ServerLevel level, BlockPos target, BlockPos excluded) {
        for (BlockPos candidate : adjacentStandPositions(target)) {
            if (candidate.equals(excluded)) {
                continue;
            }
            if (isSafeStand(level, candidate)) {
                return true;
            }
        }
        return false;
    }

    private BlockPos placeSupportBlock(ServerLevel level, BlockPos job, Block material) {
        if (level == null || job == null || material == null) {
            return null;
        }
        int radius = SAFE_PLACEMENT_RADIUS;
        List<BlockPos> candidates = new ArrayList<>();
        // Candidates are ordered ring by ring. At each distance r the four axis cells come first,
        // then the four diagonals, for up to 32 candidates.
        for (int r = 1; r <= radius; r++) {
            candidates.add(job.offset(r, 0, 0));
            candidates.add(job.offset(-r, 0, 0));
            candidates.add(job.offset(0, 0, r));
            candidates.add(job.offset(0, 0, -r));
            candidates.add(job.offset(r, 0, r));
            candidates.add(job.offset(r, 0, -r));
            candidates.add(job.offset(-r, 0, r));
            candidates.add(job.offset(-r, 0, -r));
        }
        for (BlockPos candidate : candidates) {
            if (level.getBlockState(candidate).isAir() && isSafeSupportCell(level, candidate)) {
                // The block is placed before the reachability check and reverted if that check
                // fails, so a failed candidate leaves air behind.
                level.setBlockAndUpdate(candidate, supportPlacementState(level, job, candidate, material));
                // Undo the placement when the new block cannot be reached.
                if (findStandLocation(level, candidate, center(job)) == null) {
                    level.setBlockAndUpdate(candidate, Blocks.AIR.defaultBlockState());
                    continue;
                }
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * A furnace copies the horizontal facing of the job block when it has one. Otherwise, for a
     * smithing table job, it faces the most open side. Every other material keeps its default
     * state.
     */
    private BlockState supportPlacementState(ServerLevel level, BlockPos source, BlockPos placement, Block material) {
        BlockState placed = material.defaultBlockState();
        if (level == null || source == null || placement == null) {
            return placed;
        }
        if (material != Blocks.FURNACE && material != Blocks.BLAST_FURNACE) {
            return placed;
        }
        if (!placed.hasProperty(AbstractFurnaceBlock.FACING)) {
            return placed;
        }
        BlockState sourceState = level.getBlockState(source);
        if (sourceState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = sourceState.getValue(HorizontalDirectionalBlock.FACING);
            if (facing != Direction.UP && facing != Direction.DOWN) {
                return placed.setValue(AbstractFurnaceBlock.FACING, facing);
            }
        }
        if (sourceState.is(Blocks.SMITHING_TABLE)) {
            Direction openFront = chooseOpenFurnaceFacing(level, placement, source);
            if (openFront != null) {
                return placed.setValue(AbstractFurnaceBlock.FACING, openFront);
            }
        }
        return placed;
    }

    private Direction chooseOpenFurnaceFacing(ServerLevel level, BlockPos furnacePos, BlockPos source) {
        if (level == null || furnacePos == null) {
            return null;
        }
        Direction best = null;
        int bestScore = Integer.MIN_VALUE;
        // Scoring works as follows. A standable front cell gives 100, a standable cell two ahead
        // adds 40, and each standable side cell adds 12, for a maximum of 164. Ties keep the
        // earlier direction in N, E, S, W order.
        for (Direction direction : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            BlockPos front = furnacePos.relative(direction);
            // This avoids pointing the furnace front straight at the job block.
            if (source != null && front.equals(source)) {
                continue;
            }
            if (!isSafeStand(level, front)) {
                continue;
            }
            int score = 100;
            if (isSafeStand(level, front.relative(direction))) {
                score += 40;
            }
            if (isSafeStand(level, front.relative(direction.getClockWise()))) {
                score += 12;
            }
            if (isSafeStand(level, front.relative(direction.getCounterClockWise()))) {
                score += 12;
            }
            if (best == null || score > bestScore) {
                best = direction;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * A support cell must be empty, have passable headroom, and rest on a non-passable block.
     */
    private boolean isSafeSupportCell(ServerLevel level, BlockPos candidate) {
        return level.getBlockState(candidate).isAir()
            && isPaperPassable(level, candidate.above())
            && !isPaperPassable(level, candidate.below());
    }

    /**
     * Lookup order is fisherman barrel at the job if it has room, then storage within 8 of the
     * job, then storage within 12 of home, then generated home storage, then communal storage, and
     * finally NONE.
     */
    private PaperStorageResolution resolvePersonalStorage(Villager villager, ServerLevel level, BlockPos job, BlockPos home) {
        if (villager == null || level == null || (job == null && home == null)) {
            return new PaperStorageResolution(null, PaperStorageSource.NONE);
        }
        if (job != null && profession(villager, VillagerProfession.FISHERMAN)
            && level.getBlockState(job).is(Blocks.BARREL)) {
            Container barrelContainer = containerAt(level, job);
            if (storageHasAnyRoom(barrelContainer)) {
                rememberVillageStorage(villager, job);
                return new PaperStorageResolution(job, PaperStorageSource.FISHERMAN_BARREL);
            }
        }
        if (job != null) {
            BlockPos worksite = findNearestPreferredStorage(villager, job, WORKSITE_STORAGE_SEARCH_RADIUS, false);
            if (worksite != null) {
                // Only village-owned storage is remembered. Private worksite storage is returned
                // without being recorded.
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, worksite)) {
                    rememberVillageStorage(villager, worksite);
                }
                return new PaperStorageResolution(worksite, PaperStorageSource.WORKSITE);
            }
        }
        if (home != null) {
            BlockPos homeStorage = findNearestPreferredStorage(villager, home, 12, false);
            if (homeStorage != null) {
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, homeStorage)) {
                    rememberVillageStorage(villager, homeStorage);
                }
                return new PaperStorageResolution(homeStorage, PaperStorageSource.HOME_FALLBACK);
            }
            // Generated storage is tried only after no existing storage is found near home.
            BlockPos generated = ensureHomeLifestyleStorage(villager, level, job, home);
            if (generated != null) {
                return new PaperStorageResolution(generated, PaperStorageSource.HOME_FALLBACK);
            }
        }
        // Communal storage is searched around home first and falls back to the job when there is
        // no home.
        BlockPos anchor = home != null ? home : job;
        BlockPos communal = findCommunalVillageStorage(villager, anchor);
        if (communal != null) {
            return new PaperStorageResolution(communal, PaperStorageSource.VILLAGE_FALLBACK);
        }
        return new PaperStorageResolution(null, PaperStorageSource.NONE);
    }

    /**
     * The current work storage is kept while it has room. Otherwise storage is resolved again from
     * the assignment or, without one, from the villager's job and home memories.
     */
    private PaperStorageResolution resolveWritableStorage(Villager villager, PaperAssignment assignment) {
        if (villager == null || !(villager.level() instanceof ServerLevel level)) {
            return new PaperStorageResolution(null, PaperStorageSource.NONE);
        }
        BlockPos current = assignment == null ? null : assignment.workStorage();
        Container currentStorage = containerAt(level, current);
        if (current != null && currentStorage != null && storageHasAnyRoom(currentStorage)) {
            // The original source is kept, so storage found as a fallback keeps its fallback
            // label.
            return new PaperStorageResolution(current, assignment.storageSource());
        }
        BlockPos job = assignment == null
            ? memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension())
            : assignment.job();
        BlockPos home = assignment == null
            ? memoryPos(villager, MemoryModuleType.HOME, level.dimension())
            : assignment.home();
        return resolvePersonalStorage(villager, level, job, home);
    }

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
                BlockPos existingWork = findNearestWritableStorageNoPath(level, job, WORKSITE_STORAGE_SEARCH_RADIUS, false);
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
            candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(anchor)));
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
            candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(anchor)));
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
            List<BlockPos> discovered = findStorageCandidates(level, anchor, LIFESTYLE_COMMUNAL_STORAGE_RADIUS, this::isStorage);
            discovered.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(anchor)));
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
            while (known.size() > MAX_KNOWN_STORAGES_PER_VILLAGE) {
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
            String supportKey = lifestyleStorageKey(level, home);
            // A home gets at most one generated chest; it is never respawned once provisioned.
            if (lifestyleStorageProvisioned.contains(supportKey)) {
                if (lifestyleStorageMissingLogged.add(supportKey)) {
                    rvGlobal("LIFESTYLE_STORAGE_NO_RESPAWN",
                            "villager=" + String.valueOf(villager.getUUID()) + " anchor=" + home
                            + " reason=provisioned-home-storage-missing");
                }
                lifestyleStorageRetryAt.put(villager.getUUID(), now + LIFESTYLE_STORAGE_RETRY_MS);
                return null;
            }
            // Uses the room-agnostic search on purpose: a full chest near home still counts as
            // existing storage.
            BlockPos existingHomeStorage = findNearestExistingStorage(level, home, 12);
            if (existingHomeStorage != null) {
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, existingHomeStorage)) {
                    rememberVillageStorage(villager, existingHomeStorage);
                }
                lifestyleStorageRetryAt.put(villager.getUUID(), now + LIFESTYLE_STORAGE_RETRY_MS);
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
                lifestyleStorageRetryAt.put(villager.getUUID(), now + LIFESTYLE_STORAGE_RETRY_MS);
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
                return villager.getNavigation()
                        .createPath(BlockPos.containing(stand), 0) != null;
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
                state.waitUntil = now + STORAGE_DEPOSIT_TRANSFER_DELAY_MS;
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
                pendingVisualStorageReleases.add(new VisualStorageRelease(key, storageVisualTick + STORAGE_VISUAL_HOLD_TICKS));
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
                    SoundSource.BLOCKS,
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
        workstationReservations.put(key, new PaperReservation(villager.getUUID(), now + WORKSTATION_RESERVATION_MS));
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
            reservation.expiresAt = now + WORKSTATION_RESERVATION_MS;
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
        long throttleMs = Math.max(250L, BEDTIME_STORAGE_PATH_RETRY_MS);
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
        requestMoveExact(villager, stand, state, now, reason, PATH_RETRY_MS);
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
        boolean accepted = villager.getNavigation().moveTo(stand.x, stand.y, stand.z, WORK_PATH_SPEED);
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
        boolean accepted = villager.getNavigation().moveTo(target, WORK_PATH_SPEED);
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
        if (distanceSq <= SHEPHERD_ACCESS_OPEN_RANGE_SQ) {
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
        boolean accepted = villager.getNavigation().moveTo(approach.x, approach.y, approach.z, WORK_PATH_SPEED);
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
        double corridorSq = SHEPHERD_ACCESS_CORRIDOR * SHEPHERD_ACCESS_CORRIDOR;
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
                level.setBlock(access.pos(), blockState.setValue(FenceGateBlock.OPEN, false), 10);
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
        return target != null && villager.position().distanceToSqr(center(target)) <= INTERACT_RANGE * INTERACT_RANGE;
    }

    private static boolean near(Vec3 a, Vec3 b) {
        return a != null && b != null && a.distanceToSqr(b) <= INTERACT_RANGE * INTERACT_RANGE;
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
        rvTask("FINISH", state, "failed=" + failed + " cooldownMs=" + (failed ? FAILED_TASK_COOLDOWN_MS : delay));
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
        state.nextActionAt = now + (failed ? FAILED_TASK_COOLDOWN_MS : delay);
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
        finishTask(villager, state, now, failed, ACTION_COOLDOWN_MS);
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
     * Wall-clock milliseconds, not game ticks: 120,000 ms is two real minutes, whatever the tick
     * rate.
     */
    private static final long GUARANTEED_FARM_BACKOFF_MS = 120_000L;

    private void loadVillageEconomy() {
        villages.clear();
        professionItemAcquiredDays.clear();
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
        // All tracked state is cleared before the file check, so a missing file, or one that fails
        // to load, starts from empty state. stableComponentKeys and villagerVillageIds are not
        // reset here.
        if (economyFile == null || !Files.isRegularFile(economyFile)) return;
        var properties = new Properties();
        try (InputStream input = Files.newInputStream(economyFile)) {
            properties.load(input);
        } catch (IOException error) {
            System.err.println("[More Natural Villager] Could not load village economy data: " + error.getMessage());
            return;
        }
        // Read before anything is parsed, because only the presence of this key tells a file
        // written before farm data existed apart from one that simply has zero handled farms.
        boolean farmGuaranteeDataPresent = properties.containsKey("support.farm.count");
        int supportCount = (int) parseLong(properties, "support.crafting.count", 0L);
        for (int index = 0; index < supportCount; index++) {
            String key = properties.getProperty("support.crafting." + index, "").trim();
            if (!key.isEmpty()) craftingSupportProvisioned.add(key);
        }
        int furnaceSupportCount = (int) parseLong(properties, "support.furnace.count", 0L);
        for (int index = 0; index < furnaceSupportCount; index++) {
            String key = properties.getProperty("support.furnace." + index, "").trim();
            if (!key.isEmpty()) furnaceSupportProvisioned.add(key);
        }
        int lifestyleStorageCount = (int) parseLong(properties, "support.storage.count", 0L);
        for (int index = 0; index < lifestyleStorageCount; index++) {
            String key = properties.getProperty("support.storage." + index, "").trim();
            if (!key.isEmpty()) lifestyleStorageProvisioned.add(key);
        }
        int farmHandledCount = (int) parseLong(properties, "support.farm.count", 0L);
        for (int index = 0; index < farmHandledCount; index++) {
            String key = properties.getProperty("support.farm." + index, "").trim();
            if (!key.isEmpty()) guaranteedFarmHandled.add(key);
        }
        int professionItemCount = (int) parseLong(properties, "leisure.professionItem.count", 0L);
        for (int index = 0; index < professionItemCount; index++) {
            String encoded = properties.getProperty("leisure.professionItem." + index, "").trim();
            int split = encoded.indexOf('|');
            // Rejects entries with no '|', an empty UUID part or an empty day part. For example,
            // "<uuid>|12" is accepted and "<uuid>|" is skipped. A bad UUID or day then throws
            // IllegalArgumentException and only that entry is dropped.
            if (split <= 0 || split >= encoded.length() - 1) continue;
            try {
                UUID residentId = UUID.fromString(encoded.substring(0, split));
                long day = Long.parseLong(encoded.substring(split + 1));
                professionItemAcquiredDays.put(residentId, day);
            } catch (IllegalArgumentException ignored) {
            }
        }
        int count;
        // Unlike the other counts, a malformed village.count stops the load. The support, farm and
        // profession-item data read above it are kept.
        try {
            count = Integer.parseInt(properties.getProperty("village.count", "0"));
        } catch (NumberFormatException invalid) {
            System.err.println("[More Natural Villager] Invalid village economy count; ignoring persistence file.");
            return;
        }
        for (int index = 0; index < count; index++) {
            String prefix = "v." + index + ".";
            try {
                String id = properties.getProperty(prefix + "id", "").trim();
                String dimensionText = properties.getProperty(prefix + "dimension", "").trim();
                // Records without an id or dimension are skipped silently.
                if (id.isEmpty() || dimensionText.isEmpty()) continue;
                var dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimensionText));
                var economy = new VillageEconomy(id, dimension);
                economy.componentKey = properties.getProperty(prefix + "component", "").trim();
                economy.createdGameTime = parseLong(properties, prefix + "created", 0L);
                economy.lastProcessedGameTime = parseLong(properties, prefix + "last", 0L);
                // A file without lastPlayerActive falls back to the record's last processed time
                // rather than zero.
                economy.lastPlayerActiveGameTime = parseLong(properties, prefix + "lastPlayerActive", economy.lastProcessedGameTime);
                economy.lastActiveSupplyDay = parseLong(properties, prefix + "lastSupplyDay", -1L);
                economy.lastFullRecoveryGameTime = parseLong(properties, prefix + "lastFullRecovery", 0L);
                economy.fullRecoveryCount = (int) parseLong(properties, prefix + "fullRecoveryCount", 0L);
                economy.ageTicks = parseLong(properties, prefix + "age", 0L);
                economy.population = (int) parseLong(properties, prefix + "population", 0L);
                decodeProfessionCounts(properties.getProperty(prefix + "professions", ""), economy.professionCounts);
                decodeResidentIds(properties.getProperty(prefix + "residents", ""), economy.residentIds);
                villages.put(id, economy);
                if (!economy.componentKey.isEmpty()) stableComponentKeys.put(id, economy.componentKey);
            } catch (RuntimeException invalid) {
                System.err.println("[More Natural Villager] Skipping invalid village economy record " + index + ": " + invalid.getMessage());
            }
        }
        // Villages saved before farm data existed are treated as already handled.
        if (!farmGuaranteeDataPresent && !villages.isEmpty()) {
            guaranteedFarmHandled.addAll(villages.keySet());
            rvGlobal("GUARANTEED_FARM_MIGRATION", "legacyExempt=" + villages.size());
        }
    }

    /**
     * Does nothing unless forced or something has been marked dirty. It also does nothing when no
     * economy file is configured.
     */
    private void saveVillageEconomy(boolean force) {
        if (!force && !economyDirty) return;
        if (economyFile == null) return;
        var properties = new Properties();
        properties.setProperty("format", "1");
        var craftingSupportKeys = new ArrayList<>(craftingSupportProvisioned);
        // Keys are sorted and re-indexed from 0 so the file is deterministic. The index range
        // always matches the count written beside it, which is what the loader iterates.
        craftingSupportKeys.sort(String::compareTo);
        properties.setProperty("support.crafting.count", Integer.toString(craftingSupportKeys.size()));
        for (int index = 0; index < craftingSupportKeys.size(); index++) {
            properties.setProperty("support.crafting." + index, craftingSupportKeys.get(index));
        }
        var furnaceSupportKeys = new ArrayList<>(furnaceSupportProvisioned);
        furnaceSupportKeys.sort(String::compareTo);
        properties.setProperty("support.furnace.count", Integer.toString(furnaceSupportKeys.size()));
        for (int index = 0; index < furnaceSupportKeys.size(); index++) {
            properties.setProperty("support.furnace." + index, furnaceSupportKeys.get(index));
        }
        var lifestyleStorageKeys = new ArrayList<>(lifestyleStorageProvisioned);
        lifestyleStorageKeys.sort(String::compareTo);
        properties.setProperty("support.storage.count", Integer.toString(lifestyleStorageKeys.size()));
        for (int index = 0; index < lifestyleStorageKeys.size(); index++) {
            properties.setProperty("support.storage." + index, lifestyleStorageKeys.get(index));
        }
        var farmHandledKeys = new ArrayList<>(guaranteedFarmHandled);
        farmHandledKeys.sort(String::compareTo);
        properties.setProperty("support.farm.count", Integer.toString(farmHandledKeys.size()));
        for (int index = 0; index < farmHandledKeys.size(); index++) {
            properties.setProperty("support.farm." + index, farmHandledKeys.get(index));
        }
        var professionItemDays = new ArrayList<>(professionItemAcquiredDays.entrySet());
        professionItemDays.sort(Map.Entry.comparingByKey());
        properties.setProperty("leisure.professionItem.count", Integer.toString(professionItemDays.size()));
        for (int index = 0; index < professionItemDays.size(); index++) {
            var entry = professionItemDays.get(index);
            properties.setProperty("leisure.professionItem." + index, entry.getKey() + "|" + entry.getValue());
        }
        var ordered = new ArrayList<>(villages.values());
        ordered.sort(Comparator.comparing(economy -> economy.id));
        properties.setProperty("village.count", Integer.toString(ordered.size()));
        for (int index = 0; index < ordered.size(); index++) {
            var economy = ordered.get(index);
            String prefix = "v." + index + ".";
            properties.setProperty(prefix + "id", economy.id);
            properties.setProperty(prefix + "dimension", economy.dimension.identifier().toString());
            // A null component key is written as empty, and the loader turns an empty key back
            // into no stable key.
            properties.setProperty(prefix + "component", economy.componentKey == null ? "" : economy.componentKey);
            properties.setProperty(prefix + "created", Long.toString(economy.createdGameTime));
            properties.setProperty(prefix + "last", Long.toString(economy.lastProcessedGameTime));
            properties.setProperty(prefix + "lastPlayerActive", Long.toString(economy.lastPlayerActiveGameTime));
            properties.setProperty(prefix + "lastSupplyDay", Long.toString(economy.lastActiveSupplyDay));
            properties.setProperty(prefix + "lastFullRecovery", Long.toString(economy.lastFullRecoveryGameTime));
            properties.setProperty(prefix + "fullRecoveryCount", Integer.toString(economy.fullRecoveryCount));
            properties.setProperty(prefix + "age", Long.toString(economy.ageTicks));
            properties.setProperty(prefix + "population", Integer.toString(economy.population));
            properties.setProperty(prefix + "professions", encodeProfessionCounts(economy.professionCounts));
            properties.setProperty(prefix + "residents", encodeResidentIds(economy.residentIds));
        }
        try {
            var parent = economyFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            // Writes to a sibling .tmp file and then moves it over the target, so a failed write
            // leaves the previous file whole. economyDirty stays true on failure, so the next
            // unforced save tries again.
            var temporary = economyFile.resolveSibling(economyFile.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "MoreNaturalVillager Paper parity village economy");
            }
            Files.move(temporary, economyFile, StandardCopyOption.REPLACE_EXISTING);
            economyDirty = false;
            lastEconomySaveAt = System.currentTimeMillis();
            rvGlobal("PERSIST_SAVE", "force=" + force + " villages=" + ordered.size() + " file=" + economyFile);
        } catch (IOException error) {
            System.err.println("[More Natural Villager] Could not save village economy data: " + error.getMessage());
        }
    }

    /**
     * Finds the owner by identity with a linear scan over all runtime entries. Every rvTask log
     * line therefore costs time proportional to the number of tracked villagers.
     */
    private UUID rvOwner(PaperRuntimeState state) {
        if (state == null) return null;
        for (var entry : runtime.entrySet()) {
            if (entry.getValue() == state) return entry.getKey();
        }
        return null;
    }

    private void rvTask(String event, PaperRuntimeState state, String detail) {
        UUID owner = rvOwner(state);
        String plan = state != null && state.plan != null ? state.plan.id() : "-";
        String material = state != null && state.taskMaterial != null ? state.taskMaterial.toString() : "-";
        String task = state != null && state.task != null ? state.task.name() : "-";
        System.out.println("[MNV-RV] " + event
            + " villager=" + (owner == null ? "unknown" : owner)
            + " task=" + task
            + " plan=" + plan
            + " material=" + material + ' ' + detail);
    }

    private static void rvGlobal(String event, String detail) {
        System.out.println("[MNV-RV] " + event + ' ' + detail);
    }

    private static void rvEconomy(String event, VillageEconomy village, String detail) {
        System.out.println("[MNV-RV] ECONOMY_" + event
            + " village=" + (village == null ? "-" : village.id)
            + " population=" + (village == null ? 0 : village.population)
            + ' ' + detail);
    }

    /**
     * A missing key parses the fallback's own text, and a malformed value returns the fallback.
     * Callers that cast to int truncate values outside the int range.
     */
    private long parseLong(Properties properties, String key, long fallback) {
        try {
            return Long.parseLong(properties.getProperty(key, Long.toString(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Format is "namespace:path=count" joined by ';', for example
     * "minecraft:farmer=3;minecraft:librarian=1". The decoder splits on the last '=', so the count
     * is always the final segment.
     */
    private String encodeProfessionCounts(Map<ResourceKey<VillagerProfession>, Integer> counts) {
        var encoded = new StringBuilder();
        for (var entry : counts.entrySet()) {
            if (!encoded.isEmpty()) encoded.append(';');
            encoded.append(entry.getKey().identifier()).append('=').append(entry.getValue());
        }
        return encoded.toString();
    }

    private void decodeProfessionCounts(String text, Map<ResourceKey<VillagerProfession>, Integer> out) {
        if (text == null || text.isEmpty()) return;
        for (String part : text.split(";")) {
            int split = part.lastIndexOf('=');
            // Skips parts with no '=' or with an empty profession before it. A bad identifier or
            // count drops only that part.
            if (split <= 0) continue;
            try {
                var key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.parse(part.substring(0, split)));
                out.put(key, Integer.parseInt(part.substring(split + 1)));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Sorted so the same resident set always encodes to the same string.
     */
    private String encodeResidentIds(Set<UUID> residents) {
        var ids = new ArrayList<String>();
        for (UUID resident : residents) ids.add(resident.toString());
        ids.sort(String::compareTo);
        return String.join(";", ids);
    }

    private void decodeResidentIds(String text, Set<UUID> out) {
        if (text == null || text.isEmpty()) return;
        for (String value : text.split(";")) {
            try {
                out.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Returns true when a village already recorded as off-screen is near a player again. Once a
     * village id is in villagesObservedOffscreen, later near sightings report re-entry instead of
     * updating lastPlayerActiveGameTime. Villages in other dimensions are skipped and never marked
     * off-screen. A village with no loaded living residents counts as not near.
     */
    private boolean trackVillagePresence(ServerLevel level, List<Villager> loadedVillagers) {
        if (level == null) return false;
        var groups = new HashMap<String, List<Villager>>();
        for (Villager villager : loadedVillagers) {
            String id = villagerVillageIds.get(villager.getUUID());
            if (id == null || !villager.isAlive()) continue;
            groups.computeIfAbsent(id, ignored -> new ArrayList<>()).add(villager);
        }
        long gameTime = level.getGameTime();
        boolean reentryDetected = false;
        for (var village : villages.values()) {
            if (!village.dimension.equals(level.dimension())) continue;
            var residents = groups.get(village.id);
            boolean near = residents != null && !residents.isEmpty() && playerNearVillage(level, residents);
            if (!near) {
                villagesObservedOffscreen.add(village.id);
                continue;
            }
            if (villagesObservedOffscreen.contains(village.id)) reentryDetected = true;
            else village.lastPlayerActiveGameTime = gameTime;
        }
        return reentryDetected;
    }

    private void refreshVillageEconomies(ServerLevel level, List<Villager> loadedVillagers, long nowMs) {
        if (level == null) return;
        var groups = new LinkedHashMap<String, List<Villager>>();
        for (Villager villager : loadedVillagers) {
            String id = villagerVillageIds.get(villager.getUUID());
            if (id == null || !villager.isAlive()) continue;
            groups.computeIfAbsent(id, ignored -> new ArrayList<>()).add(villager);
        }
        for (var entry : groups.entrySet()) {
            String id = entry.getKey();
            var residents = entry.getValue();
            var village = villages.get(id);
            // A new economy is only created once at least two loaded living residents share the
            // id. A single resident of an unknown village is ignored.
            if (village == null && residents.size() < 2) continue;
            if (village == null) {
                long gameTime = level.getGameTime();
                village = new VillageEconomy(id, level.dimension());
                // Reuses the component key loaded from disk for this id when there is one, and
                // otherwise uses the id itself.
                village.componentKey = stableComponentKeys.getOrDefault(id, id);
                village.createdGameTime = gameTime;
                village.lastProcessedGameTime = gameTime;
                village.lastPlayerActiveGameTime = gameTime;
                // Marks the day before the current one as the last supply day, so the current day
                // still counts as unsupplied. floorDiv keeps negative times on the earlier day.
                // Example: gameTime 50,000 gives day 2, stored as 1.
                village.lastActiveSupplyDay = Math.floorDiv(gameTime, MINECRAFT_DAY_TICKS) - 1L;
                villages.put(id, village);
                economyDirty = true;
            }
            updateVillageResidents(village, residents);
            ensureGuaranteedVillageFarm(village, level, residents, nowMs);
            for (Villager resident : residents) {
                var residentProfession = resident.getVillagerData().profession();
                if (!residentProfession.is(VillagerProfession.NONE) && !residentProfession.is(VillagerProfession.NITWIT)) {
                    var job = memoryPos(resident, MemoryModuleType.JOB_SITE, level.dimension());
                    if (job != null) ensureSupportInfrastructure(resident, level, job);
                }
                assignments.remove(resident.getUUID());
            }
            processVillageEconomy(village, level, residents, nowMs);
        }
    }

    /**
     * Runs at most once per village until it succeeds. Either at least 6 farmland blocks already
     * lie near the residents, or a fallback farm is placed. Both outcomes are marked handled and
     * set economyDirty, so the result is persisted. A failed placement waits
     * GUARANTEED_FARM_BACKOFF_MS of wall-clock time before trying again.
     */
    private void ensureGuaranteedVillageFarm(
        VillageEconomy village,
        ServerLevel level,
        List<Villager> residents,
        long nowMs
    ) {
        if (village == null || level == null || residents == null || residents.isEmpty()) return;
        if (guaranteedFarmHandled.contains(village.id)) return;
        if (nowMs < guaranteedFarmRetryAt.getOrDefault(village.id, 0L)) return;
        int existing = countNearbyFarmland(level, residents, GUARANTEED_FARM_EXISTING_RADIUS, GUARANTEED_FARM_MIN_FARMLAND);
        if (existing >= GUARANTEED_FARM_MIN_FARMLAND) {
            guaranteedFarmHandled.add(village.id);
            guaranteedFarmRetryAt.remove(village.id);
            economyDirty = true;
            rvEconomy("GUARANTEED_FARM", village, "result=existing farmland=" + existing);
            return;
        }
        var placed = placeGuaranteedFallbackFarm(level, residents, village.id);
        if (placed != null) {
            guaranteedFarmHandled.add(village.id);
            guaranteedFarmRetryAt.remove(village.id);
            economyDirty = true;
            rvEconomy("GUARANTEED_FARM", village, "result=generated center=" + placed
                + " size=5x5 cropCells=24");
        } else {
            guaranteedFarmRetryAt.put(village.id, nowMs + GUARANTEED_FARM_BACKOFF_MS);
            rvEconomy("GUARANTEED_FARM", village, "result=retry-no-safe-site backoffMs=" + GUARANTEED_FARM_BACKOFF_MS);
        }
    }

    /**
     * Scans a box around each resident, 2*radius+1 wide on both horizontal axes and 9 blocks tall.
     * With radius 18 that is 37*37*9 = 12,321 positions per resident. The set removes positions
     * counted twice where boxes overlap. Blocks in unloaded chunks are never counted. Returns as
     * soon as stopAt distinct blocks are found.
     */
    private int countNearbyFarmland(ServerLevel level, List<Villager> residents, int radius, int stopAt) {
        var found = new HashSet<BlockPos>();
        for (Villager resident : residents) {
            var anchor = resident.blockPosition();
            for (var pos : BlockPos.betweenClosed(
                anchor.offset(-radius, -4, -radius),
                anchor.offset(radius, 4, radius)
            )) {
                if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(Blocks.FARMLAND)) continue;
                // betweenClosed hands out one mutable cursor, so it must be copied before being
                // stored in the set.
                found.add(pos.immutable());
                if (found.size() >= stopAt) return found.size();
            }
        }
        return found.size();
    }

    private BlockPos placeGuaranteedFallbackFarm(ServerLevel level, List<Villager> residents, String villageId) {
        // Sums are longs so adding many coordinates cannot overflow. The averages below are
        // integer divisions and truncate toward zero.
        long sumX = 0L;
        long sumY = 0L;
        long sumZ = 0L;
        int count = 0;
        for (Villager resident : residents) {
            if (resident != null && resident.isAlive()) {
                BlockPos pos = resident.blockPosition();
                sumX += pos.getX();
                sumY += pos.getY();
                sumZ += pos.getZ();
                count++;
            }
        }
        // With no living resident there is no anchor, and this also avoids dividing by zero.
        if (count == 0) return null;

        // Candidates lie on square rings around the residents' average position.
        BlockPos anchor = new BlockPos((int) (sumX / count), (int) (sumY / count), (int) (sumZ / count));
        List<BlockPos> candidates = new ArrayList<>();
        // Rings run from radius 6 to 24 in steps of 3, seven rings in all. At radius 6, d takes
        // -6, -3, 0, 3 and 6, giving 10 top and bottom points plus 6 side points, so 16
        // candidates.
        for (int radius = 6; radius <= GUARANTEED_FARM_FALLBACK_RADIUS; radius += 3) {
            for (int d = -radius; d <= radius; d += 3) {
                candidates.add(anchor.offset(d, 0, -radius));
                candidates.add(anchor.offset(d, 0, radius));
                // Corners are already added by the top and bottom rows, so the side rows skip them
                // to avoid duplicate probes.
                if (d != -radius && d != radius) {
                    candidates.add(anchor.offset(-radius, 0, d));
                    candidates.add(anchor.offset(radius, 0, d));
                }
            }
        }
        // Start at a village-specific offset so villages don't all pick the same side.
        int rotate = candidates.isEmpty() ? 0
                : Math.floorMod(villageId == null ? 0 : villageId.hashCode(), candidates.size());
        for (int index = 0; index < candidates.size(); index++) {
            // The modulo wraps the rotated start so every candidate is tried exactly once.
            BlockPos probe = candidates.get((index + rotate) % candidates.size());
            BlockPos centerGround = findFarmSurface(level, probe.getX(), probe.getZ(), anchor.getY());
            // A site must sit in a village section, be more than 4 blocks from every resident's
            // home and job site (squared distance above 16), and have a flat, clear 5x5 footprint.
            if (centerGround != null && level.isVillage(SectionPos.of(centerGround.above()))
                    && !nearResidentHomeOrJob(level, residents, centerGround, 4.0)
                    && isFlatFarmFootprint(level, centerGround)) {
                buildFallbackFarm(level, centerGround, villageId);
                return centerGround.immutable();
            }
        }
        return null;
    }

    private BlockPos findFarmSurface(ServerLevel level, int x, int z, int aroundY) {
        // Scans 11 heights, from 4 above to 6 below the anchor, and returns the highest ground
        // with two clear blocks above it.
        for (int y = aroundY + 4; y >= aroundY - 6; y--) {
            BlockPos ground = new BlockPos(x, y, z);
            // hasChunkAt keeps the probe from touching unloaded chunks, which count as unusable.
            if (level.hasChunkAt(ground) && isFarmGround(level.getBlockState(ground))
                    && isFarmClearance(level, ground.above()) && isFarmClearance(level, ground.above().above())) {
                return ground;
            }
        }
        return null;
    }

    private boolean isFlatFarmFootprint(ServerLevel level, BlockPos centerGround) {
        int y = centerGround.getY();
        for (int dx = -GUARANTEED_FARM_HALF_SIZE; dx <= GUARANTEED_FARM_HALF_SIZE; dx++) {
            for (int dz = -GUARANTEED_FARM_HALF_SIZE; dz <= GUARANTEED_FARM_HALF_SIZE; dz++) {
                BlockPos ground = new BlockPos(centerGround.getX() + dx, y, centerGround.getZ() + dz);
                if (!level.hasChunkAt(ground) || !isFarmGround(level.getBlockState(ground))) return false;
                // A block entity on the ground or just above it rejects the site, so building
                // never replaces one.
                if (level.getBlockEntity(ground) != null || level.getBlockEntity(ground.above()) != null) return false;
                if (!isFarmClearance(level, ground.above()) || !isFarmClearance(level, ground.above().above())) return false;
            }
        }
        return true;
    }

    private boolean nearResidentHomeOrJob(ServerLevel level, List<Villager> residents, BlockPos center, double radius) {
        double radiusSqr = radius * radius;
        for (Villager resident : residents) {
            BlockPos home = memoryPos(resident, MemoryModuleType.HOME, level.dimension());
            if (home != null && home.distSqr(center) <= radiusSqr) return true;
            BlockPos job = memoryPos(resident, MemoryModuleType.JOB_SITE, level.dimension());
            if (job != null && job.distSqr(center) <= radiusSqr) return true;
        }
        return false;
    }

    private boolean isFarmGround(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.MUD)
                || state.is(Blocks.ROOTED_DIRT);
    }

    private boolean isFarmClearance(ServerLevel level, BlockPos pos) {
        // Unloaded positions and block entities never count as clear.
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) == null) {
            BlockState state = level.getBlockState(pos);
            return state.isAir() || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN)
                    || state.is(Blocks.LARGE_FERN) || state.is(Blocks.SNOW) || state.is(Blocks.DEAD_BUSH);
        }
        return false;
    }

    // 5x5 farm: water in the center, farmland with a seeded mix of crops around it.
    private void buildFallbackFarm(ServerLevel level, BlockPos centerGround, String villageId) {
        int seed = villageId == null ? 0 : villageId.hashCode();
        for (int dx = -GUARANTEED_FARM_HALF_SIZE; dx <= GUARANTEED_FARM_HALF_SIZE; dx++) {
            for (int dz = -GUARANTEED_FARM_HALF_SIZE; dz <= GUARANTEED_FARM_HALF_SIZE; dz++) {
                BlockPos ground = centerGround.offset(dx, 0, dz);
                // The two blocks above are cleared before the ground is replaced, and each crop is
                // placed only after its farmland, so the crop has farmland under it when its
                // update runs.
                level.setBlockAndUpdate(ground.above().above(), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(ground.above(), Blocks.AIR.defaultBlockState());
                if (dx == 0 && dz == 0) {
                    // The center water hydrates all 24 farmland blocks, since none is more than 2
                    // blocks away.
                    level.setBlockAndUpdate(ground, Blocks.WATER.defaultBlockState());
                } else {
                    level.setBlockAndUpdate(ground, Blocks.FARMLAND.defaultBlockState());
                    Block crop;
                    // floorMod keeps the index in 0..3 even for negative seeds or offsets. With
                    // seed 0, dx=1 gives 31 mod 4 = 3 (beetroots) and dx=-1 gives 1 (carrots).
                    switch (Math.floorMod(seed + dx * 31 + dz * 17, 4)) {
                        case 0:
                            crop = Blocks.WHEAT;
                            break;
                        case 1:
                            crop = Blocks.CARROTS;
                            break;
                        case 2:
                            crop = Blocks.POTATOES;
                            break;
                        default:
                            crop = Blocks.BEETROOTS;
                            break;
                    }
                    level.setBlockAndUpdate(ground.above(), crop.defaultBlockState());
                }
            }
        }
    }

    private void updateVillageResidents(VillageEconomy village, List<Villager> residents) {
        // residentIds only gains ids here, so it can hold residents who have since left, while
        // population is the current list size.
        village.population = residents.size();
        for (Villager resident : residents) {
            village.residentIds.add(resident.getUUID());
        }
        // Counts are rebuilt from scratch on each call. Professions with no key, and NONE and
        // NITWIT, are not counted.
        village.professionCounts.clear();
        for (Villager resident : residents) {
            Holder<VillagerProfession> profession = resident.getVillagerData().profession();
            profession.unwrapKey().ifPresent(key -> {
                if (key.equals(VillagerProfession.NONE) || key.equals(VillagerProfession.NITWIT)) return;
                village.professionCounts.merge(key, 1, Integer::sum);
            });
        }
        economyDirty = true;
    }

    private void processVillageEconomy(VillageEconomy village, ServerLevel level, List<Villager> residents, long nowMs) {
        // With no residents, not even the timestamps are updated.
        if (residents.isEmpty()) return;

        long gameTime = level.getGameTime();
        village.ageTicks = Math.max(0L, gameTime - village.createdGameTime);
        village.lastProcessedGameTime = gameTime;

        // lastPlayerActiveGameTime is left unchanged here, so the away time keeps growing until a
        // player comes near.
        if (!playerNearVillage(level, residents)) {
            economyDirty = true;
            return;
        }

        // On the first visit, away is 0 and no catch-up runs.
        if (village.lastPlayerActiveGameTime <= 0L) {
            village.lastPlayerActiveGameTime = gameTime;
        }

        long away = Math.max(0L, gameTime - village.lastPlayerActiveGameTime);
        // Catch-up runs only while the id is in the offscreen set. The id is removed at the end,
        // so each return is caught up once.
        boolean returningFromOfflineSweep = villagesObservedOffscreen.contains(village.id);
        if (returningFromOfflineSweep) {
            OffscreenLifecycleResult lifecycle = simulateOffscreenVillageLifecycle(village, level, residents, village.lastPlayerActiveGameTime, gameTime);
            if (lifecycle.hasActivity()) {
                rvEconomy("OFFSCREEN_LIFECYCLE", village, "awayTicks=" + away + " leisureRolls=" + lifecycle.leisureRolls + " leisureGenerated=" + lifecycle.leisureGenerated + " workStored=" + lifecycle.workStored + " bedtimeStored=" + lifecycle.bedtimeStored);
            }
        }

        boolean fullRecovery = false;
        long fullRecoveryAfter = recoveryTicks();
        // Full recovery needs a gap of at least recoveryTicks(). Gaps from 6000 ticks up to that
        // get partial catch-up, and shorter gaps get none.
        if (returningFromOfflineSweep && away >= fullRecoveryAfter) {
            int restored = performFullRecovery(village, level, residents);
            village.lastFullRecoveryGameTime = gameTime;
            village.fullRecoveryCount++;
            fullRecovery = true;
            rvEconomy("FULL_RECOVERY", village, "awayTicks=" + away + " restored=" + restored);
        } else if (returningFromOfflineSweep && away >= OFFLINE_SIM_MIN_TICKS) {
            // Shorter offscreen gaps only get chance-based supply plus offline work.
            int generated = rollOffscreenChanceSupply(village, level, residents, away);
            int offlineWork = simulateOfflineVillageWork(village, level, residents, away);
            rvEconomy("OFFSCREEN", village, "awayTicks=" + away + " supplied=" + generated + " workOps=" + offlineWork);
        }

        // One day is 24000 ticks, so game time 50000 falls on day 2.
        long day = Math.floorDiv(gameTime, MINECRAFT_DAY_TICKS);
        // Full recovery uses up today's active roll.
        if (fullRecovery) {
            village.lastActiveSupplyDay = day;
        }

        // At most one active supply roll per in-game day.
        if (!fullRecovery && village.lastActiveSupplyDay < day) {
            int generated = rollActiveDailySupply(village, level, residents);
            village.lastActiveSupplyDay = day;
            rvEconomy("ACTIVE_DAILY_SUPPLY", village, "day=" + day + " generated=" + generated);
        }

        // Resetting here means the next absence is measured from this tick.
        village.lastPlayerActiveGameTime = gameTime;
        villagesObservedOffscreen.remove(village.id);
        economyDirty = true;
    }

    private boolean playerNearVillage(ServerLevel level, List<Villager> residents) {
        if (level.players().isEmpty()) return false;
        // The distance is in chunks and never below 2. It is compared as a Chebyshev (square)
        // distance between chunk coordinates.
        int viewDistance = Math.max(2, level.getServer().getPlayerList().getSimulationDistance());
        for (Villager resident : residents) {
            // The shift by 4 converts blocks to chunks and floors negatives, so x=-1 is chunk -1.
            int rx = resident.blockPosition().getX() >> 4;
            int rz = resident.blockPosition().getZ() >> 4;
            for (ServerPlayer player : level.players()) {
                int px = player.blockPosition().getX() >> 4;
                int pz = player.blockPosition().getZ() >> 4;
                int distance = Math.max(Math.abs(px - rx), Math.abs(pz - rz));
                if (distance <= viewDistance) return true;
            }
        }
        return false;
    }

    private int rollActiveDailySupply(VillageEconomy village, ServerLevel level, List<Villager> residents) {
        int generated = 0;
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            // Active rolls skip materials made by visible world production and check the source
            // environment. The offscreen rolls below do neither.
            if (usesVisibleWorldProduction(rule.material)) continue;
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;
            // Each worker gets one independent roll.
            for (int i = 0; i < workers; i++) {
                if (random.nextDouble() >= supplyChance(rule.material, rule.tier)) continue;
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                if (!sourceEnvironmentAvailable(material, recipient)) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                // A negative current count is treated as zero. Room is how far the village is
                // below its target, never negative.
                int room = Math.max(0, target - Math.max(0, current));
                if (room <= 0) continue;

                int produced = randomSupplyAmount(material, rule.tier, recipient);
                VillagerLifestyleProfile supplyProfile = VillagerLifestyleProfile.from(recipient.getUUID());
                produced += supplyProfile.professionWorkYieldBonus(level.getGameTime() ^ material.hashCode() ^ i);
                // The yield bonus can push the amount past room, so it is capped here.
                int amount = Math.min(room, produced);
                int accepted = addSupplyToRecipient(recipient, rule, material, amount, false);
                generated += accepted;
                if (material == Items.RAW_IRON && accepted > 0) {
                    System.out.println("[MNV-RV] RAW_IRON_SUPPLY mode=active villager=" + recipient.getUUID()
                            + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                if (isCoalOrMeatSupply(material) && accepted > 0) {
                    System.out.println("[MNV-RV] COAL_MEAT_SUPPLY mode=active villager=" + recipient.getUUID()
                            + " material=" + material + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                traceProfessionSupply("active", recipient, material, produced, accepted, room);
            }
        }
        return generated;
    }

    private int rollOffscreenChanceSupply(VillageEconomy village, ServerLevel level, List<Villager> residents, long awayTicks) {
        // At most two whole days are rolled, however long the absence was.
        double dayUnits = Math.max(0.0D, awayTicks / (double) MINECRAFT_DAY_TICKS);
        int whole = Math.min(2, (int) Math.floor(dayUnits));
        double extra = Math.max(0.0D, Math.min(1.0D, dayUnits - whole));

        int generated = 0;
        for (int i = 0; i < whole; i++) {
            generated += rollOffscreenDailySupply(village, level, residents, 1.0D);
        }
        if (extra > 0.0D) {
            // Scale the daily chance by the fractional part instead of adding a
            // full roll.
            generated += rollOffscreenDailySupply(village, level, residents, extra);
        }
        return generated;
    }

    private int rollOffscreenDailySupply(VillageEconomy village, ServerLevel level, List<Villager> residents, double chanceScale) {
        int generated = 0;
        // The scale is clamped to 0..1 and multiplies the per-worker chance, so a 0.25 day gives a
        // quarter of the chance.
        double scale = Math.max(0.0D, Math.min(1.0D, chanceScale));
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;
            for (int i = 0; i < workers; i++) {
                if (random.nextDouble() >= supplyChance(rule.material, rule.tier) * scale) continue;
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                int room = Math.max(0, target - Math.max(0, current));
                if (room <= 0) continue;

                int produced = randomSupplyAmount(material, rule.tier, recipient);
                VillagerLifestyleProfile supplyProfile = VillagerLifestyleProfile.from(recipient.getUUID());
                produced += supplyProfile.professionWorkYieldBonus(level.getGameTime() ^ material.hashCode() ^ i);
                int amount = Math.min(room, produced);
                int accepted = addSupplyToRecipient(recipient, rule, material, amount, true);
                generated += accepted;
                if (material == Items.RAW_IRON && accepted > 0) {
                    System.out.println("[MNV-RV] RAW_IRON_SUPPLY mode=offscreen villager=" + recipient.getUUID()
                            + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                if (isCoalOrMeatSupply(material) && accepted > 0) {
                    System.out.println("[MNV-RV] COAL_MEAT_SUPPLY mode=offscreen villager=" + recipient.getUUID()
                            + " material=" + material + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                traceProfessionSupply("offscreen", recipient, material, produced, accepted, room);
            }
        }
        return generated;
    }

    private int performFullRecovery(VillageEconomy village, ServerLevel level, List<Villager> residents) {
        int restored = 0;
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;

            // Guaranteed sources are refilled up to their target in batches;
            // everything else gets chance-based rolls.
            if (guaranteedFullRecoverySource(rule.source) && !usesChanceBasedFullRecovery(rule)) {
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                int missing = Math.max(0, target - Math.max(0, current));
                while (missing > 0) {
                    int batch = Math.min(missing, Math.max(1, rule.baseTarget / 2));
                    int accepted = addSupplyToRecipient(recipient, rule, material, batch, true);
                    // Stops once the recipient accepts nothing, so a full recipient cannot spin
                    // this loop.
                    if (accepted <= 0) break;
                    restored += accepted;
                    missing -= accepted;
                }
            } else {
                // Other rules get three chance-based rolls per worker.
                restored += rollFullRecoveryChanceSupply(village, level, residents, rule, workers, 3);
            }
        }
        // Offline work always simulates recoveryTicks(), whatever the real absence was.
        simulateOfflineVillageWork(village, level, residents, recoveryTicks());
        return restored;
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

    private enum SupplySource {
        VISIBLE_WORK,
        LOCAL_GATHERING,
        HIDDEN_GATHERING,
        LIVESTOCK,
        REGIONAL_MATERIAL,
        SPECIAL,
        PROFESSION_PRIVATE
    }

    /**
     * RESIDENT_ONLY is set only through basicPrivate. Every rule built with basic gets
     * NORMAL_STORAGE.
     */
    private enum StoragePolicy { NORMAL_STORAGE, RESIDENT_ONLY }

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

        long firstDay = Math.floorDiv(fromGameTime, MINECRAFT_DAY_TICKS);
        long lastDay = Math.floorDiv(toGameTime, MINECRAFT_DAY_TICKS);
        // Both window ends are inclusive, so a range that only touches a window edge still counts
        // that day. The per-day markers on the runtime state stop a window from being handled
        // twice when back-to-back catch-up ranges share a boundary. Example: 10_000 to 35_000
        // covers days 0 and 1 and overlaps both leisure windows, 9_001-12_000 and 33_001-36_000.
        for (long day = firstDay; day <= lastDay; day++) {
            // Leisure and bedtime windows, as tick offsets within the day.
            long dayStart = day * MINECRAFT_DAY_TICKS;
            // Bedtime, 11_000 to 11_950, sits inside the leisure window, so one range can trigger
            // both passes for a day. The leisure pass always runs first.
            long leisureStart = dayStart + LEISURE_START_TIME;
            long leisureEnd = dayStart + LEISURE_END_TIME;
            long bedtimeStart = dayStart + BEDTIME_STORAGE_START_TIME;
            long bedtimeEnd = dayStart + BEDTIME_STORAGE_END_TIME;

            if (intervalOverlaps(fromGameTime, toGameTime, leisureStart, leisureEnd)) {
                for (Villager resident : residents) {
                    if (!eligibleForOfflineLifecycle(resident)) {
                        continue;
                    }
                    // Runtime state is created on first use, keyed by villager UUID.
                    PaperRuntimeState state = runtime.computeIfAbsent(resident.getUUID(), ignored -> new PaperRuntimeState());
                    PaperAssignment assignment = offlineLifecycleAssignment(resident, level);
                    boolean unemployed = resident.getVillagerData().profession()
                            .is(VillagerProfession.NONE)
                            || resident.getVillagerData().profession()
                            .is(VillagerProfession.NITWIT);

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
                .is(VillagerProfession.NONE)
                || resident.getVillagerData().profession()
                .is(VillagerProfession.NITWIT);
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
        return Math.max(1L, Math.round(RECOVERY_GAME_DAYS * MINECRAFT_DAY_TICKS));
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
                traceProfessionSupply("recovery", recipient, supplied, rolledAmount, accepted, room);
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
        if (delta < OFFLINE_SIM_MIN_TICKS || residents.isEmpty()) {
            return 0;
        }
        // Work scales with the gap, up to one full recovery period. Example: delta 36_000 gives
        // fraction 0.5 and 6 rounds. 6_000 gives 1 round, and 72_000 or more caps at 12.
        double fraction = Math.min(1.0D, (double) delta / (double) recoveryTicks());
        int operations = Math.max(1, Math.min(OFFLINE_MAX_OPERATIONS_PER_RESIDENT, (int) Math.ceil(OFFLINE_MAX_OPERATIONS_PER_RESIDENT * fraction)));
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
        int batch = Math.min(FURNACE_BATCH_SIZE, Math.min(rawAvailable, missing));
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

    private boolean offlineCookOne(VillageEconomy village, ServerLevel level, List<Villager> residents,
            Villager butcher, int round) {
        PaperAssignment assignment = resolveAssignment(butcher, level, System.currentTimeMillis());
        Container output = assignment == null ? null : containerAt(level, assignment.workStorage());
        if (output == null) {
            output = butcher.getInventory();
        }
        List<Container> inventories = offlineInventoryOrder(level, residents, butcher);
        List<Item> rawFoods = List.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.RABBIT,
                Items.COD, Items.SALMON, Items.POTATO);
        for (int offset = 0; offset < rawFoods.size(); offset++) {
            // floorMod keeps the index in range even for a negative round. With 8 foods, round 9
            // starts at index 1 (PORKCHOP) and wraps back through BEEF.
            Item raw = rawFoods.get(Math.floorMod(round + offset, rawFoods.size()));
            Item cooked = cookedResult(raw);
            if (cooked == null) {
                continue;
            }
            int target = targetAmount(village, cooked, baseTarget(cooked));
            int current = countItemAcross(inventories, cooked);
            if (current >= target) {
                continue;
            }
            int available = usableOfflineAmount(village, inventories, raw);
            // Coal, like raw food, only counts above its offline reserve, so one unit of usable
            // coal is needed per batch.
            if (available <= 0 || usableOfflineAmount(village, inventories, Items.COAL) <= 0) {
                continue;
            }
            // The batch is at most 4, at most the usable raw stock, and at most the shortfall.
            // Example: available 10, target 12, current 9 gives min(4, 10) = 4, then min(4, 3) =
            // 3.
            int batch = Math.min(Math.min(4, available), target - current);
            // Fit is checked before any raw food is removed, and the || short-circuits, so removal
            // only runs once the cooked batch is known to fit.
            if (batch <= 0 || !canFitStacks(output, List.of(new ItemStack(cooked, batch)))
                    || removeItemAcross(inventories, raw, batch) != batch) {
                continue;
            }
            // Coal is taken only after the raw food. If no coal can be removed, the raw batch goes
            // into the output container, which need not be where it came from.
            if (removeItemAcross(inventories, Items.COAL, 1) != 1) {
                addStack(output, new ItemStack(raw, batch));
                continue;
            }
            // Any cooked items that did not fit are returned as the same number of raw items. The
            // result is true only if at least one cooked item was placed.
            int left = addStack(output, new ItemStack(cooked, batch));
            if (left > 0) {
                addStack(output, new ItemStack(raw, left));
            }
            return batch - left > 0;
        }
        return false;
    }

    private boolean offlineCraftOne(VillageEconomy village, ServerLevel level, List<Villager> residents,
            Villager worker, int round) {
        List<PaperCraftPlan> plans = offlinePlansFor(village, worker.getVillagerData().profession());
        if (plans == null || plans.isEmpty()) {
            return false;
        }
        PaperAssignment assignment = resolveAssignment(worker, level, System.currentTimeMillis());
        Container outputStorage = assignment == null ? null : containerAt(level, assignment.workStorage());
        List<Container> sharedInventories = offlineInventoryOrder(level, residents, worker);
        // The starting plan is offset by a hash of the worker's UUID, so different workers begin
        // at different plans. Round then rotates the start further each call.
        int seed = Math.floorMod(worker.getUUID().hashCode(), plans.size());
        for (int i = 0; i < plans.size(); i++) {
            PaperCraftPlan plan = plans.get(Math.floorMod(seed + round + i, plans.size()));
            // Profession-private outputs use only the worker's own inventory, both for ingredients
            // and for output, ignoring shared storage.
            boolean privateOutput = isProfessionPrivateMaterial(worker, plan.output());
            Container output = privateOutput ? worker.getInventory()
                    : (outputStorage == null ? worker.getInventory() : outputStorage);
            List<Container> inventories = privateOutput
                    ? List.of(worker.getInventory())
                    : sharedInventories;
            int base = baseTarget(plan.output());
            // A material with no base target falls back to max(2, outputAmount * 4). A one-item
            // plan gets 4, scaled by population.
            int target = targetAmount(village, plan.output(),
                    base > 0 ? base : Math.max(2, plan.outputAmount() * 4));
            int current = countItemAcross(inventories, plan.output());
            if (current >= target) {
                continue;
            }
            // A craft is skipped if one full batch would push stock past the target.
            if (current + plan.outputAmount() > target) {
                continue;
            }
            List<ItemStack> selected = selectOfflineIngredients(village, inventories, plan);
            if (selected == null) {
                continue;
            }
            int make = plan.outputAmount();
            if (!canFitStacks(output, List.of(new ItemStack(plan.output(), make)))) {
                continue;
            }
            // This checks every ingredient before removing any, so a shortfall leaves all
            // containers untouched.
            if (!removeExactStacksAcross(inventories, selected)) {
                continue;
            }
            // If the crafted output did not fully fit, the selected ingredients are added to the
            // output container and the attempt reports failure. The canFitStacks check above
            // normally prevents this.
            int left = addStack(output, new ItemStack(plan.output(), make));
            if (left != 0) {
                for (ItemStack stack : selected) {
                    addStack(output, stack.copy());
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private List<PaperCraftPlan> offlinePlansFor(VillageEconomy village, Holder<VillagerProfession> profession) {
        if (profession.is(VillagerProfession.ARMORER)) {
            return ARMORER_CRAFTS;
        }
        if (profession.is(VillagerProfession.FISHERMAN)) {
            // A fisherman crafts nothing when the village has a fletcher, and a shepherd crafts
            // nothing when it has a toolsmith. The empty list makes the caller return false.
            return villageHasProfession(village, VillagerProfession.FLETCHER) ? List.of() : FISHERMAN_CRAFTS;
        }
        if (profession.is(VillagerProfession.SHEPHERD)) {
            return villageHasProfession(village, VillagerProfession.TOOLSMITH) ? List.of() : SHEPHERD_CRAFTS;
        }
        return craftPlansFor(profession);
    }

    /**
     * The order is the owner's work storage, the owner's inventory, then each other living
     * resident's work storage followed by their inventory. Removal drains earlier entries first.
     * seen keeps a work storage shared by several villagers from being listed twice.
     */
    private List<Container> offlineInventoryOrder(ServerLevel level, List<Villager> residents, Villager owner) {
        List<Container> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        PaperAssignment own = resolveAssignment(owner, level, System.currentTimeMillis());
        if (own != null && own.workStorage() != null && seen.add(own.workStorage())
                && residentMayWithdrawStorage(level, own.workStorage())) {
            Container storage = containerAt(level, own.workStorage());
            if (storage != null) {
                out.add(storage);
            }
        }
        out.add(owner.getInventory());
        for (Villager resident : residents) {
            if (resident.getUUID().equals(owner.getUUID()) || !resident.isAlive()) {
                continue;
            }
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            if (assignment != null && assignment.workStorage() != null && seen.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    out.add(storage);
                }
            }
            out.add(resident.getInventory());
        }
        return out;
    }

    private int countItemAcross(List<Container> inventories, Item material) {
        int total = 0;
        for (Container inventory : inventories) {
            total += countItem(inventory, material);
        }
        return total;
    }

    // Keeps roughly a quarter of the stock target untouched by offline work.
    private int offlineReserve(VillageEconomy village, Item material) {
        int base = baseTarget(material);
        if (base <= 0) {
            return 0;
        }
        int target = targetAmount(village, material, base);
        return Math.max(0, Math.min(target - 1, target / 4));
    }

    private int usableOfflineAmount(VillageEconomy village, List<Container> inventories, Item material) {
        return Math.max(0, countItemAcross(inventories, material) - offlineReserve(village, material));
    }

    /**
     * Each ingredient may be met by several alternative materials, tried in listed order.
     * allocated counts what earlier ingredients already claimed, so two ingredients sharing a
     * material are not both satisfied by the same stock. Nothing is removed here. The result is
     * null if any ingredient falls short.
     */
    private List<ItemStack> selectOfflineIngredients(VillageEconomy village, List<Container> inventories,
            PaperCraftPlan plan) {
        List<ItemStack> selected = new ArrayList<>();
        Map<Item, Integer> allocated = new HashMap<>();
        for (PaperIngredient ingredient : plan.ingredients()) {
            int remaining = ingredient.amount();
            for (Item material : ingredient.materials()) {
                int available = usableOfflineAmount(village, inventories, material)
                        - allocated.getOrDefault(material, 0);
                if (available <= 0) {
                    continue;
                }
                int take = Math.min(remaining, available);
                if (take > 0) {
                    selected.add(new ItemStack(material, take));
                    allocated.merge(material, take, Integer::sum);
                    remaining -= take;
                }
                if (remaining == 0) {
                    break;
                }
            }
            if (remaining > 0) {
                return null;
            }
        }
        return selected;
    }

    /**
     * Containers are drained in list order. The return value is the amount actually removed, which
     * can be less than requested.
     */
    private int removeItemAcross(List<Container> inventories, Item material, int amount) {
        int remaining = amount;
        for (Container inventory : inventories) {
            if (remaining <= 0) {
                break;
            }
            remaining -= removeItem(inventory, material, remaining);
        }
        return amount - remaining;
    }

    private boolean removeExactStacksAcross(List<Container> inventories, List<ItemStack> stacks) {
        Map<Item, Integer> need = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (countItemAcross(inventories, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (removeItemAcross(inventories, entry.getKey(), entry.getValue()) != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    private boolean usesVisibleWorldProduction(Item material) {
        return material == Items.WHEAT
                || material == Items.CARROT
                || material == Items.POTATO
                || material == Items.BEETROOT
                || material == Items.COD
                || material == Items.SALMON
                || WOOLS.contains(material);
    }

    /**
     * A recipient without a job site never qualifies. Fish need water within 12 of the job site,
     * and wool needs a shearable sheep within 16. Any other material qualifies once a job site
     * exists.
     */
    private boolean sourceEnvironmentAvailable(Item material, Villager recipient) {
        if (recipient == null) {
            return false;
        }
        PaperAssignment assignment = resolveAssignment(recipient, (ServerLevel) recipient.level(),
                System.currentTimeMillis());
        if (assignment == null || assignment.job() == null) {
            return false;
        }
        if (material == Items.COD || material == Items.SALMON) {
            return findNearestWater((ServerLevel) recipient.level(), assignment.job(), FISHERMAN_WATER_SEARCH_RADIUS) != null;
        }
        if (WOOLS.contains(material)) {
            return findNearestShearableSheep(recipient, assignment.job(), SHEPHERD_SHEEP_SEARCH_RADIUS) != null;
        }
        return true;
    }

    private int workerCount(VillageEconomy village, Set<ResourceKey<VillagerProfession>> professions) {
        int total = 0;
        for (ResourceKey<VillagerProfession> profession : professions) {
            total += village.professionCounts.getOrDefault(profession, 0);
        }
        return total;
    }

    private Set<ResourceKey<VillagerProfession>> effectiveProfessionsForRule(BasicStockRule rule) {
        if (rule == null) {
            return Set.of();
        }
        // When the leather rule lists butcher, leatherworker and librarian together,
        // leatherworkers are left out of the worker count.
        if (rule.material == Items.LEATHER
                && rule.professions.contains(VillagerProfession.BUTCHER)
                && rule.professions.contains(VillagerProfession.LEATHERWORKER)
                && rule.professions.contains(VillagerProfession.LIBRARIAN)) {
            return Set.of(VillagerProfession.BUTCHER, VillagerProfession.LIBRARIAN);
        }
        return rule.professions;
    }

    private int workerCountForRule(VillageEconomy village, BasicStockRule rule) {
        return workerCount(village, effectiveProfessionsForRule(rule));
    }

    /**
     * Residents of the priority professions come first, in priority order. After them come all
     * remaining employed residents, excluding NONE and NITWIT. A material with no priority list
     * therefore gets every employed resident in resident order.
     */
    private List<Villager> orderedRecipientsForMaterial(Item material, List<Villager> residents) {
        List<ResourceKey<VillagerProfession>> priority = supplyPriority(material);
        List<Villager> out = new ArrayList<>();
        for (ResourceKey<VillagerProfession> profession : priority) {
            for (Villager resident : residents) {
                if (!out.contains(resident) && profession(resident, profession)) {
                    out.add(resident);
                }
            }
        }
        for (Villager resident : residents) {
            Holder<VillagerProfession> profession = resident.getVillagerData().profession();
            if (!out.contains(resident) && !profession.is(VillagerProfession.NONE)
                    && !profession.is(VillagerProfession.NITWIT)) {
                out.add(resident);
            }
        }
        return out;
    }

    /**
     * Residents whose profession has no registry key, or is not in eligible, are skipped, as are
     * dead residents and babies. The result is null when nobody qualifies.
     */
    private Villager selectSupplyRecipient(Item material, List<Villager> residents,
            Set<ResourceKey<VillagerProfession>> eligible) {
        for (Villager resident : orderedRecipientsForMaterial(material, residents)) {
            Optional<ResourceKey<VillagerProfession>> profession = resident.getVillagerData().profession().unwrapKey();
            if (profession.isEmpty() || !eligible.contains(profession.get())) {
                continue;
            }
            if (!resident.isAlive() || resident.isBaby()) {
                continue;
            }
            return resident;
        }
        return null;
    }

    private List<ResourceKey<VillagerProfession>> supplyPriority(Item material) {
        if (material == Items.RAW_IRON || material == Items.IRON_ORE || material == Items.DEEPSLATE_IRON_ORE) {
            return List.of(VillagerProfession.ARMORER, VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.COAL) {
            return List.of(VillagerProfession.ARMORER, VillagerProfession.BUTCHER, VillagerProfession.TOOLSMITH,
                    VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.STICK || material == Items.FLINT || material == Items.FEATHER
                || material == Items.STRING) {
            return List.of(VillagerProfession.FLETCHER, VillagerProfession.FISHERMAN, VillagerProfession.SHEPHERD,
                    VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.LEATHER) {
            return List.of(VillagerProfession.BUTCHER, VillagerProfession.LEATHERWORKER,
                    VillagerProfession.LIBRARIAN);
        }
        if (material == Items.PAPER || material == Items.COMPASS) {
            return List.of(VillagerProfession.CARTOGRAPHER, VillagerProfession.LIBRARIAN);
        }
        if (material == Items.REDSTONE) {
            return List.of(VillagerProfession.CARTOGRAPHER);
        }
        if (material == Items.WHEAT
                || material == Items.CARROT
                || material == Items.POTATO
                || material == Items.BEETROOT) {
            return List.of(VillagerProfession.FARMER);
        }
        if (material == Items.COD || material == Items.SALMON) {
            return List.of(VillagerProfession.FISHERMAN, VillagerProfession.BUTCHER);
        }
        if (WOOLS.contains(material)) {
            return List.of(VillagerProfession.SHEPHERD);
        }
        if (material == Items.BEEF
                || material == Items.PORKCHOP
                || material == Items.MUTTON
                || material == Items.CHICKEN
                || material == Items.RABBIT) {
            return List.of(VillagerProfession.BUTCHER);
        }
        if (material == Items.STONE
                || material == Items.COBBLESTONE
                || material == Items.GRANITE
                || material == Items.DIORITE
                || material == Items.ANDESITE
                || material == Items.DEEPSLATE
                || material == Items.SANDSTONE
                || material == Items.BRICK) {
            return List.of(VillagerProfession.MASON);
        }
        if (material == Items.SPIDER_EYE
                || material == Items.SUGAR
                || material == Items.BROWN_MUSHROOM
                || material == Items.BLAZE_ROD) {
            return List.of(VillagerProfession.CLERIC);
        }
        return List.of();
    }

    /**
     * These per-material chances override the tier chance entirely.
     */
    private double supplyChance(Item material, SupplyTier tier) {
        if (material == Items.COAL) {
            return ACTIVE_SUPPLY_COAL_MEAT_CHANCE;
        }
        if (material == Items.BEEF || material == Items.PORKCHOP || material == Items.MUTTON
                || material == Items.REDSTONE) {
            return ACTIVE_SUPPLY_COAL_MEAT_CHANCE;
        }
        if (material == Items.CHICKEN || material == Items.RABBIT) {
            return 0.20D;
        }
        if (material == Items.STONE) {
            return 0.20D;
        }
        return switch (tier) {
            case COMMON -> ACTIVE_SUPPLY_COMMON_CHANCE;
            case NORMAL -> ACTIVE_SUPPLY_NORMAL_CHANCE;
            case RARE -> ACTIVE_SUPPLY_RARE_CHANCE;
        };
    }

    private int randomSupplyAmount(Item material, SupplyTier tier, Villager recipient) {
        // A leatherworker receives 1 to 6 leather, while other recipients fall through to the tier
        // range.
        if (material == Items.LEATHER && recipient != null && profession(recipient, VillagerProfession.LEATHERWORKER)) {
            return 1 + random.nextInt(6);
        }
        if (material == Items.COAL) {
            return 1 + random.nextInt(3);
        }
        if (material == Items.BEEF || material == Items.PORKCHOP) {
            return 1 + random.nextInt(3);
        }
        if (material == Items.MUTTON) {
            return 1 + random.nextInt(2);
        }
        if (material == Items.CHICKEN || material == Items.RABBIT) {
            return 1;
        }
        if (material == Items.REDSTONE) {
            return randomRedstoneSupplyAmount();
        }
        if (material == Items.RAW_IRON) {
            return randomRawIronSupplyAmount();
        }
        // COMMON rolls 1 to 3, while NORMAL and RARE both roll 1 to 2.
        int min;
        int max;
        switch (tier) {
            case COMMON -> {
                min = ACTIVE_SUPPLY_COMMON_MIN;
                max = ACTIVE_SUPPLY_COMMON_MAX;
            }
            case NORMAL -> {
                min = ACTIVE_SUPPLY_NORMAL_MIN;
                max = ACTIVE_SUPPLY_NORMAL_MAX;
            }
            case RARE -> {
                min = ACTIVE_SUPPLY_RARE_MIN;
                max = ACTIVE_SUPPLY_RARE_MAX;
            }
            // This is reachable only if a tier is added without a case here.
            default -> throw new IllegalStateException();
        }
        return min + (max <= min ? 0 : random.nextInt(max - min + 1));
    }

    // Weighted roll of 1..15, smaller amounts being more likely.
    private int randomRawIronSupplyAmount() {
        // The weights sum to 1033, so 1 comes up with chance 150/1033 (about 14.5%) and 15 with
        // chance 3/1033.
        int[] weights = {150, 140, 130, 120, 110, 100, 90, 60, 45, 32, 22, 15, 10, 6, 3};
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        int roll = random.nextInt(total);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            cumulative += weights[i];
            if (roll < cumulative) {
                return i + 1;
            }
        }
        // This is never reached, since roll is always below the full sum.
        return weights.length;
    }

    // Weighted roll of 1..11 where amount n has weight 12 - n.
    private int randomRedstoneSupplyAmount() {
        // The total weight is 11 + 10 + ... + 1 = 66, so 1 comes up with chance 11/66 and 11 with
        // chance 1/66.
        int totalWeight = 0;
        for (int amount = 1; amount <= 11; amount++) {
            totalWeight += 12 - amount;
        }
        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        for (int amount = 1; amount <= 11; amount++) {
            cumulative += 12 - amount;
            if (roll < cumulative) {
                return amount;
            }
        }
        return 11;
    }

    private boolean isCoalOrMeatSupply(Item material) {
        return material == Items.COAL || material == Items.BEEF || material == Items.PORKCHOP
                || material == Items.MUTTON || material == Items.CHICKEN || material == Items.RABBIT;
    }

    private boolean isMasonStoneSupply(Item material) {
        return MASON_GATHERING_MATERIALS.contains(material);
    }

    /**
     * This logs only accepted supplies of butcher extra meat, redstone, leather given to a
     * leatherworker, or mason stone, and prints to standard output.
     */
    private void traceProfessionSupply(String mode, Villager recipient, Item supplied, int rolled, int accepted, int room) {
        if (accepted <= 0 || recipient == null || supplied == null) {
            return;
        }
        String tag = null;
        if (supplied == Items.MUTTON || supplied == Items.CHICKEN || supplied == Items.RABBIT) {
            tag = "BUTCHER_EXTRA_SUPPLY";
        } else if (supplied == Items.REDSTONE) {
            tag = "CARTOGRAPHER_REDSTONE_SUPPLY";
        } else if (supplied == Items.LEATHER && profession(recipient, VillagerProfession.LEATHERWORKER)) {
            tag = "LEATHERWORKER_LEATHER_SUPPLY";
        } else if (isMasonStoneSupply(supplied)) {
            tag = "MASON_STONE_SUPPLY";
        }
        if (tag != null) {
            System.out.println("[MNV-RV] " + tag
                    + " mode=" + mode
                    + " villager=" + recipient.getUUID()
                    + " material=" + supplied
                    + " rolled=" + rolled
                    + " accepted=" + accepted
                    + " room=" + room);
        }
    }

    /**
     * The multiplier grows by 0.12 per resident above 3 and is capped at 2.5. Population 10 gives
     * 1.84, and the cap applies from 16 on. A null village or fewer than 4 residents gives 1.0.
     */
    private double populationStockMultiplier(VillageEconomy village) {
        int population = village == null ? 1 : Math.max(1, village.population);
        return Math.min(2.5D, 1.0D + Math.max(0, population - 3) * 0.12D);
    }

    /**
     * A non-positive base means no target, and MAX_VALUE makes every stock count as short.
     * Example: base 10 at population 10 gives ceil(18.4) = 19.
     */
    private int targetAmount(VillageEconomy village, Item material, int baseTarget) {
        if (baseTarget <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) Math.ceil(baseTarget * populationStockMultiplier(village)));
    }

    private enum SupplyTier {
        COMMON,
        NORMAL,
        RARE
    }

    /**
     * Lookup order matters: finished-goods targets win over stock rules, stock rules win over the
     * hard-coded fallbacks below, and the first matching rule in ACTIVE_STOCK_RULES is used. A
     * result of 0 means the material is untracked.
     */
    private int baseTarget(Item material) {
        Integer finished = BASE_FINISHED_TARGETS.get(material);
        if (finished != null) {
            return finished;
        }
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            if (rule.material == material) {
                return rule.baseTarget;
            }
        }
        if (WOOLS.contains(material)) {
            return 8;
        }
        if (COOKED_PUBLIC_GOODS.contains(material)) {
            return 8;
        }
        if (material == Items.IRON_INGOT) {
            return 10;
        }
        if (material == Items.COMPASS) {
            return 2;
        }
        if (material == Items.REDSTONE) {
            return 16;
        }
        if (material == Items.MUTTON || material == Items.CHICKEN || material == Items.RABBIT) {
            return 8;
        }
        if (MASON_GATHERING_MATERIALS.contains(material)) {
            return 20;
        }
        return 0;
    }

    private VillageEconomy villageFor(PaperAssignment assignment) {
        return assignment == null || assignment.villageId() == null ? null : villages.get(assignment.villageId());
    }

    private boolean villageHasProfession(PaperAssignment assignment, ResourceKey<VillagerProfession> profession) {
        return villageHasProfession(villageFor(assignment), profession);
    }

    private boolean villageHasProfession(VillageEconomy village, ResourceKey<VillagerProfession> profession) {
        return village != null && village.professionCounts.getOrDefault(profession, 0) > 0;
    }

    /**
     * Integer.MAX_VALUE means "no limit": the assignment has no known village, or the material has
     * no base target. Unknown stock returns 0, so an unreadable count never creates demand. With a
     * target of 20 and 14 in stock, this returns 6.
     */
    private int villageRemaining(PaperAssignment assignment, Item material) {
        VillageEconomy village = villageFor(assignment);
        if (village == null) {
            return Integer.MAX_VALUE;
        }
        int base = baseTarget(material);
        if (base <= 0) {
            return Integer.MAX_VALUE;
        }
        int target = targetAmount(village, material, base);
        int current = currentVillageStock(assignment, material);
        if (current < 0) {
            return 0;
        }
        return Math.max(0, target - current);
    }

    /**
     * Amounts below 1 are treated as 1. With 3 remaining, a request for 5 is refused, while a
     * request for 0 or 1 is allowed.
     */
    private boolean villageNeeds(PaperAssignment assignment, Item material, int amount) {
        int remaining = villageRemaining(assignment, material);
        return remaining == Integer.MAX_VALUE || remaining >= Math.max(1, amount);
    }

    /**
     * True as soon as one material still has room for a single item. An empty set gives false.
     */
    private boolean villageNeedsAny(PaperAssignment assignment, Set<Item> materials) {
        for (Item material : materials) {
            if (villageNeeds(assignment, material, 1)) {
                return true;
            }
        }
        return false;
    }

    // Returns -1 when the stock cannot be determined.
    private int currentVillageStock(PaperAssignment assignment, Item material) {
        if (assignment == null || assignment.job() == null || material == null) {
            return -1;
        }
        VillageEconomy village = villageFor(assignment);
        if (village == null) {
            if (currentServer == null || assignment.dimension() == null) {
                return -1;
            }
            ServerLevel level = currentServer.getLevel(assignment.dimension());
            Container storage = level == null || !residentMayWithdrawStorage(level, assignment.workStorage()) ? null : containerAt(level, assignment.workStorage());
            return storage == null ? -1 : countItem(storage, material);
        }
        if (currentServer == null) {
            return -1;
        }
        ServerLevel level = currentServer.getLevel(village.dimension);
        if (level == null) {
            return -1;
        }
        return countVillageMaterialLoaded(village, level, material);
    }

    /**
     * Only villagers currently loaded in this level count, and their village is found through
     * villagerVillageIds. The entity list is copied before the loop so the loop does not iterate
     * the level's own result. A return of -1 means no resident of the village was found, which is
     * different from a real total of 0.
     */
    private int countVillageMaterialLoaded(VillageEconomy village, ServerLevel level, Item material) {
        if (village == null || level == null || material == null) {
            return -1;
        }
        int total = 0;
        boolean foundResident = false;
        Set<BlockPos> storages = new HashSet<>();
        List<Villager> residents = new ArrayList<>(level.getEntities(EntityTypes.VILLAGER, v -> true));
        for (Villager resident : residents) {
            if (!village.id.equals(villagerVillageIds.get(resident.getUUID()))) {
                continue;
            }
            foundResident = true;
            total += countItem(resident.getInventory(), material);
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            // The storage position is added to the set before the withdraw check, so a shared work
            // storage is considered once per count. A storage refused for one resident is not
            // tried again for another.
            if (assignment != null && assignment.workStorage() != null && storages.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    total += countItem(storage, material);
                }
            }
        }
        return foundResident ? total : -1;
    }

    /**
     * Same counting rules as the overload above, but it uses a resident list the caller supplies
     * instead of querying the level again. The two should be kept in step.
     */
    private int countVillageMaterialLoaded(VillageEconomy village, ServerLevel level, List<Villager> residents, Item material) {
        if (village == null || level == null || material == null) {
            return -1;
        }
        int total = 0;
        boolean foundResident = false;
        Set<BlockPos> storages = new HashSet<>();
        for (Villager resident : residents) {
            if (!village.id.equals(villagerVillageIds.get(resident.getUUID()))) {
                continue;
            }
            foundResident = true;
            total += countItem(resident.getInventory(), material);
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            if (assignment != null && assignment.workStorage() != null && storages.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    total += countItem(storage, material);
                }
            }
        }
        return foundResident ? total : -1;
    }

    /**
     * A null villager is never treated as holding private material.
     */
    private boolean isProfessionPrivateMaterial(Villager villager, Item material) {
        return villager != null && isProfessionPrivateMaterial(villager.getVillagerData().profession(), material);
    }

    /**
     * Only clerics hold private material, and only blaze rods and blaze powder count.
     */
    private boolean isProfessionPrivateMaterial(Holder<VillagerProfession> profession, Item material) {
        return profession != null && profession.is(VillagerProfession.CLERIC)
                && (material == Items.BLAZE_ROD || material == Items.BLAZE_POWDER);
    }

    /**
     * Base targets here are per material. A material may name several professions, and a
     * profession may appear in several rules.
     */
    private static final List<BasicStockRule> BASIC_STOCK_RULES = List.of(
            basic(Items.WHEAT, 24, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.CARROT, 16, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.POTATO, 16, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.BEETROOT, 8, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.COD, 8, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.FISHERMAN),
            basic(Items.SALMON, 4, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.FISHERMAN),
            basic(Items.WOOL.white(), 8, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.SHEPHERD),
            basic(Items.BEEF, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.PORKCHOP, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.RAW_IRON, 10, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH),
            basic(Items.COAL, 8, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH, VillagerProfession.BUTCHER),
            basic(Items.STICK, 20, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH, VillagerProfession.FLETCHER),
            basic(Items.FLINT, 8, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.FLETCHER),
            basic(Items.FEATHER, 8, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.FLETCHER),
            basic(Items.STRING, 12, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.FLETCHER, VillagerProfession.SHEPHERD, VillagerProfession.FISHERMAN),
            basic(Items.LEATHER, 10, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER, VillagerProfession.LEATHERWORKER, VillagerProfession.LIBRARIAN),
            basic(Items.PAPER, 20, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.LIBRARIAN, VillagerProfession.CARTOGRAPHER),
            basic(Items.OAK_PLANKS, 16, SupplyTier.COMMON, SupplySource.REGIONAL_MATERIAL, VillagerProfession.LIBRARIAN),
            basic(Items.STONE, 20, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.MASON),
            basic(Items.BRICK, 12, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.MASON),
            basic(Items.SPIDER_EYE, 5, SupplyTier.RARE, SupplySource.SPECIAL, VillagerProfession.CLERIC),
            basic(Items.SUGAR, 8, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.CLERIC),
            basic(Items.BROWN_MUSHROOM, 5, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.CLERIC),
        basicPrivate(Items.BLAZE_ROD, 2, SupplyTier.RARE, SupplySource.PROFESSION_PRIVATE, VillagerProfession.CLERIC)
    );

    private static final List<BasicStockRule> NATURAL_EXTENSION_STOCK_RULES = List.of(
            basic(Items.MUTTON, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.CHICKEN, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.RABBIT, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.REDSTONE, 16, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.CARTOGRAPHER),
            basic(Items.LEATHER, 10, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.LEATHERWORKER)
    );

    /**
     * This must stay below BASIC_STOCK_RULES and NATURAL_EXTENSION_STOCK_RULES, because static
     * fields initialize in source order and an earlier placement would read them as null. Basic
     * rules come first, so for a material listed in both lists (LEATHER) the basic rule is the one
     * baseTarget finds.
     */
    private static final List<BasicStockRule> ACTIVE_STOCK_RULES = concatStockRules(BASIC_STOCK_RULES, NATURAL_EXTENSION_STOCK_RULES);

    /**
     * The result is immutable, and order is kept: first all of first, then all of second.
     */
    private static List<BasicStockRule> concatStockRules(List<BasicStockRule> first, List<BasicStockRule> second) {
        List<BasicStockRule> out = new ArrayList<>(first.size() + second.size());
        out.addAll(first);
        out.addAll(second);
        return List.copyOf(out);
    }

    /**
     * Repeated professions collapse to one entry. The stored set is immutable, and its iteration
     * order is not guaranteed.
     */
    @SafeVarargs
    private static BasicStockRule basic(Item material, int baseTarget, SupplyTier tier, SupplySource source, ResourceKey<VillagerProfession>... professions) {
        Set<ResourceKey<VillagerProfession>> professionSet = new LinkedHashSet<>();
        for (ResourceKey<VillagerProfession> profession : professions) {
            professionSet.add(profession);
        }
        return new BasicStockRule(material, baseTarget, tier, source, StoragePolicy.NORMAL_STORAGE, Set.copyOf(professionSet));
    }

    /**
     * The same as basic, except the rule uses the RESIDENT_ONLY storage policy.
     */
    @SafeVarargs
    private static BasicStockRule basicPrivate(Item material, int baseTarget, SupplyTier tier, SupplySource source, ResourceKey<VillagerProfession>... professions) {
        Set<ResourceKey<VillagerProfession>> professionSet = new LinkedHashSet<>();
        for (ResourceKey<VillagerProfession> profession : professions) {
            professionSet.add(profession);
        }
        return new BasicStockRule(material, baseTarget, tier, source, StoragePolicy.RESIDENT_ONLY, Set.copyOf(professionSet));
    }

    private static Map<Item, Integer> createFinishedTargets() {
        Map<Item, Integer> map = new LinkedHashMap<>();
        map.put(Items.IRON_INGOT, 10);
        map.put(Items.IRON_SWORD, 2);
        map.put(Items.IRON_AXE, 2);
        map.put(Items.IRON_PICKAXE, 2);
        map.put(Items.IRON_SHOVEL, 2);
        map.put(Items.IRON_HOE, 2);
        map.put(Items.IRON_BOOTS, 1);
        map.put(Items.IRON_HELMET, 1);
        map.put(Items.IRON_LEGGINGS, 1);
        map.put(Items.IRON_CHESTPLATE, 1);
        map.put(Items.ARROW, 32);
        map.put(Items.BOW, 2);
        map.put(Items.LEATHER_BOOTS, 1);
        map.put(Items.LEATHER_HELMET, 1);
        map.put(Items.LEATHER_LEGGINGS, 1);
        map.put(Items.LEATHER_CHESTPLATE, 1);
        map.put(Items.BOOK, 8);
        map.put(Items.BOOKSHELF, 2);
        map.put(Items.MAP, 2);
        map.put(Items.STONE_BRICKS, 16);
        map.put(Items.BRICKS, 8);
        map.put(Items.FERMENTED_SPIDER_EYE, 4);
        map.put(Items.BLAZE_POWDER, 4);
        map.put(Items.FISHING_ROD, 2);
        map.put(Items.SHEARS, 2);
        return map;
    }

    private static PaperCraftPlan plan(String id, Item output, int outputAmount, List<PaperIngredient> ingredients) { return new PaperCraftPlan(id, output, outputAmount, ingredients); }
    private static List<PaperIngredient> one(Item material, int amount) { return List.of(new PaperIngredient(Set.of(material), amount)); }
    private static List<PaperIngredient> two(Item first, int firstAmount, Item second, int secondAmount) { return List.of(new PaperIngredient(Set.of(first), firstAmount), new PaperIngredient(Set.of(second), secondAmount)); }
    private static List<PaperIngredient> three(Item first, int firstAmount, Item second, int secondAmount, Item third, int thirdAmount) { return List.of(new PaperIngredient(Set.of(first), firstAmount), new PaperIngredient(Set.of(second), secondAmount), new PaperIngredient(Set.of(third), thirdAmount)); }
    private static WeightedItem w(Item item, int weight) { return new WeightedItem(item, weight); }
}
