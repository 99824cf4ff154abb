// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;

/**
 * Points of interest of one level, kept by ServerLevel.setBlock (beds, bells, workstations). Claims are not
 * tracked: every POI has free space, so HAS_SPACE and ANY match all and IS_OCCUPIED matches none.
 */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }

    private final Map<BlockPos, Holder<PoiType>> pois = new LinkedHashMap<>();
    private final Map<Long, Set<BlockPos>> bySection = new HashMap<>();

    public void add(BlockPos pos, ResourceKey<PoiType> type) {
        BlockPos p = pos.immutable();
        remove(p);
        pois.put(p, Holder.of(type));
        bySection.computeIfAbsent(SectionPos.of(p).asLong(), k -> new LinkedHashSet<>()).add(p);
    }

    public void remove(BlockPos pos) {
        if (pois.remove(pos) != null) {
            long key = SectionPos.of(pos).asLong();
            Set<BlockPos> set = bySection.get(key);
            set.remove(pos);
            if (set.isEmpty()) {
                bySection.remove(key);
            }
        }
    }

    /** POIs whose type and position pass the predicates, within radius (Euclidean) of center, in insertion order. */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
            BlockPos center, int radius, Occupancy occupancy) {
        if (occupancy == Occupancy.IS_OCCUPIED) {
            return Stream.empty();
        }
        double maxSq = (double) radius * radius;
        List<BlockPos> found = new ArrayList<>();
        for (Map.Entry<BlockPos, Holder<PoiType>> e : pois.entrySet()) {
            if (e.getKey().distSqr(center) <= maxSq && typePredicate.test(e.getValue())) {
                found.add(e.getKey());
            }
        }
        return found.stream().filter(posPredicate);
    }

    /** True if any POI lies in a section within range sections (Chebyshev) of section. */
    public boolean anyWithinSections(SectionPos section, int range) {
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    if (bySection.containsKey(SectionPos.asLong(section.x() + dx, section.y() + dy, section.z() + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
