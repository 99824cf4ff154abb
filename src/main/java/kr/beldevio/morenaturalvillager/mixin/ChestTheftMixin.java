/*
 * Mirrors the barrel hook for chests: the village theft system hears about each empty-hand chest
 * use right before vanilla handles it and again when vanilla returns.
 */
package kr.beldevio.morenaturalvillager.mixin;

import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChestBlock.class)
public abstract class ChestTheftMixin {
    /**
     * Runs before vanilla's own checks, so a chest that stays shut, for instance because it is
     * blocked, still reaches beforeContainerOpen.
     */
    @Inject(method = "useWithoutItem", at = @At("HEAD"))
    private void mnv$beforeChestOpen(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        VillageTheftSystem.INSTANCE.beforeContainerOpen(level, pos, player);
    }

    /**
     * Passes the clicked position, which for a double chest is only the half the player hit, and
     * ignores the InteractionResult.
     */
    @Inject(method = "useWithoutItem", at = @At("RETURN"))
    private void mnv$afterChestOpen(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        VillageTheftSystem.INSTANCE.afterContainerOpen(level, pos, player);
    }
}
