package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Per-villager behaviour state, kept in memory and keyed by UUID. professionItemAcquiredDays holds
 * the last day a working villager gained a profession item. groundItemClaims is keyed by the item
 * entity's UUID, not the villager's.
 */
public final class PaperBehaviorPort {
    private final Map<UUID, Long> professionItemAcquiredDays = new HashMap<>();
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Random random = new Random();
    private boolean economyDirty;

    private enum LeisureRegion {
        PLAINS,
        FOREST,
        BIRCH_FOREST,
        DARK_FOREST,
        TAIGA,
        SNOWY,
        SAVANNA,
        JUNGLE,
        SWAMP,
        MANGROVE,
        CHERRY,
        PALE_GARDEN,
        DESERT,
        BADLANDS,
        COAST,
        MOUNTAIN,
        GENERIC
    }

    /**
     * Weights are relative within one list. A weight of zero or less is treated as zero by
     * rollWeightedLeisure.
     */
    private static final class WeightedItem {
        final Item item;
        final int weight;

        WeightedItem(Item item, int weight) {
            this.item = item;
            this.weight = weight;
        }
    }

    private void continueGroundItemPickup(Villager villager, PaperRuntimeState state, long now) {
        if (state.targetEntity == null) {
            finishTask(villager, state, now, false, 1500L);
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        ItemEntity item = findItemById(level, state.targetEntity);
        if (item == null || !item.isAlive() || item.getItem().isEmpty()) {
            finishTask(villager, state, now, false, 1500L);
            state.blockedReason = "ground-item-unavailable";
            return;
        }
        if (!canAcceptAny(villager.getInventory(), item.getItem())) {
            finishTask(villager, state, now, false, 1500L);
            state.blockedReason = "ground-item-inventory-full";
            return;
        }
        // 2.25 is 1.5 blocks squared.
        double collectSq = 2.25;
        if (villager.distanceToSqr(item) > collectSq) {
            requestMoveExact(villager, item.position(), state, now, "ground-item-pickup");
            return;
        }
        // The copy is filled into the inventory so the ground entity's own stack is untouched
        // until the accepted count is known.
        ItemStack dropped = item.getItem().copy();
        int left = addStack(villager.getInventory(), dropped);
        int accepted = dropped.getCount() - left;
        // canAcceptAny passed, yet addStack can still take nothing; that case ends the task
        // without touching the ground item.
        if (accepted <= 0) {
            finishTask(villager, state, now, false, 1500L);
            state.blockedReason = "ground-item-inventory-full";
            return;
        }
        villager.take(item, accepted);
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.25F, 1.8F + random.nextFloat() * 0.4F);
        if (left <= 0) {
            item.discard();
        } else {
            item.setItem(dropped.copyWithCount(left));
        }
        finishTask(villager, state, now, false, 1500L);
    }

    private void releaseGroundItemClaim(Villager villager, PaperRuntimeState state) {
        if (state == null || state.targetEntity == null) {
            return;
        }
        PaperReservation claim = groundItemClaims.get(state.targetEntity);
        // Only the villager that owns the claim may release it; other villagers leave it in place.
        if (claim != null && villager != null && claim.owner.equals(villager.getUUID())) {
            groundItemClaims.remove(state.targetEntity);
        }
    }

    private void cleanGroundItemClaims(long now) {
        // A claim expiring exactly at now counts as expired.
        groundItemClaims.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private ItemEntity findItemById(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof ItemEntity item ? item : null;
    }

    private void processLeisureOpportunity(Villager villager, PaperAssignment assignment, PaperRuntimeState state) {
        if (villager == null || state == null) {
            return;
        }
        // The assignment's village id takes precedence over the cached per-villager id.
        String villageId = assignment != null && assignment.villageId() != null
                ? assignment.villageId() : villagerVillageIds.get(villager.getUUID());
        if (villageId == null) {
            return;
        }
        // floorDiv maps 24000 ticks to one day, e.g. game time 50000 gives day 2.
        long day = Math.floorDiv(villager.level().getGameTime(), 24000L);
        // The day is recorded before the chance roll, so a failed roll still uses up that day's
        // attempt.
        if (state.lastLeisureDay == day) {
            return;
        }
        state.lastLeisureDay = day;
        double chance = leisureLootChance(villager, day);
        if (chance < 1.0 && random.nextDouble() >= chance) {
            return;
        }
        LeisureRegion region = resolveLeisureRegion(villager, assignment);
        Item material = rollLeisureLoot(region);
        if (material == null) {
            return;
        }
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        // The seed mixes the day and the item hash, so the bonus can differ per day and per
        // material.
        int amount = 1 + profile.smallActionYieldBonus(day * 31L + material.hashCode());
        int left = addStack(villager.getInventory(), new ItemStack(material, amount));
        // If the inventory is full, the overflow is not dropped into the world; only the accepted
        // count is logged.
        int added = amount - left;
        Item keepsakeItem = null;
        int keepsakeAdded = 0;
        if (profile.keepExtra(day * 131L + material.hashCode())) {
            Item extra = rollLeisureLoot(region);
            // The keepsake is skipped when it rolls the same item as the main loot, so it is
            // always a different item.
            if (extra != null && extra != material) {
                int extraLeft = addStack(villager.getInventory(), new ItemStack(extra, 1));
                keepsakeAdded = 1 - extraLeft;
                if (keepsakeAdded > 0) {
                    keepsakeItem = extra;
                }
            }
        }
        rvGlobal("LEISURE_LOOT", "villager=" + villager.getUUID()
                + " region=" + region
                + " item=" + material
                + " amount=" + added
                + " keepsake=" + (keepsakeItem == null ? "-" : keepsakeItem)
                + " keepsakeAmount=" + keepsakeAdded
                + " chance=" + chance
                + " profileReserve=" + profile.reserve()
                + " profileFocus=" + profile.professionFocus()
                + " profileKeepsake=" + profile.keepsake()
                + " profileSpending=" + profile.spending()
                + " targetSlots=" + profile.targetOccupiedSlots()
                + " professionItemAcquired=" + professionItemAcquiredToday(villager, day));
    }

    private double leisureLootChance(Villager villager, long day) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return 1.0;
        }
        // A working villager who already gained a profession item today rolls at 35%. Otherwise
        // the chance is 100%, as it always is for NONE and NITWIT.
        return professionItemAcquiredToday(villager, day) ? 0.35 : 1.0;
    }

    private boolean professionItemAcquiredToday(Villager villager, long day) {
        if (villager == null) {
            return false;
        }
        // No game time floor-divides to Long.MIN_VALUE, so a villager with no record never counts
        // as having acquired an item today.
        return professionItemAcquiredDays.getOrDefault(villager.getUUID(), Long.MIN_VALUE) == day;
    }

    private void markProfessionItemAcquired(Villager villager, String source) {
        if (villager == null) {
            return;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return;
        }
        long day = Math.floorDiv(villager.level().getGameTime(), 24000L);
        Long previous = professionItemAcquiredDays.put(villager.getUUID(), day);
        // Only the first mark on a new day sets economyDirty and logs. Repeat marks on the same
        // day change nothing.
        if (previous == null || previous != day) {
            economyDirty = true;
            rvGlobal("PROFESSION_ITEM_DAY", "villager=" + villager.getUUID()
                    + " day=" + day
                    + " source=" + source);
        }
    }

    private Item rollLeisureLoot(LeisureRegion region) {
        // Overall pool odds are 60% staple, 24% regional and 16% common. Regional is used when the
        // second roll is below 0.60 on the remaining 40%. An empty regional list goes straight to
        // common.
        if (random.nextDouble() < 0.60) {
            Item staple = rollWeightedLeisure(STAPLE_LEISURE_LOOT);
            if (staple != null) {
                return staple;
            }
        }
        List<WeightedItem> regional = regionalLeisureLoot(region);
        List<WeightedItem> selected = regional.isEmpty() || random.nextDouble() >= 0.60
                ? COMMON_LEISURE_LOOT
                : regional;
        Item rolled = rollWeightedLeisure(selected);
        // A regional pool that yields nothing, because all its weights are non-positive, falls
        // back to the common pool.
        if (rolled == null && selected != COMMON_LEISURE_LOOT) {
            rolled = rollWeightedLeisure(COMMON_LEISURE_LOOT);
        }
        return rolled;
    }

    private Item rollWeightedLeisure(List<WeightedItem> pool) {
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        int total = 0;
        for (WeightedItem rule : pool) {
            total += Math.max(0, rule.weight);
        }
        if (total <= 0) {
            return null;
        }
        // pick is in [0, total). With staple weights 16,14,13,1 (total 44), picks 0-15 give bread,
        // 16-29 wheat, 30-42 apple and 43 the gold nugget. Non-positive weights are counted as
        // zero and can never be picked.
        int pick = random.nextInt(total);
        for (WeightedItem rule : pool) {
            pick -= Math.max(0, rule.weight);
            if (pick < 0) {
                return rule.item;
            }
        }
        // The loop already returns for every pick below total; this line is only a final return.
        return pool.get(pool.size() - 1).item;
    }

    private List<WeightedItem> regionalLeisureLoot(LeisureRegion region) {
        return switch (region) {
            case PLAINS -> PLAINS_LEISURE_LOOT;
            case FOREST -> FOREST_LEISURE_LOOT;
            case BIRCH_FOREST -> BIRCH_LEISURE_LOOT;
            case DARK_FOREST -> DARK_FOREST_LEISURE_LOOT;
            case TAIGA -> TAIGA_LEISURE_LOOT;
            case SNOWY -> SNOWY_LEISURE_LOOT;
            case SAVANNA -> SAVANNA_LEISURE_LOOT;
            case JUNGLE -> JUNGLE_LEISURE_LOOT;
            case SWAMP -> SWAMP_LEISURE_LOOT;
            case MANGROVE -> MANGROVE_LEISURE_LOOT;
            case CHERRY -> CHERRY_LEISURE_LOOT;
            case PALE_GARDEN -> PALE_GARDEN_LEISURE_LOOT;
            case DESERT -> DESERT_LEISURE_LOOT;
            case BADLANDS -> BADLANDS_LEISURE_LOOT;
            case COAST -> COAST_LEISURE_LOOT;
            case MOUNTAIN -> MOUNTAIN_LEISURE_LOOT;
            case GENERIC -> GENERIC_REGION_LEISURE_LOOT;
        };
    }

    private LeisureRegion resolveLeisureRegion(Villager villager, PaperAssignment assignment) {
        if (villager == null || !(villager.level() instanceof ServerLevel level)) {
            return LeisureRegion.GENERIC;
        }
        List<BlockPos> samples = new ArrayList<>();
        samples.add(villager.blockPosition());
        if (assignment != null && assignment.job() != null) {
            samples.add(assignment.job());
        }
        // With an assignment, home comes only from it, even when it is null. The HOME memory is
        // read only when there is no assignment.
        BlockPos home = assignment != null
                ? assignment.home()
                : memoryPos(villager, MemoryModuleType.HOME, level.dimension());
        if (home != null) {
            samples.add(home);
        }
        String villageId = assignment != null && assignment.villageId() != null
                ? assignment.villageId() : villagerVillageIds.get(villager.getUUID());
        BlockPos center = nativeVillageSectionCenter(villageId);
        // The village centre plus four points 12 blocks out along x and z give the village up to
        // five votes, against at most three for the villager, job site and home.
        if (center != null) {
            samples.add(center);
            samples.add(center.offset(12, 0, 0));
            samples.add(center.offset(-12, 0, 0));
            samples.add(center.offset(0, 0, 12));
            samples.add(center.offset(0, 0, -12));
        }
        Map<LeisureRegion, Integer> counts = new HashMap<>();
        LeisureRegion fallback = LeisureRegion.GENERIC;
        for (BlockPos sample : samples) {
            LeisureRegion region = leisureRegionAt(level, sample);
            if (fallback == LeisureRegion.GENERIC) {
                fallback = region;
            }
            counts.merge(region, 1, Integer::sum);
        }
        LeisureRegion best = fallback;
        int bestCount = -1;
        // Counts are never empty, because the villager's own position is always sampled. With the
        // strict ">", ties go to whichever region the HashMap yields first, not to the earlier
        // sample.
        for (Map.Entry<LeisureRegion, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    private LeisureRegion leisureRegionAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return LeisureRegion.GENERIC;
        }
        // Only the path is compared, lowercased, so any namespace with matching words maps the
        // same way. A biome with no registry key gives "" and falls through to GENERIC.
        String key = level.getBiome(pos).unwrapKey()
                .map(resourceKey -> resourceKey.identifier().getPath().toLowerCase(Locale.ROOT))
                .orElse("");
        // Order matters because biome paths contain several keywords. mangrove_swamp must hit
        // MANGROVE before "swamp". dark_forest and birch_forest must hit before plain "forest".
        // snowy_taiga stays TAIGA. snowy_plains and frozen_river become SNOWY before the coast and
        // plains checks. windswept_forest becomes MOUNTAIN.
        if (key.contains("mangrove")) return LeisureRegion.MANGROVE;
        if (key.contains("pale_garden")) return LeisureRegion.PALE_GARDEN;
        if (key.contains("cherry")) return LeisureRegion.CHERRY;
        if (key.contains("dark_forest")) return LeisureRegion.DARK_FOREST;
        if (key.contains("birch")) return LeisureRegion.BIRCH_FOREST;
        if (key.contains("jungle") || key.contains("bamboo")) return LeisureRegion.JUNGLE;
        if (key.contains("savanna")) return LeisureRegion.SAVANNA;
        if (key.contains("badlands")) return LeisureRegion.BADLANDS;
        if (key.contains("desert")) return LeisureRegion.DESERT;
        if (key.contains("swamp")) return LeisureRegion.SWAMP;
        if (key.contains("taiga") || key.contains("old_growth_pine") || key.contains("old_growth_spruce")) return LeisureRegion.TAIGA;
        // "grove" is an exact match, unlike the substring checks. cherry_grove has already
        // returned CHERRY above.
        if (key.contains("snow") || key.contains("ice_spikes") || key.contains("frozen") || key.equals("grove")) return LeisureRegion.SNOWY;
        if (key.contains("beach") || key.contains("shore") || key.contains("ocean") || key.contains("river")) return LeisureRegion.COAST;
        if (key.contains("peak") || key.contains("windswept") || key.contains("meadow") || key.contains("mountain")) return LeisureRegion.MOUNTAIN;
        if (key.contains("forest")) return LeisureRegion.FOREST;
        if (key.contains("plains") || key.contains("sunflower")) return LeisureRegion.PLAINS;
        return LeisureRegion.GENERIC;
    }

    // Parses the "|section=x,y,z" suffix of a village id into the center block of that chunk section.
    private BlockPos nativeVillageSectionCenter(String villageId) {
        if (villageId == null) {
            return null;
        }
        int marker = villageId.lastIndexOf("|section=");
        if (marker < 0) {
            return null;
        }
        // 9 is the length of "|section=". lastIndexOf means the last marker in the id wins. Fewer
        // or more than three numbers, or a non-integer, yields null.
        String[] parts = villageId.substring(marker + 9).split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            int sx = Integer.parseInt(parts[0]);
            int sy = Integer.parseInt(parts[1]);
            int sz = Integer.parseInt(parts[2]);
            // Section coordinates scale by 16, and +8 moves to the middle of the 16-block cube.
            // For example, section (2,4,-3) gives block (40,72,-40), because -3<<4 is -48.
            return new BlockPos((sx << 4) + 8, (sy << 4) + 8, (sz << 4) + 8);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static final List<WeightedItem> STAPLE_LEISURE_LOOT = List.of(
            w(Items.BREAD, 16),
            w(Items.WHEAT, 14),
            w(Items.APPLE, 13),
            w(Items.GOLD_NUGGET, 1));

    private static final List<WeightedItem> COMMON_LEISURE_LOOT = List.of(
            w(Items.BREAD, 12),
            w(Items.PAPER, 5),
            w(Items.BOOK, 2),
            w(Items.STICK, 7),
            w(Items.FEATHER, 3),
            w(Items.FLINT, 3),
            w(Items.LEATHER, 2),
            w((Item) Items.WOOL.white(), 3));

    private static final List<WeightedItem> PLAINS_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 9),
            w(Items.WHEAT, 10),
            w(Items.POTATO, 8),
            w(Items.APPLE, 6),
            w(Items.PUMPKIN_SEEDS, 4));

    private static final List<WeightedItem> FOREST_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 9),
            w(Items.BIRCH_SAPLING, 6),
            w(Items.APPLE, 7),
            w(Items.BROWN_MUSHROOM, 4),
            w(Items.RED_MUSHROOM, 3),
            w(Items.STICK, 5));

    private static final List<WeightedItem> BIRCH_LEISURE_LOOT = List.of(
            w(Items.BIRCH_SAPLING, 12),
            w(Items.APPLE, 4),
            w(Items.STICK, 6));

    private static final List<WeightedItem> DARK_FOREST_LEISURE_LOOT = List.of(
            w(Items.DARK_OAK_SAPLING, 12),
            w(Items.APPLE, 6),
            w(Items.BROWN_MUSHROOM, 6),
            w(Items.RED_MUSHROOM, 5));

    private static final List<WeightedItem> TAIGA_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 12),
            w(Items.SWEET_BERRIES, 9),
            w(Items.SPRUCE_LOG, 5),
            w(Items.STICK, 6));

    private static final List<WeightedItem> SNOWY_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 10),
            w(Items.SNOWBALL, 8),
            w(Items.STICK, 6),
            w(Items.FEATHER, 2));

    private static final List<WeightedItem> SAVANNA_LEISURE_LOOT = List.of(
            w(Items.ACACIA_SAPLING, 12),
            w(Items.WHEAT, 7),
            w(Items.STICK, 8),
            w(Items.DEAD_BUSH, 3));

    private static final List<WeightedItem> JUNGLE_LEISURE_LOOT = List.of(
            w(Items.JUNGLE_SAPLING, 12),
            w(Items.BAMBOO, 9),
            w(Items.COCOA_BEANS, 7),
            w(Items.MELON_SEEDS, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> SWAMP_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 7),
            w(Items.CLAY_BALL, 10),
            w(Items.BROWN_MUSHROOM, 5),
            w(Items.RED_MUSHROOM, 4),
            w(Items.LILY_PAD, 4));

    private static final List<WeightedItem> MANGROVE_LEISURE_LOOT = List.of(
            w(Items.MANGROVE_PROPAGULE, 13),
            w(Items.CLAY_BALL, 10),
            w(Items.MUD, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> CHERRY_LEISURE_LOOT = List.of(
            w(Items.CHERRY_SAPLING, 13),
            w(Items.PINK_PETALS, 9),
            w(Items.STICK, 5));

    private static final List<WeightedItem> PALE_GARDEN_LEISURE_LOOT = List.of(
            w(Items.PALE_OAK_SAPLING, 13),
            w(Items.BROWN_MUSHROOM, 5),
            w(Items.STICK, 6));

    private static final List<WeightedItem> DESERT_LEISURE_LOOT = List.of(
            w(Items.CACTUS, 13),
            w(Items.DEAD_BUSH, 10),
            w(Items.SAND, 5),
            w((Item) Items.DYE.green(), 2));

    private static final List<WeightedItem> BADLANDS_LEISURE_LOOT = List.of(
            w(Items.DEAD_BUSH, 12),
            w(Items.RED_SAND, 8),
            w(Items.TERRACOTTA, 5),
            w(Items.STICK, 4));

    private static final List<WeightedItem> COAST_LEISURE_LOOT = List.of(
            w(Items.KELP, 8),
            w(Items.CLAY_BALL, 6),
            w(Items.FLINT, 6),
            w(Items.FEATHER, 4),
            w(Items.STICK, 6));

    private static final List<WeightedItem> MOUNTAIN_LEISURE_LOOT = List.of(
            w(Items.SPRUCE_SAPLING, 6),
            w(Items.FLINT, 9),
            w(Items.COBBLESTONE, 5),
            w(Items.STICK, 5));

    private static final List<WeightedItem> GENERIC_REGION_LEISURE_LOOT = List.of(
            w(Items.OAK_SAPLING, 7),
            w(Items.WHEAT, 6),
            w(Items.POTATO, 5),
            w(Items.APPLE, 5),
            w(Items.STICK, 5));

}
