// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.phys.shapes;

/** Collision shape, reduced to two values: nothing to collide with, or the full block. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        return empty ? "VoxelShape{empty}" : "VoxelShape{block}";
    }
}
