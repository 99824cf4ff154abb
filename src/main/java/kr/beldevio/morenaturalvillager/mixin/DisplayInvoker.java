/*
 * Exposes the base display entity's setters for transformation, interpolation timing,
 * billboarding, view range and shadow, so code can configure any display by casting it to this
 * interface.
 */
package kr.beldevio.morenaturalvillager.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayInvoker {
    @Invoker("setTransformation")
    void mnv$setTransformation(Transformation transformation);

    /**
     * Both durations are in ticks: the first smooths transformation changes, the second smooths
     * position and rotation changes on the client.
     */
    @Invoker("setTransformationInterpolationDuration")
    void mnv$setTransformationInterpolationDuration(int value);

    @Invoker("setPosRotInterpolationDuration")
    void mnv$setPosRotInterpolationDuration(int value);

    @Invoker("setBillboardConstraints")
    void mnv$setBillboardConstraints(Display.BillboardConstraints constraints);

    @Invoker("setViewRange")
    void mnv$setViewRange(float value);

    @Invoker("setShadowRadius")
    void mnv$setShadowRadius(float value);

    @Invoker("setShadowStrength")
    void mnv$setShadowStrength(float value);
}
