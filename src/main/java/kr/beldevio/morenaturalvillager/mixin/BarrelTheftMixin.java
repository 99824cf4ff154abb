/*
 * Hooks the barrel's empty-hand use handler so the village theft system is told about every open
 * attempt twice, once before vanilla handles it and once after.
 */
package kr.beldevio.morenaturalvillager.mixin;

import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BarrelBlock.class)
public abstract class BarrelTheftMixin {
    /**
     * HEAD runs before vanilla checks anything, so the call happens even when the barrel ends up
     * not opening; Level is not narrowed to the server side here, so any side filtering is left to
     * the theft system.
     */
    @Inject(method = "useWithoutItem", at = @At("HEAD"))
    private void mnv$beforeBarrelOpen(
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
     * RETURN fires at each return point and cir is never read, so this call runs whatever result
     * vanilla produced.
     */
    @Inject(method = "useWithoutItem", at = @At("RETURN"))
    private void mnv$afterBarrelOpen(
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
