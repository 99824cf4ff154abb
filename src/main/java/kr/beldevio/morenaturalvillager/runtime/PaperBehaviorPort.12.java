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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class PaperBehaviorPort {
    /**
     * Wall-clock milliseconds, not game ticks: 120,000 ms is two real minutes, whatever the tick
     * rate.
     */
    private static final long GUARANTEED_FARM_BACKOFF_MS = 120_000L;

    private final Map<UUID, PaperRuntimeState> runtime = new HashMap<>();
    private final Map<UUID, Long> professionItemAcquiredDays = new HashMap<>();
    private final Map<UUID, PaperAssignment> assignments = new HashMap<>();
    private final Map<String, VillageEconomy> villages = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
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
    /**
     * Kept in memory only. It is neither written by saveVillageEconomy nor cleared by
     * loadVillageEconomy.
     */
    private final Set<String> villagesObservedOffscreen = new HashSet<>();
    private long lastEconomySaveAt;
    private boolean economyDirty;
    private Path economyFile;

    /**
     * One per village id. lastActiveSupplyDay starts at -1, meaning no supply day recorded. The
     * profession counts are written in insertion order.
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

    private record IdentityCandidate(String component, String economyId, int score) {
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
                village.lastActiveSupplyDay = Math.floorDiv(gameTime, 24_000L) - 1L;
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
        int existing = countNearbyFarmland(level, residents, 18, 6);
        if (existing >= 6) {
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

}
