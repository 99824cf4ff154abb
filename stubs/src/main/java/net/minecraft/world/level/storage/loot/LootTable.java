// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Loot tables are known by key only. fill() puts 3 to 6 random stacks into random empty slots, from a small
 * pool chosen by the table path (weaponsmith, toolsmith, armorer, butcher, fisher, other village chests, and a
 * generic pool for anything else).
 */
public final class LootTable {
    private record Entry(Item item, int min, int max) {
    }

    private LootTable() {
    }

    /**
     * Each pool here is a fixed item list chosen by matching words in the table's path, checked in
     * this order, unlike Minecraft, where a table's entries, weights and counts come from its
     * loot-table data.
     */
    private static List<Entry> pool(String path) {
        if (path.contains("weaponsmith")) {
            return List.of(new Entry(Items.IRON_INGOT, 1, 5), new Entry(Items.BREAD, 1, 3), new Entry(Items.APPLE, 1, 3),
                    new Entry(Items.IRON_SWORD, 1, 1), new Entry(Items.IRON_HELMET, 1, 1), new Entry(Items.EMERALD, 1, 3));
        }
        if (path.contains("toolsmith")) {
            return List.of(new Entry(Items.IRON_INGOT, 1, 5), new Entry(Items.IRON_PICKAXE, 1, 1),
                    new Entry(Items.IRON_SHOVEL, 1, 1), new Entry(Items.STICK, 1, 3), new Entry(Items.COAL, 1, 3));
        }
        if (path.contains("armorer")) {
            return List.of(new Entry(Items.IRON_INGOT, 1, 3), new Entry(Items.BREAD, 1, 4),
                    new Entry(Items.IRON_HELMET, 1, 1), new Entry(Items.EMERALD, 1, 1));
        }
        if (path.contains("butcher")) {
            return List.of(new Entry(Items.PORKCHOP, 1, 3), new Entry(Items.BEEF, 1, 3), new Entry(Items.MUTTON, 1, 3),
                    new Entry(Items.WHEAT, 1, 3), new Entry(Items.COAL, 1, 3), new Entry(Items.EMERALD, 1, 1));
        }
        if (path.contains("fisher")) {
            return List.of(new Entry(Items.COD, 1, 3), new Entry(Items.SALMON, 1, 3), new Entry(Items.WHEAT_SEEDS, 1, 3),
                    new Entry(Items.COAL, 1, 3), new Entry(Items.EMERALD, 1, 1));
        }
        if (path.startsWith("chests/village/")) {
            return List.of(new Entry(Items.BREAD, 1, 4), new Entry(Items.WHEAT, 1, 7), new Entry(Items.APPLE, 1, 5),
                    new Entry(Items.POTATO, 1, 7), new Entry(Items.CARROT, 1, 5), new Entry(Items.WHEAT_SEEDS, 1, 5),
                    new Entry(Items.BEETROOT_SEEDS, 1, 5), new Entry(Items.PAPER, 1, 3), new Entry(Items.BOOK, 1, 1),
                    new Entry(Items.FEATHER, 1, 2), new Entry(Items.GOLD_NUGGET, 1, 3), new Entry(Items.EMERALD, 1, 2));
        }
        return List.of(new Entry(Items.BREAD, 1, 3), new Entry(Items.STICK, 1, 4), new Entry(Items.STRING, 1, 3),
                new Entry(Items.COAL, 1, 4), new Entry(Items.IRON_INGOT, 1, 2));
    }

    /** Generates the table's loot into container; seed 0 means random. */
    public static void fill(ResourceKey<LootTable> table, Container container, long seed) {
        Random random = seed == 0L ? new Random() : new Random(seed);
        List<Entry> pool = pool(table.identifier().getPath());
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) {
                free.add(i);
            }
        }
        Collections.shuffle(free, random);
        int rolls = 3 + random.nextInt(4);
        for (int r = 0; r < rolls && r < free.size(); r++) {
            // Every entry in the pool is equally likely here, whereas Minecraft's loot entries
            // carry their own weights.
            Entry entry = pool.get(random.nextInt(pool.size()));
            int count = entry.min() + random.nextInt(entry.max() - entry.min() + 1);
            container.setItem(free.get(r), new ItemStack(entry.item(), count));
        }
    }
}
