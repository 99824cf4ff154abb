// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A container that may still carry a loot table (e.g. a village chest). The loot is generated once, when a
 * player opens it (unpackLootTable), and the table is then cleared.
 */
public interface RandomizableContainer extends Container {
    /** Pending loot table, or null. */
    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> lootTable);

    /** 0 means "random". */
    long getLootTableSeed();

    void setLootTableSeed(long seed);

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

    /** Fills the container from its loot table (if any) and clears the table. */
    default void unpackLootTable(Player player) {
        ResourceKey<LootTable> table = getLootTable();
        if (table == null) {
            return;
        }
        setLootTable(null);
        LootTable.fill(table, this, getLootTableSeed());
        setChanged();
    }
}
