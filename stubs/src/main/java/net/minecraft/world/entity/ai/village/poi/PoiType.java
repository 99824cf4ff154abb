// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** POI element type; POIs are known by their ResourceKey (see PoiTypes). */
public final class PoiType {
    private PoiType() {
    }
}
