// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

/** Iron bars and glass panes. */
public class IronBarsBlock extends Block {
    public IronBarsBlock(String path, Properties properties) {
        super(path, properties);
    }
}
