// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> valueClass, List<T> values) {
        super(name, valueClass, values);
    }

    /** The first listed value is the default. */
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> valueClass, T... values) {
        return new EnumProperty<>(name, valueClass, values.length == 0 ? List.of(valueClass.getEnumConstants()) : List.of(values));
    }
}
