package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class PaperBehaviorPort {
    private static final List<Item> MASON_GATHERING_MATERIALS = List.of(Items.STONE, Items.COBBLESTONE,
            Items.GRANITE, Items.DIORITE, Items.ANDESITE, Items.DEEPSLATE, Items.SANDSTONE);
    private static final List<PaperCraftPlan> FISHERMAN_CRAFTS = List.of(
            plan("fishing_rod", Items.FISHING_ROD, 1, two(Items.STICK, 3, Items.STRING, 2)));
    private static final List<PaperCraftPlan> SHEPHERD_CRAFTS = List.of(
            plan("shears", Items.SHEARS, 1, one(Items.IRON_INGOT, 2)));

    private final Random random = new Random();

    private boolean offlineCookOne(VillageEconomy village, ServerLevel level, List<Villager> residents,
            Villager butcher, int round) {
        PaperAssignment assignment = resolveAssignment(butcher, level, System.currentTimeMillis());
        Container output = assignment == null ? null : containerAt(level, assignment.workStorage());
        if (output == null) {
            output = butcher.getInventory();
        }
        List<Container> inventories = offlineInventoryOrder(level, residents, butcher);
        List<Item> rawFoods = List.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.RABBIT,
                Items.COD, Items.SALMON, Items.POTATO);
        for (int offset = 0; offset < rawFoods.size(); offset++) {
            // floorMod keeps the index in range even for a negative round. With 8 foods, round 9
            // starts at index 1 (PORKCHOP) and wraps back through BEEF.
            Item raw = rawFoods.get(Math.floorMod(round + offset, rawFoods.size()));
            Item cooked = cookedResult(raw);
            if (cooked == null) {
                continue;
            }
            int target = targetAmount(village, cooked, baseTarget(cooked));
            int current = countItemAcross(inventories, cooked);
            if (current >= target) {
                continue;
            }
            int available = usableOfflineAmount(village, inventories, raw);
            // Coal, like raw food, only counts above its offline reserve, so one unit of usable
            // coal is needed per batch.
            if (available <= 0 || usableOfflineAmount(village, inventories, Items.COAL) <= 0) {
                continue;
            }
            // The batch is at most 4, at most the usable raw stock, and at most the shortfall.
            // Example: available 10, target 12, current 9 gives min(4, 10) = 4, then min(4, 3) =
            // 3.
            int batch = Math.min(Math.min(4, available), target - current);
            // Fit is checked before any raw food is removed, and the || short-circuits, so removal
            // only runs once the cooked batch is known to fit.
            if (batch <= 0 || !canFitStacks(output, List.of(new ItemStack(cooked, batch)))
                    || removeItemAcross(inventories, raw, batch) != batch) {
                continue;
            }
            // Coal is taken only after the raw food. If no coal can be removed, the raw batch goes
            // into the output container, which need not be where it came from.
            if (removeItemAcross(inventories, Items.COAL, 1) != 1) {
                addStack(output, new ItemStack(raw, batch));
                continue;
            }
            // Any cooked items that did not fit are returned as the same number of raw items. The
            // result is true only if at least one cooked item was placed.
            int left = addStack(output, new ItemStack(cooked, batch));
            if (left > 0) {
                addStack(output, new ItemStack(raw, left));
            }
            return batch - left > 0;
        }
        return false;
    }

    private boolean offlineCraftOne(VillageEconomy village, ServerLevel level, List<Villager> residents,
            Villager worker, int round) {
        List<PaperCraftPlan> plans = offlinePlansFor(village, worker.getVillagerData().profession());
        if (plans == null || plans.isEmpty()) {
            return false;
        }
        PaperAssignment assignment = resolveAssignment(worker, level, System.currentTimeMillis());
        Container outputStorage = assignment == null ? null : containerAt(level, assignment.workStorage());
        List<Container> sharedInventories = offlineInventoryOrder(level, residents, worker);
        // The starting plan is offset by a hash of the worker's UUID, so different workers begin
        // at different plans. Round then rotates the start further each call.
        int seed = Math.floorMod(worker.getUUID().hashCode(), plans.size());
        for (int i = 0; i < plans.size(); i++) {
            PaperCraftPlan plan = plans.get(Math.floorMod(seed + round + i, plans.size()));
            // Profession-private outputs use only the worker's own inventory, both for ingredients
            // and for output, ignoring shared storage.
            boolean privateOutput = isProfessionPrivateMaterial(worker, plan.output());
            Container output = privateOutput ? worker.getInventory()
                    : (outputStorage == null ? worker.getInventory() : outputStorage);
            List<Container> inventories = privateOutput
                    ? List.of(worker.getInventory())
                    : sharedInventories;
            int base = baseTarget(plan.output());
            // A material with no base target falls back to max(2, outputAmount * 4). A one-item
            // plan gets 4, scaled by population.
            int target = targetAmount(village, plan.output(),
                    base > 0 ? base : Math.max(2, plan.outputAmount() * 4));
            int current = countItemAcross(inventories, plan.output());
            if (current >= target) {
                continue;
            }
            // A craft is skipped if one full batch would push stock past the target.
            if (current + plan.outputAmount() > target) {
                continue;
            }
            List<ItemStack> selected = selectOfflineIngredients(village, inventories, plan);
            if (selected == null) {
                continue;
            }
            int make = plan.outputAmount();
            if (!canFitStacks(output, List.of(new ItemStack(plan.output(), make)))) {
                continue;
            }
            // This checks every ingredient before removing any, so a shortfall leaves all
            // containers untouched.
            if (!removeExactStacksAcross(inventories, selected)) {
                continue;
            }
            // If the crafted output did not fully fit, the selected ingredients are added to the
            // output container and the attempt reports failure. The fit check at 113 normally
            // prevents this.
            int left = addStack(output, new ItemStack(plan.output(), make));
            if (left != 0) {
                for (ItemStack stack : selected) {
                    addStack(output, stack.copy());
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private List<PaperCraftPlan> offlinePlansFor(VillageEconomy village, Holder<VillagerProfession> profession) {
        if (profession.is(VillagerProfession.ARMORER)) {
            return ARMORER_CRAFTS;
        }
        if (profession.is(VillagerProfession.FISHERMAN)) {
            // A fisherman crafts nothing when the village has a fletcher, and a shepherd crafts
            // nothing when it has a toolsmith. The empty list makes the caller return false.
            return villageHasProfession(village, VillagerProfession.FLETCHER) ? List.of() : FISHERMAN_CRAFTS;
        }
        if (profession.is(VillagerProfession.SHEPHERD)) {
            return villageHasProfession(village, VillagerProfession.TOOLSMITH) ? List.of() : SHEPHERD_CRAFTS;
        }
        return craftPlansFor(profession);
    }

    /**
     * The order is the owner's work storage, the owner's inventory, then each other living
     * resident's work storage followed by their inventory. Removal drains earlier entries first.
     * seen keeps a work storage shared by several villagers from being listed twice.
     */
    private List<Container> offlineInventoryOrder(ServerLevel level, List<Villager> residents, Villager owner) {
        List<Container> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        PaperAssignment own = resolveAssignment(owner, level, System.currentTimeMillis());
        if (own != null && own.workStorage() != null && seen.add(own.workStorage())
                && residentMayWithdrawStorage(level, own.workStorage())) {
            Container storage = containerAt(level, own.workStorage());
            if (storage != null) {
                out.add(storage);
            }
        }
        out.add(owner.getInventory());
        for (Villager resident : residents) {
            if (resident.getUUID().equals(owner.getUUID()) || !resident.isAlive()) {
                continue;
            }
            PaperAssignment assignment = resolveAssignment(resident, level, System.currentTimeMillis());
            if (assignment != null && assignment.workStorage() != null && seen.add(assignment.workStorage())
                    && residentMayWithdrawStorage(level, assignment.workStorage())) {
                Container storage = containerAt(level, assignment.workStorage());
                if (storage != null) {
                    out.add(storage);
                }
            }
            out.add(resident.getInventory());
        }
        return out;
    }

    private int countItemAcross(List<Container> inventories, Item material) {
        int total = 0;
        for (Container inventory : inventories) {
            total += countItem(inventory, material);
        }
        return total;
    }

    // Keeps roughly a quarter of the stock target untouched by offline work.
    private int offlineReserve(VillageEconomy village, Item material) {
        int base = baseTarget(material);
        if (base <= 0) {
            return 0;
        }
        int target = targetAmount(village, material, base);
        return Math.max(0, Math.min(target - 1, target / 4));
    }

    private int usableOfflineAmount(VillageEconomy village, List<Container> inventories, Item material) {
        return Math.max(0, countItemAcross(inventories, material) - offlineReserve(village, material));
    }

    /**
     * Each ingredient may be met by several alternative materials, tried in listed order.
     * allocated counts what earlier ingredients already claimed, so two ingredients sharing a
     * material are not both satisfied by the same stock. Nothing is removed here. The result is
     * null if any ingredient falls short.
     */
    private List<ItemStack> selectOfflineIngredients(VillageEconomy village, List<Container> inventories,
            PaperCraftPlan plan) {
        List<ItemStack> selected = new ArrayList<>();
        Map<Item, Integer> allocated = new HashMap<>();
        for (PaperIngredient ingredient : plan.ingredients()) {
            int remaining = ingredient.amount();
            for (Item material : ingredient.materials()) {
                int available = usableOfflineAmount(village, inventories, material)
                        - allocated.getOrDefault(material, 0);
                if (available <= 0) {
                    continue;
                }
                int take = Math.min(remaining, available);
                if (take > 0) {
                    selected.add(new ItemStack(material, take));
                    allocated.merge(material, take, Integer::sum);
                    remaining -= take;
                }
                if (remaining == 0) {
                    break;
                }
            }
            if (remaining > 0) {
                return null;
            }
        }
        return selected;
    }

    /**
     * Containers are drained in list order. The return value is the amount actually removed, which
     * can be less than requested.
     */
    private int removeItemAcross(List<Container> inventories, Item material, int amount) {
        int remaining = amount;
        for (Container inventory : inventories) {
            if (remaining <= 0) {
                break;
            }
            remaining -= removeItem(inventory, material, remaining);
        }
        return amount - remaining;
    }

    private boolean removeExactStacksAcross(List<Container> inventories, List<ItemStack> stacks) {
        Map<Item, Integer> need = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (countItemAcross(inventories, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (removeItemAcross(inventories, entry.getKey(), entry.getValue()) != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    private boolean usesVisibleWorldProduction(Item material) {
        return material == Items.WHEAT
                || material == Items.CARROT
                || material == Items.POTATO
                || material == Items.BEETROOT
                || material == Items.COD
                || material == Items.SALMON
                || WOOLS.contains(material);
    }

    /**
     * A recipient without a job site never qualifies. Fish need water within 12 of the job site,
     * and wool needs a shearable sheep within 16. Any other material qualifies once a job site
     * exists.
     */
    private boolean sourceEnvironmentAvailable(Item material, Villager recipient) {
        if (recipient == null) {
            return false;
        }
        PaperAssignment assignment = resolveAssignment(recipient, (ServerLevel) recipient.level(),
                System.currentTimeMillis());
        if (assignment == null || assignment.job() == null) {
            return false;
        }
        if (material == Items.COD || material == Items.SALMON) {
            return findNearestWater((ServerLevel) recipient.level(), assignment.job(), 12) != null;
        }
        if (WOOLS.contains(material)) {
            return findNearestShearableSheep(recipient, assignment.job(), 16) != null;
        }
        return true;
    }

    private int workerCount(VillageEconomy village, Set<ResourceKey<VillagerProfession>> professions) {
        int total = 0;
        for (ResourceKey<VillagerProfession> profession : professions) {
            total += village.professionCounts.getOrDefault(profession, 0);
        }
        return total;
    }

    private Set<ResourceKey<VillagerProfession>> effectiveProfessionsForRule(BasicStockRule rule) {
        if (rule == null) {
            return Set.of();
        }
        // When the leather rule lists butcher, leatherworker and librarian together,
        // leatherworkers are left out of the worker count.
        if (rule.material == Items.LEATHER
                && rule.professions.contains(VillagerProfession.BUTCHER)
                && rule.professions.contains(VillagerProfession.LEATHERWORKER)
                && rule.professions.contains(VillagerProfession.LIBRARIAN)) {
            return Set.of(VillagerProfession.BUTCHER, VillagerProfession.LIBRARIAN);
        }
        return rule.professions;
    }

    private int workerCountForRule(VillageEconomy village, BasicStockRule rule) {
        return workerCount(village, effectiveProfessionsForRule(rule));
    }

    /**
     * Residents of the priority professions come first, in priority order. After them come all
     * remaining employed residents, excluding NONE and NITWIT. A material with no priority list
     * therefore gets every employed resident in resident order.
     */
    private List<Villager> orderedRecipientsForMaterial(Item material, List<Villager> residents) {
        List<ResourceKey<VillagerProfession>> priority = supplyPriority(material);
        List<Villager> out = new ArrayList<>();
        for (ResourceKey<VillagerProfession> profession : priority) {
            for (Villager resident : residents) {
                if (!out.contains(resident) && profession(resident, profession)) {
                    out.add(resident);
                }
            }
        }
        for (Villager resident : residents) {
            Holder<VillagerProfession> profession = resident.getVillagerData().profession();
            if (!out.contains(resident) && !profession.is(VillagerProfession.NONE)
                    && !profession.is(VillagerProfession.NITWIT)) {
                out.add(resident);
            }
        }
        return out;
    }

    /**
     * Residents whose profession has no registry key, or is not in eligible, are skipped, as are
     * dead residents and babies. The result is null when nobody qualifies.
     */
    private Villager selectSupplyRecipient(Item material, List<Villager> residents,
            java.util.Set<ResourceKey<VillagerProfession>> eligible) {
        for (Villager resident : orderedRecipientsForMaterial(material, residents)) {
            Optional<ResourceKey<VillagerProfession>> profession = resident.getVillagerData().profession().unwrapKey();
            if (profession.isEmpty() || !eligible.contains(profession.get())) {
                continue;
            }
            if (!resident.isAlive() || resident.isBaby()) {
                continue;
            }
            return resident;
        }
        return null;
    }

    private List<ResourceKey<VillagerProfession>> supplyPriority(Item material) {
        if (material == Items.RAW_IRON || material == Items.IRON_ORE || material == Items.DEEPSLATE_IRON_ORE) {
            return List.of(VillagerProfession.ARMORER, VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.COAL) {
            return List.of(VillagerProfession.ARMORER, VillagerProfession.BUTCHER, VillagerProfession.TOOLSMITH,
                    VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.STICK || material == Items.FLINT || material == Items.FEATHER
                || material == Items.STRING) {
            return List.of(VillagerProfession.FLETCHER, VillagerProfession.FISHERMAN, VillagerProfession.SHEPHERD,
                    VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH);
        }
        if (material == Items.LEATHER) {
            return List.of(VillagerProfession.BUTCHER, VillagerProfession.LEATHERWORKER,
                    VillagerProfession.LIBRARIAN);
        }
        if (material == Items.PAPER || material == Items.COMPASS) {
            return List.of(VillagerProfession.CARTOGRAPHER, VillagerProfession.LIBRARIAN);
        }
        if (material == Items.REDSTONE) {
            return List.of(VillagerProfession.CARTOGRAPHER);
        }
        if (material == Items.WHEAT
                || material == Items.CARROT
                || material == Items.POTATO
                || material == Items.BEETROOT) {
            return List.of(VillagerProfession.FARMER);
        }
        if (material == Items.COD || material == Items.SALMON) {
            return List.of(VillagerProfession.FISHERMAN, VillagerProfession.BUTCHER);
        }
        if (WOOLS.contains(material)) {
            return List.of(VillagerProfession.SHEPHERD);
        }
        if (material == Items.BEEF
                || material == Items.PORKCHOP
                || material == Items.MUTTON
                || material == Items.CHICKEN
                || material == Items.RABBIT) {
            return List.of(VillagerProfession.BUTCHER);
        }
        if (material == Items.STONE
                || material == Items.COBBLESTONE
                || material == Items.GRANITE
                || material == Items.DIORITE
                || material == Items.ANDESITE
                || material == Items.DEEPSLATE
                || material == Items.SANDSTONE
                || material == Items.BRICK) {
            return List.of(VillagerProfession.MASON);
        }
        if (material == Items.SPIDER_EYE
                || material == Items.SUGAR
                || material == Items.BROWN_MUSHROOM
                || material == Items.BLAZE_ROD) {
            return List.of(VillagerProfession.CLERIC);
        }
        return List.of();
    }

    /**
     * These per-material chances override the tier chance entirely.
     */
    private double supplyChance(Item material, SupplyTier tier) {
        if (material == Items.COAL) {
            return 0.10D;
        }
        if (material == Items.BEEF || material == Items.PORKCHOP || material == Items.MUTTON
                || material == Items.REDSTONE) {
            return 0.10D;
        }
        if (material == Items.CHICKEN || material == Items.RABBIT) {
            return 0.20D;
        }
        if (material == Items.STONE) {
            return 0.20D;
        }
        return switch (tier) {
            case COMMON -> 0.30D;
            case NORMAL -> 0.15D;
            case RARE -> 0.07D;
        };
    }

    private int randomSupplyAmount(Item material, SupplyTier tier, Villager recipient) {
        // A leatherworker receives 1 to 6 leather, while other recipients fall through to the tier
        // range.
        if (material == Items.LEATHER && recipient != null && profession(recipient, VillagerProfession.LEATHERWORKER)) {
            return 1 + random.nextInt(6);
        }
        if (material == Items.COAL) {
            return 1 + random.nextInt(3);
        }
        if (material == Items.BEEF || material == Items.PORKCHOP) {
            return 1 + random.nextInt(3);
        }
        if (material == Items.MUTTON) {
            return 1 + random.nextInt(2);
        }
        if (material == Items.CHICKEN || material == Items.RABBIT) {
            return 1;
        }
        if (material == Items.REDSTONE) {
            return randomRedstoneSupplyAmount();
        }
        if (material == Items.RAW_IRON) {
            return randomRawIronSupplyAmount();
        }
        // COMMON rolls 1 to 3, while NORMAL and RARE both roll 1 to 2.
        int min;
        int max;
        switch (tier) {
            case COMMON -> {
                min = 1;
                max = 3;
            }
            case NORMAL -> {
                min = 1;
                max = 2;
            }
            case RARE -> {
                min = 1;
                max = 2;
            }
            // This is reachable only if a tier is added without a case here.
            default -> throw new IllegalStateException();
        }
        return min + (max <= min ? 0 : random.nextInt(max - min + 1));
    }

    // Weighted roll of 1..15, smaller amounts being more likely.
    private int randomRawIronSupplyAmount() {
        // The weights sum to 1033, so 1 comes up with chance 150/1033 (about 14.5%) and 15 with
        // chance 3/1033.
        int[] weights = {150, 140, 130, 120, 110, 100, 90, 60, 45, 32, 22, 15, 10, 6, 3};
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        int roll = random.nextInt(total);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            cumulative += weights[i];
            if (roll < cumulative) {
                return i + 1;
            }
        }
        // This is never reached, since roll is always below the full sum.
        return weights.length;
    }

    // Weighted roll of 1..11 where amount n has weight 12 - n.
    private int randomRedstoneSupplyAmount() {
        // The total weight is 11 + 10 + ... + 1 = 66, so 1 comes up with chance 11/66 and 11 with
        // chance 1/66.
        int totalWeight = 0;
        for (int amount = 1; amount <= 11; amount++) {
            totalWeight += 12 - amount;
        }
        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        for (int amount = 1; amount <= 11; amount++) {
            cumulative += 12 - amount;
            if (roll < cumulative) {
                return amount;
            }
        }
        return 11;
    }

    private boolean isCoalOrMeatSupply(Item material) {
        return material == Items.COAL || material == Items.BEEF || material == Items.PORKCHOP
                || material == Items.MUTTON || material == Items.CHICKEN || material == Items.RABBIT;
    }

    private boolean isMasonStoneSupply(Item material) {
        return MASON_GATHERING_MATERIALS.contains(material);
    }

    /**
     * This logs only accepted supplies of butcher extra meat, redstone, leather given to a
     * leatherworker, or mason stone, and prints to standard output.
     */
    private void tracePatch6Supply(String mode, Villager recipient, Item supplied, int rolled, int accepted, int room) {
        if (accepted <= 0 || recipient == null || supplied == null) {
            return;
        }
        String tag = null;
        if (supplied == Items.MUTTON || supplied == Items.CHICKEN || supplied == Items.RABBIT) {
            tag = "BUTCHER_EXTRA_SUPPLY";
        } else if (supplied == Items.REDSTONE) {
            tag = "CARTOGRAPHER_REDSTONE_SUPPLY";
        } else if (supplied == Items.LEATHER && profession(recipient, VillagerProfession.LEATHERWORKER)) {
            tag = "LEATHERWORKER_LEATHER_SUPPLY";
        } else if (isMasonStoneSupply(supplied)) {
            tag = "MASON_STONE_SUPPLY";
        }
        if (tag != null) {
            System.out.println("[MNV-RV] " + tag
                    + " mode=" + mode
                    + " villager=" + recipient.getUUID()
                    + " material=" + supplied
                    + " rolled=" + rolled
                    + " accepted=" + accepted
                    + " room=" + room);
        }
    }

    /**
     * The multiplier grows by 0.12 per resident above 3 and is capped at 2.5. Population 10 gives
     * 1.84, and the cap applies from 16 on. A null village or fewer than 4 residents gives 1.0.
     */
    private double populationStockMultiplier(VillageEconomy village) {
        int population = village == null ? 1 : Math.max(1, village.population);
        return Math.min(2.5D, 1.0D + Math.max(0, population - 3) * 0.12D);
    }

    /**
     * A non-positive base means no target, and MAX_VALUE makes every stock count as short.
     * Example: base 10 at population 10 gives ceil(18.4) = 19.
     */
    private int targetAmount(VillageEconomy village, Item material, int baseTarget) {
        if (baseTarget <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) Math.ceil(baseTarget * populationStockMultiplier(village)));
    }

    private enum SupplyTier {
        COMMON,
        NORMAL,
        RARE
    }

    private static final class BasicStockRule {
        final Item material;
        final int baseTarget;
        final SupplyTier tier;
        final SupplySource source;
        final StoragePolicy storagePolicy;
        final java.util.Set<ResourceKey<VillagerProfession>> professions;

        BasicStockRule(Item material, int baseTarget, SupplyTier tier, SupplySource source, StoragePolicy storagePolicy,
                java.util.Set<ResourceKey<VillagerProfession>> professions) {
            this.material = material;
            this.baseTarget = baseTarget;
            this.tier = tier;
            this.source = source;
            this.storagePolicy = storagePolicy;
            this.professions = professions;
        }
    }

    private static final class VillageEconomy {
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        final Set<UUID> residentIds = new LinkedHashSet<>();
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        /**
         * This stays at -1 until a day is stored.
         */
        long lastActiveSupplyDay = -1L;
        long lastFullRecoveryGameTime;
        long ageTicks;
        int fullRecoveryCount;
        int population;
        /**
         * Professions missing from this map are read as a count of 0.
         */
        final Map<ResourceKey<VillagerProfession>, Integer> professionCounts = new LinkedHashMap<>();

        VillageEconomy(String id, ResourceKey<Level> dimension) {
            this.id = id;
            this.dimension = dimension;
        }
    }
}
