// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity;

/** Entity type token with its id and body dimensions (width, height, eye height, in blocks). */
public final class EntityType<T extends Entity> {
    private final String id;
    private final float width, height, eyeHeight;

    public EntityType(String id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** The entity itself when it is of this type, else null. */
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }

    @Override
    public String toString() { return id; }
}
