// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Gossip values per target and type; each value is kept within 0..type.max. */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    public void add(UUID target, GossipType type, int amount) {
        EnumMap<GossipType, Integer> entry = gossips.computeIfAbsent(target, id -> new EnumMap<>(GossipType.class));
        int value = Math.max(0, Math.min(type.max, entry.getOrDefault(type, 0) + amount));
        if (value == 0) {
            entry.remove(type);
        } else {
            entry.put(type, value);
        }
    }

    public int get(UUID target, GossipType type) {
        EnumMap<GossipType, Integer> entry = gossips.get(target);
        return entry == null ? 0 : entry.getOrDefault(type, 0);
    }
}
