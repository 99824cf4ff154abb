// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Shared property instances (every block's FACING is the same object, so hasProperty works across blocks). */
public final class BlockStateProperties {
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half",
            DoubleBlockHalf.class, DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);

    private BlockStateProperties() {
    }
}
