// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Chest and trapped chest. A double chest is two chest states with TYPE LEFT and RIGHT and the same FACING: the
 * LEFT half's partner is at FACING's clockwise side, the RIGHT half's at the counter-clockwise side. Placement
 * does not join chests; the caller sets TYPE.
 */
public class ChestBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(String path, Properties properties) {
        super(path, properties, FACING, TYPE);
    }

    public static ChestType getBlockType(BlockState state) {
        return state.getValue(TYPE);
    }

    /** Direction from this half to its partner (the facing itself for a single chest, which has none). */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(TYPE)) {
            case LEFT -> facing.getClockWise();
            case RIGHT -> facing.getCounterClockWise();
            case SINGLE -> facing;
        };
    }

    /** The partner half's position; for a single chest, pos itself. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return getBlockType(state) == ChestType.SINGLE ? pos : pos.relative(getConnectedDirection(state));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /**
     * The container a player gets at pos: the chest, or both halves when the partner half is a matching chest.
     * Unpacks pending loot of each half (opening fills a loot chest).
     */
    public static Container getContainer(Level level, BlockPos pos, Player opener) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || !(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return null;
        }
        chest.unpackLootTable(opener);
        if (getBlockType(state) == ChestType.SINGLE) {
            return chest;
        }
        BlockPos otherPos = getConnectedBlockPos(pos, state);
        BlockState other = level.getBlockState(otherPos);
        if (other.getBlock() instanceof ChestBlock && getBlockType(other) != ChestType.SINGLE
                && getConnectedBlockPos(otherPos, other).equals(pos)
                && level.getBlockEntity(otherPos) instanceof ChestBlockEntity partner) {
            partner.unpackLootTable(opener);
            return getBlockType(state) == ChestType.LEFT ? new CompoundContainer(chest, partner)
                    : new CompoundContainer(partner, chest);
        }
        return chest;
    }

    /** Opens the chest (both halves of a double chest) for the player. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        Container container = getContainer(level, pos, player);
        if (container == null) {
            return InteractionResult.PASS;
        }
        player.openMenu(container);
        return InteractionResult.SUCCESS;
    }
}
