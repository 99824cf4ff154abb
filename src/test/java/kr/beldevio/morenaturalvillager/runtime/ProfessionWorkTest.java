/*
 * Runs profession work in worlds with no village and checks the results through container
 * contents, inventories, log lines, and the `PaperRuntimeState` and `PaperAssignment` objects.
 * Those objects are read by reflection from the private maps of `PaperBehaviorPort.INSTANCE`. Each
 * test calls `open`, builds job blocks and chests with `put` and `fill`, spawns villagers, hands
 * them items with `give`, then advances with `pass` or `runPasses`. Before ticking, `pass` zeroes
 * `nextActionAt` and `waitUntil` on every tracked state, so wall-clock delays never hold a step
 * back. The `passes` counter makes the first pass after `open` 80 ticks and each later one 40, so
 * `open` must run before the first pass. `put` drops each block's POI, so a test that wants a
 * village sets its job block directly instead.
 */
package kr.beldevio.morenaturalvillager.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import kr.beldevio.morenaturalvillager.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Profession work run from the mod's start in a world with no village: starter tools, support blocks, work
 * storage, storing, job furnaces, crafting, player-placed chests, the storage display and the task guards.
 */
class ProfessionWorkTest {
    @TempDir
    Path dir;
    /**
     * This counts the passes since `open`; at zero, the next pass runs 80 ticks instead of 40.
     */
    private int passes;

    @Test
    void starterToolsAreGrantedOnceAndOnlyWithRoom() throws Exception {
        try (TestWorld w = open()) {
            Villager fisher = villager(w, VillagerProfession.FISHERMAN, 0, 0, null);
            Villager shepherd = villager(w, VillagerProfession.SHEPHERD, 3, 0, null);
            // The shepherd already holds shears, so the grant is logged as `already-present`, yet
            // the tag is still added.
            give(shepherd, Items.SHEARS, 1);
            Villager full = villager(w, VillagerProfession.FISHERMAN, 6, 0, null);
            // A villager's inventory has 8 slots, so eight stacks of 64 dirt fill it completely.
            // No rod fits, so no tag is added and no line is logged, which leaves the grant open
            // for a later pass.
            give(full, Items.DIRT, 8 * 64);
            pass(w);
            assertEquals(1, fisher.getInventory().countItem(Items.FISHING_ROD));
            assertTrue(fisher.entityTags().contains("mnv.initial_fisherman_rod_granted"));
            assertTrue(logged(w, fisher, "INITIAL_PROFESSION_TOOL", "profession=fisherman item=minecraft:fishing_rod action=granted count=1"));
            assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS));
            assertTrue(shepherd.entityTags().contains("mnv.initial_shepherd_shears_granted"));
            assertTrue(logged(w, shepherd, "INITIAL_PROFESSION_TOOL", "item=minecraft:shears action=already-present"));
            assertEquals(0, full.getInventory().countItem(Items.FISHING_ROD));
            assertTrue(full.entityTags().isEmpty());
            assertFalse(logged(w, full, "INITIAL_PROFESSION_TOOL"));

            // The rod in slot 0 is removed, but the tag stays, and the tag alone blocks a second
            // grant.
            fisher.getInventory().removeItem(0, 1);
            // Freeing slot 7 gives the full villager room, so the next pass grants its rod.
            full.getInventory().removeItem(7, 64);
            pass(w);
            assertEquals(0, fisher.getInventory().countItem(Items.FISHING_ROD), "a lost tool is not replaced");
            assertEquals(1, full.getInventory().countItem(Items.FISHING_ROD), "granted once a slot is free");
            // Two `granted` lines in all: the fisher's from the first pass and the full villager's
            // from the second.
            assertEquals(2, w.logLines("action=granted").size());
        }
    }

    @Test
    void supportBlocksArePlacedOnceBesideTheJobAndNeverReplaced() throws Exception {
        try (TestWorld w = open()) {
            // The grindstone faces east, so the auto-placed furnace is expected to copy that
            // facing.
            BlockPos grindstone = put(w, 0, 0, Blocks.GRINDSTONE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
            Villager smith = villager(w, VillagerProfession.WEAPONSMITH, 0, 2, grindstone);
            // This toolsmith works 14 blocks away on a smithing table, which is placed with no
            // facing state given, so its furnace facing is chosen another way.
            villager(w, VillagerProfession.TOOLSMITH, 0, 16, put(w, 0, 14, Blocks.SMITHING_TABLE));
            pass(w);
            // The support blocks go one block east (table) and one block west (furnace) of the
            // weaponsmith's job block.
            BlockPos table = new BlockPos(1, 64, 0);
            BlockPos furnace = new BlockPos(-1, 64, 0);
            assertTrue(w.level.getBlockState(table).is(Blocks.CRAFTING_TABLE));
            assertEquals(Direction.EAST, w.level.getBlockState(furnace).getValue(AbstractFurnaceBlock.FACING), "faces like the grindstone");
            assertTrue(logged(w, smith, "CRAFT_SUPPORT_ONCE action=auto-placed", "table=" + table));
            assertTrue(logged(w, smith, "FURNACE_SUPPORT_ONCE action=auto-placed", "furnace=" + furnace));
            assertTrue(w.level.getBlockState(new BlockPos(1, 64, 14)).is(Blocks.CRAFTING_TABLE));
            assertEquals(Direction.NORTH, w.level.getBlockState(new BlockPos(-1, 64, 14)).getValue(AbstractFurnaceBlock.FACING), "most open side");

            w.level.removeBlock(table);
            w.level.removeBlock(furnace);
            // Two passes run after the removal, but the blocks stay gone, and the `NO_RESPAWN`
            // line appears only once.
            runPasses(w, 2);
            assertTrue(w.level.getBlockState(table).isAir());
            assertTrue(w.level.getBlockState(furnace).isAir());
            assertTrue(logged(w, smith, "CRAFT_SUPPORT_NO_RESPAWN", "reason=provisioned-table-missing"));
            assertTrue(logged(w, smith, "FURNACE_SUPPORT_NO_RESPAWN", "reason=provisioned-furnace-missing"));
            assertEquals(1, w.logLines("CRAFT_SUPPORT_NO_RESPAWN").size(), "logged once");
        }
    }

    @Test
    void workStorageIsFoundInTheCodesOrder() throws Exception {
        try (TestWorld w = open()) {
            BlockPos barrel = put(w, 0, 0, Blocks.BARREL);
            // The chest two blocks east of the barrel stays empty, because a fisherman's barrel
            // job site is itself the storage.
            BlockPos besideBarrel = put(w, 2, 0, Blocks.CHEST);
            Villager fisher = villager(w, VillagerProfession.FISHERMAN, 1, 1, barrel);
            give(fisher, Items.COOKED_COD, 3);
            BlockPos worksite = put(w, 14, 0, Blocks.CHEST);
            // Two chests lie near the farmer's composter at (12,0): one 2 blocks east and one 6
            // blocks east. The wheat lands only in the one at x 14.
            put(w, 18, 0, Blocks.CHEST);
            Villager farmer = villager(w, VillagerProfession.FARMER, 13, 1, put(w, 12, 0, Blocks.COMPOSTER));
            BlockPos nearHome = put(w, 14, 20, Blocks.CHEST);
            // The fourth argument gives this farmer a home at (12,64,20), while its job composter
            // is at (0,14), far from any chest. The chest beside the home takes the wheat.
            Villager homed = w.villager(VillagerProfession.FARMER, 13.5, 21.5, new BlockPos(12, 64, 20), put(w, 0, 14, Blocks.COMPOSTER));
            give(farmer, Items.WHEAT, 30);
            give(homed, Items.WHEAT, 30);
            runPasses(w, 3);
            assertEquals(PaperStorageSource.FISHERMAN_BARREL, assignment(fisher).storageSource());
            assertEquals(3, box(w, barrel).countItem(Items.COOKED_COD));
            assertEquals(0, box(w, besideBarrel).countItem(Items.COOKED_COD));
            assertEquals(PaperStorageSource.WORKSITE, assignment(farmer).storageSource());
            // 18 is the 30 wheat given minus the 12 a farmer keeps.
            assertEquals(18, box(w, worksite).countItem(Items.WHEAT));
            assertEquals(PaperStorageSource.HOME_FALLBACK, assignment(homed).storageSource());
            assertEquals(18, box(w, nearHome).countItem(Items.WHEAT));
        }
        // Village fallback (profile B, one villager so no economy): only village-owned storage counts.
        try (TestWorld w = open()) {
            // The job block is set directly instead of through `put`, so its POI stays registered,
            // which is what lets the village fallback apply here.
            BlockPos job = new BlockPos(0, 64, 0);
            w.level.setBlockAndUpdate(job, Blocks.COMPOSTER.defaultBlockState());
            BlockPos plain = put(w, -12, 0, Blocks.CHEST);
            // A village loot table is set on this chest, which marks it as village-owned. The
            // plain chest at x -12 is closer to the job yet never used.
            BlockPos owned = put(w, 15, 0, Blocks.CHEST);
            ((RandomizableContainer) w.level.getBlockEntity(owned)).setLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/village/village_weaponsmith")));
            Villager farmer = villager(w, VillagerProfession.FARMER, 14, 1, job);
            give(farmer, Items.WHEAT, 30);
            runPasses(w, 3);
            assertEquals(PaperStorageSource.VILLAGE_FALLBACK, assignment(farmer).storageSource());
            assertEquals(18, box(w, owned).countItem(Items.WHEAT));
            assertEquals(0, box(w, plain).countItem(Items.WHEAT));
        }
    }

    @Test
    void carriedOutputIsStoredFirst() throws Exception {
        try (TestWorld w = open()) {
            BlockPos chest = put(w, -1, 2, Blocks.CHEST);
            Villager smith = villager(w, VillagerProfession.WEAPONSMITH, 1, 1, put(w, 0, 0, Blocks.GRINDSTONE));
            // The swords are not a farmer crop, so they go through the generic output store, which
            // runs before any other work.
            give(smith, Items.IRON_SWORD, 2);
            runPasses(w, 3);
            assertEquals(2, box(w, chest).countItem(Items.IRON_SWORD));
            assertEquals(0, smith.getInventory().countItem(Items.IRON_SWORD));
            assertTrue(logged(w, smith, "START", "IDLE->GENERIC_STORE_OUTPUT"));
            assertTrue(logged(w, smith, "FINISH", "task=GENERIC_STORE_OUTPUT", "failed=false cooldownMs=4000"));
        }
    }

    @Test
    void farmerStoresSurplusCropsAndKeepsTwelve() throws Exception {
        try (TestWorld w = open()) {
            // The chest sits two blocks east of the composter, close enough to be the worksite
            // storage.
            BlockPos chest = put(w, 2, 0, Blocks.CHEST);
            Villager farmer = villager(w, VillagerProfession.FARMER, 1, 1, put(w, 0, 0, Blocks.COMPOSTER));
            give(farmer, Items.WHEAT, 30);
            give(farmer, Items.WHEAT_SEEDS, 6);
            // Paced at 20 ticks a second with no waits skipped: start, open, deposit after 0.5 s.
            assertTrue(w.runUntilLogged("FINISH villager=" + farmer.getUUID(), 400));
            assertEquals(18, box(w, chest).countItem(Items.WHEAT));
            assertEquals(6, box(w, chest).countItem(Items.WHEAT_SEEDS));
            // All 6 seeds are stored but 12 wheat stay carried, so the 12 kept back apply only to
            // the wheat.
            assertEquals(12, farmer.getInventory().countItem(Items.WHEAT));
            assertEquals(0, farmer.getInventory().countItem(Items.WHEAT_SEEDS));
            assertTrue(logged(w, farmer, "PROFESSION_ITEM_DAY", "source=farmer-harvest"));
            assertTrue(logged(w, farmer, "FINISH", "task=FARMER_STORE", "cooldownMs=4000"));
        }
    }

    @Test
    void farmerNeedsTwentyFourWheatToStore() throws Exception {
        try (TestWorld w = open()) {
            BlockPos chest = put(w, 2, 0, Blocks.CHEST);
            Villager farmer = villager(w, VillagerProfession.FARMER, 1, 1, put(w, 0, 0, Blocks.COMPOSTER));
            // 23 is one short of the 24 needed, so no store task starts and nothing moves.
            give(farmer, Items.WHEAT, 23);
            runPasses(w, 3);
            assertEquals("waiting-vanilla-harvest-surplus", state(farmer).blockedReason);
            assertFalse(logged(w, farmer, "START"));
            assertEquals(23, farmer.getInventory().countItem(Items.WHEAT));
            assertEquals(0, box(w, chest).countItem(Items.WHEAT));
        }
    }

    @Test
    void butcherAndArmorerRunTheirJobFurnaceFromStorage() throws Exception {
        try (TestWorld w = open()) {
            BlockPos smoker = put(w, 0, 0, Blocks.SMOKER);
            BlockPos meatChest = put(w, 2, 0, Blocks.CHEST);
            // `fill` puts the porkchop in slot 0 and the coal in slot 1 of the chest; the butcher
            // must fetch both from storage.
            fill(w, meatChest, new ItemStack(Items.PORKCHOP, 8), new ItemStack(Items.COAL, 1));
            Villager butcher = villager(w, VillagerProfession.BUTCHER, 1, 1, smoker);
            BlockPos blast = put(w, 0, 14, Blocks.BLAST_FURNACE);
            BlockPos ironChest = put(w, 2, 14, Blocks.CHEST);
            fill(w, ironChest, new ItemStack(Items.RAW_IRON, 3), new ItemStack(Items.COAL, 1));
            Villager armorer = villager(w, VillagerProfession.ARMORER, 1, 15, blast);
            runPasses(w, 3);
            // Slot 0 of a furnace-type block is its input, so all 8 fetched porkchops were
            // delivered there.
            assertEquals(8, box(w, smoker).getItem(0).getCount(), "the fetched porkchop is in the smoker");
            assertEquals(3, box(w, blast).getItem(0).getCount());
            // 22 more passes give the smelting time to finish, after which the output is collected
            // and carried back to the same chest.
            runPasses(w, 22);
            assertEquals(8, box(w, meatChest).countItem(Items.COOKED_PORKCHOP));
            assertEquals(3, box(w, ironChest).countItem(Items.IRON_INGOT));
            for (Villager v : new Villager[] {butcher, armorer}) {
                assertTrue(logged(w, v, "TRANSITION", "FURNACE_FETCH_INPUT->FURNACE_DELIVER_INPUT delayMs=4000"));
                assertTrue(logged(w, v, "START", "IDLE->FURNACE_COLLECT_OUTPUT"));
                assertTrue(logged(w, v, "TRANSITION", "FURNACE_COLLECT_OUTPUT->GENERIC_STORE_OUTPUT"));
                assertFalse(logged(w, v, "ABORT"));
            }
        }
    }

    @Test
    void furnaceSlotRules() throws Exception {
        try (TestWorld w = open()) {
            BlockPos busy = put(w, 0, 0, Blocks.SMOKER);
            // With `fill`, the beef lands in input slot 0 and the coal in fuel slot 1, so both
            // slots are occupied.
            fill(w, busy, new ItemStack(Items.BEEF, 8), new ItemStack(Items.COAL, 2));
            put(w, 2, 0, Blocks.CHEST);
            Villager waiting = villager(w, VillagerProfession.BUTCHER, 1, 1, busy);
            BlockPos fuelled = put(w, 0, 14, Blocks.SMOKER);
            // This smoker has fuel but an empty input slot, and its chest holds only coal, so no
            // raw food is available anywhere.
            box(w, fuelled).setItem(1, new ItemStack(Items.COAL, 1));
            fill(w, put(w, 2, 14, Blocks.CHEST), new ItemStack(Items.COAL, 4));
            Villager noFood = villager(w, VillagerProfession.BUTCHER, 1, 15, fuelled);
            pass(w);
            long now = System.currentTimeMillis();
            assertEquals("furnace-processing", state(waiting).blockedReason, "both slots full: no task");
            assertEquals(PaperTaskType.IDLE, state(waiting).task);
            // `now` is read after the pass, so a retry due more than 3 s later matches the 4 s
            // delay without depending on exact timing.
            assertTrue(state(waiting).nextActionAt > now + 3000, "retried 4 s later");
            // The blocked villager has not reserved the smoker.
            assertEquals(null, state(waiting).reservedWorkstation);
            assertFalse(logged(w, waiting, "START"));
            runPasses(w, 2);
            assertFalse(logged(w, noFood, "START"), "storage holds nothing for the empty input slot");
            assertEquals("waiting-raw-food-or-fuel", state(noFood).blockedReason);
        }
    }

    @Test
    void smithsSmeltIronInAFurnaceWithinTen() throws Exception {
        try (TestWorld w = open()) {
            Villager smith = villager(w, VillagerProfession.WEAPONSMITH, 0, 1, put(w, 0, 0, Blocks.GRINDSTONE));
            // The weaponsmith carries the raw iron and coal but has no furnace nearby, so the
            // first pass auto-places one west of the grindstone and starts delivering to it.
            give(smith, Items.RAW_IRON, 5);
            give(smith, Items.COAL, 1);
            // The toolsmith's own furnace sits 6 blocks from its smithing table, inside the range,
            // so it is observed instead of a new one being placed.
            BlockPos own = put(w, 6, 14, Blocks.FURNACE);
            Villager tool = villager(w, VillagerProfession.TOOLSMITH, 5, 15, put(w, 0, 14, Blocks.SMITHING_TABLE));
            give(tool, Items.RAW_IRON, 1);
            give(tool, Items.COAL, 1);
            pass(w);
            assertTrue(logged(w, smith, "START", "IDLE->FURNACE_DELIVER_INPUT"));
            assertTrue(logged(w, tool, "FURNACE_SUPPORT_ONCE action=observed-existing", "furnace=" + own));
            pass(w);
            BlockPos placed = new BlockPos(-1, 64, 0);
            // The placed furnace holds all 5 raw iron in slot 0 and the coal in fuel slot 1.
            assertEquals(5, box(w, placed).getItem(0).getCount());
            assertEquals(Items.COAL, box(w, placed).getItem(1).getItem());
            assertEquals(Items.RAW_IRON, box(w, own).getItem(0).getItem());
            runPasses(w, 28);
            // With no chest near either smith, the ingots stay in their inventories after
            // collection.
            assertEquals(5, smith.getInventory().countItem(Items.IRON_INGOT));
            assertEquals(1, tool.getInventory().countItem(Items.IRON_INGOT));
            assertTrue(logged(w, smith, "PROFESSION_ITEM_DAY", "source=furnace-output:minecraft:iron_ingot"));
        }
    }

    @Test
    void everyProfessionCraftsItsPlanAndStoresTheOutput() throws Exception {
        try (TestWorld w = open()) {
            // Each row is: the profession, its job block, whether the inputs start carried (true)
            // or in storage (false), the expected output, the output count, and the recipe inputs.
            Object[][] cells = {
                {VillagerProfession.ARMORER, Blocks.BLAST_FURNACE, false, Items.IRON_BOOTS, 1, new ItemStack[] {new ItemStack(Items.IRON_INGOT, 4)}},
                {VillagerProfession.WEAPONSMITH, Blocks.GRINDSTONE, true, Items.IRON_SWORD, 1, new ItemStack[] {new ItemStack(Items.IRON_INGOT, 2), new ItemStack(Items.STICK, 1)}},
                {VillagerProfession.TOOLSMITH, Blocks.SMITHING_TABLE, false, Items.IRON_PICKAXE, 1, new ItemStack[] {new ItemStack(Items.IRON_INGOT, 3), new ItemStack(Items.STICK, 2)}},
                {VillagerProfession.FLETCHER, Blocks.FLETCHING_TABLE, true, Items.ARROW, 4, new ItemStack[] {new ItemStack(Items.FLINT, 1), new ItemStack(Items.STICK, 1), new ItemStack(Items.FEATHER, 1)}},
                {VillagerProfession.LEATHERWORKER, Blocks.CAULDRON, false, Items.LEATHER_BOOTS, 1, new ItemStack[] {new ItemStack(Items.LEATHER, 4)}},
                {VillagerProfession.LIBRARIAN, Blocks.LECTERN, true, Items.BOOK, 1, new ItemStack[] {new ItemStack(Items.PAPER, 3), new ItemStack(Items.LEATHER, 1)}},
                {VillagerProfession.MASON, Blocks.STONECUTTER, false, Items.STONE_BRICKS, 4, new ItemStack[] {new ItemStack(Items.STONE, 4)}},
                {VillagerProfession.CLERIC, Blocks.BREWING_STAND, true, Items.FERMENTED_SPIDER_EYE, 1, new ItemStack[] {new ItemStack(Items.SPIDER_EYE, 1), new ItemStack(Items.SUGAR, 1), new ItemStack(Items.BROWN_MUSHROOM, 1)}},
                {VillagerProfession.FISHERMAN, Blocks.BARREL, false, Items.FISHING_ROD, 1, new ItemStack[] {new ItemStack(Items.STICK, 3), new ItemStack(Items.STRING, 2)}},
                {VillagerProfession.SHEPHERD, Blocks.LOOM, true, Items.SHEARS, 1, new ItemStack[] {new ItemStack(Items.IRON_INGOT, 2)}},
            };
            Villager[] villagers = new Villager[cells.length];
            BlockPos[] stores = new BlockPos[cells.length];
            for (int i = 0; i < cells.length; i++) {
                // The ten cells lie on a 4-wide grid 12 blocks apart; for example i=5 gives x =
                // -18 + 12·1 = -6 and z = -18 + 12·1 = -6.
                int x = -18 + 12 * (i % 4);
                int z = -18 + 12 * (i / 4);
                @SuppressWarnings("unchecked")
                ResourceKey<VillagerProfession> profession = (ResourceKey<VillagerProfession>) cells[i][0];
                BlockPos job = put(w, x, z, (Block) cells[i][1]);
                // The fisherman's barrel is its own storage, while every other profession gets a
                // chest one block west and two blocks south of its job block.
                stores[i] = profession == VillagerProfession.FISHERMAN ? job : put(w, x - 1, z + 2, Blocks.CHEST);
                villagers[i] = villager(w, profession, x, z + 1, job);
                // Both starter-tool tags are set on every villager, so no granted rod or shears
                // mixes into the counts of crafted ones.
                villagers[i].addTag("mnv.initial_fisherman_rod_granted");
                villagers[i].addTag("mnv.initial_shepherd_shears_granted");
                for (ItemStack input : (ItemStack[]) cells[i][5]) {
                    if ((Boolean) cells[i][2]) {
                        villagers[i].getInventory().addItem(input);
                    } else {
                        fill(w, stores[i], input);
                    }
                }
            }
            // The water lies two blocks east of the fisherman's barrel at (-18,64,6), and the
            // sheep stands near the shepherd's loom at (-6,64,6).
            put(w, -16, 6, Blocks.WATER);
            Sheep sheep = new Sheep(EntityTypes.SHEEP, w.level);
            sheep.setPos(-2.5, 64, 9.5);
            w.level.addFreshEntity(sheep);
            runPasses(w, 6);
            for (int i = 0; i < cells.length; i++) {
                Item output = (Item) cells[i][3];
                // The fisherman and shepherd take their stored tool back out to work with it.
                assertEquals((int) cells[i][4], box(w, stores[i]).countItem(output) + villagers[i].getInventory().countItem(output));
                for (ItemStack input : (ItemStack[]) cells[i][5]) {
                    // Every input must be used up, whether it started carried or stored.
                    assertEquals(0, villagers[i].getInventory().countItem(input.getItem()) + box(w, stores[i]).countItem(input.getItem()));
                }
                assertTrue(logged(w, villagers[i], "PROFESSION_ITEM_DAY", "source=craft-output:" + output));
                assertTrue(logged(w, villagers[i], "FINISH", "task=GENERIC_STORE_OUTPUT", "material=" + output, "failed=false"), cells[i][0] + " stores " + output);
            }
        }
    }

    @Test
    void playerPlacedChestIsNeverWithdrawnFrom() throws Exception {
        try (TestWorld w = open()) {
            BlockPos chest = new BlockPos(2, 64, 0);
            // Placing the chest through a player, instead of with `put`, records it as
            // player-owned.
            w.player("Builder", 3.5, 3.5).placeBlock(new ItemStack(Items.CHEST), chest, Direction.NORTH);
            fill(w, chest, new ItemStack(Items.STONE, 4));
            Villager mason = villager(w, VillagerProfession.MASON, 1, 1, put(w, 0, 0, Blocks.STONECUTTER));
            // The bricks the mason carries give it output to deposit, so it still walks to this
            // chest.
            give(mason, Items.STONE_BRICKS, 4);
            runPasses(w, 5);
            assertTrue(w.log().contains("[MNV-THEFT] CONTAINER_OWNERSHIP origin=PLAYER"));
            assertEquals(4, box(w, chest).countItem(Items.STONE_BRICKS), "deposits still go in");
            assertEquals(4, box(w, chest).countItem(Items.STONE), "nothing is withdrawn");
            // The stone sits in a chest the mason may not withdraw from, so the stone-brick plan
            // never gets its materials.
            assertEquals("waiting-recipe-materials", state(mason).blockedReason);
            assertFalse(logged(w, mason, "plan=stone_bricks"));
        }
    }

    @Test
    void cartographerMakesCompassAndMapAtItsOwnTable() throws Exception {
        try (TestWorld w = open()) {
            Villager carto = villager(w, VillagerProfession.CARTOGRAPHER, 1, 1, put(w, 0, 0, Blocks.CARTOGRAPHY_TABLE));
            // The iron and redstone are enough for one compass, and the 8 paper together with that
            // compass make the map on the following passes.
            give(carto, Items.IRON_INGOT, 4);
            give(carto, Items.REDSTONE, 1);
            give(carto, Items.PAPER, 8);
            runPasses(w, 2);
            assertEquals(1, carto.getInventory().countItem(Items.COMPASS));
            assertEquals(0, carto.getInventory().countItem(Items.IRON_INGOT) + carto.getInventory().countItem(Items.REDSTONE));
            assertTrue(logged(w, carto, "START", "plan=compass", "IDLE->CRAFT_GO_JOB"));
            assertTrue(logged(w, carto, "CARTOGRAPHER_COMPASS_CRAFT", "output=minecraft:compass"));
            assertTrue(logged(w, carto, "FINISH", "plan=compass", "cooldownMs=12000"));
            runPasses(w, 2);
            assertEquals(1, carto.getInventory().countItem(Items.MAP));
            assertEquals(0, carto.getInventory().countItem(Items.COMPASS) + carto.getInventory().countItem(Items.PAPER));
            // No crafting table appears around the job site, so the cartographer crafts only at
            // its own table.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-6, 64, -6), new BlockPos(6, 64, 6))) {
                assertFalse(w.level.getBlockState(p).is(Blocks.CRAFTING_TABLE));
            }
        }
    }

    @Test
    void storageShowsOpenAndClosesTwelveTicksAfterUse() throws Exception {
        try (TestWorld w = open()) {
            BlockPos chest = put(w, 2, 0, Blocks.CHEST);
            Villager farmer = villager(w, VillagerProfession.FARMER, 1, 1, put(w, 0, 0, Blocks.COMPOSTER));
            give(farmer, Items.WHEAT, 30);
            runPasses(w, 2);
            // A chest's block event type 1 carries its opener count, so 1 means the lid is open
            // and 0 means it is shut.
            assertEquals(1, lidEvent(w, chest), "opened");
            pass(w);
            assertEquals(18, box(w, chest).countItem(Items.WHEAT));
            // After the deposit pass, 11 single ticks still leave the lid open, and the 12th
            // closes it.
            for (int i = 0; i < 11; i++) {
                w.server.tickServer();
            }
            assertEquals(1, lidEvent(w, chest), "still open 11 ticks later");
            w.server.tickServer();
            assertEquals(0, lidEvent(w, chest), "closed on the 12th tick");
        }
    }

    @Test
    void guardsStopTimedOutReservedAndJoblessTasks() throws Exception {
        try (TestWorld w = open()) {
            put(w, 2, 0, Blocks.CHEST);
            Villager farmer = villager(w, VillagerProfession.FARMER, 1, 1, put(w, 0, 0, Blocks.COMPOSTER));
            give(farmer, Items.WHEAT, 30);
            BlockPos smoker = put(w, 0, 14, Blocks.SMOKER);
            // Both butchers share one smoker; whichever starts first reserves it, and the other is
            // blocked.
            Villager first = villager(w, VillagerProfession.BUTCHER, 1, 15, smoker);
            Villager second = villager(w, VillagerProfession.BUTCHER, -1, 15, smoker);
            for (Villager b : new Villager[] {first, second}) {
                give(b, Items.BEEF, 4);
                give(b, Items.COAL, 1);
            }
            pass(w);
            long now = System.currentTimeMillis();
            assertTrue(logged(w, first, "START", "IDLE->FURNACE_DELIVER_INPUT"));
            assertEquals("workstation-reserved", state(second).blockedReason);
            assertEquals(PaperTaskType.IDLE, state(second).task);
            // The blocked butcher's next action lies more than 14 s away, which matches the 15 s
            // it is sent away for.
            assertTrue(state(second).nextActionAt > now + 14000, "sent away for 15 s");
            assertEquals(PaperTaskType.FARMER_STORE, state(farmer).task);

            // Backdating the start by 61 s puts the farmer's task past its time limit on the next
            // pass.
            state(farmer).taskStartedAt -= 61_000L;
            // Erasing the job-site memory mid-task makes the first butcher abort on the next pass.
            first.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
            pass(w);
            assertTrue(logged(w, farmer, "ABORT", "failed=true reason=task-timeout"));
            assertTrue(logged(w, farmer, "FINISH", "failed=true cooldownMs=15000"));
            // The timeout stops the store before the deposit, so the chest gets no wheat.
            assertEquals(0, box(w, new BlockPos(2, 64, 0)).countItem(Items.WHEAT));
            assertTrue(logged(w, first, "ABORT", "reason=no-job-site"));
            assertEquals(PaperTaskType.IDLE, state(first).task);
            assertEquals("no-job-site", state(first).blockedReason);
            assertEquals(4, first.getInventory().countItem(Items.BEEF), "nothing was delivered");
        }
    }

    private TestWorld open() throws Exception {
        // Each call builds a new world in the same temporary directory and resets `passes`, so the
        // first pass again runs 80 ticks.
        TestWorld w = new TestWorld(dir);
        // Day time 5000 is work time, so villagers act from the first pass.
        w.level.setDayTime(5000);
        w.player("Worker", 0.5, -12.5);
        passes = 0;
        return w;
    }

    /** Sets a block on the floor; a job block's POI is dropped again so no village forms (profile A). */
    private static BlockPos put(TestWorld w, int x, int z, Block block) {
        return put(w, x, z, block.defaultBlockState());
    }

    private static BlockPos put(TestWorld w, int x, int z, BlockState state) {
        // Every block in these tests sits on the floor at y 64.
        BlockPos pos = new BlockPos(x, 64, z);
        w.level.setBlockAndUpdate(pos, state);
        // Chests and furnaces placed through here get the same POI removal as job blocks.
        w.level.getPoiManager().remove(pos);
        return pos;
    }

    private static void fill(TestWorld w, BlockPos pos, ItemStack... stacks) {
        // Each stack is copied into the first empty slot, so the stacks fill slots in argument
        // order. Any stack left once the container is full is dropped.
        Container c = box(w, pos);
        for (ItemStack stack : stacks) {
            for (int slot = 0; slot < c.getContainerSize(); slot++) {
                if (c.getItem(slot).isEmpty()) {
                    c.setItem(slot, stack.copy());
                    break;
                }
            }
        }
    }

    /** The data of the last lid block event sent for that chest. */
    private static int lidEvent(TestWorld w, BlockPos chest) {
        // -1 is returned when no lid event was sent for that chest; a later event overwrites an
        // earlier one, so the most recent state wins.
        int data = -1;
        for (Level.BlockEventCall call : w.level.getBlockEvents()) {
            if (call.pos().equals(chest) && call.type() == 1) {
                data = call.data();
            }
        }
        return data;
    }

    /** True if one log line names the villager and holds every fragment. */
    private static boolean logged(TestWorld w, Villager v, String... fragments) {
        // Only whole lines match, so all fragments must share one line; with no fragments, any
        // line naming the villager counts.
        return w.log().lines().anyMatch(line -> line.contains(v.getUUID().toString())
                && java.util.Arrays.stream(fragments).allMatch(line::contains));
    }

    @SuppressWarnings("unchecked")
    private static PaperAssignment assignment(Villager v) throws Exception {
        // `assignments` is private, keyed by villager UUID; the result is null until the runtime
        // assigns this villager.
        Field f = PaperBehaviorPort.class.getDeclaredField("assignments");
        f.setAccessible(true);
        return ((Map<UUID, PaperAssignment>) f.get(PaperBehaviorPort.INSTANCE)).get(v.getUUID());
    }

    private static Villager villager(TestWorld w, ResourceKey<VillagerProfession> profession, int x, int z, BlockPos job) {
        // The villager is centred on the block and given no home.
        return w.villager(profession, x + 0.5, z + 0.5, null, job);
    }

    private static Container box(TestWorld w, BlockPos pos) {
        return (Container) w.level.getBlockEntity(pos);
    }

    private static void give(Villager v, Item item, int count) {
        // Whatever does not fit is discarded, which the starter-tool test relies on to fill all 8
        // slots.
        v.getInventory().addItem(new ItemStack(item, count));
    }

    /** Runs the next heavy pass (tick 80, then every 40 ticks), skipping the wall-clock waits before it. */
    private void pass(TestWorld w) throws Exception {
        // Zeroing the timers of every tracked villager lets any step waiting on wall-clock time
        // act within this pass.
        for (PaperRuntimeState s : runtime().values()) {
            s.nextActionAt = 0L;
            s.waitUntil = 0L;
        }
        // The post-increment reads zero only on the first call after `open`, giving that pass 80
        // ticks; every later pass runs 40.
        for (int i = passes++ == 0 ? 80 : 40; i > 0; i--) {
            w.server.tickServer();
        }
    }

    private void runPasses(TestWorld w, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            pass(w);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, PaperRuntimeState> runtime() throws Exception {
        // The same reflective read as `state` in `FishingTest`. The map is returned itself, so
        // `pass` can reset the timers in place.
        Field f = PaperBehaviorPort.class.getDeclaredField("runtime");
        f.setAccessible(true);
        return (Map<UUID, PaperRuntimeState>) f.get(PaperBehaviorPort.INSTANCE);
    }

    private static PaperRuntimeState state(Villager v) throws Exception {
        return runtime().get(v.getUUID());
    }
}
