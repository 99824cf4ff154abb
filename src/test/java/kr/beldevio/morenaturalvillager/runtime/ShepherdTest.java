/*
 * Checks a shepherd villager's wool job in a small built world. pen() places a loom, a chest, a
 * fence line with a gate and a sheep on the far side. Each test then ticks the server through
 * runSkippingWaits until a log fragment appears, and asserts on blocks, entities and inventories
 * at each milestone. The first test follows the job step by step: gate opened, sheep sheared, wool
 * collected, wool stored, gate closed. The second starts with the gate already open and checks
 * that no open is logged and that the gate stays open.
 */
package kr.beldevio.morenaturalvillager.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kr.beldevio.morenaturalvillager.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShepherdTest {
    /**
     * The shepherd spawns at z=3.5, between the chest and the gate, and the sheep stands at z=8.5,
     * beyond the fence line.
     */
    private static final BlockPos LOOM = new BlockPos(0, 64, 0);
    private static final BlockPos CHEST = new BlockPos(0, 64, 2);
    private static final BlockPos GATE = new BlockPos(0, 64, 5);

    /**
     * JUnit gives each test a fresh, empty folder, so no saved state carries over between tests.
     */
    @TempDir
    Path worldDir;

    @Test
    void shepherdOpensTheGateShearsStoresTheWoolAndClosesTheGate() throws Exception {
        // try-with-resources closes the world even when an assertion fails.
        try (TestWorld world = new TestWorld(worldDir)) {
            Sheep sheep = pen(world, false);
            Villager shepherd = world.villager(VillagerProfession.SHEPHERD, 0.5, 3.5, null, LOOM);
            // Each phase is capped at 400 ticks; passing the full log as the message prints it
            // when a phase never arrives.
            assertTrue(runSkippingWaits(world, shepherd, "SHEPHERD_ACCESS_OPEN", 400), world.log());
            // The first access line must name the gate, built from BlockPos's own toString form.
            assertTrue(world.logLines("SHEPHERD_ACCESS_OPEN").get(0).contains("pos=" + GATE));
            assertTrue(gateOpen(world), "the shepherd opened the gate");
            assertTrue(runSkippingWaits(world, shepherd, "SHEPHERD_GO_SHEEP->SHEPHERD_COLLECT", 400), world.log());
            assertFalse(sheep.readyForShearing(), "the sheep is sheared");
            // The dropped total is taken before collection, so the pickup, inventory and chest
            // counts can all be checked against it.
            int dropped = wool(world);
            assertTrue(dropped > 0, "wool item entities dropped");
            assertTrue(runSkippingWaits(world, shepherd, "SHEPHERD_COLLECT->SHEPHERD_STORE", 400), world.log());
            assertEquals(0, wool(world), "every wool item was picked up");
            // dropped sums stack counts, so this holds only if each pickup line stands for one
            // wool unit.
            assertEquals(dropped, world.logLines("SHEPHERD_WOOL_PICKUP").size());
            assertEquals(dropped, shepherd.getInventory().countItem(Items.WOOL.white()));
            assertTrue(gateOpen(world), "the gate stays open for the whole task");
            // The FINISH line carrying this villager's UUID marks the end of the store task.
            assertTrue(runSkippingWaits(world, shepherd, "FINISH villager=" + shepherd.getUUID() + " task=SHEPHERD_STORE", 400), world.log());
            assertEquals(dropped, ((Container) world.level.getBlockEntity(CHEST)).countItem(Items.WOOL.white()), "the wool is stored");
            assertEquals(0, shepherd.getInventory().countItem(Items.WOOL.white()));
            assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS), "its own shears stay carried");
            assertFalse(gateOpen(world), "the gate it opened is closed again");
        }
    }

    @Test
    void aGateFoundOpenIsLeftOpen() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            Sheep sheep = pen(world, true);
            Villager shepherd = world.villager(VillagerProfession.SHEPHERD, 0.5, 3.5, null, LOOM);
            // The whole job runs in one call here, so it gets 1200 ticks instead of 400 per phase.
            assertTrue(runSkippingWaits(world, shepherd, "FINISH villager=" + shepherd.getUUID() + " task=SHEPHERD_STORE", 1200), world.log());
            assertFalse(sheep.readyForShearing());
            assertTrue(((Container) world.level.getBlockEntity(CHEST)).countItem(Items.WOOL.white()) > 0);
            assertTrue(world.logLines("SHEPHERD_ACCESS_OPEN").isEmpty());
            assertTrue(gateOpen(world), "a gate found open is left open");
        }
    }

    private static boolean gateOpen(TestWorld world) {
        return world.level.getBlockState(GATE).getValue(FenceGateBlock.OPEN);
    }

    private static int wool(TestWorld world) {
        // Sums stack sizes, not entities: two wool item entities of 2 and 1 give 3.
        return world.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(Items.WOOL.white())).mapToInt(e -> ((ItemEntity) e).getItem().getCount()).sum();
    }

    /** The loom, the chest, a fence line at z=5 with a gate at (0,64,5), a sheep behind it, work time, a player. */
    private static Sheep pen(TestWorld world, boolean gateOpen) {
        world.level.setDayTime(3000);
        world.level.setBlockAndUpdate(LOOM, Blocks.LOOM.defaultBlockState());
        world.level.setBlockAndUpdate(CHEST, Blocks.CHEST.defaultBlockState());
        // The loop also puts a fence at x=0; the gate placed next overwrites it.
        for (int x = -3; x <= 3; x++) {
            world.level.setBlockAndUpdate(new BlockPos(x, 64, 5), Blocks.OAK_FENCE.defaultBlockState());
        }
        world.level.setBlockAndUpdate(GATE, Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(FenceGateBlock.OPEN, gateOpen));
        Sheep sheep = new Sheep(EntityTypes.SHEEP, world.level);
        sheep.setPos(0.5, 64, 8.5);
        world.level.addFreshEntity(sheep);
        world.player("Herder", 0.5, -6.5);
        return sheep;
    }

    /** Unpaced ticks; the shepherd's wall-clock waits are cleared each tick. */
    private static boolean runSkippingWaits(TestWorld world, Villager villager, String fragment, int maxTicks) throws Exception {
        // The log is checked before every tick, so the loop stops as soon as the fragment appears
        // or after maxTicks ticks.
        for (int i = 0; i < maxTicks && !world.log().contains(fragment); i++) {
            // The state is null until the villager has runtime state. Zeroing both timestamps lets
            // the next tick act at once instead of waiting on the clock.
            PaperRuntimeState state = FishingTest.state(villager);
            if (state != null) {
                state.nextActionAt = 0L;
                state.waitUntil = 0L;
            }
            world.server.tickServer();
        }
        // Checked again so that a fragment logged on the last allowed tick still counts.
        return world.log().contains(fragment);
    }
}
