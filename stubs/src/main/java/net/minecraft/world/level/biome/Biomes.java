// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = of("plains");
    public static final ResourceKey<Biome> DESERT = of("desert");
    public static final ResourceKey<Biome> SAVANNA = of("savanna");
    public static final ResourceKey<Biome> TAIGA = of("taiga");
    public static final ResourceKey<Biome> BIRCH_FOREST = of("birch_forest");
    public static final ResourceKey<Biome> DARK_FOREST = of("dark_forest");
    public static final ResourceKey<Biome> JUNGLE = of("jungle");

    private Biomes() {
    }

    private static ResourceKey<Biome> of(String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
    }
}
