/*
 * Tells the theft system whenever a server player closes a container.
 */
package kr.beldevio.morenaturalvillager.mixin;

import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerContainerCloseMixin {
    /**
     * Both names are hooked at HEAD, while the menu is still open; where closeContainer delegates
     * to doCloseContainer, one close reaches the theft system twice, so the handler must tolerate
     * repeats.
     */
    @Inject(method = {"closeContainer", "doCloseContainer"}, at = @At("HEAD"))
    private void mnv$checkVillageTheftOnClose(CallbackInfo ci) {
        VillageTheftSystem.INSTANCE.onPlayerContainerClose((ServerPlayer) (Object) this);
    }
}
