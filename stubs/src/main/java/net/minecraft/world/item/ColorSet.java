// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** One value per dye colour (Items.WOOL, Items.DYE, Blocks.CONCRETE, Blocks.WOOL). */
public final class ColorSet<T> {
    /**
     * Same order as Minecraft's DyeColor ids 0 to 15; Minecraft has no such set and gives each
     * coloured item its own constant, such as WHITE_WOOL.
     */
    public static final List<String> COLORS = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
    private final List<T> values;

    /** factory gets each colour name in COLORS order. */
    public ColorSet(Function<String, ? extends T> factory) {
        List<T> list = new ArrayList<>();
        for (String color : COLORS) {
            list.add(factory.apply(color));
        }
        values = List.copyOf(list);
    }

    public List<T> all() {
        return values;
    }

    public T byName(String color) {
        int i = COLORS.indexOf(color);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown colour " + color);
        }
        return values.get(i);
    }

    public T white() { return values.get(0); }
    public T orange() { return values.get(1); }
    public T magenta() { return values.get(2); }
    public T lightBlue() { return values.get(3); }
    public T yellow() { return values.get(4); }
    public T lime() { return values.get(5); }
    public T pink() { return values.get(6); }
    public T gray() { return values.get(7); }
    public T lightGray() { return values.get(8); }
    public T cyan() { return values.get(9); }
    public T purple() { return values.get(10); }
    public T blue() { return values.get(11); }
    public T brown() { return values.get(12); }
    public T green() { return values.get(13); }
    public T red() { return values.get(14); }
    public T black() { return values.get(15); }
}
