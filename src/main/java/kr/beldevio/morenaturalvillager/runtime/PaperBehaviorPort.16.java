package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class PaperBehaviorPort {
    private static final List<Item> MASON_GATHERING_MATERIALS = List.of(Items.STONE, Items.COBBLESTONE, Items.GRANITE, Items.DIORITE, Items.ANDESITE, Items.DEEPSLATE, Items.SANDSTONE);

    private final Map<String, VillageEconomy> villages = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private MinecraftServer currentServer;

    /**
     * Lookup order matters: finished-goods targets win over stock rules, stock rules win over the
     * hard-coded fallbacks below, and the first matching rule in ACTIVE_STOCK_RULES is used. A
     * result of 0 means the material is untracked.
     */
    private int baseTarget(Item material) {
        Integer finished = BASE_FINISHED_TARGETS.get(material);
        if (finished != null) {
            return finished;
        }
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            if (rule.material == material) {
                return rule.baseTarget;
            }
        }
        if (WOOLS.contains(material)) {
            return 8;
        }
        if (COOKED_PUBLIC_GOODS.contains(material)) {
            return 8;
        }
        if (material == Items.IRON_INGOT) {
            return 10;
        }
        if (material == Items.COMPASS) {
            return 2;
        }
        if (material == Items.REDSTONE) {
            return 16;
        }
        if (material == Items.MUTTON || material == Items.CHICKEN || material == Items.RABBIT) {
            return 8;
        }
        if (MASON_GATHERING_MATERIALS.contains(material)) {
            return 20;
        }
        return 0;
    }

    private VillageEconomy villageFor(PaperAssignment assignment) {
        return assignment == null || assignment.villageId() == null ? null : villages.get(assignment.villageId());
    }

    private boolean villageHasProfession(PaperAssignment assignment, ResourceKey<VillagerProfession> profession) {
        return villageHasProfession(villageFor(assignment), profession);
    }

    private boolean villageHasProfession(VillageEconomy village, ResourceKey<VillagerProfession> profession) {
        return village != null && village.professionCounts.getOrDefault(profession, 0) > 0;
    }

    /**
     * Integer.MAX_VALUE means "no limit": the assignment has no known village, or the material has
     * no base target. Unknown stock returns 0, so an unreadable count never creates demand. With a
     * target of 20 and 14 in stock, this returns 6.
     */
    private int villageRemaining(PaperAssignment assignment, Item material) {
        VillageEconomy village = villageFor(assignment);
        if (village == null) {
            return Integer.MAX_VALUE;
        }
        int base = baseTarget(material);
        if (base <= 0) {
            return Integer.MAX_VALUE;
        }
        int target = targetAmount(village, material, base);
        int current = currentVillageStock(assignment, material);
        if (current < 0) {
            return 0;
        }
        return Math.max(0, target - current);
    }

    /**
     * Amounts below 1 are treated as 1. With 3 remaining, a request for 5 is refused, while a
     * request for 0 or 1 is allowed.
     */
    private boolean villageNeeds(PaperAssignment assignment, Item material, int amount) {
        int remaining = villageRemaining(assignment, material);
        return remaining == Integer.MAX_VALUE || remaining >= Math.max(1, amount);
    }

    /**
     * True as soon as one material still has room for a single item. An empty set gives false.
     */
    private boolean villageNeedsAny(PaperAssignment assignment, Set<Item> materials) {
        for (Item material : materials) {
            if (villageNeeds(assignment, material, 1)) {
                return true;
            }
        }
        return false;
    }

    // Returns -1 when the stock cannot be determined.
    private int currentVillageStock(PaperAssignment assignment, Item material) {
        if (assignment == null || assignment.job() == null || material == null) {
            return -1;
        }
        VillageEconomy village = villageFor(assignment);
        if (village == null) {
            if (currentServer == null || assignment.dimension() == null) {
                return -1;
            }
            ServerLevel level = currentServer.getLevel(assignment.dimension());
            Container storage = level == null || !residentMayWithdrawStorage(level, assignment.workStorage()) ? null : containerAt(level, assignment.workStorage());
            return storage == null ? -1 : countItem(storage, material);
        }
        if (currentServer == null) {
            return -1;
        }
        ServerLevel level = currentServer.getLevel(village.dimension);
        if (level == null) {
            return -1;
        }
        return countVillageMaterialLoaded(village, level, material);
    }

    /**
     * Only villagers currently loaded in this level count, and their village is found through
     * villagerVillageIds. The entity list is copied before the loop so the loop does not iterate
     * the level's own result. A return of -1 means no resident of the village was found, which is
     * different from a real total of 0.
     */
    private int countVillageMaterialLoaded(VillageEconomy village, ServerLevel level, Item material) {
        if (village == null || level == null || material == null) {
            return -1;
        }
        int total = 0;
        boolean foundResident = false;
        Set<BlockPos> storages = new HashSet<>();
        List<Villager> residents = new ArrayList<>(level.getEntities(EntityTypes.VILLAGER, v -> true));
        for (Villager resident : residents) {
            if (!village.id.equals(villagerVillageIds.get(resident.getUUID()))) {
                continue;
            }
            foundResident = true;
            total += countItem(resident.getInventory(), material);
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            // The storage position is added to the set before the withdraw check, so a shared work
            // storage is considered once per count. A storage refused for one resident is not
            // tried again for another.
            if (assignment != null && assignment.workStorage() != null && storages.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    total += countItem(storage, material);
                }
            }
        }
        return foundResident ? total : -1;
    }

    /**
     * Same counting rules as the overload above, but it uses a resident list the caller supplies
     * instead of querying the level again. The two should be kept in step.
     */
    private int countVillageMaterialLoaded(VillageEconomy village, ServerLevel level, List<Villager> residents, Item material) {
        if (village == null || level == null || material == null) {
            return -1;
        }
        int total = 0;
        boolean foundResident = false;
        Set<BlockPos> storages = new HashSet<>();
        for (Villager resident : residents) {
            if (!village.id.equals(villagerVillageIds.get(resident.getUUID()))) {
                continue;
            }
            foundResident = true;
            total += countItem(resident.getInventory(), material);
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            if (assignment != null && assignment.workStorage() != null && storages.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    total += countItem(storage, material);
                }
            }
        }
        return foundResident ? total : -1;
    }

    /**
     * A null villager is never treated as holding private material.
     */
    private boolean isProfessionPrivateMaterial(Villager villager, Item material) {
        return villager != null && isProfessionPrivateMaterial(villager.getVillagerData().profession(), material);
    }

    /**
     * Only clerics hold private material, and only blaze rods and blaze powder count.
     */
    private boolean isProfessionPrivateMaterial(Holder<VillagerProfession> profession, Item material) {
        return profession != null && profession.is(VillagerProfession.CLERIC)
                && (material == Items.BLAZE_ROD || material == Items.BLAZE_POWDER);
    }

    private enum SupplyTier { COMMON, NORMAL, RARE }
    private enum SupplySource { VISIBLE_WORK, LOCAL_GATHERING, HIDDEN_GATHERING, LIVESTOCK, REGIONAL_MATERIAL, SPECIAL, PROFESSION_PRIVATE }
    /**
     * RESIDENT_ONLY is set only through basicPrivate. Every rule built with basic gets
     * NORMAL_STORAGE.
     */
    private enum StoragePolicy { NORMAL_STORAGE, RESIDENT_ONLY }

    /**
     * Base targets here are per material. A material may name several professions, and a
     * profession may appear in several rules.
     */
    private static final List<BasicStockRule> BASIC_STOCK_RULES = List.of(
            basic(Items.WHEAT, 24, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.CARROT, 16, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.POTATO, 16, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.BEETROOT, 8, SupplyTier.COMMON, SupplySource.VISIBLE_WORK, VillagerProfession.FARMER),
            basic(Items.COD, 8, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.FISHERMAN),
            basic(Items.SALMON, 4, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.FISHERMAN),
            basic(Items.WOOL.white(), 8, SupplyTier.NORMAL, SupplySource.VISIBLE_WORK, VillagerProfession.SHEPHERD),
            basic(Items.BEEF, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.PORKCHOP, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.RAW_IRON, 10, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH),
            basic(Items.COAL, 8, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH, VillagerProfession.BUTCHER),
            basic(Items.STICK, 20, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.WEAPONSMITH, VillagerProfession.TOOLSMITH, VillagerProfession.FLETCHER),
            basic(Items.FLINT, 8, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.FLETCHER),
            basic(Items.FEATHER, 8, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.FLETCHER),
            basic(Items.STRING, 12, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.FLETCHER, VillagerProfession.SHEPHERD, VillagerProfession.FISHERMAN),
            basic(Items.LEATHER, 10, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER, VillagerProfession.LEATHERWORKER, VillagerProfession.LIBRARIAN),
            basic(Items.PAPER, 20, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.LIBRARIAN, VillagerProfession.CARTOGRAPHER),
            basic(Items.OAK_PLANKS, 16, SupplyTier.COMMON, SupplySource.REGIONAL_MATERIAL, VillagerProfession.LIBRARIAN),
            basic(Items.STONE, 20, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.MASON),
            basic(Items.BRICK, 12, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.MASON),
            basic(Items.SPIDER_EYE, 5, SupplyTier.RARE, SupplySource.SPECIAL, VillagerProfession.CLERIC),
            basic(Items.SUGAR, 8, SupplyTier.COMMON, SupplySource.LOCAL_GATHERING, VillagerProfession.CLERIC),
            basic(Items.BROWN_MUSHROOM, 5, SupplyTier.NORMAL, SupplySource.LOCAL_GATHERING, VillagerProfession.CLERIC),
        basicPrivate(Items.BLAZE_ROD, 2, SupplyTier.RARE, SupplySource.PROFESSION_PRIVATE, VillagerProfession.CLERIC)
    );

    private static final List<BasicStockRule> NATURAL_EXTENSION_STOCK_RULES = List.of(
            basic(Items.MUTTON, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.CHICKEN, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.RABBIT, 8, SupplyTier.RARE, SupplySource.LIVESTOCK, VillagerProfession.BUTCHER),
            basic(Items.REDSTONE, 16, SupplyTier.RARE, SupplySource.HIDDEN_GATHERING, VillagerProfession.CARTOGRAPHER),
            basic(Items.LEATHER, 10, SupplyTier.NORMAL, SupplySource.LIVESTOCK, VillagerProfession.LEATHERWORKER)
    );

    /**
     * This must stay below BASIC_STOCK_RULES and NATURAL_EXTENSION_STOCK_RULES, because static
     * fields initialize in source order and an earlier placement would read them as null. Basic
     * rules come first, so for a material listed in both lists (LEATHER) the basic rule is the one
     * baseTarget finds.
     */
    private static final List<BasicStockRule> ACTIVE_STOCK_RULES = concatStockRules(BASIC_STOCK_RULES, NATURAL_EXTENSION_STOCK_RULES);

    /**
     * The result is immutable, and order is kept: first all of first, then all of second.
     */
    private static List<BasicStockRule> concatStockRules(List<BasicStockRule> first, List<BasicStockRule> second) {
        List<BasicStockRule> out = new ArrayList<>(first.size() + second.size());
        out.addAll(first);
        out.addAll(second);
        return List.copyOf(out);
    }

    /**
     * Repeated professions collapse to one entry. The stored set is immutable, and its iteration
     * order is not guaranteed.
     */
    @SafeVarargs
    private static BasicStockRule basic(Item material, int baseTarget, SupplyTier tier, SupplySource source, ResourceKey<VillagerProfession>... professions) {
        Set<ResourceKey<VillagerProfession>> professionSet = new LinkedHashSet<>();
        for (ResourceKey<VillagerProfession> profession : professions) {
            professionSet.add(profession);
        }
        return new BasicStockRule(material, baseTarget, tier, source, StoragePolicy.NORMAL_STORAGE, Set.copyOf(professionSet));
    }

    /**
     * The same as basic, except the rule uses the RESIDENT_ONLY storage policy.
     */
    @SafeVarargs
    private static BasicStockRule basicPrivate(Item material, int baseTarget, SupplyTier tier, SupplySource source, ResourceKey<VillagerProfession>... professions) {
        Set<ResourceKey<VillagerProfession>> professionSet = new LinkedHashSet<>();
        for (ResourceKey<VillagerProfession> profession : professions) {
            professionSet.add(profession);
        }
        return new BasicStockRule(material, baseTarget, tier, source, StoragePolicy.RESIDENT_ONLY, Set.copyOf(professionSet));
    }

    private static final class BasicStockRule {
        final Item material;
        final int baseTarget;
        final SupplyTier tier;
        final SupplySource source;
        final StoragePolicy storagePolicy;
        final Set<ResourceKey<VillagerProfession>> professions;

        BasicStockRule(Item material, int baseTarget, SupplyTier tier, SupplySource source, StoragePolicy storagePolicy, Set<ResourceKey<VillagerProfession>> professions) {
            this.material = material;
            this.baseTarget = baseTarget;
            this.tier = tier;
            this.source = source;
            this.storagePolicy = storagePolicy;
            this.professions = professions;
        }
    }

    /**
     * These targets are checked before any stock rule, so a material listed here ignores its
     * rule's base target.
     */
    private static final Map<Item, Integer> BASE_FINISHED_TARGETS = createFinishedTargets();

    private static Map<Item, Integer> createFinishedTargets() {
        Map<Item, Integer> map = new LinkedHashMap<>();
        map.put(Items.IRON_INGOT, 10);
        map.put(Items.IRON_SWORD, 2);
        map.put(Items.IRON_AXE, 2);
        map.put(Items.IRON_PICKAXE, 2);
        map.put(Items.IRON_SHOVEL, 2);
        map.put(Items.IRON_HOE, 2);
        map.put(Items.IRON_BOOTS, 1);
        map.put(Items.IRON_HELMET, 1);
        map.put(Items.IRON_LEGGINGS, 1);
        map.put(Items.IRON_CHESTPLATE, 1);
        map.put(Items.ARROW, 32);
        map.put(Items.BOW, 2);
        map.put(Items.LEATHER_BOOTS, 1);
        map.put(Items.LEATHER_HELMET, 1);
        map.put(Items.LEATHER_LEGGINGS, 1);
        map.put(Items.LEATHER_CHESTPLATE, 1);
        map.put(Items.BOOK, 8);
        map.put(Items.BOOKSHELF, 2);
        map.put(Items.MAP, 2);
        map.put(Items.STONE_BRICKS, 16);
        map.put(Items.BRICKS, 8);
        map.put(Items.FERMENTED_SPIDER_EYE, 4);
        map.put(Items.BLAZE_POWDER, 4);
        map.put(Items.FISHING_ROD, 2);
        map.put(Items.SHEARS, 2);
        return map;
    }

    /**
     * Every cooked good here has a fallback base target of 8.
     */
    private static final Set<Item> COOKED_PUBLIC_GOODS = Set.of(
            Items.COOKED_BEEF,
            Items.COOKED_PORKCHOP,
            Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON,
            Items.COOKED_RABBIT,
            Items.COOKED_COD,
            Items.COOKED_SALMON,
            Items.BAKED_POTATO
    );

    private static PaperCraftPlan plan(String id, Item output, int outputAmount, List<PaperIngredient> ingredients) { return new PaperCraftPlan(id, output, outputAmount, ingredients); }
    private static List<PaperIngredient> one(Item material, int amount) { return List.of(new PaperIngredient(Set.of(material), amount)); }
    private static List<PaperIngredient> two(Item first, int firstAmount, Item second, int secondAmount) { return List.of(new PaperIngredient(Set.of(first), firstAmount), new PaperIngredient(Set.of(second), secondAmount)); }
    private static List<PaperIngredient> three(Item first, int firstAmount, Item second, int secondAmount, Item third, int thirdAmount) { return List.of(new PaperIngredient(Set.of(first), firstAmount), new PaperIngredient(Set.of(second), secondAmount), new PaperIngredient(Set.of(third), thirdAmount)); }
    private static WeightedItem w(Item item, int weight) { return new WeightedItem(item, weight); }

    private static final class WeightedItem {
        final Item item;
        final int weight;
        WeightedItem(Item item, int weight) { this.item = item; this.weight = weight; }
    }

    private static final class VisualStorageUse {
        final ResourceKey<Level> dimension;
        final BlockPos location;
        int users;
        boolean pluginOpened;
        VisualStorageUse(ResourceKey<Level> dimension, BlockPos location) { this.dimension = dimension; this.location = location; }
    }

    private record VisualStorageRelease(String key, long releaseAtTick) {}

    private record OpenedShepherdAccess(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Instances are stored in villages under id. Residents point back to a village through
     * villagerVillageIds. A profession counts as present only while its entry in professionCounts
     * is above 0.
     */
    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        /**
         * This starts at -1, below any real day number.
         */
        long lastActiveSupplyDay = -1L;
        long lastFullRecoveryGameTime;
        long ageTicks;
        int fullRecoveryCount;
        int population;
        final Map<ResourceKey<VillagerProfession>, Integer> professionCounts = new LinkedHashMap<>();
        VillageEconomy(String id, ResourceKey<Level> dimension) { this.id = id; this.dimension = dimension; }
    }

    private enum LeisureRegion {
        PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST, TAIGA, SNOWY, SAVANNA, JUNGLE, SWAMP, MANGROVE, CHERRY, PALE_GARDEN, DESERT, BADLANDS, COAST, MOUNTAIN, GENERIC
    }

}
