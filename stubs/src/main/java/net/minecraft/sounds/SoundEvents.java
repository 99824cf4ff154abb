// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent BARREL_OPEN = of("block.barrel.open");
    public static final SoundEvent BARREL_CLOSE = of("block.barrel.close");
    public static final SoundEvent CHEST_OPEN = of("block.chest.open");
    public static final SoundEvent CHEST_CLOSE = of("block.chest.close");
    public static final SoundEvent WOODEN_DOOR_OPEN = of("block.wooden_door.open");
    public static final SoundEvent WOODEN_DOOR_CLOSE = of("block.wooden_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = of("block.iron_door.open");
    public static final SoundEvent IRON_DOOR_CLOSE = of("block.iron_door.close");
    public static final SoundEvent FENCE_GATE_OPEN = of("block.fence_gate.open");
    public static final SoundEvent FENCE_GATE_CLOSE = of("block.fence_gate.close");
    public static final SoundEvent FISHING_BOBBER_THROW = of("entity.fishing_bobber.throw");
    public static final SoundEvent FISHING_BOBBER_SPLASH = of("entity.fishing_bobber.splash");
    public static final SoundEvent FISHING_BOBBER_RETRIEVE = of("entity.fishing_bobber.retrieve");

    private SoundEvents() {
    }

    /**
     * Only builds the event; Minecraft's SoundEvents also registers each one in the sound event
     * registry.
     */
    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
