/*
 * Tracks which chests and barrels belong to a village and which a player placed, and compares a
 * container's contents between open and close to find items removed on balance. Each detected
 * theft becomes a per-villager incident that moves through stages, stepped from onEndServerTick.
 * Maps keyed by UUID hold the open sessions, the incident states and the idle patrol states, and
 * serverTick is the only clock they use. Ownership sets and respawn beds are loaded on first use
 * by ensureLoaded and written to a properties file when dirty, both periodically and on shutdown.
 * afterContainerOpen must run before onPlayerContainerClose for the same player, or no theft is
 * checked.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks village-owned storage and drives the villager reaction when a player takes items from it:
 * one nearby villager that sees the theft moves to a window or toward the player, stares for
 * STARE_TICKS, and then, unless it has a profession, flees and reports the thief to one other
 * local villager. Also runs the idle home patrol of unemployed villagers and persists container
 * ownership and player respawn beds.
 */
public final class VillageTheftSystem {
    /**
     * The one instance through which every hook reaches the shared maps, counters and persistence
     * state below; the constructor is private.
     */
    public static final VillageTheftSystem INSTANCE = new VillageTheftSystem();

    /**
     * Witnesses are gathered from a cube of this half-size around the storage center and then
     * limited to a sphere of this radius, so a villager near a cube corner, about 27.7 blocks
     * away, is dropped.
     */
    private static final int WITNESS_RADIUS = 16;
    /**
     * Half-width of the horizontal search box for window blocks around the storage; vertically the
     * box runs from 3 below to 4 above, giving 13 by 8 by 13 positions.
     */
    private static final int WINDOW_SEARCH_RADIUS = 6;
    /**
     * A fleeing witness within this distance of its discovered recipient switches to REPORT, and
     * the final recipient search at the end of a flee uses the same radius.
     */
    private static final int LOCAL_REPORT_RADIUS = 5;
    /**
     * Only villagers in the witness's NEAREST_LIVING_ENTITIES memory and within this distance
     * count as soft recipients while it flees.
     */
    private static final int SOFT_REPORT_DISCOVERY_RADIUS = 12;
    /**
     * Duration of the STARE stage in server ticks; at the standard 20 ticks per second this is six
     * seconds.
     */
    private static final long STARE_TICKS = 120L;
    /**
     * Limit for MOVE_TO_WINDOW and MOVE_TO_PLAYER; when it passes, the witness stares from
     * wherever it stands.
     */
    private static final long MOVE_TIMEOUT_TICKS = 200L;
    /**
     * A flee lasts at most this many ticks before the final recipient search or, with an unreached
     * soft recipient, before the incident ends.
     */
    private static final long FLEE_TIMEOUT_TICKS = 120L;
    /**
     * Gap between soft recipient searches while the witness flees without one.
     */
    private static final long FLEE_ENCOUNTER_INTERVAL_TICKS = 10L;
    /**
     * Summed flee travel that, together with reaching the flee anchor, ends a flee before its
     * timeout.
     */
    private static final double FLEE_MIN_TRAVEL_DISTANCE = 12.0D;
    private static final long REPORT_TIMEOUT_TICKS = 160L;
    /**
     * Speed modifier shared by all incident walks; the helpers recognise their own walk targets
     * partly by this speed, compared within 0.0001 after a cast to float.
     */
    private static final double VANILLA_VILLAGER_RUN_SPEED = 0.6D;
    private static final double WINDOW_MOVE_SPEED = VANILLA_VILLAGER_RUN_SPEED;
    private static final double DIRECT_APPROACH_SPEED = VANILLA_VILLAGER_RUN_SPEED;
    private static final double FLEE_MOVE_SPEED = VANILLA_VILLAGER_RUN_SPEED;
    private static final double REPORT_MOVE_SPEED = VANILLA_VILLAGER_RUN_SPEED;
    /**
     * Horizontal distance from the witness's position to the flee anchor; the anchor keeps the
     * witness's height.
     */
    private static final double FLEE_DISTANCE = 16.0D;
    /**
     * Minimum gap in ticks between two report walk submissions.
     */
    private static final long REPORT_WALK_RETRY_TICKS = 20L;
    /**
     * Same throttle for both kinds of flee walk, which share one submission tick.
     */
    private static final long FLEE_WALK_RETRY_TICKS = 20L;
    /**
     * Throttle for observation walks toward a window spot or the player's position at the theft.
     */
    private static final long OBSERVATION_WALK_RETRY_TICKS = 20L;
    /**
     * Compared squared: a witness within 1.9 blocks of the thief, 3.61 squared, starts staring
     * instead of walking.
     */
    private static final double DIRECT_STARE_DISTANCE = 1.9D;

    /** Search radius for the HOME POIs visited by the idle watch patrol. */
    private static final int WATCH_HOME_POI_RADIUS = 32;
    /**
     * Patrol walks use this slower speed, and the speed together with close-enough 2 identifies a
     * patrol's own walk target.
     */
    private static final double WATCH_PATROL_SPEED = 0.4D;
    private static final long WATCH_PATROL_MOVE_TIMEOUT_TICKS = 240L;
    /**
     * A new patrol is refused while this many active patrols have homes within
     * WATCH_PATROL_LOCAL_CAP_RADIUS of the villager or of the chosen home.
     */
    private static final int WATCH_PATROL_MAX_LOCAL_ACTIVE = 4;
    private static final int WATCH_PATROL_LOCAL_CAP_RADIUS = 64;
    /**
     * Upper bound of the random delay given to a villager the first time it is seen inside the
     * patrol time window.
     */
    private static final long WATCH_PATROL_INITIAL_STAGGER_TICKS = 200L;
    /**
     * Retry delay when the villager is already navigating somewhere.
     */
    private static final long WATCH_PATROL_BUSY_RETRY_TICKS = 200L;
    /**
     * Retry delay when the local patrol cap is reached.
     */
    private static final long WATCH_PATROL_CAP_RETRY_TICKS = 400L;
    /**
     * Retry delay when no usable home POI is found.
     */
    private static final long WATCH_PATROL_NO_HOME_RETRY_TICKS = 1200L;
    /**
     * After a visit the next patrol waits this long plus up to WATCH_PATROL_SUCCESS_RANDOM_TICKS
     * more.
     */
    private static final long WATCH_PATROL_SUCCESS_MIN_TICKS = 1200L;
    private static final long WATCH_PATROL_SUCCESS_RANDOM_TICKS = 600L;
    /**
     * Wait after a patrol times out without arriving, longer than any success delay.
     */
    private static final long WATCH_PATROL_FAILURE_BACKOFF_TICKS = 2400L;
    private static final long WATCH_PATROL_WALK_RETRY_TICKS = 20L;
    /**
     * Squared block distance for arrival, meaning within 3 blocks of the home POI.
     */
    private static final double WATCH_PATROL_ARRIVAL_DISTANCE_SQR = 9.0D;
    /**
     * Added as MINOR_NEGATIVE gossip about the thief, once by the witness when the incident starts
     * and once by a recipient on a completed report.
     */
    private static final int THEFT_GOSSIP_AMOUNT = 20;
    /**
     * Minimum ticks between periodic saves of dirty data; shutdown saves regardless.
     */
    private static final long SAVE_INTERVAL_TICKS = 600L;

    /**
     * Location keys of storage a player placed; these take priority, since marking a key here
     * removes it from the village set and village marking skips keys present here.
     */
    private final Set<String> playerPlacedContainers = new LinkedHashSet<>();

    /**
     * Location keys of storage treated as village property, filled from generation marks and from
     * village loot tables; persisted.
     */
    private final Set<String> villageOwnedContainers = new LinkedHashSet<>();
    /**
     * Player UUID to the location key of that player's respawn bed, refreshed once per second for
     * online players and persisted.
     */
    private final Map<UUID, String> playerRespawnBeds = new LinkedHashMap<>();

    /**
     * At most one session per player, created when a village container opens and consumed on
     * close.
     */
    private final Map<UUID, OpenSession> openSessions = new HashMap<>();
    /**
     * One incident per witness villager; a key here makes that villager busy, so it can neither
     * witness another theft nor receive a report, and its patrol is cancelled.
     */
    private final Map<UUID, WitnessState> witnesses = new HashMap<>();
    /**
     * Tick after which a villager may start its next patrol; a missing key means the villager has
     * not had its initial stagger yet.
     */
    private final Map<UUID, Long> watchPatrolNextTicks = new HashMap<>();
    /**
     * Active patrols; entries go on arrival, timeout or cancel, or when the villager is no longer
     * found alive.
     */
    private final Map<UUID, HomePatrolState> homePatrolStates = new HashMap<>();
    /**
     * Home reached on the last successful patrol, skipped when choosing the next one.
     */
    private final Map<UUID, BlockPos> watchPatrolLastHomes = new HashMap<>();
    private final Random random = new Random();

    /**
     * Clock for all timeouts, retries and schedules, incremented once per onEndServerTick; it is
     * not persisted and shutdown does not reset it.
     */
    private long serverTick;
    private long lastSaveTick;
    /**
     * Set by changes to the persisted sets or the bed map and cleared only by a successful save.
     */
    private boolean dirty;
    private boolean loaded;
    private Path persistenceFile;

    private VillageTheftSystem() {
    }

    /**
     * Per-tick entry point: loads data on first use, advances serverTick, refreshes beds once per
     * second, steps every incident, drops patrols of missing villagers and saves when due.
     */
    public void onEndServerTick(MinecraftServer server) {
        ensureLoaded(server);
        serverTick++;
        // Every 20 ticks, once per second at the normal rate, so a bed change is picked up within
        // that delay.
        if (serverTick % 20L == 0L) {
            refreshOnlineRespawnBeds(server);
        }
        tickWitnesses(server);
        // Patrols of villagers no longer in the world (died, converted) are dropped, so they stop
        // counting toward the local cap.
        homePatrolStates.entrySet().removeIf(entry -> {
            // An unknown dimension makes getLevel return null and findVillager then returns null,
            // so such a patrol is dropped as well.
            Villager villager = findVillager(server.getLevel(entry.getValue().dimension), entry.getKey());
            return villager == null || !villager.isAlive();
        });
        // For example, a change at tick 1000 with the last save at 700 is written at tick 1300,
        // when 600 ticks have passed.
        if (dirty && serverTick - lastSaveTick >= SAVE_INTERVAL_TICKS) {
            save(false);
        }
    }

    /**
     * Saves even when nothing is dirty. Running incidents and patrols are dropped from the maps
     * without touching villager walk targets. The file is released, so the next server loads its own.
     */
    public void shutdown(MinecraftServer server) {
        // Loading first means the forced save writes data read from this server's file rather than
        // empty sets.
        ensureLoaded(server);
        refreshOnlineRespawnBeds(server);
        save(true);
        loaded = false;
        persistenceFile = null;
        openSessions.clear();
        witnesses.clear();
        watchPatrolNextTicks.clear();
        homePatrolStates.clear();
        watchPatrolLastHomes.clear();
    }

    /**
     * Records that a player placed this chest or barrel; the block must already be in the level,
     * since a position holding anything else is ignored.
     */
    public void markPlayerPlaced(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !isSupportedStorage(level.getBlockState(pos))) {
            return;
        }
        ensureLoaded(level.getServer());
        String key = locationKey(level.dimension(), pos);
        boolean changed = playerPlacedContainers.add(key);
        // A position earlier classified as village storage, for example through its loot table,
        // moves to the player set; either change marks data dirty.
        changed |= villageOwnedContainers.remove(key);
        if (changed) {
            dirty = true;
            trace("CONTAINER_OWNERSHIP", "origin=PLAYER pos=" + key);
        }
    }

    /**
     * Classifies the storage only by its loot table; a null position is ignored inside
     * detectVillageLootOwnership.
     */
    public void observeResidentStorage(ServerLevel level, BlockPos pos) {
        if (level == null) {
            return;
        }
        ensureLoaded(level.getServer());
        detectVillageLootOwnership(level, pos);
    }

    /**
     * Marks storage as village-owned from generation; a position already known as player-placed
     * stays player-placed, and a null reason is logged as generated.
     */
    public void markGeneratedVillageStorage(ServerLevel level, BlockPos pos, String reason) {
        if (level == null || pos == null || !isSupportedStorage(level.getBlockState(pos))) {
            return;
        }
        ensureLoaded(level.getServer());
        String key = locationKey(level.dimension(), pos);
        if (playerPlacedContainers.contains(key)) {
            return;
        }
        if (villageOwnedContainers.add(key)) {
            dirty = true;
            trace("CONTAINER_OWNERSHIP", "origin=MNV_VILLAGE_STORAGE pos=" + key
                    + " reason=" + (reason == null ? "generated" : reason));
        }
    }

    /**
     * Answers from the stored set only, without looking at the block.
     */
    public boolean isPlayerPlacedStorage(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        ensureLoaded(level.getServer());
        return playerPlacedContainers.contains(locationKey(level.dimension(), pos));
    }

    /**
     * Runs loot-table detection first, so a village-loot container answers true on its first query
     * even if it was never marked.
     */
    public boolean isVillageOwnedStorage(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        ensureLoaded(level.getServer());
        detectVillageLootOwnership(level, pos);
        return villageOwnedContainers.contains(locationKey(level.dimension(), pos));
    }

    /**
     * True while the villager has an incident at any stage.
     */
    public boolean isWitnessBusy(UUID villagerId) {
        return villagerId != null && witnesses.containsKey(villagerId);
    }

    /**
     * Keeps a staring witness in place and looking at the thief, overriding any other walk target.
     */
    public void enforceHardStareLock(Villager villager) {
        if (villager == null) {
            return;
        }
        WitnessState state = witnesses.get(villager.getUUID());
        if (state == null || state.stage != WitnessStage.STARE) {
            return;
        }
        // Erased on every call, so a walk target set by another behavior since the last call does
        // not survive the stare.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (!villager.getNavigation().isDone()) {
            villager.getNavigation().stop();
        }
        if (!(villager.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(state.playerId);
        // The live player is followed only in the incident's dimension; otherwise the last
        // recorded position is used, and with neither the look is left as it was.
        if (player != null && player.level().dimension().equals(state.dimension)) {
            villager.getLookControl().setLookAt(player, 30.0F, 30.0F);
        } else if (state.lastKnownPlayerPos != null) {
            villager.getLookControl().setLookAt(state.lastKnownPlayerPos);
        }
    }

    /**
     * Advances the idle patrol of one villager, given the level's day time. Babies, sleepers, busy
     * witnesses, villagers with a real profession and times outside 2000 to 9000 cancel any active
     * patrol. Otherwise an active patrol is stepped, or a new one starts once its scheduled tick
     * arrives, the villager is idle, the local cap allows it and a home POI is found. Each refusal
     * after the schedule is due sets a later retry tick instead of checking again on the next
     * call.
     */
    public void tickUnemployedWatchPatrol(Villager villager, long dayTime) {
        if (villager == null) {
            return;
        }
        UUID id = villager.getUUID();
        HomePatrolState active = homePatrolStates.get(id);
        if (villager.isBaby() || villager.isSleeping() || isWitnessBusy(id)) {
            cancelHomePatrol(villager, id, active);
            return;
        }

        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (!profession.is(VillagerProfession.NONE) && !profession.is(VillagerProfession.NITWIT)) {
            cancelHomePatrol(villager, id, active);
            return;
        }

        // Outside the window the schedule is also removed, so the next call inside the window
        // applies a fresh random stagger.
        if (dayTime < 2000L || dayTime > 9000L) {
            watchPatrolNextTicks.remove(id);
            cancelHomePatrol(villager, id, active);
            return;
        }

        if (!(villager.level() instanceof ServerLevel level)) {
            return;
        }
        if (active != null) {
            tickHomePoiPatrol(villager, active);
            return;
        }

        if (!watchPatrolNextTicks.containsKey(id)) {
            // Startup stagger so that not every resident starts its patrol on the same tick.
            watchPatrolNextTicks.put(id, serverTick + random.nextInt((int) WATCH_PATROL_INITIAL_STAGGER_TICKS + 1));
            return;
        }
        if (serverTick < watchPatrolNextTicks.get(id)) {
            return;
        }
        if (!villager.getNavigation().isDone()) {
            // Already walking somewhere; try again later instead of overriding that walk.
            watchPatrolNextTicks.put(id, serverTick + WATCH_PATROL_BUSY_RETRY_TICKS);
            return;
        }
        // The cap is checked around the villager here and around the chosen home below, so a
        // patrol is refused when either neighbourhood already has four.
        if (activeHomePatrolsNear(level.dimension(), villager.blockPosition())
                >= WATCH_PATROL_MAX_LOCAL_ACTIVE) {
            watchPatrolNextTicks.put(id, serverTick + WATCH_PATROL_CAP_RETRY_TICKS);
            return;
        }

        // The last visited home is passed so the same bed is not chosen twice in a row.
        BlockPos home = findNearbyPatrolHome(level, villager, watchPatrolLastHomes.get(id));
        if (home == null) {
            watchPatrolNextTicks.put(id, serverTick + WATCH_PATROL_NO_HOME_RETRY_TICKS);
            return;
        }
        if (activeHomePatrolsNear(level.dimension(), home) >= WATCH_PATROL_MAX_LOCAL_ACTIVE) {
            watchPatrolNextTicks.put(id, serverTick + WATCH_PATROL_CAP_RETRY_TICKS);
            return;
        }

        HomePatrolState patrol = new HomePatrolState(level.dimension(), home, serverTick);
        homePatrolStates.put(id, patrol);
        trace("WATCH_PATROL_HOME_START", "villager=" + id + " home=" + home
                + " source=vanilla-home-poi");
        // The first walk is submitted at once, since the new patrol has no submission tick yet.
        ensureHomePatrolWalkTarget(villager, patrol);
    }

    /**
     * Ends the patrol on arrival with a randomized success delay, or on a 240-tick timeout with
     * the longer failure backoff; otherwise keeps the patrol's walk target in place. Arrival is
     * measured between block positions, so within 3 blocks, squared distance 9.
     */
    private void tickHomePoiPatrol(Villager villager, HomePatrolState patrol) {
        UUID id = villager.getUUID();
        if (villager.blockPosition().distSqr(patrol.home) <= WATCH_PATROL_ARRIVAL_DISTANCE_SQR) {
            clearHomePatrolWalkTarget(villager, patrol);
            homePatrolStates.remove(id);
            // Remembered so the next findNearbyPatrolHome skips this home.
            watchPatrolLastHomes.put(id, patrol.home);
            watchPatrolNextTicks.put(id, nextWatchPatrolSuccessTick());
            trace("WATCH_PATROL_HOME_VISIT", "villager=" + id + " home=" + patrol.home
                    + " ticks=" + (serverTick - patrol.startedTick));
            return;
        }
        if (serverTick - patrol.startedTick >= WATCH_PATROL_MOVE_TIMEOUT_TICKS) {
            clearHomePatrolWalkTarget(villager, patrol);
            homePatrolStates.remove(id);
            // Timed out before arriving; back off longer than after a successful visit.
            watchPatrolNextTicks.put(id, serverTick + WATCH_PATROL_FAILURE_BACKOFF_TICKS);
            trace("WATCH_PATROL_HOME_ABORT", "villager=" + id + " home=" + patrol.home
                    + " reason=timeout backoffTicks=" + WATCH_PATROL_FAILURE_BACKOFF_TICKS);
            return;
        }
        ensureHomePatrolWalkTarget(villager, patrol);
    }

    /**
     * Removes the patrol but leaves its schedule untouched; the walk target is cleared only when
     * it still looks like this patrol's own.
     */
    private void cancelHomePatrol(Villager villager, UUID id, HomePatrolState patrol) {
        if (patrol != null) {
            clearHomePatrolWalkTarget(villager, patrol);
        }
        homePatrolStates.remove(id);
    }

    /**
     * For example, at tick 5000 the next patrol is scheduled between 6200 and 6800.
     */
    private long nextWatchPatrolSuccessTick() {
        return serverTick + WATCH_PATROL_SUCCESS_MIN_TICKS
                + random.nextInt((int) WATCH_PATROL_SUCCESS_RANDOM_TICKS + 1);
    }

    /**
     * Counts active patrols in the same dimension whose home lies within 64 blocks of origin;
     * counting stops at the cap because callers only compare against it.
     */
    private int activeHomePatrolsNear(ResourceKey<Level> dimension, BlockPos origin) {
        if (dimension == null || origin == null) {
            return 0;
        }
        double radiusSqr = (double) WATCH_PATROL_LOCAL_CAP_RADIUS * WATCH_PATROL_LOCAL_CAP_RADIUS;
        int active = 0;
        for (HomePatrolState patrol : homePatrolStates.values()) {
            if (!dimension.equals(patrol.dimension) || origin.distSqr(patrol.home) > radiusSqr) {
                continue;
            }
            active++;
            if (active >= WATCH_PATROL_MAX_LOCAL_ACTIVE) {
                break;
            }
        }
        return active;
    }

    /**
     * Chooses the nearest HOME POI within 32 blocks in a loaded chunk that the level counts as
     * village. A POI within 2 blocks of the last visited home is skipped entirely; one within 2
     * blocks of the villager's own remembered home is only a fallback, used when no other POI
     * qualifies. Returns null when none does.
     */
    private BlockPos findNearbyPatrolHome(ServerLevel level, Villager villager, BlockPos lastHome) {
        BlockPos origin = villager.blockPosition();
        // Use only the villager-brain MemoryModuleType.HOME fact for personal-home exclusion.
        BlockPos ownHome = null;
        Optional<GlobalPos> ownHomeMemory = villager.getBrain().getMemoryInternal(MemoryModuleType.HOME);
        if (ownHomeMemory != null && ownHomeMemory.isPresent()
                && ownHomeMemory.get().dimension().equals(level.dimension())) {
            ownHome = ownHomeMemory.get().pos();
        }
        BlockPos bestDifferent = null;
        double bestDifferentDistance = Double.MAX_VALUE;
        BlockPos bestFallback = null;
        double bestFallbackDistance = Double.MAX_VALUE;

        try (Stream<BlockPos> homes = level.getPoiManager()
                .findAll(holder -> holder.is(PoiTypes.HOME),
                        pos -> level.hasChunkAt(pos)
                                && level.isVillage(SectionPos.of(pos)),
                        origin,
                        WATCH_HOME_POI_RADIUS,
                        PoiManager.Occupancy.ANY)) {
            // ANY accepts both claimed and unclaimed bed POIs.
            for (Iterator<BlockPos> iterator = homes.iterator(); iterator.hasNext(); ) {
                BlockPos candidate = iterator.next().immutable();
                double distance = origin.distSqr(candidate);
                // A squared distance of at most 4 means within 2 blocks; this check comes before
                // the fallback update, so even the fallback never repeats the last home.
                if (lastHome != null && candidate.distSqr(lastHome) <= 4.0D) {
                    continue;
                }
                if (distance < bestFallbackDistance) {
                    bestFallbackDistance = distance;
                    bestFallback = candidate;
                }
                // For example, with own home at (10,64,10), a POI at (11,64,10) is kept only as
                // fallback, while one at (13,64,10), squared distance 9, can be the preferred
                // pick.
                if (ownHome != null && candidate.distSqr(ownHome) <= 4.0D) {
                    continue;
                }
                if (distance < bestDifferentDistance) {
                    bestDifferentDistance = distance;
                    bestDifferent = candidate;
                }
            }
        }
        return bestDifferent != null ? bestDifferent : bestFallback;
    }

    /**
     * Leaves an existing walk target alone when it already points at the patrol home with speed
     * 0.4 and close-enough 2; otherwise submits one, at most every 20 ticks.
     */
    private void ensureHomePatrolWalkTarget(Villager villager, HomePatrolState patrol) {
        if (villager == null || patrol == null) {
            return;
        }
        Optional<WalkTarget> current = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            if (patrol.home.equals(walk.getTarget().currentBlockPosition())
                    && Math.abs(walk.getSpeedModifier() - (float) WATCH_PATROL_SPEED) < 0.0001F
                    && walk.getCloseEnoughDist() == 2) {
                return;
            }
        }
        // Long.MIN_VALUE marks that nothing was submitted yet and is tested first, because
        // serverTick minus Long.MIN_VALUE overflows to a negative number that would look like a
        // recent submission.
        if (patrol.lastWalkSubmitTick != Long.MIN_VALUE
                && serverTick - patrol.lastWalkSubmitTick < WATCH_PATROL_WALK_RETRY_TICKS) {
            return;
        }
        prepareDoorNavigation(villager);
        BehaviorUtils.setWalkAndLookTargetMemories(villager, patrol.home,
                (float) WATCH_PATROL_SPEED, 2);
        patrol.lastWalkSubmitTick = serverTick;
    }

    /**
     * Erases the walk target only when block, speed and close-enough distance all match this
     * patrol, so a target set by another behavior stays in place.
     */
    private void clearHomePatrolWalkTarget(Villager villager, HomePatrolState patrol) {
        if (villager == null || patrol == null) {
            return;
        }
        Optional<WalkTarget> current = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isEmpty()) {
            return;
        }
        WalkTarget walk = current.get();
        if (!patrol.home.equals(walk.getTarget().currentBlockPosition())
                || Math.abs(walk.getSpeedModifier() - (float) WATCH_PATROL_SPEED) >= 0.0001F
                || walk.getCloseEnoughDist() != 2) {
            return;
        }
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (!villager.getNavigation().isDone()) {
            villager.getNavigation().stop();
        }
    }

    /**
     * Whether the bed at pos is a known respawn bed of a player. Entries are refreshed for
     * online players only.
     */
    public boolean isPlayerReservedBed(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        ensureLoaded(level.getServer());
        String key = locationKey(level.dimension(), pos);
        // containsValue scans every entry; only the exact block stored as the respawn position
        // matches, not the other half of the bed.
        return playerRespawnBeds.containsValue(key);
    }

    /**
     * Each chest half or barrel is classified by loot table, and any earlier session of this
     * player is dropped so it cannot be compared against this open.
     */
    public void beforeContainerOpen(Level rawLevel, BlockPos clickedPos, Player rawPlayer) {
        if (!(rawLevel instanceof ServerLevel level) || !(rawPlayer instanceof ServerPlayer player)) {
            return;
        }
        ensureLoaded(level.getServer());
        for (BlockPos pos : storageParts(level, clickedPos)) {
            detectVillageLootOwnership(level, pos);
        }
        openSessions.remove(player.getUUID());
    }

    /**
     * Snapshots the village-owned parts and starts a session that onPlayerContainerClose consumes;
     * non-storage blocks give no parts, so nothing is tracked for them.
     */
    public void afterContainerOpen(Level rawLevel, BlockPos clickedPos, Player rawPlayer) {
        if (!(rawLevel instanceof ServerLevel level) || !(rawPlayer instanceof ServerPlayer player)) {
            return;
        }
        ensureLoaded(level.getServer());
        List<BlockPos> parts = storageParts(level, clickedPos);
        if (parts.isEmpty()) {
            return;
        }
        // Player ownership is authoritative even if an older vanilla-loot metadata was observed first.
        for (BlockPos pos : parts) {
            // A double chest with even one player-placed half is not tracked at all.
            if (playerPlacedContainers.contains(locationKey(level.dimension(), pos))) {
                return;
            }
        }

        // Snapshots are keyed per location, so on close each half still present is read again.
        Map<String, List<ItemStack>> before = new LinkedHashMap<>();
        List<BlockPos> tracked = new ArrayList<>();
        for (BlockPos pos : parts) {
            String key = locationKey(level.dimension(), pos);
            if (!villageOwnedContainers.contains(key)) {
                continue;
            }
            // A part without a Container block entity is left out of the session.
            Container container = singleContainerAt(level, pos);
            if (container == null) {
                continue;
            }
            before.put(key, snapshotItems(container));
            tracked.add(pos.immutable());
        }
        if (tracked.isEmpty()) {
            return;
        }
        openSessions.put(player.getUUID(), new OpenSession(level.dimension(), clickedPos.immutable(), tracked, before));
        trace("VILLAGE_CONTAINER_OPEN", "player=" + player.getUUID() + " pos=" + locationKey(level.dimension(), clickedPos));
    }

    /**
     * Compares the session's snapshots with the current contents of the same parts and starts
     * witness selection when items were removed on balance. The session is removed first, so a
     * second close for the same player finds nothing.
     */
    public void onPlayerContainerClose(ServerPlayer player) {
        if (player == null) {
            return;
        }
        OpenSession session = openSessions.remove(player.getUUID());
        if (session == null) {
            return;
        }
        ServerLevel level = player.level().getServer().getLevel(session.dimension);
        // The incident's dimension is not loaded; the session is dropped without a check.
        if (level == null) {
            return;
        }

        // The parts are compared together, so items moved from one double-chest half into the
        // other are not counted as removed.
        List<ItemStack> before = new ArrayList<>();
        List<ItemStack> after = new ArrayList<>();
        for (BlockPos pos : session.trackedParts) {
            String key = locationKey(session.dimension, pos);
            // A part whose container is gone adds to neither list, so breaking a half does not
            // count its items as taken.
            Container container = singleContainerAt(level, pos);
            if (container == null) {
                continue;
            }
            // A part with no recorded snapshot adds no items to before.
            before.addAll(session.before.getOrDefault(key, List.of()));
            after.addAll(snapshotItems(container));
        }
        // For example, taking 5 bread and putting back 3 bread gives 2, while only rearranging
        // slots gives 0.
        int removed = removedCount(before, after);
        if (removed <= 0) {
            trace("THEFT_CHECK", "player=" + player.getUUID() + " result=no-net-removal pos=" + session.clickedPos);
            return;
        }

        trace("THEFT_CONFIRMED", "player=" + player.getUUID() + " removed=" + removed + " pos=" + session.clickedPos);
        startWitnessIfSeen(level, player, session.clickedPos, removed);
    }

    /**
     * Picks one witness for a confirmed theft. Villagers alive and awake within 16 blocks of the
     * storage center are tried nearest to the player first, busy ones are skipped, and the first
     * whose eyes have a DIRECT or WINDOW line to the player's eyes becomes the witness. A thief
     * who already has an active incident starts no new one.
     */
    private void startWitnessIfSeen(ServerLevel level, ServerPlayer player, BlockPos storagePos, int removedCount) {
        WitnessState alreadyActive = activeWitnessForPlayer(player.getUUID());
        if (alreadyActive != null) {
            trace("THEFT_WITNESS_DEDUP", "player=" + player.getUUID()
                    + " activeWitness=" + alreadyActive.witnessId
                    + " stage=" + alreadyActive.stage + " pos=" + storagePos);
            return;
        }

        Vec3 storageCenter = Vec3.atCenterOf(storagePos);
        AABB witnessBounds = new AABB(storageCenter.x - WITNESS_RADIUS, storageCenter.y - WITNESS_RADIUS, storageCenter.z - WITNESS_RADIUS,
                storageCenter.x + WITNESS_RADIUS, storageCenter.y + WITNESS_RADIUS, storageCenter.z + WITNESS_RADIUS);
        List<Villager> nearby = new ArrayList<>(level.getEntities(EntityTypes.VILLAGER, witnessBounds,
                v -> v.isAlive() && !v.isSleeping()));
        // Sorting by distance to the player, not to the storage, makes the witness the qualifying
        // villager closest to the thief.
        nearby.sort(Comparator.comparingDouble(v -> v.distanceToSqr(player)));

        int inRadius = 0;
        int activeSkipped = 0;
        int sightRejected = 0;
        WitnessCandidate selected = null;
        for (Villager villager : nearby) {
            if (villager.position().distanceToSqr(storageCenter) > (double) WITNESS_RADIUS * WITNESS_RADIUS) {
                continue;
            }
            inRadius++;
            if (witnesses.containsKey(villager.getUUID())) {
                // A villager already handling an incident cannot witness another one.
                activeSkipped++;
                continue;
            }
            SightKind sight = classifySight(level, villager.getEyePosition(), player.getEyePosition());
            if (sight == null) {
                sightRejected++;
                continue;
            }
            selected = new WitnessCandidate(villager, sight);
            break;
        }

        if (selected == null) {
            trace("THEFT_UNSEEN", "player=" + player.getUUID() + " removed=" + removedCount
                    + " pos=" + storagePos + " inRadius=" + inRadius
                    + " activeSkipped=" + activeSkipped + " sightRejected=" + sightRejected);
            return;
        }

        Villager witness = selected.villager();
        SightKind sight = selected.sight();
        // The witness abandons its idle home patrol and postpones the next one.
        HomePatrolState interruptedPatrol = homePatrolStates.get(witness.getUUID());
        if (interruptedPatrol != null) {
            cancelHomePatrol(witness, witness.getUUID(), interruptedPatrol);
            // The postponement is 1200 ticks, one minute at the normal rate.
            watchPatrolNextTicks.put(witness.getUUID(), serverTick + 1200L);
        }
        BlockPos window = null;
        ObservationSpot spot = null;
        WitnessStage stage;
        Vec3 observation;
        // WINDOW sight sends the witness to a standing spot by a window when one is reachable, or
        // straight to STARE where it stands; DIRECT sight sends it toward the player's position at
        // the moment of the theft.
        if (sight == SightKind.WINDOW) {
            window = findWindowForObservation(level, storagePos, player, witness);
            spot = (window == null) ? null : chooseObservationSpot(level, window, player, witness);
            if (spot != null) {
                stage = WitnessStage.MOVE_TO_WINDOW;
                observation = spot.position;
            } else {
                stage = WitnessStage.STARE;
                observation = witness.position();
            }
        } else {
            stage = WitnessStage.MOVE_TO_PLAYER;
            observation = player.position();
        }

        // lastKnownPlayerPos starts at the player's current position, so a later flee has a threat
        // point even if the player leaves.
        WitnessState state = new WitnessState(witness.getUUID(), player.getUUID(), level.dimension(), storagePos.immutable(),
                window == null ? null : window.immutable(), observation, spot != null && spot.inside, sight,
                stage, serverTick, player.position(), null);
        witnesses.put(witness.getUUID(), state);
        // The witness records the gossip at once, before it stares or reports; a professioned
        // witness ends after staring with only this entry.
        witness.getGossips().add(player.getUUID(), GossipType.MINOR_NEGATIVE, THEFT_GOSSIP_AMOUNT);

        trace("THEFT_WITNESS", "witness=" + witness.getUUID() + " baby=" + witness.isBaby()
                + " player=" + player.getUUID() + " sight=" + sight
                + " window=" + window + " insideFallback=" + (spot != null && spot.inside)
                + " highWindowSetback=" + (spot != null && spot.setback)
                + " activeWitnesses=" + witnesses.size());
        // A DIRECT witness already within 1.9 blocks of the player begins staring on this call
        // without walking.
        if (stage == WitnessStage.STARE) {
            beginStare(witness, state, "window-no-stand");
        } else if (stage == WitnessStage.MOVE_TO_PLAYER) {
            if (witness.distanceToSqr(player) <= DIRECT_STARE_DISTANCE * DIRECT_STARE_DISTANCE) {
                beginStare(witness, state, "direct-already-close");
            } else {
                ensureObservationWalkTarget(witness, state, DIRECT_APPROACH_SPEED);
            }
        } else {
            ensureObservationWalkTarget(witness, state,
                    sight == SightKind.WINDOW ? WINDOW_MOVE_SPEED : DIRECT_APPROACH_SPEED);
        }
    }

    /**
     * Linear scan over all incidents; there is at most one per player because startWitnessIfSeen
     * is the only place that adds one and it refuses a second.
     */
    private WitnessState activeWitnessForPlayer(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        for (WitnessState state : witnesses.values()) {
            if (playerId.equals(state.playerId)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Steps every incident once per tick. The loop runs over a copy because finishIncident removes
     * entries from the map. Incidents whose dimension or witness is gone are finished without
     * touching any villager.
     */
    private void tickWitnesses(MinecraftServer server) {
        if (witnesses.isEmpty()) {
            return;
        }
        for (WitnessState state : new ArrayList<>(witnesses.values())) {
            ServerLevel level = server.getLevel(state.dimension);
            if (level == null) {
                finishIncident(null, state, "dimension-unavailable");
                continue;
            }
            Villager witness = findVillager(level, state.witnessId);
            if (witness == null || !witness.isAlive()) {
                finishIncident(null, state, "witness-unavailable");
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            // Updated only while the thief is online in the incident's dimension; otherwise the
            // last value remains for looking and for the flee anchor.
            if (player != null && player.level().dimension().equals(state.dimension)) {
                state.lastKnownPlayerPos = player.position();
            }

            if (state.stage == WitnessStage.MOVE_TO_WINDOW) {
                if (state.observationPos == null) {
                    beginStare(witness, state, "window-missing-anchor");
                    continue;
                }
                // Arrival means within 1.7 blocks of the window spot, 2.89 squared.
                if (witness.position().distanceToSqr(state.observationPos) <= 1.7D * 1.7D) {
                    beginStare(witness, state, "window-arrived");
                    continue;
                }
                if (serverTick - state.stageStartedTick >= MOVE_TIMEOUT_TICKS) {
                    trace("THEFT_WITNESS_WINDOW_TIMEOUT", "witness=" + witness.getUUID()
                            + " player=" + state.playerId + " fallback=current-position");
                    beginStare(witness, state, "window-timeout");
                    continue;
                }
                ensureObservationWalkTarget(witness, state, WINDOW_MOVE_SPEED);
            } else if (state.stage == WitnessStage.MOVE_TO_PLAYER) {
                // Checks run in order: close to the live player, within 2 blocks of the theft-time
                // position, timeout, else keep walking.
                if (player != null && player.level().dimension().equals(state.dimension)
                        && witness.distanceToSqr(player) <= DIRECT_STARE_DISTANCE * DIRECT_STARE_DISTANCE) {
                    beginStare(witness, state, "direct-player-close");
                } else if (state.observationPos != null
                        && witness.position().distanceToSqr(state.observationPos) <= 4.0D) {
                    // observationPos is the player's position at the time of the theft; stop
                    // there rather than following a walking player.
                    beginStare(witness, state, "direct-anchor-arrived");
                } else if (serverTick - state.stageStartedTick >= MOVE_TIMEOUT_TICKS) {
                    trace("THEFT_WITNESS_DIRECT_TIMEOUT", "witness=" + witness.getUUID()
                            + " player=" + state.playerId + " fallback=current-position");
                    beginStare(witness, state, "direct-timeout");
                } else {
                    ensureObservationWalkTarget(witness, state, DIRECT_APPROACH_SPEED);
                }
            } else if (state.stage == WitnessStage.STARE) {
                // Hold the witness in place while it stares at the player.
                Optional<WalkTarget> stareWalk = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
                if (stareWalk.isPresent()) {
                    witness.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                }
                if (!witness.getNavigation().isDone()) {
                    witness.getNavigation().stop();
                }
                if (player != null && player.level().dimension().equals(state.dimension)) {
                    witness.getLookControl().setLookAt(player, 30.0F, 30.0F);
                } else if (state.lastKnownPlayerPos != null) {
                    witness.getLookControl().setLookAt(state.lastKnownPlayerPos);
                }
                // After 120 ticks of staring, a witness with a real profession only finishes; any
                // other starts fleeing in this same tick.
                if (serverTick - state.stageStartedTick >= STARE_TICKS) {
                    trace("THEFT_WITNESS_STARE_END", "witness=" + witness.getUUID()
                            + " player=" + state.playerId + " ticks=" + STARE_TICKS
                            + " professioned=" + isProfessioned(witness));
                    if (isProfessioned(witness)) {
                        trace("THEFT_OBSERVE_ONLY_FINISH", "witness=" + witness.getUUID()
                                + " player=" + state.playerId
                                + " profession=" + witness.getVillagerData().profession());
                        finishIncident(witness, state, "profession-observe-only");
                    } else {
                        beginFlee(level, witness, state);
                    }
                }
            } else if (state.stage == WitnessStage.FLEE) {
                // Distance is summed between per-tick samples; for example, 40 ticks at 0.3 blocks
                // each add up to 12, meeting FLEE_MIN_TRAVEL_DISTANCE.
                if (state.lastFleeSamplePos != null) {
                    state.fleeTravelledDistance += witness.position().distanceTo(state.lastFleeSamplePos);
                }
                state.lastFleeSamplePos = witness.position();

                // A discovered soft recipient is kept while valid and within 18 blocks.
                Villager softRecipient = state.softReportTargetId == null ? null
                        : findVillager(level, state.softReportTargetId);
                if (softRecipient != null && !isValidLocalRecipient(witness, state, softRecipient)) {
                    softRecipient = null;
                }
                // 324 is 18 squared.
                if (softRecipient != null && witness.distanceToSqr(softRecipient) > 324.0D) {
                    softRecipient = null;
                }
                if (softRecipient == null && state.softReportTargetId != null) {
                    trace("THEFT_SOFT_RECIPIENT_CLEAR", "witness=" + witness.getUUID()
                            + " player=" + state.playerId + " recipient="
                            + state.softReportTargetId + " reason=invalid-or-too-far");
                    state.softReportTargetId = null;
                    // Reset the throttle so the changed walk target is submitted right away.
                    state.lastFleeWalkSubmitTick = Long.MIN_VALUE;
                }
                // The search runs on the first flee tick, because beginFlee sets the check tick to
                // the current tick, and then every 10 ticks while no recipient is held.
                if (softRecipient == null && serverTick >= state.nextFleeEncounterCheckTick) {
                    state.nextFleeEncounterCheckTick = serverTick + FLEE_ENCOUNTER_INTERVAL_TICKS;
                    UUID discovered = findBrainSoftReportRecipient(witness, state);
                    if (discovered != null) {
                        state.softReportTargetId = discovered;
                        state.lastFleeWalkSubmitTick = Long.MIN_VALUE;
                        softRecipient = findVillager(level, discovered);
                        if (softRecipient != null) {
                            trace("THEFT_SOFT_RECIPIENT", "witness=" + witness.getUUID()
                                    + " recipient=" + discovered + " player=" + state.playerId
                                    + " distance=" + String.format(Locale.ROOT, "%.2f",
                                            Math.sqrt(witness.distanceToSqr(softRecipient)))
                                    + " professioned=" + isProfessioned(softRecipient)
                                    + " source=brain-memory");
                        }
                    }
                }

                // With a soft recipient the witness walks toward it and reports once within 5
                // blocks; without one it keeps heading for the flee anchor.
                if (softRecipient != null) {
                    if (witness.distanceToSqr(softRecipient)
                            <= (double) LOCAL_REPORT_RADIUS * LOCAL_REPORT_RADIUS) {
                        beginReport(level, witness, state, softRecipient.getUUID(), "soft-recipient-close");
                        continue;
                    }
                    ensureFleeTowardRecipientWalkTarget(witness, softRecipient, state);
                } else {
                    ensureFleeWalkTarget(witness, state);
                }

                // Without a soft recipient the flee ends when the witness has both travelled 12
                // blocks and come within 2 blocks of the anchor, or after 120 ticks; a recipient
                // within 5 blocks then gets the report, otherwise the incident ends.
                long fleeTicks = serverTick - state.stageStartedTick;
                boolean minimumTravelDone = state.fleeTravelledDistance >= FLEE_MIN_TRAVEL_DISTANCE;
                boolean anchorReached = state.fleeWalkAnchor != null
                        && witness.blockPosition().distSqr(state.fleeWalkAnchor) <= 4.0D;
                boolean timedOut = fleeTicks >= FLEE_TIMEOUT_TICKS;
                if (softRecipient == null && ((minimumTravelDone && anchorReached) || timedOut)) {
                    UUID recipientId = findFinalLocalRecipient(level, witness, state);
                    if (recipientId != null) {
                        beginReport(level, witness, state, recipientId, "flee-end-local");
                        continue;
                    }
                    trace("THEFT_FLEE_END", "witness=" + witness.getUUID()
                            + " player=" + state.playerId
                            + " reason=" + (timedOut ? "timeout-no-recipient" : "travel-complete-no-recipient")
                            + " ticks=" + fleeTicks
                            + " travelled=" + String.format(Locale.ROOT, "%.2f", state.fleeTravelledDistance));
                    finishIncident(witness, state, "flee-no-local-recipient");
                } else if (timedOut && softRecipient != null) {
                    // Do not chase an unreached recipient past the flee timeout.
                    trace("THEFT_FLEE_END", "witness=" + witness.getUUID()
                            + " player=" + state.playerId
                            + " reason=timeout-soft-recipient-unreached recipient="
                            + softRecipient.getUUID() + " ticks=" + fleeTicks
                            + " travelled=" + String.format(Locale.ROOT, "%.2f",
                                    state.fleeTravelledDistance));
                    finishIncident(witness, state, "flee-soft-recipient-timeout");
                }
            } else if (state.stage == WitnessStage.REPORT) {
                // The 160-tick limit is measured from beginReport.
                if (serverTick - state.stageStartedTick >= REPORT_TIMEOUT_TICKS) {
                    trace("THEFT_REPORT_ABORT", "witness=" + witness.getUUID()
                            + " player=" + state.playerId
                            + " reason=fixed-recipient-timeout recipient=" + state.reportTargetId);
                    finishIncident(witness, state, "report-timeout");
                    continue;
                }
                Villager recipient = state.reportTargetId == null ? null
                        : findVillager(level, state.reportTargetId);
                // Recipient validity is checked again every tick, since it may die, sleep or
                // unload while the witness walks.
                boolean invalidRecipient = recipient == null || !recipient.isAlive()
                        || recipient.isSleeping() || recipient.isBaby()
                        || recipient.getUUID().equals(witness.getUUID());
                if (invalidRecipient) {
                    trace("THEFT_REPORT_ABORT", "witness=" + witness.getUUID()
                            + " player=" + state.playerId
                            + " reason=fixed-recipient-invalid recipient=" + state.reportTargetId);
                    finishIncident(witness, state, "report-recipient-invalid");
                    continue;
                }
                // Within 2 blocks, 4 squared, the report completes in one tick: both look at each
                // other, the recipient records the gossip about the thief, and the incident ends.
                if (witness.distanceToSqr(recipient) <= 4.0D) {
                    witness.getLookControl().setLookAt(recipient, 30.0F, 30.0F);
                    recipient.getLookControl().setLookAt(witness, 30.0F, 30.0F);
                    recipient.getGossips().add(state.playerId, GossipType.MINOR_NEGATIVE, THEFT_GOSSIP_AMOUNT);
                    trace("THEFT_REPORTED", "witness=" + witness.getUUID() + " recipient="
                            + recipient.getUUID() + " player=" + state.playerId
                            + " gossip=MINOR_NEGATIVE+" + THEFT_GOSSIP_AMOUNT);
                    finishIncident(witness, state, "reported");
                } else {
                    ensureStableReportWalkTarget(witness, recipient, state);
                }
            }
        }
    }

    /**
     * Switches to STARE where the witness stands: the observation walk target is removed, any
     * remaining walk target is erased and navigation stopped, and the stage clock restarts so the
     * 120 stare ticks count from here.
     */
    private void beginStare(Villager witness, WitnessState state, String reason) {
        clearObservationWalkTarget(witness, state);
        witness.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (!witness.getNavigation().isDone()) {
            witness.getNavigation().stop();
        }
        // observationPos now holds the spot where the stare began.
        state.observationPos = witness.position();
        state.stage = WitnessStage.STARE;
        state.stageStartedTick = serverTick;
        trace("THEFT_WITNESS_STARE_BEGIN", "witness=" + witness.getUUID()
                + " player=" + state.playerId + " sight=" + state.sightKind
                + " reason=" + reason);
    }

    /**
     * Pathfinding is expensive; keep one witness-owned WalkTarget and submit a new one only
     * when the current target no longer matches the observation anchor.
     */
    private void ensureObservationWalkTarget(Villager witness, WitnessState state, double speed) {
        if (witness == null || state == null || state.observationPos == null) {
            return;
        }
        // containing floors each coordinate, so a theft-time position of (3.7, 64.0, -2.2) becomes
        // block (3, 64, -3).
        BlockPos desired = BlockPos.containing(state.observationPos);
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            BlockPos active = walk.getTarget().currentBlockPosition();
            if (desired.equals(active)
                    && Math.abs(walk.getSpeedModifier() - (float) speed) < 0.0001F
                    && walk.getCloseEnoughDist() == 2) {
                return;
            }
        }
        // Long.MIN_VALUE means no submission yet and is tested first, because subtracting it from
        // serverTick overflows.
        if (state.lastObservationWalkSubmitTick != Long.MIN_VALUE
                && serverTick - state.lastObservationWalkSubmitTick < OBSERVATION_WALK_RETRY_TICKS) {
            // Resubmission is throttled; an invalid destination must not consume navigation
            // work on every tick.
            return;
        }
        prepareDoorNavigation(witness);
        BehaviorUtils.setWalkAndLookTargetMemories(witness, desired, (float) speed, 2);
        // The anchor lets clearObservationWalkTarget remove only this walk target later.
        state.observationWalkAnchor = desired;
        state.lastObservationWalkSubmitTick = serverTick;
    }

    /**
     * Erases the walk target only when it still points at the block last submitted for
     * observation, whatever its speed.
     */
    private void clearObservationWalkTarget(Villager witness, WitnessState state) {
        if (witness == null || state == null || state.observationWalkAnchor == null) {
            return;
        }
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isEmpty()) {
            return;
        }
        WalkTarget walk = current.get();
        BlockPos active = walk.getTarget().currentBlockPosition();
        if (state.observationWalkAnchor.equals(active)) {
            witness.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /**
     * Keeps a walk target that follows the recipient entity. An existing target counts as this
     * report's when its current block equals the recipient's and its speed and close-enough
     * distance match; otherwise a new one is submitted at most every 20 ticks.
     */
    private void ensureStableReportWalkTarget(Villager witness, Villager recipient, WitnessState state) {
        if (witness == null || recipient == null || state == null) {
            return;
        }
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            if (recipient.blockPosition().equals(walk.getTarget().currentBlockPosition())
                    && Math.abs(walk.getSpeedModifier() - (float) REPORT_MOVE_SPEED) < 0.0001F
                    && walk.getCloseEnoughDist() == 2) {
                return;
            }
        }
        if (state.lastReportWalkSubmitTick != Long.MIN_VALUE
                && serverTick - state.lastReportWalkSubmitTick < REPORT_WALK_RETRY_TICKS) {
            return;
        }
        prepareDoorNavigation(witness);
        BehaviorUtils.setWalkAndLookTargetMemories(witness, recipient, (float) REPORT_MOVE_SPEED, 2);
        state.lastReportWalkSubmitTick = serverTick;
    }

    /**
     * Acts only in REPORT; it erases a walk target matched by run speed and close-enough 2 alone,
     * without comparing the target block.
     */
    private void clearReportWalkTarget(Villager witness, WitnessState state) {
        if (witness == null || state == null || state.stage != WitnessStage.REPORT) {
            return;
        }
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isEmpty()) {
            return;
        }
        WalkTarget walk = current.get();
        if (Math.abs(walk.getSpeedModifier() - (float) REPORT_MOVE_SPEED) < 0.0001F
                && walk.getCloseEnoughDist() == 2) {
            witness.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /**
     * Starts running away from the thief toward a point FLEE_DISTANCE away, using ordinary
     * walk targets.
     */
    private void beginFlee(ServerLevel level, Villager witness, WitnessState state) {
        if (level == null || witness == null || state == null) {
            return;
        }
        clearObservationWalkTarget(witness, state);
        // Report and soft-recipient state from earlier stages is cleared so the flee starts fresh.
        state.resetReportWalkSubmission();
        state.reportTargetId = null;
        state.softReportTargetId = null;
        // The anchor is computed before the stage changes and stays fixed for the whole flee.
        state.fleeWalkAnchor = computeFleeAnchor(level, witness, state);
        // Resetting the throttle lets ensureFleeWalkTarget below submit the first flee walk in
        // this same call.
        state.lastFleeWalkSubmitTick = Long.MIN_VALUE;
        state.nextFleeEncounterCheckTick = serverTick;
        state.fleeTravelledDistance = 0.0D;
        state.lastFleeSamplePos = witness.position();
        state.stage = WitnessStage.FLEE;
        state.stageStartedTick = serverTick;
        trace("THEFT_FLEE_BEGIN", "witness=" + witness.getUUID() + " player=" + state.playerId
                + " anchor=" + state.fleeWalkAnchor
                + " targetDistance=" + FLEE_DISTANCE
                + " minTravel=" + FLEE_MIN_TRAVEL_DISTANCE
                + " discoveryRadius=" + SOFT_REPORT_DISCOVERY_RADIUS
                + " reportRadius=" + LOCAL_REPORT_RADIUS
                + " encounter=brain-memory-soft-recipient");
        ensureFleeWalkTarget(witness, state);
    }

    /**
     * Places the flee anchor FLEE_DISTANCE blocks horizontally from the witness, away from the
     * thief's last known position or else the theft block, bent toward the remembered home or
     * meeting point when the run stays mostly away. For example, witness at (0,64,0), thief at
     * (-4,64,3), home straight toward +z: away is (0.8,0,-0.6), the blend is about
     * (0.998,0,-0.062) with dot 0.835, so the anchor lands near (15.97,64,-1.0), block (15,64,-1).
     */
    private BlockPos computeFleeAnchor(ServerLevel level, Villager witness, WitnessState state) {
        Vec3 origin = witness.position();
        Vec3 threat = state.lastKnownPlayerPos != null
                ? state.lastKnownPlayerPos
                : Vec3.atCenterOf(state.theftPos);
        Vec3 away = horizontalUnit(origin.subtract(threat));
        // Thief and witness share a column, so there is no horizontal away direction; +x is used
        // instead.
        if (away.lengthSqr() < 1.0E-6D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }

        Vec3 villageBias = Vec3.ZERO;
        Optional<GlobalPos> homeMemory = witness.getBrain().getMemoryInternal(MemoryModuleType.HOME);
        if (homeMemory != null && homeMemory.isPresent()
                && homeMemory.get().dimension().equals(level.dimension())) {
            villageBias = horizontalUnit(Vec3.atCenterOf(homeMemory.get().pos()).subtract(origin));
        }
        // The meeting point is used only when no home bias was found in this dimension.
        if (villageBias.lengthSqr() < 1.0E-6D) {
            Optional<GlobalPos> meetingMemory = witness.getBrain()
                    .getMemoryInternal(MemoryModuleType.MEETING_POINT);
            if (meetingMemory != null && meetingMemory.isPresent()
                    && meetingMemory.get().dimension().equals(level.dimension())) {
                villageBias = horizontalUnit(Vec3.atCenterOf(meetingMemory.get().pos()).subtract(origin));
            }
        }

        Vec3 direction = away;
        // The bias is added at weight 0.55 and the blend is kept only when its dot with away is at
        // least 0.55, which limits the turn to about 57 degrees.
        if (villageBias.lengthSqr() >= 1.0E-6D) {
            Vec3 blended = horizontalUnit(away.add(villageBias.scale(0.55D)));
            // Lean toward home or the meeting point only while still running mostly away from the thief.
            if (blended.lengthSqr() >= 1.0E-6D && blended.dot(away) >= 0.55D) {
                direction = blended;
            }
        }
        // The target keeps the witness's own height.
        Vec3 target = origin.add(direction.scale(FLEE_DISTANCE));
        return BlockPos.containing(target);
    }

    /**
     * Projects onto the horizontal plane and normalises; null or a horizontal length below 0.0001
     * gives zero, which callers test with lengthSqr.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null) {
            return Vec3.ZERO;
        }
        Vec3 horizontal = new Vec3(vector.x, 0.0D, vector.z);
        double lengthSqr = horizontal.lengthSqr();
        if (lengthSqr < 1.0E-8D) {
            return Vec3.ZERO;
        }
        return horizontal.scale(1.0D / Math.sqrt(lengthSqr));
    }

    /** Immediate entry walk, then resubmit only when the current target no longer matches the anchor. */
    private void ensureFleeWalkTarget(Villager witness, WitnessState state) {
        if (witness == null || state == null || state.fleeWalkAnchor == null) {
            return;
        }
        BlockPos desired = state.fleeWalkAnchor;
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            BlockPos active = walk.getTarget().currentBlockPosition();
            if (desired.equals(active)
                    && Math.abs(walk.getSpeedModifier() - (float) FLEE_MOVE_SPEED) < 0.0001F
                    && walk.getCloseEnoughDist() == 2) {
                return;
            }
        }
        // This throttle field is shared with the recipient walk, so switching between the two
        // waits unless the caller reset it to Long.MIN_VALUE.
        if (state.lastFleeWalkSubmitTick != Long.MIN_VALUE
                && serverTick - state.lastFleeWalkSubmitTick < FLEE_WALK_RETRY_TICKS) {
            return;
        }
        prepareDoorNavigation(witness);
        BehaviorUtils.setWalkAndLookTargetMemories(witness, desired, (float) FLEE_MOVE_SPEED, 2);
        state.lastFleeWalkSubmitTick = serverTick;
    }

    /**
     * Walks toward a soft recipient with close-enough 5. An existing target is kept while it lies
     * within 2 blocks of the recipient's block with run speed and close-enough 5, so small moves
     * of the recipient cause no resubmission; the 5 also tells this target apart from the anchor
     * walk.
     */
    private void ensureFleeTowardRecipientWalkTarget(Villager witness, Villager recipient,
            WitnessState state) {
        if (witness == null || recipient == null || state == null) {
            return;
        }
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isPresent()) {
            WalkTarget walk = current.get();
            BlockPos active = walk.getTarget().currentBlockPosition();
            if (active.distSqr(recipient.blockPosition()) <= 4.0D
                    && Math.abs(walk.getSpeedModifier() - (float) FLEE_MOVE_SPEED) < 0.0001F
                    && walk.getCloseEnoughDist() == 5) {
                return;
            }
        }
        if (state.lastFleeWalkSubmitTick != Long.MIN_VALUE
                && serverTick - state.lastFleeWalkSubmitTick < FLEE_WALK_RETRY_TICKS) {
            return;
        }
        prepareDoorNavigation(witness);
        // Close enough within five blocks; the report starts once the recipient is in range.
        BehaviorUtils.setWalkAndLookTargetMemories(witness, recipient, (float) FLEE_MOVE_SPEED, 5);
        state.lastFleeWalkSubmitTick = serverTick;
    }

    /**
     * Erases a walk target with run speed and close-enough 2 or 5, covering both the anchor walk
     * and the recipient walk; the target block is not compared.
     */
    private void clearFleeWalkTarget(Villager witness, WitnessState state) {
        if (witness == null || state == null) {
            return;
        }
        Optional<WalkTarget> current = witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (current.isEmpty()) {
            return;
        }
        WalkTarget walk = current.get();
        if (Math.abs(walk.getSpeedModifier() - (float) FLEE_MOVE_SPEED) < 0.0001F
                && (walk.getCloseEnoughDist() == 2 || walk.getCloseEnoughDist() == 5)) {
            witness.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /**
     * Picks a report recipient the witness already senses: candidates come from its
     * NEAREST_LIVING_ENTITIES memory, must be valid, within 12 blocks, ahead of the witness
     * relative to the flee anchor and in line of sight, and are ranked by profession and then
     * distance. Returns null without an anchor, when the witness stands over the anchor, or when
     * no candidate passes.
     */
    private UUID findBrainSoftReportRecipient(Villager witness, WitnessState state) {
        if (witness == null || state == null || state.fleeWalkAnchor == null) {
            return null;
        }
        Optional<List<LivingEntity>> nearbyMemory = witness.getBrain()
                .getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES);
        if (nearbyMemory.isEmpty()) {
            return null;
        }
        Vec3 fleeForward = horizontalUnit(Vec3.atCenterOf(state.fleeWalkAnchor).subtract(witness.position()));
        if (fleeForward.lengthSqr() < 1.0E-6D) {
            return null;
        }

        Villager best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        double radiusSqr = (double) SOFT_REPORT_DISCOVERY_RADIUS * SOFT_REPORT_DISCOVERY_RADIUS;
        for (LivingEntity entity : nearbyMemory.get()) {
            if (!(entity instanceof Villager candidate)
                    || !isValidLocalRecipient(witness, state, candidate)) {
                continue;
            }
            double distance = candidate.distanceToSqr(witness);
            if (distance > radiusSqr) {
                continue;
            }
            Vec3 toward = horizontalUnit(candidate.position().subtract(witness.position()));
            // Only villagers ahead in the flee direction count.
            if (toward.lengthSqr() < 1.0E-6D || toward.dot(fleeForward) < 0.0D) {
                continue;
            }
            if (!witness.getSensing().hasLineOfSight(candidate)) {
                continue;
            }
            int rank = reportRecipientRank(candidate);
            if (rank < bestRank || (rank == bestRank && distance < bestDistance)) {
                bestRank = rank;
                bestDistance = distance;
                best = candidate;
            }
        }
        return best == null ? null : best.getUUID();
    }

    /**
     * Lower rank wins: professioned villagers first, then unemployed ones, then nitwits.
     * Equal rank uses nearest distance.
     */
    private static int reportRecipientRank(Villager candidate) {
        if (candidate == null) {
            return Integer.MAX_VALUE;
        }
        Holder<VillagerProfession> profession = candidate.getVillagerData().profession();
        if (!profession.is(VillagerProfession.NONE) && !profession.is(VillagerProfession.NITWIT)) {
            return 0;
        }
        if (profession.is(VillagerProfession.NONE)) {
            return 1;
        }
        return 2;
    }

    /**
     * Final search when a flee ends: villagers in the witness's bounding box grown by 5 blocks
     * that are valid recipients, within 5 blocks and in line of sight, ranked like soft recipients
     * by profession and then distance.
     */
    private UUID findFinalLocalRecipient(ServerLevel level, Villager witness, WitnessState state) {
        if (level == null || witness == null || state == null) {
            return null;
        }
        AABB bounds = witness.getBoundingBox().inflate(LOCAL_REPORT_RADIUS);
        Villager best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        double effectiveRadiusSqr = (double) LOCAL_REPORT_RADIUS * LOCAL_REPORT_RADIUS;
        for (Villager candidate : level.getEntities(EntityTypes.VILLAGER, bounds,
                v -> v.isAlive() && !v.isBaby() && !v.isSleeping())) {
            if (!isValidLocalRecipient(witness, state, candidate)) {
                continue;
            }
            double distance = candidate.distanceToSqr(witness);
            // The entity query uses the box; the distance check limits it to a sphere.
            if (distance > effectiveRadiusSqr || !witness.getSensing().hasLineOfSight(candidate)) {
                continue;
            }
            int rank = reportRecipientRank(candidate);
            if (rank < bestRank || (rank == bestRank && distance < bestDistance)) {
                bestRank = rank;
                bestDistance = distance;
                best = candidate;
            }
        }
        return best == null ? null : best.getUUID();
    }

    /**
     * A recipient must be alive, grown, awake, not the witness itself, and not handling an
     * incident of its own.
     */
    private boolean isValidLocalRecipient(Villager witness, WitnessState state, Villager candidate) {
        if (candidate == null || !candidate.isAlive() || candidate.isBaby() || candidate.isSleeping()) {
            return false;
        }
        if (candidate.getUUID().equals(witness.getUUID())) {
            return false;
        }
        // Villagers busy with their own incident cannot receive a report.
        return !witnesses.containsKey(candidate.getUUID());
    }

    /**
     * Turns FLEE into REPORT toward recipientId; if the recipient no longer resolves or is not
     * valid, the call returns without change and the witness keeps fleeing.
     */
    private void beginReport(ServerLevel level, Villager witness, WitnessState state,
            UUID recipientId, String source) {
        if (level == null || witness == null || state == null || recipientId == null) {
            return;
        }
        Villager recipient = findVillager(level, recipientId);
        if (!isValidLocalRecipient(witness, state, recipient)) {
            return;
        }
        // The flee walk target is removed before the report walk replaces it.
        clearFleeWalkTarget(witness, state);
        state.softReportTargetId = null;
        state.reportTargetId = recipientId;
        state.resetReportWalkSubmission();
        state.stage = WitnessStage.REPORT;
        // The report timeout counts from here, not from the start of the flee.
        state.stageStartedTick = serverTick;
        trace("THEFT_REPORT_BEGIN", "witness=" + witness.getUUID() + " recipient="
                + recipientId + " player=" + state.playerId + " source=" + source);
        ensureStableReportWalkTarget(witness, recipient, state);
    }

    /**
     * Ends an incident. With a live witness, the walk targets this incident could own are cleared
     * by the same matching rules used elsewhere, the look target is erased and navigation stopped.
     * The state is then emptied and removed from the map, which frees the villager for patrols and
     * new incidents; with a null witness only the state and map change.
     */
    private void finishIncident(Villager witness, WitnessState state, String reason) {
        if (state == null) {
            return;
        }
        if (witness != null) {
            clearObservationWalkTarget(witness, state);
            clearFleeWalkTarget(witness, state);
            clearReportWalkTarget(witness, state);
            witness.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            if (!witness.getNavigation().isDone()) {
                witness.getNavigation().stop();
            }
        }
        state.softReportTargetId = null;
        state.reportTargetId = null;
        state.observationWalkAnchor = null;
        state.fleeWalkAnchor = null;
        state.fleeTravelledDistance = 0.0D;
        state.lastFleeSamplePos = null;
        state.resetReportWalkSubmission();
        witnesses.remove(state.witnessId);
        trace("THEFT_INCIDENT_FINISH", "witness=" + state.witnessId + " player=" + state.playerId
                + " reason=" + reason + " activeWitnesses=" + witnesses.size());
    }

    /**
     * Same rule as rank 0 in reportRecipientRank: any profession other than NONE and NITWIT.
     */
    private static boolean isProfessioned(Villager villager) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        return !profession.is(VillagerProfession.NONE) && !profession.is(VillagerProfession.NITWIT);
    }

    /**
     * Resolves a UUID through the level's entity lookup; a non-villager or an entity not found
     * gives null.
     */
    private Villager findVillager(ServerLevel level, UUID id) {
        if (level == null || id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof Villager villager ? villager : null;
    }

    /**
     * When no window lies on the sight line, every window-like block in the search box with a
     * window-only line to the player's eyes is scored by squared distance to the storage plus a
     * quarter of the squared distance to the witness. For example, a window 2 blocks from the
     * storage and 8 from the witness scores 4 + 16 = 20, and one 4 from the storage and 2 from the
     * witness scores 16 + 1 = 17, so the second wins.
     */
    private BlockPos findWindowForObservation(ServerLevel level, BlockPos storagePos,
            ServerPlayer player, Villager witness) {
        // First honor actual glass/bars already on the line of sight.
        BlockPos onSightLine = firstWindowOnLine(level, witness.getEyePosition(), player.getEyePosition());
        if (onSightLine != null) {
            return onSightLine;
        }

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(storagePos.offset(-WINDOW_SEARCH_RADIUS, -3, -WINDOW_SEARCH_RADIUS),
                storagePos.offset(WINDOW_SEARCH_RADIUS, 4, WINDOW_SEARCH_RADIUS))) {
            if (!isWindowLike(level.getBlockState(pos))
                    || !canSeeThroughOrdinaryWindow(level, Vec3.atCenterOf(pos), player.getEyePosition())) {
                continue;
            }
            double score = pos.distSqr(storagePos) + 0.25D * pos.distSqr(witness.blockPosition());
            if (score < bestScore) {
                bestScore = score;
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Chooses where the witness stands to look through the window: the four horizontal neighbours
     * at the window's level and one below, each needing a safe stand, a reachable path and a
     * window-only line from its eye height to the player's eyes. Spots on the far side from the
     * player are preferred over near ones, each group ordered by distance to the witness; null
     * when none qualifies.
     */
    private ObservationSpot chooseObservationSpot(ServerLevel level, BlockPos window,
            ServerPlayer player, Villager witness) {
        Vec3 windowCenter = Vec3.atCenterOf(window);
        Vec3 toPlayer = player.position().subtract(windowCenter);
        List<ObservationSpot> outside = new ArrayList<>();
        List<ObservationSpot> inside = new ArrayList<>();
        for (BlockPos base : List.of(window.east(), window.west(), window.north(), window.south())) {
            for (int dy : new int[] {-1, 0}) {
                BlockPos feet = base.offset(0, dy, 0);
                if (!isSafeStand(level, feet) || !canNavigate(witness, feet)) {
                    continue;
                }
                Vec3 candidate = Vec3.atBottomCenterOf(feet);
                double eyeY = candidate.y + witness.getEyeHeight();
                if (!canSeeThroughOrdinaryWindow(level, new Vec3(candidate.x, eyeY, candidate.z), player.getEyePosition())) {
                    continue;
                }
                double dot = candidate.subtract(windowCenter).dot(toPlayer);
                // For example, with the player 5 blocks east of the window at its center height,
                // toPlayer is (5,0,0); the west neighbour gives a dot of -5 and counts as outside,
                // the east neighbour +5 and counts as inside.
                boolean isOutside = dot <= 0.0D;
                // A window more than 0.45 blocks above the candidate's eye is high, and a spot one
                // block farther from the window along the same axis is tried, keeping the inside
                // or outside flag.
                boolean windowHigh = windowCenter.y - eyeY > 0.45D;
                ObservationSpot spot = new ObservationSpot(candidate, !isOutside, false);
                if (windowHigh) {
                    int stepX = Integer.signum(feet.getX() - window.getX());
                    int stepZ = Integer.signum(feet.getZ() - window.getZ());
                    BlockPos setbackFeet = feet.offset(stepX, 0, stepZ);
                    if (isSafeStand(level, setbackFeet) && canNavigate(witness, setbackFeet)) {
                        Vec3 setback = Vec3.atBottomCenterOf(setbackFeet);
                        double setbackEyeY = setback.y + witness.getEyeHeight();
                        if (canSeeThroughOrdinaryWindow(level, new Vec3(setback.x, setbackEyeY, setback.z),
                                player.getEyePosition())) {
                            spot = new ObservationSpot(setback, !isOutside, true);
                        }
                    }
                }
                if (isOutside) {
                    outside.add(spot);
                } else {
                    inside.add(spot);
                }
            }
        }

        Comparator<ObservationSpot> byWitness = Comparator.comparingDouble(o -> witness.position().distanceToSqr(o.position));
        outside.sort(byWitness);
        inside.sort(byWitness);
        if (!outside.isEmpty()) {
            return outside.get(0);
        }
        return inside.isEmpty() ? null : inside.get(0);
    }

    /**
     * Sets both the navigation and its node evaluator to open and pass doors; it runs before every
     * walk submission and path test here.
     */
    private static void prepareDoorNavigation(Villager villager) {
        villager.getNavigation().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanOpenDoors(true);
        villager.getNavigation().getNodeEvaluator().setCanPassDoors(true);
    }

    /**
     * Builds a full path with accuracy 0 and requires it to reach the block; any runtime exception
     * from path building counts as unreachable. Each window can cost up to eight such paths plus
     * their setback tests.
     */
    private boolean canNavigate(Villager villager, BlockPos target) {
        try {
            // Allow the path to go through doors.
            prepareDoorNavigation(villager);
            net.minecraft.world.level.pathfinder.Path path = villager.getNavigation()
                    .createPath(target, 0);
            return path != null && path.canReach();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Feet and head blocks need empty collision shapes and the block below a non-empty one, so any
     * block with some collision, such as a slab, counts as floor.
     */
    private static boolean isSafeStand(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty();
    }

    /**
     * Tries the column at offsets 0, +1, -1, +2, -2 in that order and returns the first safe
     * stand, or null outside a server level.
     */
    private static BlockPos findSafeStandNear(Level rawLevel, BlockPos column) {
        if (!(rawLevel instanceof ServerLevel level)) {
            return null;
        }
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            BlockPos feet = column.offset(0, dy, 0);
            if (isSafeStand(level, feet)) {
                return feet.immutable();
            }
        }
        return null;
    }

    /**
     * Walks the segment in steps of about a quarter block, testing each newly entered block.
     * Blocks without collision and open doors are passed, window-like blocks mark the line as
     * WINDOW, and any other solid block means the thief is unseen and null is returned. For a
     * 10-block line, steps is 40 and samples 1 to 39 are tested, leaving out both endpoints.
     */
    private static SightKind classifySight(ServerLevel level, Vec3 start, Vec3 end) {
        double distance = start.distanceTo(end);
        // A line shorter than a quarter block gets steps 1, so no sample is tested and the result
        // is DIRECT.
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0D));
        BlockPos last = null;
        boolean crossedWindow = false;
        for (int i = 1; i < steps; i++) {
            Vec3 sample = start.lerp(end, i / (double) steps);
            BlockPos pos = BlockPos.containing(sample);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = level.getBlockState(pos);
            if (state.getCollisionShape(level, pos).isEmpty() || isOpenDoor(state)) {
                continue;
            }
            if (isWindowLike(state)) {
                crossedWindow = true;
            } else {
                return null;
            }
        }
        return crossedWindow ? SightKind.WINDOW : SightKind.DIRECT;
    }

    /**
     * Same sampling as classifySight; true unless a solid non-window block is hit, so a line with
     * no window at all also passes.
     */
    private static boolean canSeeThroughOrdinaryWindow(ServerLevel level, Vec3 start, Vec3 end) {
        double distance = start.distanceTo(end);
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0D));
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            Vec3 sample = start.lerp(end, i / (double) steps);
            BlockPos pos = BlockPos.containing(sample);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = level.getBlockState(pos);
            if (state.getCollisionShape(level, pos).isEmpty() || isOpenDoor(state)) {
                continue;
            }
            if (!isWindowLike(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same sampling; returns the window-like block nearest the start when the rest of the line is
     * clear, and null when a solid non-window block is hit or no window lies on it.
     */
    private static BlockPos firstWindowOnLine(ServerLevel level, Vec3 start, Vec3 end) {
        double distance = start.distanceTo(end);
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0D));
        BlockPos last = null;
        BlockPos firstWindow = null;
        for (int i = 1; i < steps; i++) {
            BlockPos pos = BlockPos.containing(start.lerp(end, i / (double) steps));
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = level.getBlockState(pos);
            if (state.getCollisionShape(level, pos).isEmpty() || isOpenDoor(state)) {
                continue;
            }
            if (!isWindowLike(state)) {
                return null;
            }
            if (firstWindow == null) {
                firstWindow = pos.immutable();
            }
        }
        return firstWindow;
    }

    /**
     * Only DoorBlock counts; trapdoors and fence gates are judged by their collision shape alone.
     */
    private static boolean isOpenDoor(BlockState state) {
        return state != null && state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.OPEN);
    }

    /**
     * Tinted glass and plain iron bars block sight; other IronBarsBlock instances pass, and any
     * other block passes when its lower-case string form contains glass but not tinted.
     */
    private static boolean isWindowLike(BlockState state) {
        Block block = state.getBlock();
        if (block == Blocks.TINTED_GLASS || block == Blocks.IRON_BARS) {
            return false;
        }
        if (block instanceof IronBarsBlock) {
            return true;
        }
        String name = block.toString().toLowerCase(Locale.ROOT);
        return name.contains("glass") && !name.contains("tinted");
    }

    /**
     * Marks a container as village-owned when it still carries a loot table in the minecraft
     * namespace under chests/village/. Already-classified positions are skipped, so a
     * player-placed key is not reclassified here.
     */
    private void detectVillageLootOwnership(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        String key = locationKey(level.dimension(), pos);
        if (playerPlacedContainers.contains(key) || villageOwnedContainers.contains(key)) {
            return;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (!(entity instanceof RandomizableContainer randomizable)) {
            return;
        }
        ResourceKey<LootTable> lootTable = randomizable.getLootTable();
        if (lootTable == null) {
            return;
        }
        Identifier id = lootTable.identifier();
        if ("minecraft".equals(id.getNamespace()) && id.getPath().startsWith("chests/village/")) {
            if (villageOwnedContainers.add(key)) {
                dirty = true;
                trace("CONTAINER_OWNERSHIP", "origin=VILLAGE_LOOT pos=" + key + " loot=" + id);
            }
        }
    }

    /**
     * Returns the clicked chest or barrel and, for a double chest, its partner when both halves
     * name each other as connected. Non-storage or null input gives an empty list, which makes the
     * open hooks do nothing.
     */
    private List<BlockPos> storageParts(ServerLevel level, BlockPos clicked) {
        if (level == null || clicked == null) {
            return List.of();
        }
        BlockState state = level.getBlockState(clicked);
        if (!isSupportedStorage(state)) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>();
        result.add(clicked.immutable());
        if (state.getBlock() instanceof ChestBlock) {
            // Add the other half of a double chest only when both halves point at each other;
            // otherwise only the clicked half is tracked.
            try {
                // The chest type is compared by enum name against SINGLE for both halves.
                if (!"SINGLE".equals(ChestBlock.getBlockType(state).name())) {
                    BlockPos other = ChestBlock.getConnectedBlockPos(clicked, state);
                    BlockState otherState = level.getBlockState(other);
                    if (otherState.getBlock() instanceof ChestBlock
                            && !"SINGLE".equals(ChestBlock.getBlockType(otherState).name())
                            && ChestBlock.getConnectedBlockPos(other, otherState).equals(clicked)) {
                        result.add(other.immutable());
                    }
                }
            } catch (RuntimeException ignored) {
                // Keep only the clicked half.
            }
        }
        return result;
    }

    /**
     * Only chests, including any ChestBlock subclass, and barrels are tracked.
     */
    private static boolean isSupportedStorage(BlockState state) {
        if (state == null) {
            return false;
        }
        Block block = state.getBlock();
        return block instanceof ChestBlock || block instanceof BarrelBlock;
    }

    private static Container singleContainerAt(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        // Chest double inventories are intentionally never exposed as one combined inventory.
        return entity instanceof Container container ? container : null;
    }

    /**
     * Copies every non-empty slot so later changes to the container do not alter the snapshot;
     * slot positions are not kept.
     */
    private static List<ItemStack> snapshotItems(Container container) {
        List<ItemStack> snapshot = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                snapshot.add(stack.copy());
            }
        }
        return snapshot;
    }

    /**
     * Counts items in before that cannot be matched in after by item and components, ignoring
     * slots; copies of after are used up as matches are found. For example, before [16 bread, 10
     * bread] and after [20 bread]: the first stack takes 16 leaving 4, the second takes those 4
     * and leaves 6 unmatched, so 6 were removed. Added items do not offset removed ones of a
     * different kind.
     */
    private static int removedCount(List<ItemStack> before, List<ItemStack> after) {
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : after) {
            if (!stack.isEmpty()) {
                remaining.add(stack.copy());
            }
        }
        int removed = 0;
        for (ItemStack original : before) {
            int unmatched = original.getCount();
            for (ItemStack current : remaining) {
                if (unmatched <= 0) {
                    break;
                }
                if (!current.isEmpty() && ItemStack.isSameItemSameComponents(original, current)) {
                    int consume = Math.min(unmatched, current.getCount());
                    unmatched -= consume;
                    current.shrink(consume);
                }
            }
            removed += unmatched;
        }
        return removed;
    }
    /**
     * For each online player: no respawn config removes the entry, an unknown dimension or
     * unloaded bed chunk leaves it as it was, a non-bed block at the respawn position removes it,
     * and otherwise the position is stored. Only actual changes mark data dirty, and entries of
     * offline players are not touched.
     */
    private void refreshOnlineRespawnBeds(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayer.RespawnConfig config = player.getRespawnConfig();
            if (config == null) {
                if (playerRespawnBeds.remove(player.getUUID()) != null) {
                    dirty = true;
                }
                continue;
            }
            ResourceKey<Level> dimension = config.respawnData().dimension();
            BlockPos pos = config.respawnData().pos();
            ServerLevel level = server.getLevel(dimension);
            if (level == null || !level.hasChunkAt(pos)) {
                continue;
            }
            if (!(level.getBlockState(pos).getBlock() instanceof BedBlock)) {
                if (playerRespawnBeds.remove(player.getUUID()) != null) {
                    dirty = true;
                }
                continue;
            }
            String key = locationKey(dimension, pos);
            String previous = playerRespawnBeds.put(player.getUUID(), key);
            if (!key.equals(previous)) {
                dirty = true;
                trace("PLAYER_RESPAWN_BED", "player=" + player.getUUID() + " bed=" + key);
            }
        }
    }

    /**
     * Resolves the data file and loads it once per server; shutdown sets loaded back to false.
     * lastSaveTick is set here so the first periodic save waits a full SAVE_INTERVAL_TICKS.
     */
    private void ensureLoaded(MinecraftServer server) {
        if (loaded || server == null) {
            return;
        }
        // The file lives in the world's data directory, so each world keeps its own ownership
        // data.
        persistenceFile = server.getWorldPath(LevelResource.DATA).resolve("more_natural_villager-theft.properties");
        load();
        loaded = true;
        lastSaveTick = serverTick;
    }

    /**
     * Replaces all persisted data from the file. The collections are emptied first, so a missing
     * or unreadable file leaves them empty.
     */
    private void load() {
        playerPlacedContainers.clear();
        villageOwnedContainers.clear();
        playerRespawnBeds.clear();
        if (persistenceFile == null || !Files.isRegularFile(persistenceFile)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(persistenceFile)) {
            properties.load(input);
        } catch (IOException error) {
            System.err.println("[More Natural Villager] Could not load theft ownership data: " + error.getMessage());
            return;
        }
        loadSet(properties, "container.player", playerPlacedContainers);
        loadSet(properties, "container.village", villageOwnedContainers);
        int respawnCount = parseInt(properties.getProperty("respawn.count"), 0);
        for (int i = 0; i < respawnCount; i++) {
            String encoded = properties.getProperty("respawn." + i, "").trim();
            int split = encoded.indexOf('|');
            // The location key itself contains a bar, but indexOf finds the first one, which
            // separates the UUID because UUID text has none. A bar at position 0 or as the last
            // character means an empty part, and the entry is skipped.
            if (split <= 0 || split >= encoded.length() - 1) {
                continue;
            }
            try {
                playerRespawnBeds.put(UUID.fromString(encoded.substring(0, split)), encoded.substring(split + 1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        trace("THEFT_PERSIST_LOAD", "playerContainers=" + playerPlacedContainers.size()
                + " villageContainers=" + villageOwnedContainers.size()
                + " respawnBeds=" + playerRespawnBeds.size());
    }

    /**
     * Writes the ownership sets and bed map to a temporary sibling and then moves it over the data
     * file, so the previous file remains until the write finishes. On an IOException dirty and
     * lastSaveTick stay unchanged, so the periodic check tries again on the next tick.
     */
    private void save(boolean force) {
        if ((!force && !dirty) || persistenceFile == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("format", "1");
        saveSet(properties, "container.player", playerPlacedContainers);
        saveSet(properties, "container.village", villageOwnedContainers);
        List<Map.Entry<UUID, String>> beds = new ArrayList<>(playerRespawnBeds.entrySet());
        // Sorting by UUID here and by key in saveSet gives the same file content for the same
        // data, whatever the insertion order.
        beds.sort(Map.Entry.comparingByKey());
        properties.setProperty("respawn.count", Integer.toString(beds.size()));
        for (int i = 0; i < beds.size(); i++) {
            properties.setProperty("respawn." + i, beds.get(i).getKey() + "|" + beds.get(i).getValue());
        }
        try {
            Path parent = persistenceFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path temp = persistenceFile.resolveSibling(persistenceFile.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temp)) {
                properties.store(output, "MoreNaturalVillager village theft ownership");
            }
            Files.move(temp, persistenceFile, StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
            lastSaveTick = serverTick;
            trace("THEFT_PERSIST_SAVE", "playerContainers=" + playerPlacedContainers.size()
                    + " villageContainers=" + villageOwnedContainers.size()
                    + " respawnBeds=" + playerRespawnBeds.size());
        } catch (IOException error) {
            System.err.println("[More Natural Villager] Could not save theft ownership data: " + error.getMessage());
        }
    }

    /**
     * Reads prefix.count entries named prefix.0 onward; a missing or non-numeric count reads
     * nothing, and blank values are skipped.
     */
    private static void loadSet(Properties properties, String prefix, Set<String> out) {
        int count = parseInt(properties.getProperty(prefix + ".count"), 0);
        for (int i = 0; i < count; i++) {
            String value = properties.getProperty(prefix + "." + i, "").trim();
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
    }

    /**
     * Writes prefix.count and one numbered property per value in sorted order, the layout loadSet
     * reads.
     */
    private static void saveSet(Properties properties, String prefix, Set<String> values) {
        List<String> ordered = new ArrayList<>(values);
        ordered.sort(String::compareTo);
        properties.setProperty(prefix + ".count", Integer.toString(ordered.size()));
        for (int i = 0; i < ordered.size(); i++) {
            properties.setProperty(prefix + "." + i, ordered.get(i));
        }
    }

    /**
     * Null or non-numeric text yields the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Dimension identifier, a bar, then x,y,z; a block at (10,64,-3) in the overworld gives
     * minecraft:overworld|10,64,-3. The two halves of a double chest get separate keys.
     */
    private static String locationKey(ResourceKey<Level> dimension, BlockPos pos) {
        return dimension.identifier() + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Writes one line per event to standard output.
     */
    private static void trace(String event, String detail) {
        System.out.println("[MNV-THEFT] " + event + " " + detail);
    }

    /**
     * Stages go from MOVE_TO_WINDOW or MOVE_TO_PLAYER to STARE, then, for villagers without a
     * profession, to FLEE and possibly REPORT; an incident can end from STARE, FLEE or REPORT, or
     * from any stage when its witness or dimension is gone.
     */
    private enum WitnessStage {
        MOVE_TO_WINDOW,
        MOVE_TO_PLAYER,
        STARE,
        FLEE,
        REPORT
    }

    /**
     * WINDOW when the sight line crossed at least one window-like block, DIRECT when it crossed
     * none.
     */
    private enum SightKind {
        WINDOW,
        DIRECT
    }

    /**
     * One container open awaiting its close check.
     */
    private static final class OpenSession {
        final ResourceKey<Level> dimension;
        final BlockPos clickedPos;
        final List<BlockPos> trackedParts;
        /**
         * Snapshot per location key, holding only parts that were village-owned and had a
         * container when opened.
         */
        final Map<String, List<ItemStack>> before;

        OpenSession(ResourceKey<Level> dimension, BlockPos clickedPos, List<BlockPos> trackedParts,
                Map<String, List<ItemStack>> before) {
            this.dimension = dimension;
            this.clickedPos = clickedPos;
            // The list and map are copied, so the caller's collections can change afterwards.
            this.trackedParts = List.copyOf(trackedParts);
            this.before = new LinkedHashMap<>(before);
        }
    }

    /**
     * Mutable progress of one incident, read and changed by the tick loop and the stage helpers.
     */
    private static final class WitnessState {
        final UUID witnessId;
        final UUID playerId;
        final ResourceKey<Level> dimension;
        final BlockPos theftPos;
        /**
         * Window chosen for a WINDOW witness, or null.
         */
        final BlockPos windowPos;
        /**
         * Walk destination during MOVE_TO_WINDOW or MOVE_TO_PLAYER; beginStare replaces it with
         * the witness's own position.
         */
        Vec3 observationPos;
        /**
         * True when the chosen spot is on the player's side of the window.
         */
        final boolean insideWindowFallback;
        final SightKind sightKind;
        WitnessStage stage;
        long stageStartedTick;
        /** Last known position of the thief. */
        Vec3 lastKnownPlayerPos;
        /** Fixed recipient for the REPORT stage. */
        UUID reportTargetId;
        /**
         * Recipient discovered while fleeing; it becomes the fixed REPORT target once the witness
         * is within the local report radius.
         */
        UUID softReportTargetId;
        /** Tick of the last report walk submission. */
        long lastReportWalkSubmitTick = Long.MIN_VALUE;
        /** Flee destination. */
        BlockPos fleeWalkAnchor;
        /**
         * Shared by the anchor walk and the recipient walk during FLEE; Long.MIN_VALUE means the
         * next call submits at once.
         */
        long lastFleeWalkSubmitTick = Long.MIN_VALUE;
        /**
         * Tick of the next soft recipient search.
         */
        long nextFleeEncounterCheckTick = Long.MIN_VALUE;
        /** Distance covered since the flee began, summed per tick. */
        double fleeTravelledDistance;
        /**
         * Witness position on the previous flee tick, the start of the next travelled segment.
         */
        Vec3 lastFleeSamplePos;
        /** Block last submitted as the observation walk target. */
        BlockPos observationWalkAnchor;
        /**
         * Throttle tick for observation walks; Long.MIN_VALUE means none submitted yet.
         */
        long lastObservationWalkSubmitTick = Long.MIN_VALUE;

        /**
         * Lets the next report walk be submitted without waiting for the throttle.
         */
        void resetReportWalkSubmission() {
            lastReportWalkSubmitTick = Long.MIN_VALUE;
        }

        WitnessState(UUID witnessId, UUID playerId, ResourceKey<Level> dimension, BlockPos theftPos,
                BlockPos windowPos, Vec3 observationPos, boolean insideWindowFallback, SightKind sightKind,
                WitnessStage stage, long stageStartedTick, Vec3 lastKnownPlayerPos, UUID reportTargetId) {
            this.witnessId = witnessId;
            this.playerId = playerId;
            this.dimension = dimension;
            this.theftPos = theftPos;
            this.windowPos = windowPos;
            this.observationPos = observationPos;
            this.insideWindowFallback = insideWindowFallback;
            this.sightKind = sightKind;
            this.stage = stage;
            this.stageStartedTick = stageStartedTick;
            this.lastKnownPlayerPos = lastKnownPlayerPos;
            this.reportTargetId = reportTargetId;
        }
    }

    /**
     * One idle walk of an unemployed villager to a nearby HOME POI.
     */
    private static final class HomePatrolState {
        final ResourceKey<Level> dimension;
        final BlockPos home;
        final long startedTick;
        /**
         * Long.MIN_VALUE until the first patrol walk is submitted.
         */
        long lastWalkSubmitTick = Long.MIN_VALUE;

        HomePatrolState(ResourceKey<Level> dimension, BlockPos home, long startedTick) {
            this.dimension = dimension;
            this.home = home;
            this.startedTick = startedTick;
        }
    }

    /**
     * inside marks a spot on the player's side of the window; setback marks a spot one block
     * farther out, used for high windows.
     */
    private record ObservationSpot(Vec3 position, boolean inside, boolean setback) {
    }

    /**
     * The chosen witness paired with the sight kind found for it.
     */
    private record WitnessCandidate(Villager villager, SightKind sight) {
    }
}
