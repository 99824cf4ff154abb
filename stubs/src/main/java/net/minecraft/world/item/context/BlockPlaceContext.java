// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A placement request: who (nullable) places which stack where, and which horizontal way the block faces. */
public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final ItemStack itemInHand;
    private final BlockPos clickedPos;
    private final Direction horizontalFacing;

    public BlockPlaceContext(Level level, Player player, ItemStack itemInHand, BlockPos clickedPos, Direction horizontalFacing) {
        this.level = level;
        this.player = player;
        this.itemInHand = itemInHand;
        this.clickedPos = clickedPos;
        this.horizontalFacing = horizontalFacing;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getHorizontalDirection() {
        return horizontalFacing;
    }
}
