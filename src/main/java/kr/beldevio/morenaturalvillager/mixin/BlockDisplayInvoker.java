/*
 * Exposes Display.BlockDisplay's setBlockState so mod code can set the block a display renders by
 * casting the entity to this interface.
 */
package kr.beldevio.morenaturalvillager.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayInvoker {
    @Invoker("setBlockState")
    void mnv$setBlockState(BlockState state);
}
