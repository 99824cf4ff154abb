// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** An item type (singleton, compared with ==). toString is its id, e.g. "minecraft:wheat". */
public class Item {
    private final Identifier id;
    private final int maxStackSize;

    public Item(Identifier id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
