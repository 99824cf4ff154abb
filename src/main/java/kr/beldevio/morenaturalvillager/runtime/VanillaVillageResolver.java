/*
 * Groups villagers into villages by flood-filling the connected village sections around each
 * villager's anchor position. refreshVillagers must run before villageKey or sameVillage, because
 * it rebuilds both maps from scratch on every call. Within one refresh, sectionKeys caches each
 * explored component, so villagers in the same component reuse its key instead of repeating the
 * search. Villagers whose anchor section is not a village get no key.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

final class VanillaVillageResolver {
    /**
     * Maps a villager UUID to its village key and is filled only by refreshVillagers.
     */
    private final Map<UUID, String> residentKeys = new HashMap<>();
    /**
     * Maps a packed SectionPos long to the key of the component that section was explored in.
     */
    private final Map<Long, String> sectionKeys = new HashMap<>();

    void refreshVillagers(ServerLevel level, List<Villager> villagers) {
        residentKeys.clear();
        sectionKeys.clear();
        for (Villager villager : villagers) {
            // Sections are 16-block cubes, so SectionPos.of turns the anchor block into its
            // containing section.
            BlockPos anchor = villageAnchor(villager, level.dimension());
            if (anchor == null) {
                continue;
            }
            SectionPos section = SectionPos.of(anchor);
            if (!level.isVillage(section)) {
                continue;
            }
            String key = componentKey(level, section);
            residentKeys.put(villager.getUUID(), key);
        }
    }

    /**
     * Returns null for a villager that had no village key in the last refresh.
     */
    String villageKey(UUID resident) {
        return residentKeys.get(resident);
    }

    /**
     * Returns false if either villager has no key, since a null first key short-circuits and
     * equals(null) is false.
     */
    boolean sameVillage(UUID first, UUID second) {
        String firstKey = residentKeys.get(first);
        return firstKey != null && firstKey.equals(residentKeys.get(second));
    }

    /**
     * Performs a breadth-first search over all 26 neighbouring sections, expanding only into
     * sections for which level.isVillage is true. The key names the smallest section in the
     * component, ordered by x, then y, then z, so every starting point in the same component
     * yields the same key. For example, if a component holds (0,4,1) and (0,3,2), x ties and y 3
     * is less than 4, so the key ends in section=0,3,2.
     */
    private String componentKey(ServerLevel level, SectionPos start) {
        long startLong = start.asLong();
        String cached = sectionKeys.get(startLong);
        if (cached != null) {
            return cached;
        }
        ArrayDeque<SectionPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start);
        visited.add(startLong);
        SectionPos canonical = start;
        while (!queue.isEmpty()) {
            SectionPos current = queue.removeFirst();
            if (compare(current, canonical) < 0) {
                canonical = current;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        SectionPos next = current.offset(dx, dy, dz);
                        long packed = next.asLong();
                        // visited.add returns false for a section already seen, which keeps each
                        // section from being queued twice.
                        if (visited.add(packed) && level.isVillage(next)) {
                            queue.addLast(next);
                        }
                    }
                }
            }
        }
        String key = level.dimension().identifier() + "|section=" + canonical.x() + "," + canonical.y() + "," + canonical.z();
        // Caches the key for every visited section so later villagers in this component return
        // early.
        for (long section : visited) {
            sectionKeys.put(section, key);
        }
        return key;
    }

    /**
     * Orders sections lexicographically by x, then y, then z, returning a negative, zero, or
     * positive result like a Comparator.
     */
    private int compare(SectionPos a, SectionPos b) {
        int x = Integer.compare(a.x(), b.x());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(a.y(), b.y());
        if (y != 0) {
            return y;
        }
        return Integer.compare(a.z(), b.z());
    }

    /**
     * Prefers the job site, then the home, each only when it lies in this dimension; otherwise
     * falls back to the villager's current block position, so this method never returns null.
     */
    private BlockPos villageAnchor(Villager villager, ResourceKey<Level> dimension) {
        Brain<Villager> brain = villager.getBrain();
        Optional<GlobalPos> job = safeMemory(brain, MemoryModuleType.JOB_SITE);
        if (job.isPresent() && job.get().dimension() == dimension) {
            return job.get().pos();
        }
        Optional<GlobalPos> home = safeMemory(brain, MemoryModuleType.HOME);
        if (home.isPresent() && home.get().dimension() == dimension) {
            return home.get().pos();
        }
        return villager.blockPosition();
    }

    /**
     * Turns a null from getMemoryInternal into Optional.empty(), so callers can call isPresent
     * safely.
     */
    private <T> Optional<T> safeMemory(Brain<?> brain, MemoryModuleType<T> type) {
        Optional<T> value = brain.getMemoryInternal(type);
        return value == null ? Optional.empty() : value;
    }
}
