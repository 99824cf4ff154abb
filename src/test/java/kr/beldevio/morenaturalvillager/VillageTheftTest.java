/*
 * Drives the theft rules end to end through TestWorld: which containers count as player-placed or
 * village-owned, and whether that ownership is saved and read back. It also covers when taking
 * items is a confirmed theft, and how a witness sees it (directly, through a window, or not at
 * all). Each test asserts on the mod's log lines as well as on world state. The helpers build a
 * chest with 10 bread, take items through an opened container, and step the server tick by tick.
 * Ownership lines write positions as "dimension|x,y,z", while theft lines use BlockPos.toString.
 */
package kr.beldevio.morenaturalvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Village theft: container ownership, theft detection, witnesses, and the theft data file. */
class VillageTheftTest {
    /**
     * This is the file name under the world's data folder where theft ownership and respawn beds
     * are saved. StartTest expects the same name after shutdown.
     */
    private static final String FILE = "more_natural_villager-theft.properties";

    @TempDir
    Path dir;

    @Test
    void ownershipAndRespawnBedsAreSavedAfter600TicksAndReadBackByTheNextServer() throws Exception {
        // The placed chest becomes player-owned. Opening the loot chest makes it village-owned,
        // because it carries a village loot table. The bed becomes a respawn bed through
        // setRespawnPosition.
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
            // The save runs on a 600-tick period. After 590 ticks no save line may exist yet;
            // after 20 more, at 610 ticks, the first save has run with one of each record.
            ticks(world, 590);
            assertFalse(world.log().contains("THEFT_PERSIST_SAVE"));
            ticks(world, 20);
            assertTrue(world.log().contains("THEFT_PERSIST_SAVE playerContainers=1 villageContainers=1 respawnBeds=1"));
        }
        Properties saved = read(dir);
        assertEquals("minecraft:overworld|2,64,0", saved.getProperty("container.player.0"));
        assertEquals("minecraft:overworld|-2,64,0", saved.getProperty("container.village.0"));
        // Only the suffix of the respawn entry is checked, so whatever precedes the dimension and
        // position is not fixed by this test.
        assertTrue(saved.getProperty("respawn.0").endsWith("|minecraft:overworld|0,64,4"));

        // A second server on the same folder must read the file on its first tick before any
        // container is used.
        try (TestWorld world = new TestWorld(dir)) {
            ServerPlayer thief = world.player("Thief", 0.5, 2.5);
            world.server.tickServer();
            assertTrue(world.log().contains("THEFT_PERSIST_LOAD playerContainers=1 villageContainers=1 respawnBeds=1"));
            // The chests are new blocks: only the read-back ownership tells them apart.
            lootChest(world, placed, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            // This chest now carries a village loot table. Taking from it is still no theft,
            // because the read-back record marks its position as player-placed.
            take(thief, placed, 2);
            // The null table means this chest is village-owned only through the saved record. The
            // single confirmed theft below therefore shows the record was used.
            lootChest(world, loot, null);
            take(thief, loot, 2);
            assertEquals(1, world.logLines("THEFT_CONFIRMED").size());
            assertTrue(world.log().contains("removed=2 pos=BlockPos{x=-2, y=64, z=0}"), world.log());
            // No new VILLAGE_LOOT ownership line is logged, because the position was already known
            // from the file.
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
            // The same position that was player-placed in the first world is treated here as fresh
            // village loot. A leaked record would suppress both the ownership line and the theft.
            lootChest(world, pos, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            take(thief, pos, 2);
            assertTrue(world.log().contains("origin=VILLAGE_LOOT pos=minecraft:overworld|2,64,0"), world.log());
            assertTrue(world.log().contains("THEFT_CONFIRMED"));
        }
        // Each folder's file holds only its own world's records: one player container in the
        // first, one village container in the second.
        assertEquals("1", read(first).getProperty("container.player.count"));
        assertEquals("0", read(first).getProperty("container.village.count"));
        assertEquals("0", read(second).getProperty("container.player.count"));
        assertEquals("1", read(second).getProperty("container.village.count"));
    }

    @Test
    void aPlayerPlacedChestIsNeverTrackedAndVillagersNeverTakeFromIt() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos smoker = new BlockPos(0, 64, 0);
            BlockPos chest = new BlockPos(2, 64, 0);
            world.level.setBlockAndUpdate(smoker, Blocks.SMOKER.defaultBlockState());
            // Day time 3000 is used as work time, so the butcher at its smoker job site is active
            // during the 200 ticks.
            world.level.setDayTime(3000);
            ServerPlayer player = world.player("Builder", 0.5, -6.5);
            assertEquals(InteractionResult.SUCCESS, player.placeBlock(new ItemStack(Items.CHEST), chest, Direction.NORTH));
            assertTrue(world.log().contains("[MNV-THEFT] CONTAINER_OWNERSHIP origin=PLAYER pos=minecraft:overworld|2,64,0"));
            Container container = (Container) world.level.getBlockEntity(chest);
            container.setItem(0, new ItemStack(Items.PORKCHOP, 16));
            container.setItem(1, new ItemStack(Items.COAL, 4));
            Villager butcher = world.villager(VillagerProfession.BUTCHER, 1.5, 1.5, null, smoker);
            // The player takes 2 from the first filled slot, which is the porkchops, leaving 14.
            // That is also the number expected after 200 ticks, which shows the butcher took none.
            take(player, chest, 2);
            ticks(world, 200);
            assertEquals(14, container.countItem(Items.PORKCHOP));
            assertEquals(0, butcher.getInventory().countItem(Items.PORKCHOP));
            // The player's own chest yields no fetch, no village-container open and no theft line,
            // even though its owner removed items.
            assertFalse(world.log().contains("FURNACE_FETCH_INPUT"));
            assertFalse(world.log().contains("VILLAGE_CONTAINER_OPEN"));
            assertFalse(world.log().contains("THEFT_CONFIRMED"));
        }
    }

    /**
     * A double chest joined from one loot-table chest and one player-placed chest.
     */
    @Test
    void aDoubleChestWithOnePlayerPlacedHalfIsNotTracked() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos village = new BlockPos(0, 64, 0);
            BlockPos own = new BlockPos(1, 64, 0);
            ServerPlayer player = world.player("Builder", 0.5, -2.5);
            player.placeBlock(new ItemStack(Items.CHEST), own, Direction.NORTH);
            lootChest(world, village, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            BlockState north = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
            // Both halves are re-set with matching FACING and LEFT/RIGHT types so they join. The
            // block entities, with their contents and ownership, stay at their positions.
            world.level.setBlockAndUpdate(village, north.setValue(ChestBlock.TYPE, ChestType.LEFT));
            world.level.setBlockAndUpdate(own, north.setValue(ChestBlock.TYPE, ChestType.RIGHT));
            take(player, village, 3);
            // The 3 items came from the village half: its slot 0 drops from 10 bread to 7.
            assertEquals(7, ((Container) world.level.getBlockEntity(village)).getItem(0).getCount());
            // The village half still logs its VILLAGE_LOOT ownership when opened. The
            // player-placed half keeps the joined chest from counting as a village container open
            // or a theft.
            assertTrue(world.log().contains("origin=VILLAGE_LOOT pos=minecraft:overworld|0,64,0"));
            assertFalse(world.log().contains("VILLAGE_CONTAINER_OPEN"));
            assertFalse(world.log().contains("THEFT_"));
        }
    }

    @Test
    void villageLootStorageBecomesVillageOwnedOnFirstUse() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos barrel = new BlockPos(3, 64, 0);
            ServerPlayer player = world.player("Visitor", 0.5, -2.5);
            lootChest(world, new BlockPos(0, 64, 0), BuiltInLootTables.VILLAGE_WEAPONSMITH);
            lootChest(world, new BlockPos(-3, 64, 0), BuiltInLootTables.SIMPLE_DUNGEON);
            world.level.setBlockAndUpdate(barrel, Blocks.BARREL.defaultBlockState());
            ((RandomizableContainer) world.level.getBlockEntity(barrel)).setLootTable(BuiltInLootTables.VILLAGE_FISHER, 1L);
            for (BlockPos pos : new BlockPos[] {new BlockPos(0, 64, 0), new BlockPos(-3, 64, 0), barrel}) {
                player.useBlock(pos);
                player.closeContainer();
            }
            assertFalse(((Container) world.level.getBlockEntity(barrel)).isEmpty(), "the loot was generated on open");
            // The order follows the opening order. The dungeon chest at -3 is absent from the
            // list.
            assertEquals(List.of(
                    "[MNV-THEFT] CONTAINER_OWNERSHIP origin=VILLAGE_LOOT pos=minecraft:overworld|0,64,0 loot=minecraft:chests/village/village_weaponsmith",
                    "[MNV-THEFT] CONTAINER_OWNERSHIP origin=VILLAGE_LOOT pos=minecraft:overworld|3,64,0 loot=minecraft:chests/village/village_fisher"),
                    world.logLines("CONTAINER_OWNERSHIP"));
            // There are two village opens to match the two village-owned containers; the dungeon
            // chest adds none.
            assertEquals(2, world.logLines("VILLAGE_CONTAINER_OPEN").size());
        }
    }

    @Test
    void takingFromVillageStorageIsATheftAndPuttingBackAsMuchIsNot() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos chest = new BlockPos(0, 64, 0);
            ServerPlayer player = world.player("Thief", 0.5, -1.5);
            lootChest(world, chest, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            // Taking 3 of the 10 bread logs one confirmed theft, with removed=3 and the chest's
            // BlockPos.
            take(player, chest, 3);
            assertEquals(List.of("[MNV-THEFT] THEFT_CONFIRMED player=" + player.getUUID() + " removed=3 pos=" + chest),
                    world.logLines("THEFT_CONFIRMED"));
            player.useBlock(chest);
            Container open = player.getOpenContainer();
            // Removing 3 again and putting the same stack into the first empty slot from index 1
            // onward leaves the contents' totals unchanged. This is so even though the slots
            // differ.
            ItemStack taken = open.removeItem(0, 3);
            int empty = 1;
            while (!open.getItem(empty).isEmpty()) {
                empty++;
            }
            open.setItem(empty, taken);
            player.closeContainer();
            // The net check finds no removal. It logs a THEFT_CHECK line instead of a second
            // confirmation.
            assertEquals(List.of("[MNV-THEFT] THEFT_CHECK player=" + player.getUUID() + " result=no-net-removal pos=" + chest),
                    world.logLines("THEFT_CHECK"));
            assertEquals(1, world.logLines("THEFT_CONFIRMED").size());
        }
    }

    @Test
    void anUnseenTheftGivesNoGossip() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos chest = new BlockPos(0, 64, 0);
            ServerPlayer player = world.player("Thief", 0.5, -1.5);
            lootChest(world, chest, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            // A 7-wide, 3-high stone wall at z=3 stands between the player at z=-1.5 and the
            // villager at z=6.5.
            for (int x = -3; x <= 3; x++) {
                for (int y = 64; y <= 66; y++) {
                    world.level.setBlockAndUpdate(new BlockPos(x, y, 3), Blocks.STONE.defaultBlockState());
                }
            }
            Villager behindWall = world.villager(VillagerProfession.NONE, 0.5, 6.5, null, null);
            take(player, chest, 3);
            ticks(world, 40);
            // The counts show one villager in the radius, none skipped as already busy, and one
            // rejected for sight.
            assertTrue(world.log().contains("THEFT_UNSEEN player=" + player.getUUID()
                    + " removed=3 pos=" + chest + " inRadius=1 activeSkipped=0 sightRejected=1"));
            assertEquals(0, behindWall.getGossips().get(player.getUUID(), GossipType.MINOR_NEGATIVE));
            assertFalse(world.log().contains("THEFT_WITNESS"));
        }
    }

    @Test
    void anUnemployedWitnessBehindGlassStaresHeldInPlaceThenFleesAndReports() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos chest = new BlockPos(0, 64, 0);
            ServerPlayer player = world.player("Thief", 1.5, 0.5);
            lootChest(world, chest, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            // The glass panes are 2 high at x=4 for z -2..2, between the thief at x=1.5 and the
            // witness at x=9.5. The farmer at x=17.5 is the later report recipient.
            for (int z = -2; z <= 2; z++) {
                world.level.setBlockAndUpdate(new BlockPos(4, 64, z), Blocks.GLASS_PANE.defaultBlockState());
                world.level.setBlockAndUpdate(new BlockPos(4, 65, z), Blocks.GLASS_PANE.defaultBlockState());
            }
            Villager witness = world.villager(VillagerProfession.NONE, 9.5, 0.5, null, null);
            Villager farmer = world.villager(VillagerProfession.FARMER, 17.5, 0.5, null, null);
            take(player, chest, 3);
            assertTrue(world.log().contains("THEFT_WITNESS witness=" + witness.getUUID()), world.log());
            // The window reported is the upper pane, at y=65, on the line of sight.
            assertTrue(world.log().contains("sight=WINDOW window=BlockPos{x=4, y=65, z=0}"));
            // The witness gains 20 MINOR_NEGATIVE for the player on the same call that confirms
            // the theft, before any tick.
            assertEquals(20, witness.getGossips().get(player.getUUID(), GossipType.MINOR_NEGATIVE));
            assertTrue(ticksUntil(world, "THEFT_WITNESS_STARE_BEGIN", 200));
            assertTrue(world.log().contains("reason=window-arrived"));
            // The witness stops within 1.7 blocks of the bottom centre of (5,64,0), one block past
            // the pane on its own side.
            assertTrue(witness.position().distanceTo(Vec3.atBottomCenterOf(new BlockPos(5, 64, 0))) <= 1.7D);

            // A vanilla behaviour asking the staring witness to walk away does not move it.
            Vec3 staring = witness.position();
            // A walk target set by vanilla code is cleared during the stare. After 60 ticks the
            // witness is in the same position and holds no WALK_TARGET memory.
            BehaviorUtils.setWalkAndLookTargetMemories(witness, new BlockPos(9, 64, 8), 0.6F, 1);
            ticks(world, 60);
            assertEquals(staring, witness.position());
            assertTrue(witness.getBrain().getMemory(MemoryModuleType.WALK_TARGET).isEmpty());

            assertTrue(ticksUntil(world, "THEFT_REPORTED", 400), world.log());
            assertTrue(world.log().contains("THEFT_WITNESS_STARE_END witness=" + witness.getUUID()
                    + " player=" + player.getUUID() + " ticks=120 professioned=false"));
            assertTrue(world.log().contains("THEFT_FLEE_BEGIN"));
            // The report passes the same +20 MINOR_NEGATIVE on to the farmer.
            assertTrue(world.log().contains("THEFT_REPORTED witness=" + witness.getUUID() + " recipient=" + farmer.getUUID()
                    + " player=" + player.getUUID() + " gossip=MINOR_NEGATIVE+20"));
            assertEquals(20, farmer.getGossips().get(player.getUUID(), GossipType.MINOR_NEGATIVE));
            // Moving past x=12 from about x=5.5 shows the witness fled toward the farmer at
            // x=17.5.
            assertTrue(witness.position().x > 12.0D, "the witness ran off toward the farmer");
        }
    }

    @Test
    void aProfessionedWitnessOnlyWatchesAndASecondTheftDuringTheIncidentIsDeduplicated() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            BlockPos chest = new BlockPos(0, 64, 0);
            ServerPlayer player = world.player("Thief", 1.5, 0.5);
            lootChest(world, chest, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
            Villager smith = world.villager(VillagerProfession.WEAPONSMITH, 8.5, 0.5, null, null);
            take(player, chest, 3);
            assertTrue(world.log().contains("THEFT_WITNESS witness=" + smith.getUUID()));
            // No glass is placed, so the weaponsmith at x=8.5 sees the chest directly.
            assertTrue(world.log().contains("sight=DIRECT"));
            assertTrue(ticksUntil(world, "THEFT_WITNESS_STARE_BEGIN", 200));
            assertTrue(smith.distanceTo(player) <= 1.9F, "it walked up to the thief");
            // A second theft while the first incident is in its stare stage is confirmed, but it
            // is folded into the active witness's incident.
            take(player, chest, 2);
            assertTrue(world.log().contains("THEFT_WITNESS_DEDUP player=" + player.getUUID()
                    + " activeWitness=" + smith.getUUID() + " stage=STARE"));
            assertTrue(ticksUntil(world, "THEFT_INCIDENT_FINISH", 200));
            assertTrue(world.log().contains("THEFT_OBSERVE_ONLY_FINISH witness=" + smith.getUUID()));
            assertTrue(world.log().contains("reason=profession-observe-only"));
            assertFalse(world.log().contains("THEFT_FLEE_BEGIN"));
            // The gossip stays at 20 after two confirmed thefts, so the deduplicated theft added
            // none.
            assertEquals(20, smith.getGossips().get(player.getUUID(), GossipType.MINOR_NEGATIVE));
            assertEquals(2, world.logLines("THEFT_CONFIRMED").size());
        }
    }

    @Test
    void unemployedVillagersAndNitwitsPatrolToNearbyBedsInWorkTimeAtMostFourAtOnce() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            world.level.setDayTime(3000);
            world.player("Watcher", 0.5, 12.5);
            List<Villager> walkers = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // The beds sit at x=4 with z = -8, -4, 0, 4, 8. Each walker starts 20.5 blocks
                // west on the same z. Indexes 0–2 are NONE and 3–4 are NITWIT.
                int z = -8 + 4 * i;
                world.level.setBlockAndUpdate(new BlockPos(4, 64, z), Blocks.WHITE_BED.defaultBlockState());
                walkers.add(world.villager(i < 3 ? VillagerProfession.NONE : VillagerProfession.NITWIT, -16.5, z + 0.5, null, null));
            }
            // Every patrol starts within 200 ticks of the first and takes longer than that to arrive.
            assertTrue(ticksUntil(world, "WATCH_PATROL_HOME_VISIT", 400));
            // At the first arrival exactly four patrols have started: the fifth is held back by
            // the limit of four.
            assertEquals(4, world.logLines("WATCH_PATROL_HOME_START").size());
            // The loop stops on the tick that logs the fifth visit, or after 800 ticks.
            for (int i = 0; i < 800 && world.logLines("WATCH_PATROL_HOME_VISIT").size() < 5; i++) {
                world.server.tickServer();
            }
            assertEquals(5, world.logLines("WATCH_PATROL_HOME_START").size());
            assertEquals(5, world.logLines("WATCH_PATROL_HOME_VISIT").size());
            for (int i = 0; i < 5; i++) {
                // A distSqr of at most 9 places each walker within 3 blocks of its own bed. For
                // example, walker 2 must end near (4,64,0).
                assertTrue(walkers.get(i).blockPosition().distSqr(new BlockPos(4, 64, -8 + 4 * i)) <= 9.0D);
                assertTrue(world.log().contains("WATCH_PATROL_HOME_START villager=" + walkers.get(i).getUUID()
                        + " home=BlockPos{x=4, y=64, z=" + (-8 + 4 * i) + "} source=vanilla-home-poi"));
            }
            assertFalse(world.log().contains("WATCH_PATROL_HOME_ABORT"));
        }
    }

    @Test
    void aVillagerWhoseHomeIsAPlayersRespawnBedIsTreatedAsHavingNoHome() throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            // Day time 11500 is late enough that bedtime starts within the 130 ticks below.
            world.level.setDayTime(11500);
            BlockPos spawnBed = new BlockPos(-12, 64, 0);
            BlockPos ownBed = new BlockPos(12, 64, 0);
            world.level.setBlockAndUpdate(spawnBed, Blocks.RED_BED.defaultBlockState());
            world.level.setBlockAndUpdate(ownBed, Blocks.RED_BED.defaultBlockState());
            ServerPlayer player = world.player("Sleeper", 0.5, 0.5);
            player.setRespawnPosition(Level.OVERWORLD, spawnBed);
            Villager onSpawnBed = world.villager(VillagerProfession.NONE, -12.5, 3.5, spawnBed, null);
            Villager control = world.villager(VillagerProfession.NONE, 12.5, 3.5, ownBed, null);
            onSpawnBed.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 5));
            control.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 5));
            ticks(world, 130);
            assertTrue(world.log().contains("PLAYER_RESPAWN_BED player=" + player.getUUID() + " bed=minecraft:overworld|-12,64,0"));
            // The control villager has the same setup and load on its own bed, which shows bedtime
            // was due. The other villager's missing lines then come from the respawn bed alone.
            assertTrue(world.log().contains("phase=bedtime villager=" + control.getUUID() + " result=started"), world.log());
            assertEquals(List.of(), world.logLines("phase=bedtime villager=" + onSpawnBed.getUUID()));
            assertEquals(5, onSpawnBed.getInventory().countItem(Items.COBBLESTONE));
            // The check covers the 5x5 area around the respawn bed, at the bed's height only.
            for (BlockPos pos : BlockPos.betweenClosed(spawnBed.offset(-2, 0, -2), spawnBed.offset(2, 0, 2))) {
                assertFalse(world.level.getBlockState(pos).getBlock() instanceof ChestBlock, "no bedside chest");
            }
        }
    }

    /** Unpaced ticks until the log has the fragment or maxTicks passed; returns whether it appeared. */
    private static boolean ticksUntil(TestWorld world, String fragment, int maxTicks) {
        // The log is checked before each tick and once more after the loop, so a line logged on
        // the last allowed tick still counts. It steps one tick at a time, unlike
        // TestWorld.runUntilLogged, which runs 20 at a time.
        for (int i = 0; i < maxTicks && !world.log().contains(fragment); i++) {
            world.server.tickServer();
        }
        return world.log().contains(fragment);
    }

    private static void ticks(TestWorld world, int n) {
        for (int i = 0; i < n; i++) {
            world.server.tickServer();
        }
    }

    /** A chest holding 10 bread in slot 0 that still carries the loot table (if any). */
    private static void lootChest(TestWorld world, BlockPos pos, ResourceKey<LootTable> table) {
        // This replaces any block already at pos. The 10 bread is set before the loot table is
        // attached with seed 1.
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        RandomizableContainer chest = (RandomizableContainer) world.level.getBlockEntity(pos);
        chest.setItem(0, new ItemStack(Items.BREAD, 10));
        chest.setLootTable(table, 1L);
    }

    /** Opens the storage, takes n items from its first filled slot and closes it. */
    private static void take(ServerPlayer player, BlockPos pos, int n) {
        // Only the first non-empty slot is touched, and removeItem takes at most n from it. If the
        // container is empty, nothing is removed, but it is still opened and closed, so the theft
        // check runs on a zero change.
        player.useBlock(pos);
        Container open = player.getOpenContainer();
        for (int slot = 0; slot < open.getContainerSize(); slot++) {
            if (!open.getItem(slot).isEmpty()) {
                open.removeItem(slot, n);
                break;
            }
        }
        player.closeContainer();
    }

    private static Properties read(Path world) throws Exception {
        Properties properties = new Properties();
        // The file is read from the same data folder the server uses. Files.newInputStream throws
        // if it was never written.
        try (InputStream in = Files.newInputStream(world.resolve(LevelResource.DATA.id()).resolve(FILE))) {
            properties.load(in);
        }
        return properties;
    }
}
