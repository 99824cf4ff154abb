/*
 * Runs villager daily-life behaviour on a live TestWorld and checks the resulting inventories,
 * blocks and log lines. The behaviours are face-to-face exchange between neighbours, the
 * end-of-work and bedtime stores with their reserves, the one-off bedside chest, ground-item
 * pickup by the nearer villager, and daily leisure loot. Time of day is set per test to select
 * which behaviour is due. Game time is set alongside it wherever the once-a-day limits matter. The
 * helpers build a shepherd that needs shears and suppliers whose lifestyle profile, derived from
 * their UUID, gives a known reserve.
 */
package kr.beldevio.morenaturalvillager.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Random;
import java.util.UUID;

import kr.beldevio.morenaturalvillager.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exchange, end-of-work and bedtime stores, the bedside chest, ground pickup and leisure loot, run from the start. */
class DailyLifeTest {
    @TempDir
    Path worldDir;

    @Test
    void shepherdWithoutShearsGetsThemFaceToFaceFromAVillageNeighbour() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            Villager shepherd = shepherdWithoutShears(world);
            Villager supplier = world.villager(VillagerProfession.NONE, 3.5, 2.5, null, null);
            supplier.getInventory().addItem(new ItemStack(Items.SHEARS, 4));

            // runUntilLogged checks every 20 ticks. The extra 5 ticks let the hand-over that
            // follows the face-to-face meeting finish.
            assertTrue(world.runUntilLogged("RESOURCE_FACE_TO_FACE", 200));
            world.server.runTicks(5);
            assertTrue(world.log().contains("RESOURCE_EXCHANGE requester=" + shepherd.getUUID() + " supplier="
                    + supplier.getUUID() + " material=minecraft:shears amount=1"));
            assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS));
            // The supplier drops from 4 to 3 and the requester gains exactly one pair.
            assertEquals(3, supplier.getInventory().countItem(Items.SHEARS));
        }
    }

    @Test
    void supplierNeverHandsOverItsReserve() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            Villager shepherd = shepherdWithoutShears(world);
            // The first keeper holds exactly its reserve, so it has nothing to spare. The second
            // holds reserve+1. For example, reserveB=2 gives 3 shears, of which 1 may be handed
            // over and 2 stay.
            Villager atReserve = keeper(world, 3.5, 2.5, 1);
            int reserveA = VillagerLifestyleProfile.from(atReserve.getUUID()).storageRetentionBonus();
            atReserve.getInventory().addItem(new ItemStack(Items.SHEARS, reserveA));
            Villager oneSpare = keeper(world, 6.5, 2.5, 2);
            int reserveB = VillagerLifestyleProfile.from(oneSpare.getUUID()).storageRetentionBonus();
            oneSpare.getInventory().addItem(new ItemStack(Items.SHEARS, reserveB + 1));

            assertTrue(world.runUntilLogged("RESOURCE_FACE_TO_FACE", 300));
            world.server.runTicks(5);
            assertTrue(world.log().contains("supplier=" + oneSpare.getUUID() + " material=minecraft:shears amount=1"));
            assertFalse(world.log().contains("supplier=" + atReserve.getUUID()));
            assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS));
            assertEquals(reserveB, oneSpare.getInventory().countItem(Items.SHEARS));
            // Both suppliers end at their reserve: the one at its reserve was never asked, and the
            // other gave only its spare.
            assertEquals(reserveA, atReserve.getInventory().countItem(Items.SHEARS));
        }
    }

    @Test
    void villagersOfDifferentVillagesNeverExchange() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            // The stranger's HOME bed is 100 blocks away, so it belongs to another village than
            // the shepherd's.
            BlockPos farBed = new BlockPos(100, 64, 0);
            world.level.setBlockAndUpdate(farBed, Blocks.WHITE_BED.defaultBlockState());
            Villager shepherd = shepherdWithoutShears(world);
            Villager stranger = world.villager(VillagerProfession.NONE, 3.5, 2.5, farBed, null);
            stranger.getInventory().addItem(new ItemStack(Items.SHEARS, 4));

            // 170 ticks is longer than the first exchange test needed, so the missing exchange is
            // not a matter of timing.
            world.server.runTicks(170);
            assertFalse(world.log().contains("RESOURCE_EXCHANGE"));
            assertEquals(0, shepherd.getInventory().countItem(Items.SHEARS));
            assertEquals(4, stranger.getInventory().countItem(Items.SHEARS));
        }
    }

    /** Work time, a player, and a shepherd at its loom that already had its starter shears and lost them. */
    private static Villager shepherdWithoutShears(TestWorld world) {
        // Day time 5000 is in work time, so the shepherd is at work at its loom.
        world.level.setDayTime(5000);
        BlockPos loom = new BlockPos(0, 64, 0);
        world.level.setBlockAndUpdate(loom, Blocks.LOOM.defaultBlockState());
        world.player("P", 0.5, -8.5);
        Villager shepherd = world.villager(VillagerProfession.SHEPHERD, 2.5, 2.5, null, loom);
        // The tag marks the starter shears as already given, so the shepherd's only way to get
        // shears is from a neighbour.
        shepherd.addTag("mnv.initial_shepherd_shears_granted");
        return shepherd;
    }

    @Test
    void masonStoresWhatItCarriesBeyondItsReserveAfterWorkOnceADay() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            // The end-of-work store is due at 9500. Game time is set too, because the once-a-day
            // limit is checked against it.
            world.level.setDayTime(9500);
            world.level.setGameTime(9500);
            BlockPos chest = new BlockPos(2, 64, 0);
            world.level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            world.player("P", 0.5, -8.5);
            Villager mason = world.villager(VillagerProfession.MASON, 1.5, 1.5, null, new BlockPos(0, 64, 0));
            mason.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 10));
            mason.getInventory().addItem(new ItemStack(Items.BREAD, 5));

            assertTrue(world.runUntilLogged("STORAGE_RESULT phase=end_of_work", 300));
            Container box = (Container) world.level.getBlockEntity(chest);
            // Of 10 cobblestone and 5 bread, all the cobblestone and 2 bread are stored, and 3
            // bread stay as the mason's reserve. That gives moved=12.
            assertEquals(10, box.countItem(Items.COBBLESTONE));
            assertEquals(2, box.countItem(Items.BREAD));
            assertEquals(3, mason.getInventory().countItem(Items.BREAD));
            assertTrue(world.log().contains("result=success moved=12 storage=" + chest));

            // Four more cobblestone and 140 more ticks give no second end-of-work store on the
            // same day. The stone stays in the mason's inventory.
            mason.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 4));
            world.server.runTicks(140);
            assertEquals(1, world.logLines("phase=end_of_work").size(), "once a game day");
            assertEquals(4, mason.getInventory().countItem(Items.COBBLESTONE));
        }
    }

    @Test
    void villagerWalksHomeAtBedtimeAndFillsTheOneBedsideChest() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            // 11100 is bedtime. The villager starts 6.5 blocks from its bed, so it must walk home
            // first.
            world.level.setDayTime(11100);
            world.level.setGameTime(11100);
            BlockPos bed = new BlockPos(0, 64, 0);
            // For a bed facing north, the chest is generated one block north at (0,64,-1), facing
            // south toward the bed.
            world.level.setBlockAndUpdate(bed, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH));
            world.player("P", 0.5, -8.5);
            Villager villager = world.villager(VillagerProfession.NONE, 6.5, 0.5, bed, null);
            villager.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 5));

            assertTrue(world.runUntilLogged("phase=bedtime villager=" + villager.getUUID() + " result=success", 300));
            BlockPos chest = new BlockPos(0, 64, -1);
            assertEquals(Blocks.CHEST, world.level.getBlockState(chest).getBlock());
            assertEquals(Direction.SOUTH, world.level.getBlockState(chest).getValue(ChestBlock.FACING));
            assertEquals(5, ((Container) world.level.getBlockEntity(chest)).countItem(Items.COBBLESTONE));
            assertEquals(0, villager.getInventory().countItem(Items.COBBLESTONE));
            assertTrue(villager.getX() < 3.0, "walked home to the approach at (1,64,0)");
            // The generated chest is recorded with its own ownership origin, separate from
            // player-placed and loot-table containers.
            assertTrue(world.log().contains("CONTAINER_OWNERSHIP origin=MNV_VILLAGE_STORAGE pos=minecraft:overworld|0,64,-1"));
            assertTrue(world.log().contains("BEDTIME_HOME_ROUTE villager=" + villager.getUUID()));
            assertEquals(1, world.logLines("result=generated-home").size());
        }
    }

    @Test
    void bedsideChestIsGeneratedOnceOnly() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            world.level.setDayTime(11100);
            world.level.setGameTime(11100);
            BlockPos bed = new BlockPos(0, 64, 0);
            world.level.setBlockAndUpdate(bed, Blocks.WHITE_BED.defaultBlockState());
            world.player("P", 0.5, -8.5);
            Villager villager = world.villager(VillagerProfession.NONE, 1.5, 0.5, bed, null);
            villager.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 5));
            assertTrue(world.runUntilLogged("phase=bedtime villager=" + villager.getUUID() + " result=success", 200));
            // The generated chest is removed by hand, outside the villager's own actions.
            world.level.removeBlock(new BlockPos(0, 64, -1));

            // Adding 24000 ticks moves game time a full day on, so the daily bedtime store is
            // allowed again.
            world.level.setGameTime(world.level.getGameTime() + 24000);
            villager.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 3));
            // This time the store finds no storage and no path. It logs that it will not
            // regenerate the chest, and the villager keeps its 3 cobblestone.
            assertTrue(world.runUntilLogged("result=no-storage-or-path", 200));
            assertTrue(world.log().contains("LIFESTYLE_STORAGE_NO_RESPAWN villager=" + villager.getUUID()));
            // There is still just one generated-home line across both days.
            assertEquals(1, world.logLines("result=generated-home").size());
            assertEquals(0, storagesAround(world, bed));
            assertEquals(3, villager.getInventory().countItem(Items.COBBLESTONE));
        }
    }

    @Test
    void nearerIdleVillagerPicksUpTheGroundItem() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            world.level.setDayTime(5000);
            world.player("P", 0.5, -8.5);
            // The apple at x=-0.3 is 0.8 from v and 3.8 from w. The bread at x=3.0 is 2.5 from v
            // and 0.5 from w. So each item goes to the villager nearer to it.
            Villager v = world.villager(VillagerProfession.NONE, 0.5, 0.5, null, null);
            Villager w = world.villager(VillagerProfession.NONE, 3.5, 0.5, null, null);
            world.level.addFreshEntity(new ItemEntity(world.level, -0.3, 64, 0.5, new ItemStack(Items.APPLE, 3)));
            world.level.addFreshEntity(new ItemEntity(world.level, 3.0, 64, 0.5, new ItemStack(Items.BREAD, 2)));

            assertTrue(world.runUntilLogged("task=GROUND_ITEM_PICKUP", 200));
            world.server.runTicks(10);
            assertEquals(3, v.getInventory().countItem(Items.APPLE));
            assertEquals(0, v.getInventory().countItem(Items.BREAD));
            assertEquals(2, w.getInventory().countItem(Items.BREAD));
            // Both items were picked up in full, so no item entities remain in the level.
            assertTrue(world.level.getEntities(EntityTypes.ITEM, e -> true).isEmpty());
        }
    }

    @Test
    void villageVillagerGainsLeisureLootOnceADay() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            // Day time 10000 is leisure time. The bell places the homeless villager in a village,
            // and the log line reports the PLAINS region for it.
            world.level.setDayTime(10000);
            world.level.setGameTime(10000);
            world.level.setBlockAndUpdate(new BlockPos(6, 64, 6), Blocks.BELL.defaultBlockState());
            world.player("P", 0.5, -8.5);
            Villager v = world.villager(VillagerProfession.NONE, 0.5, 0.5, null, null);

            assertTrue(world.runUntilLogged("LEISURE_LOOT villager=" + v.getUUID(), 200));
            // 80 more ticks still give a single LEISURE_LOOT line, so the roll happens once per
            // day.
            world.server.runTicks(80);
            assertEquals(1, world.logLines("LEISURE_LOOT").size());
            String line = world.logLines("LEISURE_LOOT").get(0);
            assertTrue(line.contains("region=PLAINS") && line.contains("chance=1.0"), line);
            int items = 0;
            // The villager started empty, so everything counted across all slots is the leisure
            // loot. It must be 1 to 3 items.
            for (int i = 0; i < v.getInventory().getContainerSize(); i++) {
                items += v.getInventory().getItem(i).getCount();
            }
            assertTrue(items >= 1 && items <= 3, "items " + items);
        }
    }
    @Test
    void farmerThatStoredItsHarvestTodayRollsLeisureLootAt35Percent() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            world.level.setDayTime(5000);
            world.level.setGameTime(5000);
            BlockPos composter = new BlockPos(0, 64, 0);
            world.level.setBlockAndUpdate(composter, Blocks.COMPOSTER.defaultBlockState());
            world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.CHEST.defaultBlockState());
            world.player("P", 0.5, -8.5);
            Villager farmer = world.villager(VillagerProfession.FARMER, 1.5, 1.5, null, composter);
            farmer.getInventory().addItem(new ItemStack(Items.WHEAT, 30));
            // The farmer has a composter job site, a chest and 30 wheat. The PROFESSION_ITEM_DAY
            // line is the point where today's profession-item flag is set.
            assertTrue(world.runUntilLogged("PROFESSION_ITEM_DAY villager=" + farmer.getUUID(), 300));

            world.level.setDayTime(10000);
            // This finds the lowest seed whose first nextDouble is below 0.35, so the roll passes
            // when it is made with a fresh nextDouble from the reseeded Random.
            long seed = 0;
            while (new Random(seed).nextDouble() >= 0.35) {
                seed++;
            }
            // The private random field of the shared INSTANCE is reseeded by reflection. This
            // state is static, so it carries over to any later test in the same JVM.
            Field random = PaperBehaviorPort.class.getDeclaredField("random");
            random.setAccessible(true);
            ((Random) random.get(PaperBehaviorPort.INSTANCE)).setSeed(seed);
            assertTrue(world.runUntilLogged("LEISURE_LOOT villager=" + farmer.getUUID(), 200));
            // Index 0 is the first LEISURE_LOOT line since this world was made, which is the
            // farmer's.
            String line = world.logLines("LEISURE_LOOT").get(0);
            assertTrue(line.contains("chance=0.35") && line.contains("professionItemAcquired=true"), line);
        }
    }

    /** A NONE villager whose UUID gives a shears reserve of at least minReserve (profession focus under 70). */
    private static Villager keeper(TestWorld world, double x, double z, int minReserve) {
        // The UUID's high bits are minReserve and the low bits count up from 0. This keeps the
        // search deterministic, and keepers asked for different reserves get different UUIDs.
        long i = 0;
        UUID id;
        VillagerLifestyleProfile profile;
        do {
            id = new UUID(minReserve, i++);
            profile = VillagerLifestyleProfile.from(id);
        } while (profile.storageRetentionBonus() < minReserve || profile.professionFocus() >= 70);
        Villager villager = new Villager(EntityTypes.VILLAGER, world.level);
        // The UUID is set before addFreshEntity, so the villager's profile is the one checked in
        // the loop.
        villager.setUUID(id);
        villager.setPos(x, 64, z);
        villager.setProfession(VillagerProfession.NONE);
        world.level.addFreshEntity(villager);
        return villager;
    }

    private static int storagesAround(TestWorld world, BlockPos center) {
        int found = 0;
        // The scan covers the 3x3 ring at the centre's height and counts any block entity that is
        // a Container, so a bed is never counted.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, 0, -1), center.offset(1, 0, 1))) {
            if (world.level.getBlockEntity(pos) instanceof Container) {
                found++;
            }
        }
        return found;
    }
}
