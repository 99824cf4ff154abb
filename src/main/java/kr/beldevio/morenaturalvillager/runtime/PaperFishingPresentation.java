/*
 * Animates a villager fishing on the server using display entities: an item display for the rod,
 * another for the bobber, and a run of thin block displays bent into a sagging line.
 * beginFishingPresentation spawns these, saves the villager's main-hand item and registers the
 * villager in the active map. onEndServerTick then refreshes every registered villager on a fixed
 * tick period and ends any whose villager is gone or whose task left FISH_WAIT.
 * endFishingPresentation discards the entities, resets the fishing fields on PaperRuntimeState and
 * restores the saved hand item. A startup and periodic sweep discards tagged displays that no
 * tracked state references.
 */
package kr.beldevio.morenaturalvillager.runtime;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kr.beldevio.morenaturalvillager.mixin.BlockDisplayInvoker;
import kr.beldevio.morenaturalvillager.mixin.DisplayInvoker;
import kr.beldevio.morenaturalvillager.mixin.ItemDisplayInvoker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PaperFishingPresentation {
    /**
     * Single shared instance; the active map and the tick counters are plain fields with no
     * locking.
     */
    public static final PaperFishingPresentation INSTANCE = new PaperFishingPresentation();
    /**
     * Visual refreshes start only on the 20th end-of-tick call and then repeat every
     * FISHERMAN_VISUAL_REFRESH_TICKS calls.
     */
    private static final int INITIAL_DELAY_TICKS = 20;
    private static final int LINE_SEGMENTS = 16;
    private static final float LINE_THICKNESS = 0.0045F;
    /**
     * Measured in wall-clock milliseconds, because the now values compared against it come from
     * System.currentTimeMillis.
     */
    private static final long CAST_DURATION_MS = 700L;
    private static final long BITE_DIP_MS = 700L;
    /**
     * How far below its resting point the bobber sits while a bite dip is shown.
     */
    private static final double BITE_DIP_Y = 0.34D;
    /**
     * Peak height of the cast arc: the 4t(1-t) term equals 1 at t = 0.5, so the bobber rises 0.72
     * above the straight cast path at mid-flight.
     */
    private static final double CAST_ARC_HEIGHT = 0.72D;
    private static final Identifier ROD_MODEL = Identifier.fromNamespaceAndPath("more_natural_villager", "villager_fishing_rod");
    private static final Identifier BOBBER_MODEL = Identifier.fromNamespaceAndPath("more_natural_villager", "villager_fishing_bobber");
    /**
     * Added to every spawned display so the stale sweep can tell these entities apart from other
     * displays.
     */
    public static final String FISHING_VISUAL_TAG = "more_natural_villager_fishing_visual";
    private static final int STALE_SWEEP_INTERVAL_TICKS = 100;
    /**
     * Keyed by villager UUID; begin adds an entry and end removes it, and a second begin for the
     * same villager replaces the earlier entry.
     */
    private final Map<UUID, ActiveVisual> active = new HashMap<>();
    private long visualTickCounter;
    private long staleSweepTickCounter;
    private boolean startupStaleSweepDone;

    private PaperFishingPresentation() {
    }

    /**
     * Order matters: the one-time startup sweep runs first, then the 100-call periodic sweep, then
     * the visual refresh. With a refresh period R, refreshes happen when visualTickCounter is 20,
     * 20+R, 20+2R and so on, because (counter - 20) % R is 0 only then.
     */
    public void onEndServerTick(MinecraftServer server) {
        if (!this.startupStaleSweepDone) {
            this.cleanupStaleLoadedVisuals(server, "startup");
            this.startupStaleSweepDone = true;
        }
        this.staleSweepTickCounter++;
        if (this.staleSweepTickCounter >= STALE_SWEEP_INTERVAL_TICKS) {
            this.staleSweepTickCounter = 0L;
            this.cleanupStaleLoadedVisuals(server, "periodic");
        }
        this.visualTickCounter++;
        if (this.visualTickCounter < INITIAL_DELAY_TICKS) {
            return;
        }
        if (((this.visualTickCounter - INITIAL_DELAY_TICKS) % PaperParityConstants.FISHERMAN_VISUAL_REFRESH_TICKS) != 0L) {
            return;
        }
        this.tickFishingVisuals(System.currentTimeMillis());
    }

    /**
     * Ends any earlier presentation first, so calling this twice for one villager discards the old
     * entities instead of orphaning them. The hand item is copied before the rod fallback can
     * overwrite it, and end restores that copy.
     */
    void beginFishingPresentation(Villager villager, PaperRuntimeState state, BlockPos water, long now) {
        if (villager == null || state == null || water == null || !(villager.level() instanceof ServerLevel level)) {
            return;
        }
        this.endFishingPresentation(villager, state);
        state.fishingPreviousMainHand = villager.getMainHandItem().copy();
        state.fishingPresentationActive = true;
        villager.getNavigation().stop();
        // Look-at point is the horizontal centre of the water block, 0.35 above its floor.
        Vec3 waterFace = Vec3.atLowerCornerOf(water).add(0.5D, 0.35D, 0.5D);
        faceLocation(villager, waterFace);
        villager.swing(InteractionHand.MAIN_HAND);
        // Resting bobber point: block centre, 0.96 above the block's lower corner.
        Vec3 bobber = Vec3.atLowerCornerOf(water).add(0.5D, 0.96D, 0.5D);
        state.fishingBobberLocation = bobber;
        Vec3 hand = fishingHandCenter(villager);
        Vec3 tip = fishingRodTip(villager);
        // The bobber starts 0.25 below the rod tip, and the cast arc in
        // currentFishingBobberVisualLocation carries it from there to the resting point over
        // CAST_DURATION_MS.
        state.fishingCastStartLocation = tip.add(0.0D, -0.25D, 0.0D);
        state.fishingCastStartedAt = now;
        state.fishingCastUntil = now + CAST_DURATION_MS;
        state.fishingBobber = spawnFishingBobberDisplay(level, state.fishingCastStartLocation);
        // The top and stem fields are only ever cleared here, but end still discards whatever they
        // hold.
        state.fishingBobberTop = null;
        state.fishingBobberStem = null;
        state.fishingRodDisplay = spawnFishingRodDisplay(level, hand, tip);
        // Fallback: with no rod display, the villager holds a real fishing rod so a rod still
        // shows.
        if (state.fishingRodDisplay == null) {
            safeSetMainHand(villager, new ItemStack(Items.FISHING_ROD));
        }
        // The line starts with both ends at the rod tip; the next refresh stretches it toward the
        // bobber in flight.
        state.fishingLineDisplay = spawnFishingLineDisplay(level, tip, tip);
        state.fishingBitePlayed = false;
        state.fishingBobberDipUntil = 0L;
        state.fishingLastVisualAt = 0L;
        this.active.put(villager.getUUID(), new ActiveVisual(villager, state));
        rv("FISH_VISUAL_BEGIN", villager, "bobberDisplay=" + (state.fishingBobber != null) + " rodDisplay=" + (state.fishingRodDisplay != null) + " lineDisplay=" + (state.fishingLineDisplay != null));
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 0.75F, 1.0F);
        spawnParticles(level, ParticleTypes.SPLASH, bobber, 3, 0.06D, 0.025D);
    }

    /**
     * Runs on every visual refresh. Villager navigation is stopped each time so the villager stays
     * at the water and keeps facing the bobber.
     */
    void updateFishingPresentation(Villager villager, PaperRuntimeState state, long now) {
        if (villager == null || state == null || state.fishingBobberLocation == null || !(villager.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 bobber = state.fishingBobberLocation;
        villager.getNavigation().stop();
        faceLocation(villager, bobber);
        // A fishingBiteAt of 0 means no bite is scheduled. The bite effects play once, on the
        // first refresh at or after that time. Example: biteAt 10000 and now 10050 give a dip that
        // lasts until 10750.
        if (!state.fishingBitePlayed && state.fishingBiteAt > 0L && now >= state.fishingBiteAt) {
            state.fishingBitePlayed = true;
            state.fishingBobberDipUntil = now + BITE_DIP_MS;
            rv("FISH_VISUAL_BITE", villager, "biteAt=" + state.fishingBiteAt);
            Vec3 dipped = bobber.add(0.0D, -BITE_DIP_Y, 0.0D);
            // currentFishingBobberVisualLocation also returns the dipped point while
            // fishingBobberDipUntil is later than now, so the later position update keeps the dip.
            updateFishingBobberVisual(state, dipped);
            spawnParticles(level, ParticleTypes.SPLASH, bobber, 10, 0.12D, 0.04D);
            spawnParticles(level, ParticleTypes.BUBBLE, dipped, 8, 0.10D, 0.03D);
            level.playSound(null, bobber.x, bobber.y, bobber.z, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.90F, 1.0F);
        } else if (state.fishingBitePlayed && state.fishingBobberDipUntil > 0L && now >= state.fishingBobberDipUntil) {
            updateFishingBobberVisual(state, bobber);
            state.fishingBobberDipUntil = 0L;
        }
        // During the cast this is a point on the arc; after it, the resting point or the dipped
        // point.
        Vec3 visualBobber = currentFishingBobberVisualLocation(state, now);
        Vec3 hand = fishingHandCenter(villager);
        Vec3 tip = fishingRodTip(villager);
        updateFishingBobberVisual(state, visualBobber);
        // A rod display that failed to spawn is retried on every refresh, and the real rod stays
        // in hand until one succeeds.
        if (state.fishingRodDisplay == null) {
            state.fishingRodDisplay = spawnFishingRodDisplay(level, hand, tip);
            if (state.fishingRodDisplay == null) {
                safeSetMainHand(villager, new ItemStack(Items.FISHING_ROD));
            }
        } else if (state.fishingRodDisplay instanceof Display.ItemDisplay rod) {
            updateFishingRodDisplay(rod, hand, tip);
        }
        // The line ends 0.25 above the bobber centre rather than at the centre itself.
        Vec3 lineEnd = fishingBobberLineAnchor(visualBobber);
        if (state.fishingLineDisplay == null) {
            state.fishingLineDisplay = spawnFishingLineDisplay(level, tip, lineEnd);
        } else {
            updateFishingLineDisplay(state.fishingLineDisplay, tip, lineEnd);
        }
        // If the line display still could not be spawned, particles trace the same curve on each
        // refresh instead.
        if (state.fishingLineDisplay == null) {
            renderFishingLineParticles(level, tip, lineEnd);
        }
        state.fishingLastVisualAt = now;
    }

    /**
     * Pulls the bobber to 0.10 above the hand and shortens the line to match. The catch appears
     * briefly as a non-pickup item entity at the bobber: once the level accepts it, it is passed
     * to villager.take with the stack count and discarded at once, so it never lingers.
     */
    void reelFishingPresentation(Villager villager, PaperRuntimeState state, ItemStack catchItem) {
        if (villager == null || state == null || catchItem == null || catchItem.isEmpty() || !(villager.level() instanceof ServerLevel level)) {
            return;
        }
        rv("FISH_VISUAL_REEL", villager, "catch=" + catchItem.getItem() + " count=" + catchItem.getCount());
        // With no bobber location stored, the sound and splash play at the villager's feet.
        Vec3 soundAt = state.fishingBobberLocation != null ? state.fishingBobberLocation : villager.position();
        level.playSound(null, soundAt.x, soundAt.y, soundAt.z, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.85F, 1.0F);
        spawnParticles(level, ParticleTypes.SPLASH, soundAt, 8, 0.10D, 0.035D);
        villager.swing(InteractionHand.MAIN_HAND);
        Vec3 hand = fishingHandCenter(villager);
        Vec3 tip = fishingRodTip(villager);
        Vec3 reelPoint = hand.add(0.0D, 0.10D, 0.0D);
        updateFishingBobberVisual(state, reelPoint);
        // Does nothing if the line list is null or short, so a failed line spawn is harmless here.
        updateFishingLineDisplay(state.fishingLineDisplay, tip, fishingBobberLineAnchor(reelPoint));
        ItemEntity visualCatch = new ItemEntity(level, soundAt.x, soundAt.y, soundAt.z, catchItem.copy());
        visualCatch.setNeverPickUp();
        try {
            if (level.addFreshEntity(visualCatch)) {
                villager.take(visualCatch, catchItem.getCount());
                visualCatch.discard();
            }
        } catch (RuntimeException ignored) {
            visualCatch.discard();
        }
    }

    /**
     * Can be called repeatedly. When nothing is left to clean it only drops the map entry. With a
     * null villager, the entry is found by identity of its state object instead of by UUID.
     */
    void endFishingPresentation(Villager villager, PaperRuntimeState state) {
        if (state == null) {
            return;
        }
        // The negation of the test below; it decides only whether the end event is logged.
        boolean hadVisual = state.fishingPresentationActive
            || state.fishingBobber != null
            || state.fishingBobberTop != null
            || state.fishingBobberStem != null
            || state.fishingRodDisplay != null
            || state.fishingLineDisplay != null
            || state.fishingPreviousMainHand != null;
        if (!state.fishingPresentationActive
            && state.fishingBobber == null
            && state.fishingBobberTop == null
            && state.fishingBobberStem == null
            && state.fishingRodDisplay == null
            && state.fishingLineDisplay == null
            && state.fishingPreviousMainHand == null) {
            if (villager != null) {
                this.active.remove(villager.getUUID());
            } else {
                this.active.entrySet().removeIf(entry -> entry.getValue().state() == state);
            }
            return;
        }
        removeFishingVisualEntity(state.fishingBobber);
        removeFishingVisualEntity(state.fishingBobberTop);
        removeFishingVisualEntity(state.fishingBobberStem);
        removeFishingVisualEntity(state.fishingRodDisplay);
        removeFishingVisualEntity(state.fishingLineDisplay);
        state.fishingBobber = null;
        state.fishingBobberTop = null;
        state.fishingBobberStem = null;
        state.fishingRodDisplay = null;
        state.fishingLineDisplay = null;
        state.fishingBobberLocation = null;
        state.fishingCastStartLocation = null;
        state.fishingCastStartedAt = 0L;
        state.fishingCastUntil = 0L;
        state.fishingBiteAt = 0L;
        state.fishingBobberDipUntil = 0L;
        state.fishingLastVisualAt = 0L;
        state.fishingBitePlayed = false;
        state.fishingPresentationActive = false;
        if (villager != null) {
            // Restores the hand even when a rod display was used, which keeps the hand unchanged.
            // With no saved item the hand is emptied.
            safeSetMainHand(villager, state.fishingPreviousMainHand == null ? ItemStack.EMPTY : state.fishingPreviousMainHand.copy());
            this.active.remove(villager.getUUID());
        } else {
            this.active.entrySet().removeIf(entry -> entry.getValue().state() == state);
        }
        // Cleared only after the restore, so a second call falls into the early-return branch
        // above.
        state.fishingPreviousMainHand = null;
        if (hadVisual) {
            rv("FISH_VISUAL_END", villager, "cleanup=true");
        }
    }

    private static void rv(String event, Villager villager, String detail) {
        // Debug trace written to standard output with a fixed prefix.
        System.out.println("[MNV-RV] " + event + " villager=" + (villager == null ? "unknown" : villager.getUUID()) + " " + detail);
    }

    /**
     * Iterates over a copy because endFishingPresentation removes map entries. Resetting the
     * counters and the startup flag makes the next tick run a fresh startup sweep and restart the
     * 20-tick delay.
     */
    public void cleanupAll() {
        for (ActiveVisual entry : new ArrayList<>(this.active.values())) {
            this.endFishingPresentation(entry.villager(), entry.state());
        }
        this.active.clear();
        this.visualTickCounter = 0L;
        this.staleSweepTickCounter = 0L;
        this.startupStaleSweepDone = false;
    }

    /**
     * Gathers the UUIDs of every display referenced by a tracked state, then scans all loaded
     * levels for tagged displays outside that set. Matches are discarded only after the scan
     * finishes rather than while getAllEntities is being iterated. Discard failures are skipped
     * and not counted.
     */
    private void cleanupStaleLoadedVisuals(MinecraftServer server, String reason) {
        if (server == null) {
            return;
        }
        Set<UUID> tracked = new HashSet<>();
        for (ActiveVisual entry : this.active.values()) {
            PaperRuntimeState state = entry == null ? null : entry.state();
            if (state == null) {
                continue;
            }
            collectVisualUuids(state.fishingBobber, tracked);
            collectVisualUuids(state.fishingBobberTop, tracked);
            collectVisualUuids(state.fishingBobberStem, tracked);
            collectVisualUuids(state.fishingRodDisplay, tracked);
            collectVisualUuids(state.fishingLineDisplay, tracked);
        }
        List<Entity> stale = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Display)) {
                    continue;
                }
                if (!entity.entityTags().contains(FISHING_VISUAL_TAG)) {
                    continue;
                }
                if (tracked.contains(entity.getUUID())) {
                    continue;
                }
                stale.add(entity);
            }
        }
        int removed = 0;
        for (Entity entity : stale) {
            try {
                entity.discard();
                removed++;
            } catch (RuntimeException ignored) {
            }
        }
        if (removed > 0) {
            System.out.println("[MNV-RV] FISH_VISUAL_STALE_CLEANUP reason=" + reason + " removed=" + removed);
        }
    }

    /**
     * Recurses into iterables so the line's list of segments contributes one UUID per segment;
     * values that are neither an iterable nor an entity are ignored.
     */
    private static void collectVisualUuids(Object value, Set<UUID> out) {
        if (value == null || out == null) {
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                collectVisualUuids(child, out);
            }
            return;
        }
        if (value instanceof Entity entity) {
            out.add(entity.getUUID());
        }
    }

    /**
     * Iterates over a copy because ending a presentation removes its entry from active.
     */
    private void tickFishingVisuals(long now) {
        if (this.active.isEmpty()) {
            return;
        }
        for (ActiveVisual entry : new ArrayList<>(this.active.values())) {
            Villager villager = entry.villager();
            PaperRuntimeState state = entry.state();
            // Any entry whose villager is null, dead or removed, or whose task is no longer
            // FISH_WAIT, is cleaned up instead of updated.
            if (villager == null || state == null || !villager.isAlive() || villager.isRemoved() || state.task != PaperTaskType.FISH_WAIT) {
                this.endFishingPresentation(villager, state);
                continue;
            }
            this.updateFishingPresentation(villager, state, now);
        }
    }

    private static void faceLocation(Villager villager, Vec3 target) {
        // Aims from an eye point 1.6 above the feet.
        Vec3 from = villager.position().add(0.0D, 1.6D, 0.0D);
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z; a target due +X (dx 1, dz 0) gives atan2(-1, 0) = -90°. Pitch is
        // negative for targets above eye height.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The horizontal distance is floored at 0.0001, so a target straight above or below yields
        // about ±90° pitch.
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.max(0.0001D, horizontal)));
        villager.setYRot(yaw);
        villager.setYHeadRot(yaw);
        villager.setYBodyRot(yaw);
        villager.setXRot(pitch);
    }

    /**
     * Uses the villager's current body yaw, so it should be read after faceLocation has turned the
     * villager.
     */
    static Vec3 fishingHandCenter(Villager villager) {
        Vec3 base = villager.position();
        double yaw = Math.toRadians(villager.getYRot());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        // Place the visual rod slightly in front of the body at hand height.
        return base.add(forwardX * 0.25D, 1.08D, forwardZ * 0.25D);
    }

    static Vec3 fishingRodTip(Villager villager) {
        Vec3 hand = fishingHandCenter(villager);
        double yaw = Math.toRadians(villager.getYRot());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        // The tip sits 0.4125 further forward and 0.446875 higher than the hand centre, along the
        // same yaw.
        return hand.add(forwardX * 0.4125D, 0.446875D, forwardZ * 0.4125D);
    }

    /**
     * During the cast, blends linearly from the start point to the resting point and adds the
     * parabolic arc. Example: 350 ms into a 700 ms cast, t = 0.5, so the bobber is at the midpoint
     * raised by 0.72. Requiring castUntil > castStartedAt rules out a zero divisor.
     */
    private static Vec3 currentFishingBobberVisualLocation(PaperRuntimeState state, long now) {
        Vec3 end = state.fishingBobberLocation;
        if (end == null) {
            return null;
        }
        Vec3 start = state.fishingCastStartLocation;
        if (start != null && state.fishingCastUntil > state.fishingCastStartedAt && now < state.fishingCastUntil) {
            double t = (double) (now - state.fishingCastStartedAt) / (double) (state.fishingCastUntil - state.fishingCastStartedAt);
            t = Math.max(0.0D, Math.min(1.0D, t));
            double arc = CAST_ARC_HEIGHT * 4.0D * t * (1.0D - t);
            return new Vec3(
                start.x + (end.x - start.x) * t,
                start.y + (end.y - start.y) * t + arc,
                start.z + (end.z - start.z) * t
            );
        }
        // After the cast, the resting point is returned, lowered by BITE_DIP_Y while a dip is
        // active.
        return state.fishingBobberDipUntil > now ? end.add(0.0D, -BITE_DIP_Y, 0.0D) : end;
    }

    private static Vec3 fishingBobberLineAnchor(Vec3 bobberCenter) {
        return bobberCenter == null ? null : bobberCenter.add(0.0D, 0.25D, 0.0D);
    }

    /**
     * A paper stack carries the bobber item model, and the CENTER billboard keeps it facing each
     * viewer. On any exception or a rejected spawn, the partly built entity is discarded and null
     * is returned.
     */
    private static Display.ItemDisplay spawnFishingBobberDisplay(ServerLevel level, Vec3 position) {
        Display.ItemDisplay visual = null;
        try {
            visual = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
            visual.setPos(position.x, position.y, position.z);
            ItemStack bobber = new ItemStack(Items.PAPER);
            bobber.set(DataComponents.ITEM_MODEL, BOBBER_MODEL);
            itemDisplay(visual).mnv$setItemStack(bobber);
            itemDisplay(visual).mnv$setItemTransform(ItemDisplayContext.FIXED);
            display(visual).mnv$setBillboardConstraints(Display.BillboardConstraints.CENTER);
            configureFishingDisplay(visual, 1);
            if (level.addFreshEntity(visual)) {
                return visual;
            }
        } catch (RuntimeException ignored) {
        }
        removeFishingVisualEntity(visual);
        return null;
    }

    /**
     * Same failure handling as the bobber: a rejected or failed spawn returns null, which callers
     * treat as "use the real rod item".
     */
    private static Display.ItemDisplay spawnFishingRodDisplay(ServerLevel level, Vec3 hand, Vec3 tip) {
        Display.ItemDisplay visual = null;
        try {
            visual = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
            visual.setPos(hand.x, hand.y, hand.z);
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            rod.set(DataComponents.ITEM_MODEL, ROD_MODEL);
            itemDisplay(visual).mnv$setItemStack(rod);
            itemDisplay(visual).mnv$setItemTransform(ItemDisplayContext.FIXED);
            configureFishingDisplay(visual, 1);
            updateFishingRodDisplay(visual, hand, tip);
            if (level.addFreshEntity(visual)) {
                return visual;
            }
        } catch (RuntimeException ignored) {
        }
        removeFishingVisualEntity(visual);
        return null;
    }

    /**
     * Only the horizontal direction from hand to tip sets the yaw; pitch is forced to 0 whatever
     * the tip height.
     */
    private static void updateFishingRodDisplay(Display.ItemDisplay rod, Vec3 hand, Vec3 tip) {
        try {
            double dx = tip.x - hand.x;
            double dz = tip.z - hand.z;
            // Turn the rod model horizontally toward the tip.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            rod.setPos(hand.x, hand.y, hand.z);
            rod.setYRot(yaw);
            rod.setXRot(0.0F);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * All or nothing: a rejected segment throws, every segment already added is discarded, and
     * null is returned.
     */
    private static List<Display.BlockDisplay> spawnFishingLineDisplay(ServerLevel level, Vec3 rodTip, Vec3 bobberAnchor) {
        List<Display.BlockDisplay> segments = new ArrayList<>(LINE_SEGMENTS);
        try {
            for (int i = 0; i < LINE_SEGMENTS; i++) {
                Display.BlockDisplay segment = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
                segment.setPos(rodTip.x, rodTip.y, rodTip.z);
                // Each segment is a black concrete block, scaled into a thin stick by
                // lineTransformation.
                blockDisplay(segment).mnv$setBlockState(Blocks.CONCRETE.black().defaultBlockState());
                configureFishingDisplay(segment, 1);
                if (!level.addFreshEntity(segment)) {
                    throw new IllegalStateException("line display spawn rejected");
                }
                segments.add(segment);
            }
            updateFishingLineDisplay(segments, rodTip, bobberAnchor);
            return segments;
        } catch (RuntimeException ignored) {
            removeFishingVisualEntity(segments);
            return null;
        }
    }

    /**
     * Accepts any object and does nothing unless it is a list of at least LINE_SEGMENTS entries
     * with both endpoints known. Segment i spans curve parameters i/16 to (i+1)/16, where 0 is the
     * bobber end and 1 the rod tip.
     */
    private static void updateFishingLineDisplay(Object line, Vec3 rodTip, Vec3 bobberAnchor) {
        if (!(line instanceof List<?> raw) || raw.size() < LINE_SEGMENTS || rodTip == null || bobberAnchor == null) {
            return;
        }
        for (int i = 0; i < LINE_SEGMENTS; i++) {
            Object value = raw.get(i);
            if (!(value instanceof Display.BlockDisplay segment)) {
                continue;
            }
            double t0 = i / (double) LINE_SEGMENTS;
            double t1 = (i + 1) / (double) LINE_SEGMENTS;
            Vec3 p0 = vanillaFishingStringPoint(bobberAnchor, rodTip, t0);
            Vec3 p1 = vanillaFishingStringPoint(bobberAnchor, rodTip, t1);
            updateFishingLineSegment(segment, p0, p1);
        }
    }

    /**
     * Example: at t = 0.5 the point is halfway across horizontally but only 0.375 of the height
     * difference up, so the line droops below a straight chord. t = 0 gives the bobber anchor and
     * t = 1 the rod tip.
     */
    static Vec3 vanillaFishingStringPoint(Vec3 bobberAnchor, Vec3 rodTip, double t) {
        double clamped = Math.max(0.0D, Math.min(1.0D, t));
        double dx = rodTip.x - bobberAnchor.x;
        double dy = rodTip.y - bobberAnchor.y;
        double dz = rodTip.z - bobberAnchor.z;
        // Horizontal position is linear; the vertical t*(t+1)/2 curve makes the line sag.
        double curvedY = clamped * (clamped + 1.0D) * 0.5D;
        return new Vec3(
            bobberAnchor.x + dx * clamped,
            bobberAnchor.y + dy * curvedY,
            bobberAnchor.z + dz * clamped
        );
    }

    /**
     * The segment sits at its start point and is stretched along its local Y axis toward the end
     * point. A floor of 0.002 on the length keeps the normalisation from dividing by zero.
     */
    private static void updateFishingLineSegment(Display.BlockDisplay segment, Vec3 start, Vec3 end) {
        try {
            double dx = end.x - start.x;
            double dy = end.y - start.y;
            double dz = end.z - start.z;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length < 0.002D) {
                length = 0.002D;
            }
            segment.setPos(start.x, start.y, start.z);
            display(segment).mnv$setTransformation(lineTransformation(dx / length, dy / length, dz / length, (float) length, LINE_THICKNESS));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Builds the shortest-arc rotation taking +Y onto the segment direction: the axis is up × dir
     * = (dirZ, 0, -dirX), and the quaternion is that axis over sqrt(2(1+dot)) with w =
     * sqrt(2(1+dot))/2. Example: straight up gives dot 1, root 2 and the identity rotation. A
     * direction almost straight down uses a 180° turn about X instead.
     */
    private static Transformation lineTransformation(double dirX, double dirY, double dirZ, float length, float thickness) {
        double dot = Math.max(-1.0D, Math.min(1.0D, dirY));
        float qx;
        float qy;
        float qz;
        float qw;
        if (dot < -0.999999D) {
            qx = 1.0F;
            qy = 0.0F;
            qz = 0.0F;
            qw = 0.0F;
        } else {
            double root = Math.sqrt((1.0D + dot) * 2.0D);
            double inv = root < 1.0e-8D ? 0.0D : 1.0D / root;
            qx = (float) (dirZ * inv);
            qy = 0.0F;
            qz = (float) (-dirX * inv);
            qw = (float) (root * 0.5D);
        }
        // Shifting by half the thickness in X and Z centres the block's 0..1 footprint on the
        // line's axis before scaling it to thickness × length × thickness.
        return new Transformation(
            new Vector3f(-thickness * 0.5F, 0.0F, -thickness * 0.5F),
            new Quaternionf(qx, qy, qz, qw),
            new Vector3f(thickness, length, thickness),
            new Quaternionf()
        );
    }

    /**
     * Moves only the main bobber display.
     */
    private static void updateFishingBobberVisual(PaperRuntimeState state, Vec3 center) {
        if (!(state.fishingBobber instanceof Display.ItemDisplay bobber) || center == null) {
            return;
        }
        try {
            bobber.setPos(center.x, center.y, center.z);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * One-tick interpolation smooths moves between refreshes. The short view range and disabled
     * shadow limit who sees these displays and what they draw.
     */
    private static void configureFishingDisplay(Display value, int interpolationTicks) {
        value.setNoGravity(true);
        value.setInvulnerable(true);
        value.setSilent(true);
        // Tag lets the stale sweep find leftover visuals owned by this fishing runtime.
        value.addTag(FISHING_VISUAL_TAG);
        DisplayInvoker invoker = display(value);
        invoker.mnv$setTransformationInterpolationDuration(interpolationTicks);
        invoker.mnv$setPosRotInterpolationDuration(interpolationTicks);
        invoker.mnv$setViewRange(1.50F);
        invoker.mnv$setShadowRadius(0.0F);
        invoker.mnv$setShadowStrength(0.0F);
    }

    private static void renderFishingLineParticles(ServerLevel level, Vec3 rodTip, Vec3 bobberAnchor) {
        if (rodTip == null || bobberAnchor == null) {
            return;
        }
        // Starts at i = 1 and stops before LINE_SEGMENTS, so the 15 particles cover the interior
        // of the curve but skip both ends.
        for (int i = 1; i < LINE_SEGMENTS; i++) {
            Vec3 point = vanillaFishingStringPoint(bobberAnchor, rodTip, i / (double) LINE_SEGMENTS);
            spawnParticles(level, ParticleTypes.FISHING, point, 1, 0.0D, 0.0D);
        }
    }

    private static void spawnParticles(ServerLevel level, ParticleOptions type, Vec3 point, int count, double spread, double speed) {
        // The same spread applies on all three axes.
        level.sendParticles(type, point.x, point.y, point.z, count, spread, spread, spread, speed);
    }

    private static void safeSetMainHand(Villager villager, ItemStack stack) {
        try {
            villager.setItemSlot(EquipmentSlot.MAINHAND, stack);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Recurses into iterables so a whole line list is discarded in one call; discard failures are
     * swallowed per entity.
     */
    private static void removeFishingVisualEntity(Object entity) {
        if (entity == null) {
            return;
        }
        if (entity instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                removeFishingVisualEntity(child);
            }
            return;
        }
        if (entity instanceof Entity visual) {
            try {
                visual.discard();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The cast works only when the mixin implementing DisplayInvoker is applied to Display.
     */
    private static DisplayInvoker display(Display value) {
        return (DisplayInvoker) value;
    }

    private static ItemDisplayInvoker itemDisplay(Display.ItemDisplay value) {
        return (ItemDisplayInvoker) value;
    }

    private static BlockDisplayInvoker blockDisplay(Display.BlockDisplay value) {
        return (BlockDisplayInvoker) value;
    }

    /**
     * Pairs a villager with the runtime state whose fishing fields this class reads and resets.
     */
    private record ActiveVisual(Villager villager, PaperRuntimeState state) {
    }
}
