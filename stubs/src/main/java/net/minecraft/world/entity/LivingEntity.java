// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Living entity: equipment, body/head rotation; swings and pickups are recorded. No entity here is a baby or asleep. */
public abstract class LivingEntity extends Entity {
    /** One recorded pickup animation: who was taken and how many items (the mod moves the items itself). */
    public record Pickup(Entity taken, int amount) {
    }

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float yBodyRot, yHeadRot;
    private int swingCount;
    private InteractionHand lastSwingHand;
    private final List<Pickup> pickups = new ArrayList<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The entity's brain; entities without one return null. */
    public Brain<?> getBrain() { return null; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public boolean isBaby() { return false; }
    public boolean isSleeping() { return false; }

    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    /** Records an arm swing. */
    public void swing(InteractionHand hand) {
        swingCount++;
        lastSwingHand = hand;
    }

    /** Records the pickup animation only; moving the items is the caller's job. */
    public void take(Entity entity, int amount) { pickups.add(new Pickup(entity, amount)); }
    public List<Pickup> getPickups() { return pickups; }
}
