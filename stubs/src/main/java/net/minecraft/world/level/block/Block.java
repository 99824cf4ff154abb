// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type (singleton, compared with ==). toString is "Block{namespace:path}". */
public class Block {
    /** Physical traits of a block. */
    public static final class Properties {
        boolean collision = true;
        boolean occludes = true;
        boolean replaceable;
        boolean air;
        ResourceKey<PoiType> poi;

        public static Properties of() {
            return new Properties();
        }

        /** Nothing to collide with (also lets light and sight through). */
        public Properties noCollision() {
            collision = false;
            occludes = false;
            return this;
        }

        /** Collides but does not block sight (glass, chests, fences, ...). */
        public Properties noOcclusion() {
            occludes = false;
            return this;
        }

        /** Placing a block here overwrites it (air, water, grass, snow layer, ...). */
        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            air = true;
            return noCollision().replaceable();
        }

        /** Setting this block in a ServerLevel registers a POI of that type at its position. */
        public Properties poi(ResourceKey<PoiType> type) {
            poi = type;
            return this;
        }
    }

    private final Identifier id;
    private final Properties properties;
    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState defaultState;

    public Block(String path, Properties properties, Property<?>... stateProperties) {
        this.id = Identifier.withDefaultNamespace(path);
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) {
            defaults.put(p, p.getPossibleValues().get(0));
        }
        this.defaultState = stateWith(defaults);
    }

    public Identifier getId() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The canonical state of this block with exactly these values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, values));
    }

    public boolean isAir() {
        return properties.air;
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.collision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean canOcclude(BlockState state) {
        return properties.occludes;
    }

    public boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    /** POI type registered where this block stands, or null. */
    public ResourceKey<PoiType> getPoiType(BlockState state) {
        return properties.poi;
    }

    /** The block entity a level creates when this block is set, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** A player uses the block with an empty hand. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called by BlockItem after it placed this block. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
