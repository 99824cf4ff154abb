// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/** A fixed number of slots (a villager's inventory has 8). */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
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

    /** Nothing listens to a plain container's changes. */
    @Override
    public void setChanged() {
    }

    /** Adds a copy of stack, topping up matching stacks first, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (ItemStack current : items) {
            if (rest.isEmpty()) {
                break;
            }
            if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(current) - current.getCount());
                if (move > 0) {
                    current.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = rest.split(getMaxStackSize(rest));
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
