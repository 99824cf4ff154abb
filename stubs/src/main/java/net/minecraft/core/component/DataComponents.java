// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponents {
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("minecraft:item_model");

    private DataComponents() {
    }
}
