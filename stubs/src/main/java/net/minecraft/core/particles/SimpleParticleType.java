// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class SimpleParticleType implements ParticleOptions {
    private final Identifier id;

    public SimpleParticleType(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
