package kr.beldevio.morenaturalvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Village theft: container ownership, theft detection, witnesses, and the theft data file. */
class VillageTheftTest {
    private static final String FILE = "more_natural_villager-theft.properties";

    @TempDir
    Path dir;

    @Test
    void ownershipAndRespawnBedsAreSavedAfter600TicksAndReadBackByTheNextServer() throws Exception {
        BlockPos placed = new BlockPos(2, 64, 0);
        BlockPos loot = new BlockPos(-2, 64, 0);
        BlockPos bed = new BlockPos(0, 64, 4);
        try (TestWorld world = new TestWorld(dir)) {
            ServerPlayer player = world.player("Keeper", 0.5, 2.5);
            player.placeBlock(new ItemStack(Items.CHEST), placed, Direction.NORTH);
            lootChest(world, loot, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            player.useBlock(loot);
            player.closeContainer();
            world.level.setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
            player.setRespawnPosition(Level.OVERWORLD, bed);
            ticks(world, 620);
            assertTrue(world.log().contains("THEFT_PERSIST_SAVE playerContainers=1 villageContainers=1 respawnBeds=1"));
        }
        Properties saved = read(dir);
        assertEquals("minecraft:overworld|2,64,0", saved.getProperty("container.player.0"));
        assertEquals("minecraft:overworld|-2,64,0", saved.getProperty("container.village.0"));
        assertTrue(saved.getProperty("respawn.0").endsWith("|minecraft:overworld|0,64,4"));

        try (TestWorld world = new TestWorld(dir)) {
            ServerPlayer thief = world.player("Thief", 0.5, 2.5);
            world.server.tickServer();
            assertTrue(world.log().contains("THEFT_PERSIST_LOAD playerContainers=1 villageContainers=1 respawnBeds=1"));
            // The chests are new blocks: only the read-back ownership tells them apart.
            lootChest(world, placed, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            take(thief, placed, 2);
            lootChest(world, loot, null);
            take(thief, loot, 2);
            assertEquals(1, world.logLines("THEFT_CONFIRMED").size());
            assertTrue(world.log().contains("removed=2 pos=BlockPos{x=-2, y=64, z=0}"), world.log());
            assertFalse(world.log().contains("origin=VILLAGE_LOOT"));
        }
    }

    @Test
    void aSecondServerInTheSameProcessKeepsNoOwnershipOfTheFirstWorld() throws Exception {
        BlockPos pos = new BlockPos(2, 64, 0);
        Path first = dir.resolve("first");
        Path second = dir.resolve("second");
        try (TestWorld world = new TestWorld(first)) {
            world.player("Builder", 0.5, 2.5).placeBlock(new ItemStack(Items.CHEST), pos, Direction.NORTH);
            world.server.tickServer();
        }
        try (TestWorld world = new TestWorld(second)) {
            ServerPlayer thief = world.player("Thief", 0.5, 2.5);
            lootChest(world, pos, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            take(thief, pos, 2);
            assertTrue(world.log().contains("origin=VILLAGE_LOOT pos=minecraft:overworld|2,64,0"), world.log());
            assertTrue(world.log().contains("THEFT_CONFIRMED"));
        }
        assertEquals("1", read(first).getProperty("container.player.count"));
        assertEquals("0", read(first).getProperty("container.village.count"));
        assertEquals("0", read(second).getProperty("container.player.count"));
        assertEquals("1", read(second).getProperty("container.village.count"));
    }

    // ---- helpers -------------------------------------------------------------------------------------

    private static void ticks(TestWorld world, int n) {
        for (int i = 0; i < n; i++) {
            world.server.tickServer();
        }
    }

    /** A chest holding 10 bread in slot 0 that still carries the loot table (if any). */
    private static void lootChest(TestWorld world, BlockPos pos, ResourceKey<LootTable> table) {
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        RandomizableContainer chest = (RandomizableContainer) world.level.getBlockEntity(pos);
        chest.setItem(0, new ItemStack(Items.BREAD, 10));
        chest.setLootTable(table, 1L);
    }

    /** Opens the storage, takes n bread from it and closes it. */
    private static void take(ServerPlayer player, BlockPos pos, int n) {
        player.useBlock(pos);
        Container open = player.getOpenContainer();
        for (int slot = 0; slot < open.getContainerSize(); slot++) {
            if (open.getItem(slot).is(Items.BREAD)) {
                open.removeItem(slot, n);
                break;
            }
        }
        player.closeContainer();
    }

    private static Properties read(Path world) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(world.resolve(LevelResource.DATA.id()).resolve(FILE))) {
            properties.load(in);
        }
        return properties;
    }
}
