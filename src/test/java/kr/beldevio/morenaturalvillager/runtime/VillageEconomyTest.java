/*
 * Drives PaperBehaviorPort.INSTANCE's village economy through real server ticks and judges it by
 * its log lines, world blocks, inventories and the properties file it writes. The private fields
 * of that singleton are reached by reflection through field, get and set, to reseed its Random,
 * clear its farm backoff and reset its scan and save timestamps. Villagers come from resident or
 * farmer with UUIDs fixed by an id, so a restarted server sees the same villagers. Worlds are
 * started through start(), which records them for stopServers, and all worlds in one test share
 * the same folder, so a second start reads what the first one saved.
 */
package kr.beldevio.morenaturalvillager.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import kr.beldevio.morenaturalvillager.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Village economies run from the mod's start, where job blocks and beds make village sections: identity, the
 * guaranteed farm, daily supply, offscreen catch-up, full recovery, persistence and shutdown.
 */
class VillageEconomyTest {
    /**
     * Name of the file under the world's data folder, read back by saved().
     */
    private static final String FILE = "more_natural_villager-village-economy.properties";
    /** Composters at sections (0,4,0) make sections -2..2 villages; the smallest one names the village. */
    private static final String ID = "minecraft:overworld|section=-2,2,-2";

    @TempDir
    Path worldDir;
    /**
     * Every world a test started, in start order.
     */
    private final List<TestWorld> worlds = new ArrayList<>();

    /** Stops every server a test started, also when it failed, so the mod's singletons start afresh. */
    @AfterEach
    void stopServers() {
        worlds.forEach(TestWorld::close);
    }

    private TestWorld start() throws Exception {
        // Each world in a test uses the same folder, so a later world loads the economy file an
        // earlier one saved.
        TestWorld world = new TestWorld(worldDir);
        worlds.add(world);
        return world;
    }

    @Test
    void villagersOfConnectedSectionsShareOneEconomyWhoseIdStaysAsVillagersComeAndGo() throws Exception {
        TestWorld world = start();
        world.player("P", 0.5, -6.5);
        // Farmers a and b have job sites at x=2 and x=5, both in section 0, so their section
        // ranges overlap and form one village.
        Villager a = farmer(world, 1, 2, 0);
        Villager b = farmer(world, 2, 5, 3);
        farmer(world, 3, 121, 0); // alone in sections 5..9
        farmer(world, 4, 221, 0); // alone in sections 11..15, not connected to 5..9
        // Exactly two economy lines are expected, both for the pair with population 2, so the two
        // lone farmers produce no economy lines at all.
        assertTrue(world.runUntilLogged("ECONOMY_ACTIVE_DAILY_SUPPLY", 200));
        assertEquals(List.of(
                "[MNV-RV] ECONOMY_GUARANTEED_FARM village=" + ID + " population=2 result=retry-no-safe-site backoffMs=120000",
                "[MNV-RV] ECONOMY_ACTIVE_DAILY_SUPPLY village=" + ID + " population=2 day=0 generated=0"),
                world.logLines("ECONOMY_"), "one economy, and farmers get no crops from active supply");

        // A newcomer extends the village to smaller sections, so its component key changes; a founder leaves.
        Villager c = farmer(world, 5, -40, 0);
        // Farmer a is removed after c joins, so the population stays at 2.
        a.discard();
        // Forcing a refresh makes the economy see c's arrival and a's removal before the save.
        forceRefresh(world);
        // Closing the world writes the economy file that saved() reads.
        world.close();

        Properties file = saved(world);
        assertEquals("1", file.getProperty("village.count"));
        assertEquals(ID, file.getProperty("v.0.id"));
        // The id keeps its original smallest section (-2), while the component now starts at -5,
        // from c's job at x=-40.
        assertEquals("minecraft:overworld|section=-5,2,-2", file.getProperty("v.0.component"));
        assertEquals("2", file.getProperty("v.0.population"));
        assertEquals("minecraft:farmer=2", file.getProperty("v.0.professions"));
        // The resident list still holds a after its removal: all three UUIDs as strings, sorted
        // and joined by semicolons.
        assertEquals(String.join(";", Stream.of(a, b, c).map(v -> v.getUUID().toString()).sorted().toList()),
                file.getProperty("v.0.residents"));
    }

    @Test
    void villageWithoutFarmlandGetsAFarmAndAFailedSiteWaitsItsBackoff() throws Exception {
        TestWorld world = start();
        world.player("P", 0.5, -6.5);
        farmer(world, 1, 2, 0);
        farmer(world, 2, 5, 3);
        assertTrue(world.runUntilLogged("ECONOMY_GUARANTEED_FARM", 200));
        // The default ground offers no farm site, so the attempt is logged with a 120000 ms
        // backoff.
        assertTrue(world.log().contains("result=retry-no-safe-site backoffMs=120000"), "no farm ground on stone");

        // Lays an 81x81 grass layer at y=63 under the village, so a farm site can now be found.
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                world.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        forceRefresh(world);
        // Still only one farm line: the grass alone does not bring a retry while the backoff is
        // running.
        assertEquals(1, world.logLines("ECONOMY_GUARANTEED_FARM").size(), "a refresh inside the backoff does not retry");

        ((Map<?, ?>) get("guaranteedFarmRetryAt")).clear(); // the 120 s backoff has passed
        forceRefresh(world);
        List<String> farm = world.logLines("result=generated");
        assertEquals(1, farm.size());
        // The farm is 5x5 with water in the centre, so 25 - 1 = 24 cells hold crops.
        BlockPos center = new BlockPos(5, 63, 14);
        assertTrue(farm.get(0).endsWith("village=" + ID + " population=2 result=generated center=" + center + " size=5x5 cropCells=24"));
        assertEquals(Blocks.WATER, world.level.getBlockState(center).getBlock());
        List<Block> crops = List.of(Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS);
        int farmland = 0;
        // Every farmland block in the 5x5 square must carry one of the four crops, and exactly 24
        // must be farmland.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, 0, -2), center.offset(2, 0, 2))) {
            if (world.level.getBlockState(pos).is(Blocks.FARMLAND)) {
                farmland++;
                assertTrue(crops.contains(world.level.getBlockState(pos.above()).getBlock()));
            }
        }
        assertEquals(24, farmland);
        world.close();
        // After the save, the village id is recorded as the first supported farm.
        assertEquals(ID, saved(world).getProperty("support.farm.0"));
    }

    @Test
    void residentsReceiveActiveSupplyOncePerGameDay() throws Exception {
        TestWorld world = start();
        world.player("P", 0.5, -6.5);
        Villager a = resident(world, 1, VillagerProfession.MASON, Blocks.STONECUTTER, 2, 0, null);
        Villager b = resident(world, 2, VillagerProfession.MASON, Blocks.STONECUTTER, 5, 3, null);
        ((Random) get("random")).setSeed(3);
        assertTrue(world.runUntilLogged("ECONOMY_ACTIVE_DAILY_SUPPLY", 200));
        String day0 = world.logLines("ECONOMY_ACTIVE_DAILY_SUPPLY").get(0);
        // Takes the number after "generated=" (10 characters long) up to the end of the line, so
        // generated must be the last field.
        int generated = Integer.parseInt(day0.substring(day0.indexOf("generated=") + 10));
        assertTrue(day0.contains("village=" + ID + " population=2 day=0") && generated > 0, day0);
        assertTrue(world.log().contains("MASON_STONE_SUPPLY mode=active"));
        // itemCount counts every slot, so the residents must carry exactly the generated items and
        // nothing else.
        assertEquals(generated, itemCount(a) + itemCount(b), "the supply went into the residents' inventories");

        forceRefresh(world);
        assertEquals(1, world.logLines("ECONOMY_ACTIVE_DAILY_SUPPLY").size(), "the same day is not paid twice");

        // Moving game time ahead by 24000 ticks, one game day, makes day 1 due.
        world.level.setGameTime(world.level.getGameTime() + 24000);
        forceRefresh(world);
        List<String> lines = world.logLines("ECONOMY_ACTIVE_DAILY_SUPPLY");
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains(" day=1 "), lines.get(1));
        world.close();
    }

    @Test
    void villageFarFromPlayersCatchesUpSmeltingAndCraftingWhenOneReturns() throws Exception {
        TestWorld world = start();
        // A simulation distance of 2 chunks lets the player's move 100 blocks away (6 chunks)
        // leave the village out of range.
        world.server.getPlayerList().setSimulationDistance(2);
        world.level.setGameTime(13000);
        ServerPlayer player = world.player("P", 0.5, -6.5);
        // The chest starts with 10 raw iron and 3 coal for the offscreen work to use.
        Container chest = chest(world, new BlockPos(2, 64, 0), new ItemStack(Items.RAW_IRON, 10), new ItemStack(Items.COAL, 3));
        world.level.setBlockAndUpdate(new BlockPos(0, 64, -3), Blocks.WHITE_BED.defaultBlockState());
        world.level.setBlockAndUpdate(new BlockPos(-3, 64, -3), Blocks.WHITE_BED.defaultBlockState());
        resident(world, 1, VillagerProfession.ARMORER, Blocks.COBBLESTONE, 0, 0, new BlockPos(0, 64, -3));
        resident(world, 2, VillagerProfession.NONE, null, -3, 0, new BlockPos(-3, 64, -3));
        ((Random) get("random")).setSeed(0); // no chance supply of coal
        assertTrue(world.runUntilLogged("ECONOMY_ACTIVE_DAILY_SUPPLY", 200));

        // The player leaves at about game time 13000 plus the ticks already run, and returns at
        // 23000, so awayTicks comes out just under 10000, which is the 99xx the pattern expects.
        player.setPos(100.5, 64, 0.5); // 6 chunks away: the village is offscreen
        world.server.runTicks(40);
        world.level.setGameTime(23000);
        player.setPos(0.5, 64, -6.5);
        world.server.runTicks(40);

        String line = world.logLines("ECONOMY_OFFSCREEN").get(0);
        assertTrue(line.matches(".*village=minecraft:overworld\\|section=-3,2,-3 population=2 awayTicks=99\\d\\d supplied=0 workOps=2"), line);
        // 8 raw iron used and 1 coal burnt: one coal smelts 8 items in a furnace, giving 8 ingots.
        assertEquals(2, chest.countItem(Items.RAW_IRON));
        assertEquals(2, chest.countItem(Items.COAL));
        // Boots cost 4 ingots and leave 4; a helmet costs 5 and leaves 3. Either craft counts as
        // the second work op.
        boolean boots = chest.countItem(Items.IRON_BOOTS) == 1 && chest.countItem(Items.IRON_INGOT) == 4;
        boolean helmet = chest.countItem(Items.IRON_HELMET) == 1 && chest.countItem(Items.IRON_INGOT) == 3;
        assertTrue(boots || helmet, "8 ingots smelted, then one armour piece crafted");
        world.close();
    }

    @Test
    void depletedVillageIsRestoredToItsBaseStock() throws Exception {
        TestWorld world = start();
        world.server.getPlayerList().setSimulationDistance(2);
        world.level.setGameTime(13000);
        ServerPlayer player = world.player("P", 0.5, -6.5);
        // Crop totals are summed over both chests and both farmers' inventories, so it does not
        // matter where the recovery put the stock.
        List<Container> stores = List.of(chest(world, new BlockPos(2, 64, 2)), chest(world, new BlockPos(6, 64, 6)),
                farmer(world, 1, 2, 0).getInventory(), farmer(world, 2, 5, 3).getInventory());
        assertTrue(world.runUntilLogged("ECONOMY_ACTIVE_DAILY_SUPPLY", 200));
        player.setPos(100.5, 64, 0.5);
        world.server.runTicks(40);
        // About 80000 ticks away; the check below only needs the awayTicks value to start with
        // 800.
        world.level.setGameTime(world.level.getGameTime() + 80000);
        player.setPos(0.5, 64, -6.5);
        world.server.runTicks(40);

        assertTrue(world.logLines("ECONOMY_FULL_RECOVERY").get(0).contains("village=" + ID + " population=2 awayTicks=800"));
        assertTrue(world.log().contains("source=offscreen-supply:"));
        // Only the day-0 supply line exists, so the recovery on return took the place of that
        // day's active roll.
        assertEquals(1, world.logLines("ECONOMY_ACTIVE_DAILY_SUPPLY").size(), "the recovery used up the day's active roll");
        // Expected base stock totals, in the same order as the crops below.
        int[] expected = {24, 16, 16, 8};
        Item[] crops = {Items.WHEAT, Items.CARROT, Items.POTATO, Items.BEETROOT};
        for (int i = 0; i < crops.length; i++) {
            int total = 0;
            for (Container store : stores) {
                total += store.countItem(crops[i]);
            }
            assertEquals(expected[i], total, crops[i].toString());
        }
        world.close();
        assertEquals("1", saved(world).getProperty("v.0.fullRecoveryCount"));
    }

    @Test
    void economyIsSavedAtMostOncePerMinuteAndAtStopAndTheNextServerReadsItBack() throws Exception {
        TestWorld world = start();
        world.player("P", 0.5, -6.5);
        resident(world, 1, VillagerProfession.FARMER, Blocks.COMPOSTER, 2, 0, null);
        resident(world, 2, VillagerProfession.FARMER, Blocks.COMPOSTER, 5, 3, null);
        assertTrue(world.runUntilLogged("ECONOMY_ACTIVE_DAILY_SUPPLY", 200));
        world.server.runTicks(40);
        // The economy changed, but the save waits because less than a minute has passed since the
        // load.
        assertTrue(world.logLines("[MNV-RV] PERSIST_SAVE").isEmpty(), "changed, but less than a minute since the load");
        set("lastEconomySaveAt", 0L); // a minute has passed
        world.server.runTicks(80);
        // After the timestamp reset, one unforced save happens; closing then adds one forced save.
        assertEquals(1, world.logLines("PERSIST_SAVE force=false villages=1").size());
        world.close();
        assertEquals(1, world.logLines("PERSIST_SAVE force=true villages=1").size());

        // Raises the record count to 2 and appends a record 1 with an invalid dimension, so the
        // next load must skip it.
        Path file = world.server.getWorldPath(LevelResource.DATA).resolve(FILE);
        Files.writeString(file, Files.readString(file).replace("village.count=1", "village.count=2")
                + "v.1.id=broken\nv.1.dimension=Not A Dimension\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream console = System.err;
        // Echoes to the real console and copies into err only text passed to println(String); any
        // other write goes to the null stream.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                console.println(line);
                err.writeBytes((line + "\n").getBytes());
            }
        });
        TestWorld next;
        try {
            next = start();
            next.player("P", 0.5, -6.5);
            resident(next, 1, VillagerProfession.FARMER, Blocks.COMPOSTER, 2, 0, null);
            resident(next, 2, VillagerProfession.FARMER, Blocks.COMPOSTER, 5, 3, null);
            // A third resident makes the village's smallest section -5,2,-2; the id read back stays.
            resident(next, 3, VillagerProfession.FARMER, Blocks.COMPOSTER, -40, 0, null);
            next.server.tickServer();
        } finally {
            // Restored in finally, so later tests get the real System.err back even if the start
            // fails.
            System.setErr(console);
        }
        assertTrue(err.toString().contains("Skipping invalid village economy record 1: "), err.toString());
        // Only the valid record is loaded.
        assertEquals(1, next.logLines("PERSIST_LOAD file=" + file + " villages=1").size());
        // The farm attempt names the id read back with all three residents, so the loaded id
        // survives the new smallest section.
        assertTrue(next.runUntilLogged("ECONOMY_GUARANTEED_FARM village=" + ID + " population=3", 200));
        // The saved state already marks day 0 as paid, so the new server does not pay it again.
        assertFalse(next.log().contains("ACTIVE_DAILY_SUPPLY"), "day 0 was already supplied before the restart");
        next.close();
        assertEquals("1", saved(next).getProperty("village.count"));
    }

    @Test
    void shutdownSavesClosesWhatTheModOpenedAndTheNextStartBeginsAfresh() throws Exception {
        TestWorld world = start();
        world.level.setDayTime(3000);
        world.player("P", 0.5, -6.5);
        // A shepherd at its loom, a sheep in a fenced pen behind a closed gate within reach.
        world.level.setBlockAndUpdate(new BlockPos(0, 64, 0), Blocks.LOOM.defaultBlockState());
        // Fences the edge of x -2..2 by z 5..11; the gate then replaces the fence at (0,64,5).
        for (int x = -2; x <= 2; x++) {
            for (int z = 5; z <= 11; z++) {
                if (Math.abs(x) == 2 || z == 5 || z == 11) {
                    world.level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.OAK_FENCE.defaultBlockState());
                }
            }
        }
        BlockPos gate = new BlockPos(0, 64, 5);
        world.level.setBlockAndUpdate(gate, Blocks.OAK_FENCE_GATE.defaultBlockState());
        Sheep sheep = new Sheep(EntityTypes.SHEEP, world.level);
        sheep.setPos(0.5, 64, 8.5);
        world.level.addFreshEntity(sheep);
        world.villager(VillagerProfession.SHEPHERD, 0.5, 3.5, null, new BlockPos(0, 64, 0));
        // A weaponsmith carrying swords beside a barrel.
        BlockPos barrel = new BlockPos(10, 64, 0);
        world.level.setBlockAndUpdate(barrel, Blocks.BARREL.defaultBlockState());
        // The job site at x=12 fixes the smith's village membership; it is then moved beside the
        // barrel with two swords.
        Villager smith = resident(world, 1, VillagerProfession.WEAPONSMITH, Blocks.GRINDSTONE, 12, 0, null);
        smith.setPos(9.5, 64, 1.5);
        smith.getInventory().addItem(new ItemStack(Items.IRON_SWORD, 2));
        // Ticks one at a time, for at most 300 ticks, until both the gate and the barrel are open.
        for (int i = 0; i < 300 && !(open(world, gate, FenceGateBlock.OPEN) && open(world, barrel, BarrelBlock.OPEN)); i++) {
            world.server.runTicks(1);
        }
        assertTrue(world.log().contains("SHEPHERD_ACCESS_OPEN") && open(world, barrel, BarrelBlock.OPEN));

        world.close();
        assertFalse(open(world, gate, FenceGateBlock.OPEN), "the gate the shepherd opened is closed");
        assertFalse(open(world, barrel, BarrelBlock.OPEN), "the barrel the mod opened is closed");
        // Keeps only the shutdown and save lines, in log order, to check their sequence.
        List<String> stop = world.log().lines().filter(l -> l.startsWith("[MNV-RV] SHUTDOWN_") || l.startsWith("[MNV-RV] PERSIST_SAVE")).toList();
        assertEquals(3, stop.size());
        // Two runtime states, for the shepherd and the smith.
        assertTrue(stop.get(0).startsWith("[MNV-RV] SHUTDOWN_BEGIN villages=1 runtimeStates=2"));
        assertTrue(stop.get(1).startsWith("[MNV-RV] PERSIST_SAVE force=true villages=1 "));
        assertEquals("[MNV-RV] SHUTDOWN_END cleanup-complete", stop.get(2));
        assertEquals("1", saved(world).getProperty("village.count"));

        TestWorld next = start();
        next.player("P", 0.5, -6.5);
        Villager shepherd = next.villager(VillagerProfession.SHEPHERD, 0.5, 3.5, null, null);
        // After 79 ticks on the new server, the shepherd has no shears yet; the 80th tick brings
        // the first pass. This shows that the timing restarts from zero instead of carrying over
        // from the stopped server.
        for (int i = 0; i < 79; i++) {
            next.server.tickServer();
        }
        assertEquals(1, next.logLines("[MNV-RV] PERSIST_LOAD").size());
        assertEquals(0, shepherd.getInventory().countItem(Items.SHEARS), "no pass before tick 80");
        next.server.tickServer();
        assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS), "the first pass is at tick 80");
        next.close();
    }

    private static boolean open(TestWorld world, BlockPos pos, net.minecraft.world.level.block.state.properties.BooleanProperty property) {
        return world.level.getBlockState(pos).getValue(property);
    }

    /**
     * Adds up stack counts over every slot, whatever the item.
     */
    private static int itemCount(Villager villager) {
        int count = 0;
        for (int slot = 0; slot < villager.getInventory().getContainerSize(); slot++) {
            count += villager.getInventory().getItem(slot).getCount();
        }
        return count;
    }

    /**
     * Places the chest and fills slots 0, 1, 2 and so on from items; the chest keeps being used
     * through the returned Container.
     */
    private static Container chest(TestWorld world, BlockPos pos, ItemStack... items) {
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        Container chest = (Container) world.level.getBlockEntity(pos);
        for (int i = 0; i < items.length; i++) {
            chest.setItem(i, items[i]);
        }
        return chest;
    }

    /** A farmer with a composter job site at (jobX, 64, jobZ), standing next to it. */
    private static Villager farmer(TestWorld world, int id, int jobX, int jobZ) {
        return resident(world, id, VillagerProfession.FARMER, Blocks.COMPOSTER, jobX, jobZ, null);
    }

    /** A villager with a fixed UUID (so it is the same villager after a restart) standing at (jobX-0.5, 64, jobZ+1.5). */
    private static Villager resident(TestWorld world, int id, ResourceKey<VillagerProfession> profession, Block jobBlock,
            int jobX, int jobZ, BlockPos home) {
        Villager villager = new Villager(EntityTypes.VILLAGER, world.level);
        // The UUID is built from 0 and the id, so the same id gives the same villager across
        // servers.
        villager.setUUID(new UUID(0, id));
        villager.setPos(jobX - 0.5, 64, jobZ + 1.5);
        villager.setProfession(profession);
        // Without a job block, no block is placed and no job site memory is set.
        if (jobBlock != null) {
            BlockPos job = new BlockPos(jobX, 64, jobZ);
            world.level.setBlockAndUpdate(job, jobBlock.defaultBlockState());
            villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(world.level.dimension(), job));
        }
        // The home memory is set only when a bed position is given.
        if (home != null) {
            villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(world.level.dimension(), home));
        }
        world.level.addFreshEntity(villager);
        return villager;
    }

    /** Skips the 10 s economy refresh throttle, then runs one pass. */
    private static void forceRefresh(TestWorld world) throws Exception {
        set("lastVillageScanAt", 0L);
        // Forty ticks leave room for the refresh pass to run.
        world.server.runTicks(40);
    }

    private static Properties saved(TestWorld world) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(world.server.getWorldPath(LevelResource.DATA).resolve(FILE))) {
            properties.load(in);
        }
        return properties;
    }

    private static Field field(String name) throws Exception {
        // The name must match a declared field of PaperBehaviorPort exactly; setAccessible lets a
        // private field be read and written.
        Field field = PaperBehaviorPort.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(String name) throws Exception {
        // Every read and write goes to the shared INSTANCE, so changes last until the server is
        // stopped.
        return field(name).get(PaperBehaviorPort.INSTANCE);
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(PaperBehaviorPort.INSTANCE, value);
    }
}
