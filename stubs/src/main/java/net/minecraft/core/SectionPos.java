// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.core;

/** A 16x16x16 section coordinate (block coordinate >> 4 per axis). */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()),
                blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** Packs x and z into 22 bits each and y into 20 bits (injective within the world's range). */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public SectionPos offset(int dx, int dy, int dz) {
        return new SectionPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }
}
