// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** HOME (beds), MEETING (bells) and one job-site type per profession, named after it. */
public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = of("home");
    public static final ResourceKey<PoiType> MEETING = of("meeting");
    public static final ResourceKey<PoiType> ARMORER = of("armorer");
    public static final ResourceKey<PoiType> BUTCHER = of("butcher");
    public static final ResourceKey<PoiType> CARTOGRAPHER = of("cartographer");
    public static final ResourceKey<PoiType> CLERIC = of("cleric");
    public static final ResourceKey<PoiType> FARMER = of("farmer");
    public static final ResourceKey<PoiType> FISHERMAN = of("fisherman");
    public static final ResourceKey<PoiType> FLETCHER = of("fletcher");
    public static final ResourceKey<PoiType> LEATHERWORKER = of("leatherworker");
    public static final ResourceKey<PoiType> LIBRARIAN = of("librarian");
    public static final ResourceKey<PoiType> MASON = of("mason");
    public static final ResourceKey<PoiType> SHEPHERD = of("shepherd");
    public static final ResourceKey<PoiType> TOOLSMITH = of("toolsmith");
    public static final ResourceKey<PoiType> WEAPONSMITH = of("weaponsmith");

    private PoiTypes() {
    }

    /**
     * Only builds the key: unlike Minecraft, no PoiType is ever registered for it, so these POIs
     * have no block states, ticket count or valid range.
     */
    private static ResourceKey<PoiType> of(String path) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(path));
    }
}
