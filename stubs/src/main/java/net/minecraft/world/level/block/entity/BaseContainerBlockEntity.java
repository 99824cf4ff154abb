// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        setChanged();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack value = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        value.limitSize(getMaxStackSize(value));
        items[slot] = value;
        setChanged();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getBlockPos() + Arrays.toString(items);
    }
}
