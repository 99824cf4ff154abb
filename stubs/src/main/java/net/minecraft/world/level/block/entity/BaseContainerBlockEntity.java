// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with slots, kept in a SimpleContainer. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new SimpleContainer(size);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return items.removeItem(slot, amount);
    }

    /**
     * Here this only forwards to the SimpleContainer; Minecraft's version also caps the stack size
     * and calls setChanged on the block entity.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getBlockPos() + items;
    }
}
