// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

/** A bed, one block here (no head/foot halves); a ServerLevel registers a HOME POI where it is set. */
public class BedBlock extends HorizontalDirectionalBlock {
    public BedBlock(String path, Properties properties) {
        super(path, properties);
    }
}
