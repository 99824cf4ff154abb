// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
