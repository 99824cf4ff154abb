// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A world: a block map (unset positions are air; nothing generates terrain, the caller sets blocks), block
 * entities, entities, game time and time of day. Sounds and block events are recorded, not simulated.
 * Build height is [-64, 320); positions outside the world border (square) are not loaded.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    private static final int RECORD_LIMIT = 4096;
    private static final int BORDER_RADIUS = 29_999_984;
    private static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME,
            Identifier.withDefaultNamespace("plains"));

    /** A recorded playSound call. */
    public record PlayedSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    /** A recorded blockEvent call. */
    public record BlockEventCall(BlockPos pos, Block block, int type, int data) {
    }

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final FuelValues fuelValues = new FuelValues();
    private final Deque<PlayedSound> sounds = new ArrayDeque<>();
    private final Deque<BlockEventCall> blockEvents = new ArrayDeque<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Time of day (ticks; % 24000 is the hour of the day, 0 = morning, 6000 = noon, 13000 = night). */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public int getMinY() {
        return -64;
    }

    /** Exclusive top of the build height. */
    public int getMaxY() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() >= getMaxY();
    }

    /** True inside the world border (any y). */
    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX()) < BORDER_RADIUS && Math.abs(pos.getZ()) < BORDER_RADIUS;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * Sets a state; false if the position is outside the world or already holds that state. A block entity is
     * kept when the block stays the same (only its state changes), else removed, and the new block's block
     * entity (chest, barrel, furnace family) is created. flags are accepted but no neighbour updates happen.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        BlockEntity existing = blockEntities.get(at);
        if (existing != null && old.getBlock() == state.getBlock()) {
            existing.setBlockState(state);
        } else {
            if (existing != null) {
                blockEntities.remove(at);
                existing.setRemoved();
            }
            BlockEntity created = state.getBlock().newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(at, created);
            }
        }
        onBlockStateChange(at, old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Hook for subclasses (ServerLevel keeps POIs). */
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Every position is plains. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return Holder.of(PLAINS);
    }

    public FuelValues fuelValues() {
        return fuelValues;
    }

    /** Adds an entity (false if it is removed or already here). */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** The live (not removed) entity with that UUID, or null. */
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Snapshot of the live entities, in insertion order. */
    public List<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    public <T extends Entity> List<T> getEntities(EntityType<T> type, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T t = type.tryCast(entity);
            if (t != null && predicate.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Live entities of that type whose bounding box intersects box and that pass the predicate. */
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(type, (T t) -> t.getBoundingBox().intersects(box) && predicate.test(t));
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        keep(sounds, new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        keep(blockEvents, new BlockEventCall(pos.immutable(), block, type, data));
    }

    /** The most recent sounds (up to 4096), oldest first. */
    public List<PlayedSound> getPlayedSounds() {
        return List.copyOf(sounds);
    }

    /** The most recent block events (up to 4096), oldest first. */
    public List<BlockEventCall> getBlockEvents() {
        return List.copyOf(blockEvents);
    }

    protected static <T> void keep(Deque<T> log, T value) {
        if (log.size() >= RECORD_LIMIT) {
            log.removeFirst();
        }
        log.addLast(value);
    }

    /**
     * One tick: game time and time of day +1, block entities tick (furnaces smelt), every live entity ticks
     * (on a snapshot, so entities added meanwhile start next tick), then removed entities are purged.
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (!blockEntity.isRemoved()) {
                blockEntity.tick();
            }
        }
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.values().removeIf(Entity::isRemoved);
    }
}
