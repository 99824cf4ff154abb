// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack (live: callers shrink it in place). An item entity whose stack is empty removes itself on its tick. */
public class ItemEntity extends Entity {
    private ItemStack stack;
    private boolean neverPickUp;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.stack = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack getItem() { return stack; }
    public void setItem(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; }

    public void setNeverPickUp() { neverPickUp = true; }

    @Override
    public void tick() {
        super.tick();
        if (stack.isEmpty()) {
            discard();
        }
    }
}
