/*
 * Applies the theft system's hard stare lock to each villager immediately before and immediately
 * after its server AI step, so whatever the vanilla brain changes in between, the lock is
 * reasserted on both sides.
 */
package kr.beldevio.morenaturalvillager.mixin;

import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
public abstract class VillagerTheftStareLockMixin {
    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void mnv$lockTheftStareBeforeVanillaBrain(ServerLevel level, CallbackInfo ci) {
        VillageTheftSystem.INSTANCE.enforceHardStareLock((Villager) (Object) this);
    }

    /**
     * TAIL targets only the final return, so an early exit from the step would skip this second
     * call.
     */
    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void mnv$lockTheftStareAfterVanillaBrain(ServerLevel level, CallbackInfo ci) {
        VillageTheftSystem.INSTANCE.enforceHardStareLock((Villager) (Object) this);
    }
}
