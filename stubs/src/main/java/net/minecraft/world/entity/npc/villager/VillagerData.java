// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A villager's data: its profession holder. */
public record VillagerData(Holder<VillagerProfession> profession) {
    public VillagerData withProfession(ResourceKey<VillagerProfession> profession) {
        return new VillagerData(Holder.of(profession));
    }
}
