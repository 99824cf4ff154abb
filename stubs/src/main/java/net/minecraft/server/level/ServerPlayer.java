// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A server player. Its UUID is derived from the name (same name, same UUID across server
 * restarts). Actions: useBlock, placeBlock, openMenu/closeContainer, setRespawnPosition.
 */
public class ServerPlayer extends Player {
    /** Where and in which dimension the player respawns. */
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /** The player's respawn setting. */
    public record RespawnConfig(RespawnData respawnData) {
    }

    private RespawnConfig respawnConfig;

    public ServerPlayer(ServerLevel level, String name) {
        super(EntityTypes.PLAYER, level, name);
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** Closes the open container (mixin target); goes on to doCloseContainer. */
    @Override
    public void closeContainer() {
        doCloseContainer();
    }

    /** Tells the open container the player stopped using it and forgets it (mixin target). */
    public void doCloseContainer() {
        Container open = openContainer;
        if (open != null) {
            open.stopOpen(this);
        }
        openContainer = null;
    }

    /** Right-clicks the block at pos with an empty hand (chests and barrels open). */
    public InteractionResult useBlock(BlockPos pos) {
        Level level = level();
        return level.getBlockState(pos).useWithoutItem(level, this,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Places the stack's block at pos (facing the given way) like a player would; FAIL for non-block items. */
    public InteractionResult placeBlock(ItemStack stack, BlockPos pos, Direction facing) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            return blockItem.place(new BlockPlaceContext(level(), this, stack, pos, facing));
        }
        return InteractionResult.FAIL;
    }

    /** Sets the respawn point (e.g. a bed); a null pos clears it. */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos) {
        respawnConfig = pos == null ? null : new RespawnConfig(new RespawnData(dimension, pos.immutable()));
    }

    /** The respawn setting, or null when none is set. */
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
}
