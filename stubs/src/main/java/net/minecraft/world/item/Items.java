// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Item singletons with their max stack size (tools, armour, bows, rods and shears 1; snowballs 16; the
 * rest 64). Items that place a block are BlockItems (seeds, carrot and potato place their crop).
 */
public final class Items {
    public static final Item AIR = item("air", 64);
    public static final Item APPLE = item("apple", 64);
    public static final Item ARROW = item("arrow", 64);
    public static final Item BAKED_POTATO = item("baked_potato", 64);
    public static final Item BEEF = item("beef", 64);
    public static final Item BEETROOT = item("beetroot", 64);
    public static final Item BLAZE_POWDER = item("blaze_powder", 64);
    public static final Item BLAZE_ROD = item("blaze_rod", 64);
    public static final Item BOOK = item("book", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item BRICK = item("brick", 64);
    public static final Item CHICKEN = item("chicken", 64);
    public static final Item CLAY_BALL = item("clay_ball", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item COD = item("cod", 64);
    public static final Item COMPASS = item("compass", 64);
    public static final Item COOKED_BEEF = item("cooked_beef", 64);
    public static final Item COOKED_CHICKEN = item("cooked_chicken", 64);
    public static final Item COOKED_COD = item("cooked_cod", 64);
    public static final Item COOKED_MUTTON = item("cooked_mutton", 64);
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", 64);
    public static final Item COOKED_RABBIT = item("cooked_rabbit", 64);
    public static final Item COOKED_SALMON = item("cooked_salmon", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item FEATHER = item("feather", 64);
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye", 64);
    public static final Item FLINT = item("flint", 64);
    public static final Item GOLD_NUGGET = item("gold_nugget", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item LEATHER = item("leather", 64);
    public static final Item MAP = item("map", 64);
    public static final Item MUTTON = item("mutton", 64);
    public static final Item PAPER = item("paper", 64);
    public static final Item PORKCHOP = item("porkchop", 64);
    public static final Item PUFFERFISH = item("pufferfish", 64);
    public static final Item RABBIT = item("rabbit", 64);
    public static final Item RAW_IRON = item("raw_iron", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item SALMON = item("salmon", 64);
    public static final Item SPIDER_EYE = item("spider_eye", 64);
    public static final Item STICK = item("stick", 64);
    public static final Item STRING = item("string", 64);
    public static final Item SUGAR = item("sugar", 64);
    public static final Item TROPICAL_FISH = item("tropical_fish", 64);
    public static final Item WHEAT = item("wheat", 64);
    public static final Item BOW = item("bow", 1);
    public static final Item FISHING_ROD = item("fishing_rod", 1);
    public static final Item SHEARS = item("shears", 1);
    public static final Item IRON_AXE = item("iron_axe", 1);
    public static final Item IRON_BOOTS = item("iron_boots", 1);
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", 1);
    public static final Item IRON_HELMET = item("iron_helmet", 1);
    public static final Item IRON_HOE = item("iron_hoe", 1);
    public static final Item IRON_LEGGINGS = item("iron_leggings", 1);
    public static final Item IRON_PICKAXE = item("iron_pickaxe", 1);
    public static final Item IRON_SHOVEL = item("iron_shovel", 1);
    public static final Item IRON_SWORD = item("iron_sword", 1);
    public static final Item LEATHER_BOOTS = item("leather_boots", 1);
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", 1);
    public static final Item LEATHER_HELMET = item("leather_helmet", 1);
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", 1);
    public static final Item SNOWBALL = item("snowball", 16);
    public static final Item STONE = block(Blocks.STONE, 64);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE, 64);
    public static final Item GRANITE = block(Blocks.GRANITE, 64);
    public static final Item DIORITE = block(Blocks.DIORITE, 64);
    public static final Item ANDESITE = block(Blocks.ANDESITE, 64);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE, 64);
    public static final Item SANDSTONE = block(Blocks.SANDSTONE, 64);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS, 64);
    public static final Item BRICKS = block(Blocks.BRICKS, 64);
    public static final Item TERRACOTTA = block(Blocks.TERRACOTTA, 64);
    public static final Item DIRT = block(Blocks.DIRT, 64);
    public static final Item MUD = block(Blocks.MUD, 64);
    public static final Item SAND = block(Blocks.SAND, 64);
    public static final Item RED_SAND = block(Blocks.RED_SAND, 64);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE, 64);
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE, 64);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG, 64);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG, 64);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS, 64);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS, 64);
    public static final Item BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS, 64);
    public static final Item JUNGLE_PLANKS = block(Blocks.JUNGLE_PLANKS, 64);
    public static final Item ACACIA_PLANKS = block(Blocks.ACACIA_PLANKS, 64);
    public static final Item DARK_OAK_PLANKS = block(Blocks.DARK_OAK_PLANKS, 64);
    public static final Item MANGROVE_PLANKS = block(Blocks.MANGROVE_PLANKS, 64);
    public static final Item CHERRY_PLANKS = block(Blocks.CHERRY_PLANKS, 64);
    public static final Item PALE_OAK_PLANKS = block(Blocks.PALE_OAK_PLANKS, 64);
    public static final Item BAMBOO_PLANKS = block(Blocks.BAMBOO_PLANKS, 64);
    public static final Item CRIMSON_PLANKS = block(Blocks.CRIMSON_PLANKS, 64);
    public static final Item WARPED_PLANKS = block(Blocks.WARPED_PLANKS, 64);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF, 64);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE, 64);
    public static final Item GLASS = block(Blocks.GLASS, 64);
    public static final Item OAK_FENCE = block(Blocks.OAK_FENCE, 64);
    public static final Item OAK_FENCE_GATE = block(Blocks.OAK_FENCE_GATE, 64);
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR, 64);
    public static final Item CACTUS = block(Blocks.CACTUS, 64);
    public static final Item LILY_PAD = block(Blocks.LILY_PAD, 64);
    public static final Item BAMBOO = block(Blocks.BAMBOO, 64);
    public static final Item DEAD_BUSH = block(Blocks.DEAD_BUSH, 64);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING, 64);
    public static final Item SPRUCE_SAPLING = block(Blocks.SPRUCE_SAPLING, 64);
    public static final Item BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING, 64);
    public static final Item JUNGLE_SAPLING = block(Blocks.JUNGLE_SAPLING, 64);
    public static final Item ACACIA_SAPLING = block(Blocks.ACACIA_SAPLING, 64);
    public static final Item DARK_OAK_SAPLING = block(Blocks.DARK_OAK_SAPLING, 64);
    public static final Item CHERRY_SAPLING = block(Blocks.CHERRY_SAPLING, 64);
    public static final Item PALE_OAK_SAPLING = block(Blocks.PALE_OAK_SAPLING, 64);
    public static final Item MANGROVE_PROPAGULE = block(Blocks.MANGROVE_PROPAGULE, 64);
    public static final Item RED_MUSHROOM = block(Blocks.RED_MUSHROOM, 64);
    public static final Item BROWN_MUSHROOM = block(Blocks.BROWN_MUSHROOM, 64);
    public static final Item KELP = block(Blocks.KELP, 64);
    public static final Item PINK_PETALS = block(Blocks.PINK_PETALS, 64);
    public static final Item CHEST = block(Blocks.CHEST, 64);
    public static final Item TRAPPED_CHEST = block(Blocks.TRAPPED_CHEST, 64);
    public static final Item BARREL = block(Blocks.BARREL, 64);
    public static final Item LECTERN = block(Blocks.LECTERN, 64);
    /**
     * Planting these goes through this stub's BlockItem.place, which only needs the target block
     * to be replaceable; Minecraft also checks that the crop can survive there, so wheat, carrot,
     * potato, beetroot, pumpkin and melon need farmland below.
     */
    public static final Item WHEAT_SEEDS = new BlockItem(Identifier.withDefaultNamespace("wheat_seeds"), Blocks.WHEAT, 64);
    public static final Item CARROT = new BlockItem(Identifier.withDefaultNamespace("carrot"), Blocks.CARROTS, 64);
    public static final Item POTATO = new BlockItem(Identifier.withDefaultNamespace("potato"), Blocks.POTATOES, 64);
    public static final Item BEETROOT_SEEDS = new BlockItem(Identifier.withDefaultNamespace("beetroot_seeds"), Blocks.BEETROOTS, 64);
    public static final Item PUMPKIN_SEEDS = new BlockItem(Identifier.withDefaultNamespace("pumpkin_seeds"), Blocks.PUMPKIN_STEM, 64);
    public static final Item MELON_SEEDS = new BlockItem(Identifier.withDefaultNamespace("melon_seeds"), Blocks.MELON_STEM, 64);
    /**
     * Likewise, Minecraft puts the berry bush only on grass or dirt-type ground and cocoa only on
     * the side of a jungle log, while here both go wherever the target block is replaceable.
     */
    public static final Item SWEET_BERRIES = new BlockItem(Identifier.withDefaultNamespace("sweet_berries"), Blocks.SWEET_BERRY_BUSH, 64);
    public static final Item COCOA_BEANS = new BlockItem(Identifier.withDefaultNamespace("cocoa_beans"), Blocks.COCOA, 64);
    /**
     * Minecraft declares each colour as its own constant, from WHITE_WOOL to BLACK_DYE; here one
     * ColorSet holds all sixteen, reached as WOOL.white() or DYE.byName("red"), with the same ids
     * such as minecraft:red_dye.
     */
    public static final ColorSet<Item> WOOL = new ColorSet<>(c -> block(Blocks.WOOL.byName(c), 64));
    public static final ColorSet<Item> DYE = new ColorSet<>(c -> item(c + "_dye", 64));

    private Items() {
    }

    /**
     * Each item here carries only an id and a max stack size; Minecraft's items also carry default
     * components such as food, tool and durability data, none of which exist in this stub.
     */
    private static Item item(String path, int maxStackSize) {
        return new Item(Identifier.withDefaultNamespace(path), maxStackSize);
    }

    private static Item block(Block block, int maxStackSize) {
        return new BlockItem(block.getId(), block, maxStackSize);
    }
}
