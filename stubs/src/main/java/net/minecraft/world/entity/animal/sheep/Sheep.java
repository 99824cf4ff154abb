// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A sheep with a wool colour (the wool item it drops; white by default) and a sheared flag. */
public class Sheep extends Mob {
    private Item wool;
    private boolean sheared;

    public Sheep(EntityType<Sheep> type, Level level) {
        super(type, level);
    }

    public Item getWool() { return wool == null ? Items.WOOL.white() : wool; }
    /** Sets the colour, given as the wool item of that colour (e.g. Items.WOOL.red()). */
    public void setWool(Item wool) { this.wool = wool; }

    public boolean readyForShearing() {
        return isAlive() && !sheared && !isBaby();
    }

    /** Shears the sheep: it becomes sheared and drops 1 to 3 single wool items of its colour at its feet. */
    public void shear(ServerLevel level, SoundSource source, ItemStack shears) {
        sheared = true;
        int drops = 1 + random.nextInt(3);
        for (int i = 0; i < drops; i++) {
            double dx = (random.nextDouble() - 0.5D) * 0.5D;
            double dz = (random.nextDouble() - 0.5D) * 0.5D;
            level.addFreshEntity(new ItemEntity(level, getX() + dx, getY(), getZ() + dz, new ItemStack(getWool(), 1)));
        }
    }
}
