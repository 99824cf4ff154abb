// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** Chest and barrel base: 27 slots, an optional loot table, and the players that have it open. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;
    private final List<LivingEntity> openers = new ArrayList<>();

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    @Override
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public long getLootTableSeed() {
        return lootTableSeed;
    }

    @Override
    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    /** Entities (players) that currently have this container open. */
    public List<LivingEntity> getEntitiesWithContainerOpen() {
        openers.removeIf(Entity::isRemoved);
        return List.copyOf(openers);
    }

    @Override
    public void startOpen(Player player) {
        // Spectators count as openers here; Minecraft's chest and barrel ignore startOpen and
        // stopOpen from a player in spectator mode.
        if (!openers.contains(player)) {
            openers.add(player);
            if (openers.size() == 1) {
                onFirstOpen();
            }
            onOpenCountChanged(openers.size());
        }
    }

    @Override
    public void stopOpen(Player player) {
        if (openers.remove(player)) {
            if (openers.isEmpty()) {
                onLastClose();
            }
            onOpenCountChanged(openers.size());
        }
    }

    protected void onFirstOpen() {
    }

    protected void onLastClose() {
    }

    protected void onOpenCountChanged(int count) {
    }
}
