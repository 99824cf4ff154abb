// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Barrel contents. While open by a player the barrel state has OPEN=true. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    protected void onFirstOpen() {
        setLid(true);
    }

    @Override
    protected void onLastClose() {
        setLid(false);
    }

    private void setLid(boolean open) {
        Level level = getLevel();
        if (level == null || isRemoved()) {
            return;
        }
        BlockState state = level.getBlockState(getBlockPos());
        if (state.hasProperty(BarrelBlock.OPEN)) {
            level.setBlock(getBlockPos(), state.setValue(BarrelBlock.OPEN, open), 3);
        }
        level.playSound(null, getBlockPos(), open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE,
                SoundSource.BLOCKS, 0.5F, 1.0F);
    }
}
