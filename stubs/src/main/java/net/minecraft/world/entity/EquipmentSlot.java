// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
