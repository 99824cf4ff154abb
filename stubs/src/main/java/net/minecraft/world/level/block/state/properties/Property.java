// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed list of values; the first value is the default. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public String getName(T value) {
        return String.valueOf(value).toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return name + values;
    }
}
