// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core;

/** Marker type for registry keys (ResourceKey<Registry<T>>); the stand-in keeps no registry contents. */
public interface Registry<T> {
}
