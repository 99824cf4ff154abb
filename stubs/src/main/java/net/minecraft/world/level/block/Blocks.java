// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ColorSet;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.Kind;

/**
 * Block singletons. Collision: solid blocks, glass, fences, beds, chests, workstations and closed doors/gates
 * collide; air, water, plants, crops, snow layers and open doors/gates do not.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", Properties.of().air());
    public static final Block STONE = solid("stone");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block GRANITE = solid("granite");
    public static final Block DIORITE = solid("diorite");
    public static final Block ANDESITE = solid("andesite");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block BRICKS = solid("bricks");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block DIRT = solid("dirt");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block PODZOL = solid("podzol");
    public static final Block ROOTED_DIRT = solid("rooted_dirt");
    public static final Block MUD = solid("mud");
    /**
     * Sand and red sand never fall in this stub, unlike Minecraft, where they drop when nothing
     * supports them.
     */
    public static final Block SAND = solid("sand");
    public static final Block RED_SAND = solid("red_sand");
    /**
     * Farmland collides as a full block here; in Minecraft its shape is slightly lower than a full
     * block.
     */
    public static final Block FARMLAND = solid("farmland");
    public static final Block IRON_ORE = solid("iron_ore");
    public static final Block DEEPSLATE_IRON_ORE = solid("deepslate_iron_ore");
    public static final Block OAK_LOG = solid("oak_log");
    public static final Block SPRUCE_LOG = solid("spruce_log");
    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block SPRUCE_PLANKS = solid("spruce_planks");
    public static final Block BIRCH_PLANKS = solid("birch_planks");
    public static final Block JUNGLE_PLANKS = solid("jungle_planks");
    public static final Block ACACIA_PLANKS = solid("acacia_planks");
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks");
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks");
    public static final Block CHERRY_PLANKS = solid("cherry_planks");
    public static final Block PALE_OAK_PLANKS = solid("pale_oak_planks");
    public static final Block BAMBOO_PLANKS = solid("bamboo_planks");
    public static final Block CRIMSON_PLANKS = solid("crimson_planks");
    public static final Block WARPED_PLANKS = solid("warped_planks");
    public static final Block BOOKSHELF = solid("bookshelf");
    /**
     * Using the crafting table with an empty hand gives PASS here, where Minecraft opens the
     * crafting menu.
     */
    public static final Block CRAFTING_TABLE = solid("crafting_table");
    public static final ColorSet<Block> WOOL = new ColorSet<>(c -> solid(c + "_wool"));
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> solid(c + "_concrete"));

    public static final Block GLASS = see("glass");
    public static final Block TINTED_GLASS = solid("tinted_glass");
    public static final Block GLASS_PANE = new IronBarsBlock("glass_pane", Properties.of().noOcclusion());
    public static final Block IRON_BARS = new IronBarsBlock("iron_bars", Properties.of().noOcclusion());
    public static final Block OAK_FENCE = see("oak_fence");
    public static final Block OAK_FENCE_GATE = new FenceGateBlock("oak_fence_gate", Properties.of().noOcclusion());
    public static final Block OAK_DOOR = new DoorBlock("oak_door", Properties.of().noOcclusion(), true);
    /**
     * Cactus, lily pad, bamboo and cocoa collide as full blocks here; in Minecraft their collision
     * shapes are smaller (a lily pad is a thin slab).
     */
    public static final Block CACTUS = see("cactus");
    public static final Block LILY_PAD = see("lily_pad");
    public static final Block BAMBOO = see("bamboo");
    public static final Block COCOA = see("cocoa");

    public static final Block WATER = new Block("water", Properties.of().noCollision().replaceable());
    public static final Block SHORT_GRASS = replaceablePlant("short_grass");
    public static final Block TALL_GRASS = replaceablePlant("tall_grass");
    public static final Block FERN = replaceablePlant("fern");
    public static final Block LARGE_FERN = replaceablePlant("large_fern");
    public static final Block DEAD_BUSH = replaceablePlant("dead_bush");
    public static final Block SNOW = replaceablePlant("snow");
    /**
     * Crops, stems and saplings have no age or stage property here and never grow, unlike
     * Minecraft.
     */
    public static final Block WHEAT = plant("wheat");
    public static final Block CARROTS = plant("carrots");
    public static final Block POTATOES = plant("potatoes");
    public static final Block BEETROOTS = plant("beetroots");
    public static final Block PUMPKIN_STEM = plant("pumpkin_stem");
    public static final Block MELON_STEM = plant("melon_stem");
    public static final Block SWEET_BERRY_BUSH = plant("sweet_berry_bush");
    public static final Block OAK_SAPLING = plant("oak_sapling");
    public static final Block SPRUCE_SAPLING = plant("spruce_sapling");
    public static final Block BIRCH_SAPLING = plant("birch_sapling");
    public static final Block JUNGLE_SAPLING = plant("jungle_sapling");
    public static final Block ACACIA_SAPLING = plant("acacia_sapling");
    public static final Block DARK_OAK_SAPLING = plant("dark_oak_sapling");
    public static final Block CHERRY_SAPLING = plant("cherry_sapling");
    public static final Block PALE_OAK_SAPLING = plant("pale_oak_sapling");
    public static final Block MANGROVE_PROPAGULE = plant("mangrove_propagule");
    public static final Block RED_MUSHROOM = plant("red_mushroom");
    public static final Block BROWN_MUSHROOM = plant("brown_mushroom");
    public static final Block KELP = plant("kelp");
    public static final Block PINK_PETALS = plant("pink_petals");

    public static final Block WHITE_BED = new BedBlock("white_bed", Properties.of().noOcclusion().poi(PoiTypes.HOME));
    public static final Block RED_BED = new BedBlock("red_bed", Properties.of().noOcclusion().poi(PoiTypes.HOME));
    /**
     * The bell is a plain Block here, so using it gives PASS instead of ringing it as in
     * Minecraft.
     */
    public static final Block BELL = new Block("bell", Properties.of().noOcclusion().poi(PoiTypes.MEETING));
    public static final Block CHEST = new ChestBlock("chest", Properties.of().noOcclusion());
    public static final Block TRAPPED_CHEST = new ChestBlock("trapped_chest", Properties.of().noOcclusion());
    public static final Block BARREL = new BarrelBlock("barrel", Properties.of().poi(PoiTypes.FISHERMAN));
    public static final Block FURNACE = new FurnaceBlock("furnace", Properties.of(), Kind.FURNACE);
    public static final Block SMOKER = new FurnaceBlock("smoker", Properties.of().poi(PoiTypes.BUTCHER), Kind.SMOKER);
    public static final Block BLAST_FURNACE = new FurnaceBlock("blast_furnace", Properties.of().poi(PoiTypes.ARMORER),
            Kind.BLAST_FURNACE);
    public static final Block LECTERN = new LecternBlock("lectern", Properties.of().noOcclusion().poi(PoiTypes.LIBRARIAN));
    public static final Block SMITHING_TABLE = job("smithing_table", PoiTypes.TOOLSMITH, true);
    public static final Block CARTOGRAPHY_TABLE = job("cartography_table", PoiTypes.CARTOGRAPHER, true);
    public static final Block FLETCHING_TABLE = job("fletching_table", PoiTypes.FLETCHER, true);
    public static final Block COMPOSTER = job("composter", PoiTypes.FARMER, false);
    /**
     * The brewing stand gets no block entity here, unlike Minecraft; the composter has no fill
     * level.
     */
    public static final Block BREWING_STAND = job("brewing_stand", PoiTypes.CLERIC, false);
    public static final Block CAULDRON = job("cauldron", PoiTypes.LEATHERWORKER, false);
    public static final Block LOOM = new HorizontalDirectionalBlock("loom", Properties.of().poi(PoiTypes.SHEPHERD));
    public static final Block STONECUTTER = new HorizontalDirectionalBlock("stonecutter",
            Properties.of().noOcclusion().poi(PoiTypes.MASON));
    public static final Block GRINDSTONE = new HorizontalDirectionalBlock("grindstone",
            Properties.of().noOcclusion().poi(PoiTypes.WEAPONSMITH));

    private Blocks() {
    }

    private static Block solid(String path) {
        return new Block(path, Properties.of());
    }

    /** Collides, does not block sight. */
    private static Block see(String path) {
        return new Block(path, Properties.of().noOcclusion());
    }

    private static Block plant(String path) {
        return new Block(path, Properties.of().noCollision());
    }

    private static Block replaceablePlant(String path) {
        return new Block(path, Properties.of().noCollision().replaceable());
    }

    private static Block job(String path, ResourceKey<PoiType> poi, boolean occludes) {
        Properties p = Properties.of().poi(poi);
        return new Block(path, occludes ? p : p.noOcclusion());
    }
}
