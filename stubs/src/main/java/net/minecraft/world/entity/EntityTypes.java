// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Each constant here is a plain object with its id kept only as a string, whereas Minecraft
 * registers its entity types in a registry.
 */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = new EntityType<>("minecraft:villager", 0.6F, 1.95F, 1.62F);
    public static final EntityType<Sheep> SHEEP = new EntityType<>("minecraft:sheep", 0.9F, 1.3F, 1.2F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", 0.25F, 0.25F, 0.2F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("minecraft:item_display", 0.0F, 0.0F, 0.0F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("minecraft:block_display", 0.0F, 0.0F, 0.0F);
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F, 1.62F);

    private EntityTypes() {
    }
}
