// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core.component;

/** A typed key of an item stack component. Identity is the key. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
