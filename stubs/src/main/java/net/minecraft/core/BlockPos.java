// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

/** Immutable block position. */
public class BlockPos extends Vec3i {

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    /** Every position of the box between the two corners (inclusive), x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Each step returns a fresh BlockPos in this stub, unlike Minecraft, whose betweenClosed
        // hands back one mutable position that it changes on every step, so code that keeps
        // yielded positions without calling immutable() works here but not there.
        return () -> new Iterator<>() {
            private int x = minX;
            private int y = minY;
            private int z = minZ;
            private final boolean empty = minX > maxX || minY > maxY || minZ > maxZ;
            private boolean done = empty;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public BlockPos next() {
                if (done) {
                    throw new NoSuchElementException();
                }
                BlockPos pos = new BlockPos(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++y > maxY) {
                        y = minY;
                        if (++z > maxZ) {
                            done = true;
                        }
                    }
                }
                return pos;
            }
        };
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos relative(Direction d) {
        return relative(d, 1);
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos north() {
        return relative(Direction.NORTH);
    }

    public BlockPos south() {
        return relative(Direction.SOUTH);
    }

    public BlockPos east() {
        return relative(Direction.EAST);
    }

    public BlockPos west() {
        return relative(Direction.WEST);
    }

    public BlockPos immutable() {
        return this;
    }
}
