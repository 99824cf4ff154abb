/*
 * Exposes the item display's setters for the rendered stack and for the ItemDisplayContext, which
 * picks the item model transform the client applies, such as fixed or ground.
 */
package kr.beldevio.morenaturalvillager.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayInvoker {
    @Invoker("setItemStack")
    void mnv$setItemStack(ItemStack stack);

    @Invoker("setItemTransform")
    void mnv$setItemTransform(ItemDisplayContext context);
}
