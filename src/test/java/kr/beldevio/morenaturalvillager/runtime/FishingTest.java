/*
 * Runs a fisherman villager through the fishing work in a `TestWorld` and checks the runtime's log
 * lines, inventories, tagged display entities, sounds and particles. `pond` builds the fixture
 * each test shares: a barrel job site at `BARREL`, one water block, work time and a player. The
 * tests read the private `runtime` map of `PaperBehaviorPort.INSTANCE` through `state`. They then
 * overwrite that villager's wall-clock timers (`nextActionAt`, `fishingBiteAt`, `waitUntil`), so a
 * cast, bite or store step comes due at once instead of after its random or fixed delay.
 * `displays` gathers every entity carrying the fishing visual tag, which is how the tests count
 * the bobber, the rod and the line segments.
 */
package kr.beldevio.morenaturalvillager.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.beldevio.morenaturalvillager.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FishingTest {
    /**
     * Every test places its barrel here and passes this position as the villager's job site, so
     * all distances to water are measured from it.
     */
    private static final BlockPos BARREL = new BlockPos(0, 64, 0);

    /**
     * JUnit supplies a fresh directory for each test, so each `TestWorld` opens on an empty save.
     */
    @TempDir
    Path worldDir;

    @Test
    void fishermanFetchesItsRodCastsWithDisplaysCatchesAndStores() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            Container barrel = pond(world, new BlockPos(2, 64, 0));
            barrel.setItem(0, new ItemStack(Items.FISHING_ROD));
            // The fourth argument is null, so the villager has no home, and `BARREL` becomes its
            // job site.
            Villager fisher = world.villager(VillagerProfession.FISHERMAN, 2.5, 1.5, null, BARREL);
            fisher.addTag("mnv.initial_fisherman_rod_granted"); // it got its starter rod earlier and left it in the barrel
            // A stick in the main hand lets later assertions show that the cast neither puts the
            // rod in hand nor swaps the held item.
            fisher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));

            // The rod sits in the barrel rather than the inventory, so the first logged transition
            // must be fetching it before walking to water.
            assertTrue(world.runUntilLogged("FISH_FETCH_ROD->FISH_GO_WATER", 300), world.log());
            assertEquals(1, fisher.getInventory().countItem(Items.FISHING_ROD), "the rod was fetched");
            PaperRuntimeState state = state(fisher);
            // These timers hold wall-clock milliseconds; zeroing one makes the next action due on
            // the coming tick.
            state.nextActionAt = 0L;
            assertTrue(world.runUntilLogged("FISH_VISUAL_BEGIN", 100), world.log());
            assertTrue(world.log().contains("bobberDisplay=true rodDisplay=true lineDisplay=true"));
            // The tagged displays split into item displays (the bobber and the rod) and block
            // displays (the line).
            List<Display> shown = displays(world);
            List<Display.ItemDisplay> items = shown.stream().filter(d -> d instanceof Display.ItemDisplay).map(d -> (Display.ItemDisplay) d).toList();
            List<Display.BlockDisplay> line = shown.stream().filter(d -> d instanceof Display.BlockDisplay).map(d -> (Display.BlockDisplay) d).toList();
            assertEquals(2, items.size());
            assertEquals(16, line.size());
            // The bobber is the item display whose stack is paper, and the rod is the one holding
            // a fishing rod; each carries its own item model, which is checked next.
            Display.ItemDisplay bobber = items.stream().filter(d -> d.getItemStack().is(Items.PAPER)).findFirst().orElseThrow();
            Display.ItemDisplay rod = items.stream().filter(d -> d.getItemStack().is(Items.FISHING_ROD)).findFirst().orElseThrow();
            assertEquals(Identifier.fromNamespaceAndPath("more_natural_villager", "villager_fishing_bobber"), bobber.getItemStack().get(DataComponents.ITEM_MODEL));
            assertEquals(Identifier.fromNamespaceAndPath("more_natural_villager", "villager_fishing_rod"), rod.getItemStack().get(DataComponents.ITEM_MODEL));
            assertEquals(Display.BillboardConstraints.CENTER, bobber.getBillboardConstraints());
            // Every display shares these settings: a 1.5 view range, no shadow, a one-tick
            // position interpolation, no gravity, invulnerable and silent.
            for (Display d : shown) {
                assertEquals(1.5F, d.getViewRange());
                assertEquals(0.0F, d.getShadowRadius());
                assertEquals(1, d.getPosRotInterpolationDuration());
                assertTrue(d.isNoGravity() && d.isInvulnerable() && d.isSilent());
            }
            for (Display.BlockDisplay segment : line) {
                assertEquals(Blocks.CONCRETE.black(), segment.getBlockState().getBlock());
                assertNotNull(segment.getTransformation());
            }
            // The rod is shown only by its display entity; the villager's hand is left untouched.
            assertTrue(fisher.getMainHandItem().is(Items.STICK), "no fallback rod in hand");
            assertTrue(world.level.getPlayedSounds().stream().anyMatch(s -> s.sound() == SoundEvents.FISHING_BOBBER_THROW));
            assertTrue(world.level.getSentParticles().stream().anyMatch(p -> p.type() == ParticleTypes.SPLASH));

            // Skip the random 10-18 s wait: the bite is due now, the catch 1.5 s later.
            long now = System.currentTimeMillis();
            state.fishingBiteAt = now;
            state.waitUntil = now + 1500L;
            // The Y height at the cast is recorded so that the bite can be detected as a drop in
            // the bobber.
            double castY = bobber.getY();
            assertTrue(world.runUntilLogged("FISH_VISUAL_BITE", 100), world.log());
            assertTrue(bobber.getY() < castY, "the bite dips the bobber");
            assertTrue(world.level.getPlayedSounds().stream().anyMatch(s -> s.sound() == SoundEvents.FISHING_BOBBER_SPLASH));
            assertTrue(world.runUntilLogged("FISH_VISUAL_END", 100), world.log());
            // The reel line names the caught item by its registry id; the catch kind is random, so
            // only the namespace is checked.
            assertTrue(world.logLines("FISH_VISUAL_REEL").get(0).contains(" catch=minecraft:"));
            assertTrue(world.level.getPlayedSounds().stream().anyMatch(s -> s.sound() == SoundEvents.FISHING_BOBBER_RETRIEVE));
            assertTrue(fish(fisher.getInventory()) > 0, "the catch is carried");
            assertEquals(1, fisher.getPickups().size(), "the reel plays the pickup animation");
            // Exactly one pickup is recorded, and the entity it took has already been removed from
            // the world.
            assertTrue(fisher.getPickups().get(0).taken().isRemoved(), "its stand-in catch entity is gone");
            assertTrue(displays(world).isEmpty(), "every display is gone");
            assertTrue(fisher.getMainHandItem().is(Items.STICK), "the main hand holds what it held before");
            // No `FISHING` particles are sent; the line is drawn only by the 16 block displays.
            assertTrue(world.level.getSentParticles().stream().noneMatch(p -> p.type() == ParticleTypes.FISHING), "no particle line");

            // The store step waits on the cooldown after the reel, so the timer is zeroed again.
            state.nextActionAt = 0L;
            assertTrue(world.runUntilLogged("FINISH villager=" + fisher.getUUID() + " task=FISH_STORE", 100), world.log());
            assertEquals(0, fish(fisher.getInventory()));
            assertTrue(fish(barrel) > 0, "the catch is in the barrel");
            // The barrel holds exactly one rod again, so the rod taken at the start went back.
            assertEquals(1, barrel.countItem(Items.FISHING_ROD), "the borrowed rod went back");
        }
    }

    @Test
    void noWaterWithinTwelveBlocksOfTheJobSiteNoFishing() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            pond(world, new BlockPos(13, 64, 0));
            Villager fisher = world.villager(VillagerProfession.FISHERMAN, 12.5, 1.5, null, BARREL);
            // No tag is added here, so the starter rod is granted; the rod count of 1 shows that
            // the rod exists and that water is the only reason no fishing starts.
            world.server.runTicks(130);
            assertEquals(1, fisher.getInventory().countItem(Items.FISHING_ROD));
            assertEquals("no-nearby-water", state(fisher).blockedReason);
            // No `START` line for this villager means no task ever began, and no display was
            // spawned.
            assertTrue(world.logLines("START villager=" + fisher.getUUID()).isEmpty(), world.log());
            assertTrue(displays(world).isEmpty());
        }
    }

    @Test
    void staleSweepRemovesOrphanDisplaysAndKeepsActiveOnes() throws Exception {
        try (TestWorld world = new TestWorld(worldDir)) {
            pond(world, new BlockPos(2, 64, 0));
            // The tagged display exists before any villager does, so it belongs to no fishing
            // session.
            Display.ItemDisplay leftover = orphan(world); // saved with the chunk before a crash
            Villager fisher = world.villager(VillagerProfession.FISHERMAN, 2.5, 1.5, null, BARREL);
            // A single tick is enough for the startup sweep to find and remove it.
            world.server.runTicks(1);
            assertTrue(leftover.isRemoved());
            assertTrue(world.log().contains("[MNV-RV] FISH_VISUAL_STALE_CLEANUP reason=startup removed=1"), world.log());

            assertTrue(world.runUntilLogged("FISH_VISUAL_BEGIN", 200), world.log());
            // This second orphan is tagged, while the block display added after it has no tag;
            // only tagged displays may be swept.
            Display.ItemDisplay orphan = orphan(world);
            Display.BlockDisplay untagged = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, world.level);
            world.level.addFreshEntity(untagged);
            assertTrue(world.runUntilLogged("reason=periodic", 120), world.log());
            // `removed=1` shows the periodic sweep took only the orphan, and not the 18 displays
            // of the cast in progress.
            assertTrue(world.log().contains("[MNV-RV] FISH_VISUAL_STALE_CLEANUP reason=periodic removed=1"), world.log());
            assertTrue(orphan.isRemoved());
            assertFalse(untagged.isRemoved());
            assertEquals(PaperTaskType.FISH_WAIT, state(fisher).task);
            // 18 is the 2 item displays plus the 16 line segments.
            assertEquals(18, displays(world).size(), "the active fishing keeps its bobber, rod and 16 line segments");
        }
    }

    /** Work time, a barrel job site at (0,64,0), water at the given spot, a player; returns the barrel. */
    private static Container pond(TestWorld world, BlockPos water) {
        // Day time 3000 falls within work time, so the fisherman acts at once.
        world.level.setDayTime(3000);
        world.level.setBlockAndUpdate(BARREL, Blocks.BARREL.defaultBlockState());
        world.level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        world.player("Angler", 0.5, -6.5);
        // A barrel's block entity is a `Container`, so the cast holds.
        return (Container) world.level.getBlockEntity(BARREL);
    }

    private static Display.ItemDisplay orphan(TestWorld world) {
        // The display sits at (6.5, 65, 6.5) and carries the fishing tag, but no fishing session
        // created it.
        Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, world.level);
        display.setPos(6.5, 65, 6.5);
        display.addTag(PaperFishingPresentation.FISHING_VISUAL_TAG);
        world.level.addFreshEntity(display);
        return display;
    }

    private static int fish(Container c) {
        // The catch kind is random, so all four fish items are summed.
        return c.countItem(Items.COD) + c.countItem(Items.SALMON) + c.countItem(Items.PUFFERFISH) + c.countItem(Items.TROPICAL_FISH);
    }

    private static List<Display> displays(TestWorld world) {
        // Untagged displays and all other entities are excluded, so the count reflects only the
        // fishing visuals.
        return world.level.getAllEntities().stream().filter(e -> e instanceof Display && e.entityTags().contains(PaperFishingPresentation.FISHING_VISUAL_TAG)).map(e -> (Display) e).toList();
    }

    @SuppressWarnings("unchecked")
    static PaperRuntimeState state(Villager villager) throws Exception {
        // `runtime` is a private field of the singleton, keyed by villager UUID; the state it
        // returns is the runtime's own object, so writes to it change the live behaviour. It is
        // null until the villager is tracked.
        Field field = PaperBehaviorPort.class.getDeclaredField("runtime");
        field.setAccessible(true);
        return ((Map<UUID, PaperRuntimeState>) field.get(PaperBehaviorPort.INSTANCE)).get(villager.getUUID());
    }
}
