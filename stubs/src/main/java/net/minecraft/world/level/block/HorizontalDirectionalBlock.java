// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

import java.util.Arrays;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with a horizontal FACING (default north). */
public class HorizontalDirectionalBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HorizontalDirectionalBlock(String path, Properties properties, Property<?>... more) {
        super(path, properties, withFacing(more));
    }

    static Property<?>[] withFacing(Property<?>... more) {
        Property<?>[] all = Arrays.copyOf(new Property<?>[] {FACING}, more.length + 1);
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }
}
