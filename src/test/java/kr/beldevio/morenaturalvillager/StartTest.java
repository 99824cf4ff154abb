/*
 * Starts a full world with the mod loaded, checks that the mod's mixin is applied to display
 * entities, and lets a shepherd at its loom tick for 200 ticks to see that the behaviour runs. It
 * then stops the server and checks that both data files were written and that the shutdown line
 * was logged.
 */
package kr.beldevio.morenaturalvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import kr.beldevio.morenaturalvillager.mixin.DisplayInvoker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path worldDir;

    @Test
    void loaderStartsTheModAppliesItsMixinsAndTheServerRunsAndStops() throws Exception {
        TestWorld world = new TestWorld(worldDir);
        // An item display made after the loader started must implement DisplayInvoker. This check
        // fails first if the mixin was not applied, before any behaviour is tested.
        assertInstanceOf(DisplayInvoker.class, new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, world.level));

        BlockPos loom = new BlockPos(4, 64, 0);
        world.level.setBlockAndUpdate(loom, Blocks.LOOM.defaultBlockState());
        world.player("Starter", 0.5, -6.5);
        // The null home means only the job-site memory is set, so the shepherd is employed at the
        // loom and has no bed.
        Villager shepherd = world.villager(VillagerProfession.SHEPHERD, 0.5, 0.5, null, loom);
        world.server.runTicks(200);
        // The count must be exactly one: it stays 0 if the tick listeners never ran the behaviour.
        assertEquals(1, shepherd.getInventory().countItem(Items.SHEARS), "the tick listeners ran the behaviour port");

        // The files are checked only after close, because stopping the server is what finishes the
        // run. The data path is taken from the stopped server.
        world.close();
        Path data = world.server.getWorldPath(LevelResource.DATA);
        assertTrue(Files.isRegularFile(data.resolve("more_natural_villager-theft.properties")));
        assertTrue(Files.isRegularFile(data.resolve("more_natural_villager-village-economy.properties")));
        assertTrue(world.log().contains("[MNV-RV] SHUTDOWN_END"));
    }
}
