// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.biome;

/** Biome element type; a level's biome is known by its key. */
public final class Biome {
    private Biome() {
    }
}
