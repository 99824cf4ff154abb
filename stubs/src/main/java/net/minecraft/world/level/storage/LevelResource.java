// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.storage;

/** A folder inside the world folder. */
public final class LevelResource {
    public static final LevelResource DATA = new LevelResource("data");
    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
