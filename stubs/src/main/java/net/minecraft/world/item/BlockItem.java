// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Identifier id, Block block, int maxStackSize) {
        super(id, maxStackSize);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Places the block's default state at the clicked position if that is air or replaceable (FACING, when the
     * block has it, is the context's horizontal direction), then shrinks the stack by one: SUCCESS. Else FAIL.
     */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        ItemStack stack = context.getItemInHand();
        if (level == null || pos == null || stack.isEmpty() || !level.getBlockState(pos).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && context.getHorizontalDirection() != null
                && context.getHorizontalDirection().isHorizontal()) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection());
        }
        if (!level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        block.setPlacedBy(level, pos, state, context.getPlayer(), stack);
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
