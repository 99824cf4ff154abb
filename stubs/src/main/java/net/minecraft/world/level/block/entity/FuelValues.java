// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Burn time in ticks per fuel item (a small table of the usual fuels). */
public class FuelValues {
    private final Map<Item, Integer> burnTimes = new HashMap<>();

    /**
     * Only the items listed here burn; Minecraft's table also covers many others, such as
     * charcoal, coal blocks and lava buckets, which give 0 in this stub.
     */
    public FuelValues() {
        put(1600, Items.COAL);
        put(2400, Items.BLAZE_ROD);
        put(300, Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS, Items.JUNGLE_PLANKS, Items.ACACIA_PLANKS,
                Items.DARK_OAK_PLANKS, Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS, Items.PALE_OAK_PLANKS,
                Items.BAMBOO_PLANKS, Items.OAK_LOG, Items.SPRUCE_LOG, Items.BOOKSHELF, Items.CHEST, Items.TRAPPED_CHEST,
                Items.BARREL, Items.CRAFTING_TABLE, Items.LECTERN, Items.OAK_FENCE, Items.OAK_FENCE_GATE, Items.BOW,
                Items.FISHING_ROD);
        put(200, Items.OAK_DOOR);
        put(100, Items.STICK, Items.OAK_SAPLING, Items.SPRUCE_SAPLING, Items.BIRCH_SAPLING, Items.JUNGLE_SAPLING,
                Items.ACACIA_SAPLING, Items.DARK_OAK_SAPLING, Items.CHERRY_SAPLING, Items.PALE_OAK_SAPLING,
                Items.MANGROVE_PROPAGULE, Items.DEAD_BUSH);
        put(50, Items.BAMBOO);
        for (Item wool : Items.WOOL.all()) {
            put(100, wool);
        }
    }

    private void put(int ticks, Item... items) {
        for (Item item : items) {
            burnTimes.put(item, ticks);
        }
    }

    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : burnTimes.getOrDefault(stack.getItem(), 0);
    }

    public boolean isFuel(ItemStack stack) {
        return burnDuration(stack) > 0;
    }
}
