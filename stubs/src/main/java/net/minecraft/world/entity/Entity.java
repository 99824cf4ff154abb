// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Base entity: identity, level, position, rotations, tags and flags. The level ticks it. */
public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    /**
     * A plain java.util.Random, where Minecraft's Entity holds a RandomSource.
     */
    protected final Random random = new Random();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed, invulnerable, silent, noGravity;
    private final Set<String> tags = new LinkedHashSet<>();
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /** Called once per server tick by the level while the entity is live. */
    public void tick() { tickCount++; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public float getYRot() { return yRot; }
    /**
     * Stores any value, including NaN or infinity, whereas Minecraft's setYRot and setXRot leave
     * the rotation unchanged when given a non-finite value.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /** Marks the entity removed; the level skips it in queries and drops it on its next tick. */
    public void discard() { removed = true; }

    public Set<String> entityTags() { return tags; }
    /**
     * Adds the tag with no limit, unlike Minecraft, where addTag returns false once the entity
     * already holds 1024 tags.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** Server-side entities run their own AI. */
    public boolean isEffectiveAi() { return true; }

    @Override
    public String toString() {
        return type + "[" + uuid + " @ " + String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f", x, y, z) + "]";
    }
}
