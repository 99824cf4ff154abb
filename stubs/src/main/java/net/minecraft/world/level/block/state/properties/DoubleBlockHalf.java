// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
