// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player: a name and the container it has open (if any). */
public abstract class Player extends LivingEntity {
    private final String name;
    protected Container openContainer;

    protected Player(EntityType<?> type, Level level, String name) {
        super(type, level);
        this.name = name;
    }

    /** Opens the container: closes the open one first, keeps the new one and tells it (startOpen). */
    public void openMenu(Container container) {
        if (openContainer != null) {
            closeContainer();
        }
        openContainer = container;
        container.startOpen(this);
    }

    public Container getOpenContainer() { return openContainer; }

    /** Closes the open container (if any). */
    public abstract void closeContainer();

    @Override
    public String toString() { return "Player[" + name + "]"; }
}
