package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PaperBehaviorPort {
    private final Set<String> villagesObservedOffscreen = new HashSet<>();
    private final Random random = new Random();
    private boolean economyDirty;

    private BlockPos placeGuaranteedFallbackFarm(ServerLevel level, List<Villager> residents, String villageId) {
        // Sums are longs so adding many coordinates cannot overflow. The averages below are
        // integer divisions and truncate toward zero.
        long sumX = 0L;
        long sumY = 0L;
        long sumZ = 0L;
        int count = 0;
        for (Villager resident : residents) {
            if (resident != null && resident.isAlive()) {
                BlockPos pos = resident.blockPosition();
                sumX += pos.getX();
                sumY += pos.getY();
                sumZ += pos.getZ();
                count++;
            }
        }
        // With no living resident there is no anchor, and this also avoids dividing by zero.
        if (count == 0) return null;

        // Candidates lie on square rings around the residents' average position.
        BlockPos anchor = new BlockPos((int) (sumX / count), (int) (sumY / count), (int) (sumZ / count));
        List<BlockPos> candidates = new ArrayList<>();
        // Rings run from radius 6 to 24 in steps of 3, seven rings in all. At radius 6, d takes
        // -6, -3, 0, 3 and 6, giving 10 top and bottom points plus 6 side points, so 16
        // candidates.
        for (int radius = 6; radius <= 24; radius += 3) {
            for (int d = -radius; d <= radius; d += 3) {
                candidates.add(anchor.offset(d, 0, -radius));
                candidates.add(anchor.offset(d, 0, radius));
                // Corners are already added by the top and bottom rows, so the side rows skip them
                // to avoid duplicate probes.
                if (d != -radius && d != radius) {
                    candidates.add(anchor.offset(-radius, 0, d));
                    candidates.add(anchor.offset(radius, 0, d));
                }
            }
        }
        // Start at a village-specific offset so villages don't all pick the same side.
        int rotate = candidates.isEmpty() ? 0
                : Math.floorMod(villageId == null ? 0 : villageId.hashCode(), candidates.size());
        for (int index = 0; index < candidates.size(); index++) {
            // The modulo wraps the rotated start so every candidate is tried exactly once.
            BlockPos probe = candidates.get((index + rotate) % candidates.size());
            BlockPos centerGround = findFarmSurface(level, probe.getX(), probe.getZ(), anchor.getY());
            // A site must sit in a village section, be more than 4 blocks from every resident's
            // home and job site (squared distance above 16), and have a flat, clear 5x5 footprint.
            if (centerGround != null && level.isVillage(SectionPos.of(centerGround.above()))
                    && !nearResidentHomeOrJob(level, residents, centerGround, 4.0)
                    && isFlatFarmFootprint(level, centerGround)) {
                buildFallbackFarm(level, centerGround, villageId);
                return centerGround.immutable();
            }
        }
        return null;
    }

    private BlockPos findFarmSurface(ServerLevel level, int x, int z, int aroundY) {
        // Scans 11 heights, from 4 above to 6 below the anchor, and returns the highest ground
        // with two clear blocks above it.
        for (int y = aroundY + 4; y >= aroundY - 6; y--) {
            BlockPos ground = new BlockPos(x, y, z);
            // hasChunkAt keeps the probe from touching unloaded chunks, which count as unusable.
            if (level.hasChunkAt(ground) && isFarmGround(level.getBlockState(ground))
                    && isFarmClearance(level, ground.above()) && isFarmClearance(level, ground.above().above())) {
                return ground;
            }
        }
        return null;
    }

    private boolean isFlatFarmFootprint(ServerLevel level, BlockPos centerGround) {
        int y = centerGround.getY();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos ground = new BlockPos(centerGround.getX() + dx, y, centerGround.getZ() + dz);
                if (!level.hasChunkAt(ground) || !isFarmGround(level.getBlockState(ground))) return false;
                // A block entity on the ground or just above it rejects the site, so building
                // never replaces one.
                if (level.getBlockEntity(ground) != null || level.getBlockEntity(ground.above()) != null) return false;
                if (!isFarmClearance(level, ground.above()) || !isFarmClearance(level, ground.above().above())) return false;
            }
        }
        return true;
    }

    private boolean nearResidentHomeOrJob(ServerLevel level, List<Villager> residents, BlockPos center, double radius) {
        double radiusSqr = radius * radius;
        for (Villager resident : residents) {
            BlockPos home = memoryPos(resident, MemoryModuleType.HOME, level.dimension());
            if (home != null && home.distSqr(center) <= radiusSqr) return true;
            BlockPos job = memoryPos(resident, MemoryModuleType.JOB_SITE, level.dimension());
            if (job != null && job.distSqr(center) <= radiusSqr) return true;
        }
        return false;
    }

    private boolean isFarmGround(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.MUD)
                || state.is(Blocks.ROOTED_DIRT);
    }

    private boolean isFarmClearance(ServerLevel level, BlockPos pos) {
        // Unloaded positions and block entities never count as clear.
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) == null) {
            BlockState state = level.getBlockState(pos);
            return state.isAir() || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN)
                    || state.is(Blocks.LARGE_FERN) || state.is(Blocks.SNOW) || state.is(Blocks.DEAD_BUSH);
        }
        return false;
    }

    // 5x5 farm: water in the center, farmland with a seeded mix of crops around it.
    private void buildFallbackFarm(ServerLevel level, BlockPos centerGround, String villageId) {
        int seed = villageId == null ? 0 : villageId.hashCode();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos ground = centerGround.offset(dx, 0, dz);
                // The two blocks above are cleared before the ground is replaced, and each crop is
                // placed only after its farmland, so the crop has farmland under it when its
                // update runs.
                level.setBlockAndUpdate(ground.above().above(), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(ground.above(), Blocks.AIR.defaultBlockState());
                if (dx == 0 && dz == 0) {
                    // The center water hydrates all 24 farmland blocks, since none is more than 2
                    // blocks away.
                    level.setBlockAndUpdate(ground, Blocks.WATER.defaultBlockState());
                } else {
                    level.setBlockAndUpdate(ground, Blocks.FARMLAND.defaultBlockState());
                    Block crop;
                    // floorMod keeps the index in 0..3 even for negative seeds or offsets. With
                    // seed 0, dx=1 gives 31 mod 4 = 3 (beetroots) and dx=-1 gives 1 (carrots).
                    switch (Math.floorMod(seed + dx * 31 + dz * 17, 4)) {
                        case 0:
                            crop = Blocks.WHEAT;
                            break;
                        case 1:
                            crop = Blocks.CARROTS;
                            break;
                        case 2:
                            crop = Blocks.POTATOES;
                            break;
                        default:
                            crop = Blocks.BEETROOTS;
                            break;
                    }
                    level.setBlockAndUpdate(ground.above(), crop.defaultBlockState());
                }
            }
        }
    }

    private void updateVillageResidents(VillageEconomy village, List<Villager> residents) {
        // residentIds only gains ids here, so it can hold residents who have since left, while
        // population is the current list size.
        village.population = residents.size();
        for (Villager resident : residents) {
            village.residentIds.add(resident.getUUID());
        }
        // Counts are rebuilt from scratch on each call. Professions with no key, and NONE and
        // NITWIT, are not counted.
        village.professionCounts.clear();
        for (Villager resident : residents) {
            Holder<VillagerProfession> profession = resident.getVillagerData().profession();
            profession.unwrapKey().ifPresent(key -> {
                if (key.equals(VillagerProfession.NONE) || key.equals(VillagerProfession.NITWIT)) return;
                village.professionCounts.merge(key, 1, Integer::sum);
            });
        }
        economyDirty = true;
    }

    private void processVillageEconomy(VillageEconomy village, ServerLevel level, List<Villager> residents, long nowMs) {
        // With no residents, not even the timestamps are updated.
        if (residents.isEmpty()) return;

        long gameTime = level.getGameTime();
        village.ageTicks = Math.max(0L, gameTime - village.createdGameTime);
        village.lastProcessedGameTime = gameTime;

        // lastPlayerActiveGameTime is left unchanged here, so the away time keeps growing until a
        // player comes near.
        if (!playerNearVillage(level, residents)) {
            economyDirty = true;
            return;
        }

        // On the first visit, away is 0 and no catch-up runs.
        if (village.lastPlayerActiveGameTime <= 0L) {
            village.lastPlayerActiveGameTime = gameTime;
        }

        long away = Math.max(0L, gameTime - village.lastPlayerActiveGameTime);
        // Catch-up runs only while the id is in the offscreen set. The id is removed at the end,
        // so each return is caught up once.
        boolean returningFromOfflineSweep = villagesObservedOffscreen.contains(village.id);
        if (returningFromOfflineSweep) {
            OffscreenLifecycleResult lifecycle = simulateOffscreenVillageLifecycle(village, level, residents, village.lastPlayerActiveGameTime, gameTime);
            if (lifecycle.hasActivity()) {
                rvEconomy("OFFSCREEN_LIFECYCLE", village, "awayTicks=" + away + " leisureRolls=" + lifecycle.leisureRolls + " leisureGenerated=" + lifecycle.leisureGenerated + " workStored=" + lifecycle.workStored + " bedtimeStored=" + lifecycle.bedtimeStored);
            }
        }

        boolean fullRecovery = false;
        long fullRecoveryAfter = recoveryTicks();
        // Full recovery needs a gap of at least recoveryTicks(). Gaps from 6000 ticks up to that
        // get partial catch-up, and shorter gaps get none.
        if (returningFromOfflineSweep && away >= fullRecoveryAfter) {
            int restored = performFullRecovery(village, level, residents);
            village.lastFullRecoveryGameTime = gameTime;
            village.fullRecoveryCount++;
            fullRecovery = true;
            rvEconomy("FULL_RECOVERY", village, "awayTicks=" + away + " restored=" + restored);
        } else if (returningFromOfflineSweep && away >= 6_000L) {
            // Shorter offscreen gaps only get chance-based supply plus offline work.
            int generated = rollOffscreenChanceSupply(village, level, residents, away);
            int offlineWork = simulateOfflineVillageWork(village, level, residents, away);
            rvEconomy("OFFSCREEN", village, "awayTicks=" + away + " supplied=" + generated + " workOps=" + offlineWork);
        }

        // One day is 24000 ticks, so game time 50000 falls on day 2.
        long day = Math.floorDiv(gameTime, 24_000L);
        // Full recovery uses up today's active roll.
        if (fullRecovery) {
            village.lastActiveSupplyDay = day;
        }

        // At most one active supply roll per in-game day.
        if (!fullRecovery && village.lastActiveSupplyDay < day) {
            int generated = rollActiveDailySupply(village, level, residents);
            village.lastActiveSupplyDay = day;
            rvEconomy("ACTIVE_DAILY_SUPPLY", village, "day=" + day + " generated=" + generated);
        }

        // Resetting here means the next absence is measured from this tick.
        village.lastPlayerActiveGameTime = gameTime;
        villagesObservedOffscreen.remove(village.id);
        economyDirty = true;
    }

    private boolean playerNearVillage(ServerLevel level, List<Villager> residents) {
        if (level.players().isEmpty()) return false;
        // The distance is in chunks and never below 2. It is compared as a Chebyshev (square)
        // distance between chunk coordinates.
        int viewDistance = Math.max(2, level.getServer().getPlayerList().getSimulationDistance());
        for (Villager resident : residents) {
            // The shift by 4 converts blocks to chunks and floors negatives, so x=-1 is chunk -1.
            int rx = resident.blockPosition().getX() >> 4;
            int rz = resident.blockPosition().getZ() >> 4;
            for (ServerPlayer player : level.players()) {
                int px = player.blockPosition().getX() >> 4;
                int pz = player.blockPosition().getZ() >> 4;
                int distance = Math.max(Math.abs(px - rx), Math.abs(pz - rz));
                if (distance <= viewDistance) return true;
            }
        }
        return false;
    }

    private int rollActiveDailySupply(VillageEconomy village, ServerLevel level, List<Villager> residents) {
        int generated = 0;
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            // Active rolls skip materials made by visible world production and check the source
            // environment. The offscreen rolls below do neither.
            if (usesVisibleWorldProduction(rule.material)) continue;
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;
            // Each worker gets one independent roll.
            for (int i = 0; i < workers; i++) {
                if (random.nextDouble() >= supplyChance(rule.material, rule.tier)) continue;
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                if (!sourceEnvironmentAvailable(material, recipient)) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                // A negative current count is treated as zero. Room is how far the village is
                // below its target, never negative.
                int room = Math.max(0, target - Math.max(0, current));
                if (room <= 0) continue;

                int produced = randomSupplyAmount(material, rule.tier, recipient);
                VillagerLifestyleProfile supplyProfile = VillagerLifestyleProfile.from(recipient.getUUID());
                produced += supplyProfile.professionWorkYieldBonus(level.getGameTime() ^ material.hashCode() ^ i);
                // The yield bonus can push the amount past room, so it is capped here.
                int amount = Math.min(room, produced);
                int accepted = addSupplyToRecipient(recipient, rule, material, amount, false);
                generated += accepted;
                if (material == Items.RAW_IRON && accepted > 0) {
                    System.out.println("[MNV-RV] RAW_IRON_SUPPLY mode=active villager=" + recipient.getUUID()
                            + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                if (isCoalOrMeatSupply(material) && accepted > 0) {
                    System.out.println("[MNV-RV] COAL_MEAT_SUPPLY mode=active villager=" + recipient.getUUID()
                            + " material=" + material + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                tracePatch6Supply("active", recipient, material, produced, accepted, room);
            }
        }
        return generated;
    }

    private int rollOffscreenChanceSupply(VillageEconomy village, ServerLevel level, List<Villager> residents, long awayTicks) {
        // At most two whole days are rolled, however long the absence was.
        double dayUnits = Math.max(0.0D, awayTicks / 24_000.0D);
        int whole = Math.min(2, (int) Math.floor(dayUnits));
        double extra = Math.max(0.0D, Math.min(1.0D, dayUnits - whole));

        int generated = 0;
        for (int i = 0; i < whole; i++) {
            generated += rollOffscreenDailySupply(village, level, residents, 1.0D);
        }
        if (extra > 0.0D) {
            // Scale the daily chance by the fractional part instead of adding a
            // full roll.
            generated += rollOffscreenDailySupply(village, level, residents, extra);
        }
        return generated;
    }

    private int rollOffscreenDailySupply(VillageEconomy village, ServerLevel level, List<Villager> residents, double chanceScale) {
        int generated = 0;
        // The scale is clamped to 0..1 and multiplies the per-worker chance, so a 0.25 day gives a
        // quarter of the chance.
        double scale = Math.max(0.0D, Math.min(1.0D, chanceScale));
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;
            for (int i = 0; i < workers; i++) {
                if (random.nextDouble() >= supplyChance(rule.material, rule.tier) * scale) continue;
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                int room = Math.max(0, target - Math.max(0, current));
                if (room <= 0) continue;

                int produced = randomSupplyAmount(material, rule.tier, recipient);
                VillagerLifestyleProfile supplyProfile = VillagerLifestyleProfile.from(recipient.getUUID());
                produced += supplyProfile.professionWorkYieldBonus(level.getGameTime() ^ material.hashCode() ^ i);
                int amount = Math.min(room, produced);
                int accepted = addSupplyToRecipient(recipient, rule, material, amount, true);
                generated += accepted;
                if (material == Items.RAW_IRON && accepted > 0) {
                    System.out.println("[MNV-RV] RAW_IRON_SUPPLY mode=offscreen villager=" + recipient.getUUID()
                            + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                if (isCoalOrMeatSupply(material) && accepted > 0) {
                    System.out.println("[MNV-RV] COAL_MEAT_SUPPLY mode=offscreen villager=" + recipient.getUUID()
                            + " material=" + material + " rolled=" + produced + " accepted=" + accepted + " room=" + room);
                }
                tracePatch6Supply("offscreen", recipient, material, produced, accepted, room);
            }
        }
        return generated;
    }

    private int performFullRecovery(VillageEconomy village, ServerLevel level, List<Villager> residents) {
        int restored = 0;
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            int workers = workerCountForRule(village, rule);
            if (workers <= 0) continue;

            // Guaranteed sources are refilled up to their target in batches;
            // everything else gets chance-based rolls.
            if (guaranteedFullRecoverySource(rule.source) && !usesChanceBasedFullRecovery(rule)) {
                Villager recipient = selectSupplyRecipient(rule.material, residents, effectiveProfessionsForRule(rule));
                if (recipient == null) continue;
                Item material = resolveSupplyMaterial(rule, recipient);
                if (material == null) continue;
                int target = targetAmount(village, material, rule.baseTarget);
                int current = countVillageMaterialLoaded(village, level, material);
                int missing = Math.max(0, target - Math.max(0, current));
                while (missing > 0) {
                    int batch = Math.min(missing, Math.max(1, rule.baseTarget / 2));
                    int accepted = addSupplyToRecipient(recipient, rule, material, batch, true);
                    // Stops once the recipient accepts nothing, so a full recipient cannot spin
                    // this loop.
                    if (accepted <= 0) break;
                    restored += accepted;
                    missing -= accepted;
                }
            } else {
                // Other rules get three chance-based rolls per worker.
                restored += rollFullRecoveryChanceSupply(village, level, residents, rule, workers, 3);
            }
        }
        // Offline work always simulates recoveryTicks(), whatever the real absence was.
        simulateOfflineVillageWork(village, level, residents, recoveryTicks());
        return restored;
    }

    private static final class OffscreenLifecycleResult {
        int leisureRolls;
        int leisureGenerated;
        int workStored;
        int bedtimeStored;

        boolean hasActivity() {
            return leisureRolls > 0 || leisureGenerated > 0 || workStored > 0 || bedtimeStored > 0;
        }
    }

    /**
     * Static fields initialize in textual order, so both source lists must already be assigned
     * before this field, or concatStockRules receives them unset.
     */
    private static final List<BasicStockRule> ACTIVE_STOCK_RULES = concatStockRules(PaperBehaviorPort.BASIC_STOCK_RULES,
            PaperBehaviorPort.NATURAL_EXTENSION_STOCK_RULES);

    private static final class BasicStockRule {
        final Item material;
        final int baseTarget;
        final SupplyTier tier;
        final SupplySource source;
        final StoragePolicy storagePolicy;
        final Set<ResourceKey<VillagerProfession>> professions;

        BasicStockRule(
                Item material,
                int baseTarget,
                SupplyTier tier,
                SupplySource source,
                StoragePolicy storagePolicy,
                Set<ResourceKey<VillagerProfession>> professions) {
            this.material = material;
            this.baseTarget = baseTarget;
            this.tier = tier;
            this.source = source;
            this.storagePolicy = storagePolicy;
            this.professions = professions;
        }
    }

    private static final class VillageEconomy {
        /**
         * Per-village runtime memory.
         */
        final String id;
        final ResourceKey<Level> dimension;
        String componentKey = "";
        /**
         * The set keeps insertion order and ignores duplicate ids.
         */
        final Set<UUID> residentIds = new LinkedHashSet<>();
        long createdGameTime;
        long lastProcessedGameTime;
        long lastPlayerActiveGameTime;
        int fullRecoveryCount;
        long lastFullRecoveryGameTime;
        /**
         * Starting at -1 lets day 0 still earn its first active roll.
         */
        long lastActiveSupplyDay = -1L;
        long ageTicks;
        int population;
        final Map<ResourceKey<VillagerProfession>, Integer> professionCounts = new LinkedHashMap<>();

        VillageEconomy(String id, ResourceKey<Level> dimension) {
            this.id = id;
            this.dimension = dimension;
        }
    }

}
