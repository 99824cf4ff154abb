// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED
}
