// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A white sheep with a sheared flag. */
public class Sheep extends Mob {
    private boolean sheared;

    public Sheep(EntityType<Sheep> type, Level level) {
        super(type, level);
    }

    public boolean readyForShearing() {
        return isAlive() && !sheared && !isBaby();
    }

    /** Shears the sheep: it becomes sheared and drops 1 to 3 single wool items at its feet. */
    public void shear(ServerLevel level, SoundSource source, ItemStack shears) {
        sheared = true;
        int drops = 1 + random.nextInt(3);
        for (int i = 0; i < drops; i++) {
            double dx = (random.nextDouble() - 0.5D) * 0.5D;
            double dz = (random.nextDouble() - 0.5D) * 0.5D;
            level.addFreshEntity(new ItemEntity(level, getX() + dx, getY(), getZ() + dz, new ItemStack(Items.WOOL.white(), 1)));
        }
    }
}
