// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Display entity: keeps the render settings that the mod's invoker mixins set; nothing draws them. */
public abstract class Display extends Entity {
    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /**
     * Null until set, unlike Minecraft, where a display that was never given one uses the identity
     * transformation.
     */
    private Transformation transformation;
    private int transformationInterpolationDuration, posRotInterpolationDuration;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private float viewRange = 1.0F, shadowRadius, shadowStrength = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setTransformationInterpolationDuration(int ticks) { this.transformationInterpolationDuration = ticks; }
    public void setPosRotInterpolationDuration(int ticks) { this.posRotInterpolationDuration = ticks; }
    public void setBillboardConstraints(BillboardConstraints constraints) { this.billboardConstraints = constraints; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
    public void setShadowRadius(float shadowRadius) { this.shadowRadius = shadowRadius; }
    public void setShadowStrength(float shadowStrength) { this.shadowStrength = shadowStrength; }

    public Transformation getTransformation() { return transformation; }
    public int getPosRotInterpolationDuration() { return posRotInterpolationDuration; }
    public BillboardConstraints getBillboardConstraints() { return billboardConstraints; }
    public float getViewRange() { return viewRange; }
    public float getShadowRadius() { return shadowRadius; }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        /**
         * Null until set; Minecraft defaults the item transform to ItemDisplayContext.NONE.
         */
        private ItemDisplayContext itemTransform;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? ItemStack.EMPTY : stack; }
        public void setItemTransform(ItemDisplayContext context) { this.itemTransform = context; }
        public ItemStack getItemStack() { return itemStack; }
    }

    public static class BlockDisplay extends Display {
        /**
         * Null until set; Minecraft's block display starts with the air block state.
         */
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setBlockState(BlockState state) { this.blockState = state; }
        public BlockState getBlockState() { return blockState; }
    }
}
