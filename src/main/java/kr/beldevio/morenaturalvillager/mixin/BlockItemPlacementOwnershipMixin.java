/*
 * Records the position of each chest or barrel a server player successfully places, handing it to
 * the theft system's player-placed record.
 */
package kr.beldevio.morenaturalvillager.mixin;

import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemPlacementOwnershipMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void mnv$recordPlayerPlacedStorage(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Skips client levels, non-player placements and every other block; the instanceof checks
        // also accept subclasses of ChestBlock and BarrelBlock.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer)
                || !(((BlockItem) (Object) this).getBlock() instanceof ChestBlock || ((BlockItem) (Object) this).getBlock() instanceof BarrelBlock)) {
            return;
        }
        InteractionResult result = cir.getReturnValue();
        // Only a consuming result counts, so rejected placements leave no record;
        // BlockPlaceContext's getClickedPos is where the block went, not the clicked face.
        if (result != null && result.consumesAction()) {
            VillageTheftSystem.INSTANCE.markPlayerPlaced(level, context.getClickedPos());
        }
    }
}
