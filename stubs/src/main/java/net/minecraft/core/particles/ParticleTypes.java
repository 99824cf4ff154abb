// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = of("splash");
    public static final SimpleParticleType BUBBLE = of("bubble");
    public static final SimpleParticleType FISHING = of("fishing");

    private ParticleTypes() {
    }

    private static SimpleParticleType of(String path) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(path));
    }
}
