// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.state.properties;

/** SINGLE chest, or the LEFT / RIGHT half of a double chest. */
public enum ChestType {
    SINGLE, LEFT, RIGHT
}
