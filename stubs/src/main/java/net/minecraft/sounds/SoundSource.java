// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, NEUTRAL, PLAYERS, AMBIENT
}
