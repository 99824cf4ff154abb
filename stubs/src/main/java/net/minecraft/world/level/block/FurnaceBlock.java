// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One class for furnace, smoker and blast furnace; the kind decides recipes and speed. */
public class FurnaceBlock extends AbstractFurnaceBlock {
    private final AbstractFurnaceBlockEntity.Kind kind;

    public FurnaceBlock(String path, Properties properties, AbstractFurnaceBlockEntity.Kind kind) {
        super(path, properties);
        this.kind = kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FurnaceBlockEntity(pos, state, kind);
    }
}
