// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): the first's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int n = first.getContainerSize();
        return slot < n ? first.getItem(slot) : second.getItem(slot - n);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int n = first.getContainerSize();
        return slot < n ? first.removeItem(slot, amount) : second.removeItem(slot - n, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int n = first.getContainerSize();
        if (slot < n) {
            first.setItem(slot, stack);
        } else {
            second.setItem(slot - n, stack);
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        int n = first.getContainerSize();
        return slot < n ? first.canPlaceItem(slot, stack) : second.canPlaceItem(slot - n, stack);
    }

    @Override
    public int getMaxStackSize() {
        return first.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public void startOpen(Player player) {
        first.startOpen(player);
        second.startOpen(player);
    }

    @Override
    public void stopOpen(Player player) {
        first.stopOpen(player);
        second.stopOpen(player);
    }
}
