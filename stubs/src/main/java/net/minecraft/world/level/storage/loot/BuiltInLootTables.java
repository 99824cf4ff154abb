// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A few loot-table keys, for setting up village chests. */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = of("chests/village/village_plains_house");
    public static final ResourceKey<LootTable> VILLAGE_WEAPONSMITH = of("chests/village/village_weaponsmith");
    public static final ResourceKey<LootTable> VILLAGE_FISHER = of("chests/village/village_fisher");
    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = of("chests/simple_dungeon");

    private BuiltInLootTables() {
    }

    public static ResourceKey<LootTable> of(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
