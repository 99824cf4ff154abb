// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Chest and trapped chest contents. Opening/closing sends block event 1 (lid open count) and a sound. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    protected void onFirstOpen() {
        Level level = getLevel();
        if (level != null) {
            level.playSound(null, getBlockPos(), SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    @Override
    protected void onLastClose() {
        Level level = getLevel();
        if (level != null) {
            level.playSound(null, getBlockPos(), SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    @Override
    protected void onOpenCountChanged(int count) {
        Level level = getLevel();
        if (level != null) {
            level.blockEvent(getBlockPos(), getBlockState().getBlock(), 1, count);
        }
    }
}
