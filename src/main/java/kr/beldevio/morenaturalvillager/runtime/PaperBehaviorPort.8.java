package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PaperBehaviorPort {
    private static final Set<Item> ARMORER_INPUTS = Set.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);

    /**
     * This set holds the keys (dimension plus job position) whose table has been provisioned once.
     * A key is never removed, so a missing table is not replaced.
     */
    private final Set<String> craftingSupportProvisioned = new LinkedHashSet<>();
    /**
     * This set holds the keys whose missing table has already been logged. It is cleared when a
     * table is seen or placed there again.
     */
    private final Set<String> craftingSupportMissingLogged = new HashSet<>();

    /**
     * These two sets follow the same rules as the crafting sets, but for the smith's auxiliary
     * furnace.
     */
    private final Set<String> furnaceSupportProvisioned = new LinkedHashSet<>();
    private final Set<String> furnaceSupportMissingLogged = new HashSet<>();

    private boolean economyDirty;

    /**
     * Returns null for any input not listed, including raw iron and ores.
     */
    private static Item cookedResult(Item input) {
        if (input == Items.BEEF) {
            return Items.COOKED_BEEF;
        }
        if (input == Items.PORKCHOP) {
            return Items.COOKED_PORKCHOP;
        }
        if (input == Items.CHICKEN) {
            return Items.COOKED_CHICKEN;
        }
        if (input == Items.MUTTON) {
            return Items.COOKED_MUTTON;
        }
        if (input == Items.RABBIT) {
            return Items.COOKED_RABBIT;
        }
        if (input == Items.COD) {
            return Items.COOKED_COD;
        }
        if (input == Items.SALMON) {
            return Items.COOKED_SALMON;
        }
        if (input == Items.POTATO) {
            return Items.BAKED_POTATO;
        }
        return null;
    }

    private AbstractFurnaceBlockEntity furnaceAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        return entity instanceof AbstractFurnaceBlockEntity furnace ? furnace : null;
    }

    private BlockPos furnaceWorkLocation(Villager villager, PaperAssignment assignment, PaperRuntimeState state) {
        if (isAuxiliaryFurnaceSmith(villager.getVillagerData().profession())) {
            ServerLevel level = (ServerLevel) villager.level();
            // A cached target is reused while it is still a furnace or blast furnace; its contents
            // and reachability are not rechecked here, only during a rescan.
            if (state.furnaceTarget != null && isSmithFurnace(level, state.furnaceTarget)) {
                return state.furnaceTarget;
            }
            BlockPos found = findNearestSmithFurnace(level, assignment.job(), 10, villager.position());
            // A null result is cached as well, so the next call scans again rather than reusing a
            // stale position.
            state.furnaceTarget = found;
            return found;
        }
        return assignment.job();
    }

    private BlockPos findNearestSmithFurnace(ServerLevel level, BlockPos anchor, int radius, Vec3 from) {
        if (level == null || anchor == null) {
            return null;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Height is capped at 4. For radius 10 the scan covers 21 x 9 x 21 = 3969 cells.
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            anchor.offset(-radius, -vertical, -radius),
            anchor.offset(radius, vertical, radius)
        )) {
            if (!isSmithFurnace(level, pos)) {
                continue;
            }
            AbstractFurnaceBlockEntity furnace = furnaceAt(level, pos);
            if (furnace == null) {
                continue;
            }
            // Slot 2 is the furnace output and slot 0 the input. Furnaces holding anything other
            // than iron ingots or armorer ore are skipped so the smith never takes over another
            // job's smelting.
            ItemStack result = furnace.getItem(2);
            ItemStack smelting = furnace.getItem(0);
            if ((!result.isEmpty() && result.getItem() != Items.IRON_INGOT)
                || (!smelting.isEmpty() && !ARMORER_INPUTS.contains(smelting.getItem()))) {
                continue;
            }
            if (findStandLocation(level, pos, from) == null) {
                continue;
            }
            // Distance is measured from the job anchor, not from the villager; the villager
            // position is used only to check that the furnace can be reached.
            double distance = pos.distSqr(anchor);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    private boolean isSmithFurnace(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Block block = level.getBlockState(pos).getBlock();
        if (block != Blocks.FURNACE && block != Blocks.BLAST_FURNACE) {
            return false;
        }
        return level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity;
    }

    private boolean needsCraftingTable(Holder<VillagerProfession> profession) {
        return profession != null
            && (profession.is(VillagerProfession.WEAPONSMITH)
                || profession.is(VillagerProfession.TOOLSMITH)
                || profession.is(VillagerProfession.ARMORER)
                || profession.is(VillagerProfession.FLETCHER)
                || profession.is(VillagerProfession.LEATHERWORKER)
                || profession.is(VillagerProfession.LIBRARIAN));
    }

    private BlockPos craftWorkLocation(Villager villager, PaperAssignment assignment) {
        if (villager == null || assignment == null || assignment.job() == null) {
            return null;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (!needsCraftingTable(profession)) {
            return assignment.job();
        }
        // A crafting profession with no table within 5 blocks gets null here; there is no fallback
        // to the job block.
        return findNearbyBlock((ServerLevel) villager.level(), assignment.job(), Blocks.CRAFTING_TABLE, 5);
    }

    private void ensureSupportInfrastructure(Villager villager, ServerLevel level, BlockPos job) {
        if (villager == null || level == null || job == null) {
            return;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (needsCraftingTable(profession)) {
            String supportKey = craftingSupportKey(level, job);
            // A librarian counts only a table directly beside the lectern. A table elsewhere
            // within range does not stop a new one from being placed.
            BlockPos existing = profession.is(VillagerProfession.LIBRARIAN)
                ? findLibrarianSideCraftingTable(level, job)
                : findNearbyBlock(level, job, Blocks.CRAFTING_TABLE, 5);
            if (existing != null) {
                markCraftingSupportProvisioned(supportKey, villager, job, existing, "observed-existing");
            } else if (!craftingSupportProvisioned.contains(supportKey)) {
                BlockPos placed;
                if (profession.is(VillagerProfession.ARMORER)) {
                    placed = placeArmorerCraftingTable(level, job);
                } else if (profession.is(VillagerProfession.LIBRARIAN)) {
                    placed = placeLibrarianCraftingTable(level, job);
                } else {
                    placed = placeSupportBlock(level, job, Blocks.CRAFTING_TABLE);
                }
                if (placed != null) {
                    markCraftingSupportProvisioned(supportKey, villager, job, placed, "auto-placed");
                }
            } else if (craftingSupportMissingLogged.add(supportKey)) {
                rvGlobal(
                    "CRAFT_SUPPORT_NO_RESPAWN",
                    "villager=" + villager.getUUID()
                        + " job=" + job
                        + " reason=provisioned-table-missing"
                );
            }
        }
        if (isAuxiliaryFurnaceSmith(profession)) {
            String supportKey = furnaceSupportKey(level, job);
            // Either furnace type within 10 blocks satisfies the requirement, whatever its
            // contents.
            BlockPos existing = findNearbyEither(level, job, Blocks.FURNACE, Blocks.BLAST_FURNACE, 10);
            if (existing != null) {
                markFurnaceSupportProvisioned(supportKey, villager, job, existing, "observed-existing");
            } else if (!furnaceSupportProvisioned.contains(supportKey)) {
                BlockPos placed = placeSupportBlock(level, job, Blocks.FURNACE);
                if (placed != null) {
                    markFurnaceSupportProvisioned(supportKey, villager, job, placed, "auto-placed");
                }
            } else if (furnaceSupportMissingLogged.add(supportKey)) {
                rvGlobal(
                    "FURNACE_SUPPORT_NO_RESPAWN",
                    "villager=" + villager.getUUID()
                        + " job=" + job
                        + " reason=provisioned-furnace-missing"
                );
            }
        }
    }

    /**
     * The format is the same as the furnace key. Each key goes into its own set, so they never
     * clash.
     */
    private String craftingSupportKey(ServerLevel level, BlockPos job) {
        return level.dimension().identifier() + "|" + job.getX() + "," + job.getY() + "," + job.getZ();
    }

    private String furnaceSupportKey(ServerLevel level, BlockPos job) {
        return level.dimension().identifier() + "|" + job.getX() + "," + job.getY() + "," + job.getZ();
    }

    private void markCraftingSupportProvisioned(
        String supportKey,
        Villager villager,
        BlockPos job,
        BlockPos table,
        String action
    ) {
        // Clearing the logged flag lets a later disappearance be reported again.
        craftingSupportMissingLogged.remove(supportKey);
        // economyDirty is raised only on the first provisioning of a key, not on every later
        // observation.
        if (!craftingSupportProvisioned.add(supportKey)) {
            return;
        }
        economyDirty = true;
        rvGlobal(
            "CRAFT_SUPPORT_ONCE",
            "action=" + action
                + " villager=" + villager.getUUID()
                + " job=" + job
                + " table=" + table
        );
    }

    private void markFurnaceSupportProvisioned(
        String supportKey,
        Villager villager,
        BlockPos job,
        BlockPos furnace,
        String action
    ) {
        furnaceSupportMissingLogged.remove(supportKey);
        if (!furnaceSupportProvisioned.add(supportKey)) {
            return;
        }
        economyDirty = true;
        rvGlobal(
            "FURNACE_SUPPORT_ONCE",
            "action=" + action
                + " villager=" + villager.getUUID()
                + " job=" + job
                + " furnace=" + furnace
        );
    }

    private BlockPos findNearbyBlock(ServerLevel level, BlockPos center, Block block, int radius) {
        if (level == null || center == null || block == null) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -vertical, -radius),
            center.offset(radius, vertical, radius)
        )) {
            if (!level.getBlockState(pos).is(block)) {
                continue;
            }
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private BlockPos findNearbyEither(ServerLevel level, BlockPos center, Block first, Block second, int radius) {
        if (level == null || center == null) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int vertical = Math.min(4, radius);
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-radius, -vertical, -radius),
            center.offset(radius, vertical, radius)
        )) {
            Block block = level.getBlockState(pos).getBlock();
            if (block != first && block != second) {
                continue;
            }
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private BlockPos findLibrarianSideCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockState lectern = level.getBlockState(job);
        if (!lectern.is(Blocks.LECTERN) || !lectern.hasProperty(LecternBlock.FACING)) {
            return null;
        }
        Direction facing = lectern.getValue(LecternBlock.FACING);
        // The clockwise side is tried first, so it wins when both sides hold a table.
        for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise())) {
            BlockPos candidate = job.relative(side);
            if (level.getBlockState(candidate).is(Blocks.CRAFTING_TABLE)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private BlockPos placeLibrarianCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockState lectern = level.getBlockState(job);
        if (!lectern.is(Blocks.LECTERN) || !lectern.hasProperty(LecternBlock.FACING)) {
            return null;
        }
        Direction facing = lectern.getValue(LecternBlock.FACING);
        for (Direction side : List.of(facing.getClockWise(), facing.getCounterClockWise())) {
            BlockPos candidate = job.relative(side);
            if (!level.getBlockState(candidate).isAir()) {
                continue;
            }
            if (!isSafeSupportCell(level, candidate)) {
                continue;
            }
            // The new table must be reachable, and the lectern must keep at least one stand spot
            // other than the table cell.
            if (findStandLocation(level, candidate, center(job)) == null) {
                continue;
            }
            // Without this check the new table could block the last stand spot that gives access
            // to the lectern.
            if (!hasStandLocationExcluding(level, job, candidate)) {
                continue;
            }
            level.setBlockAndUpdate(candidate, Blocks.CRAFTING_TABLE.defaultBlockState());
            rvGlobal(
                "LIBRARIAN_CRAFT_SUPPORT_SIDE",
                "job=" + job
                    + " facing=" + facing
                    + " side=" + side
                    + " table=" + candidate
            );
            return candidate.immutable();
        }
        return null;
    }

    private BlockPos placeArmorerCraftingTable(ServerLevel level, BlockPos job) {
        if (level == null || job == null) {
            return null;
        }
        BlockPos best = null;
        int bestScore = Integer.MIN_VALUE;
        int radius = 4;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The job block's own cell is skipped.
                if (x == 0 && z == 0) {
                    continue;
                }
                int horizontalDistance = Math.max(Math.abs(x), Math.abs(z));
                if (horizontalDistance > radius) {
                    continue;
                }
                // The four cells directly beside the job block are skipped, so the table lands on
                // a diagonal or further out.
                if (Math.abs(x) + Math.abs(z) == 1) {
                    continue;
                }
                BlockPos candidate = job.offset(x, 0, z);
                if (!level.getBlockState(candidate).isAir()) {
                    continue;
                }
                if (!isSafeSupportCell(level, candidate)) {
                    continue;
                }
                if (findStandLocation(level, candidate, center(job)) == null) {
                    continue;
                }
                if (!hasStandLocationExcluding(level, job, candidate)) {
                    continue;
                }
                int solidSides = 0;
                if (!isPaperPassable(level, candidate.east())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.west())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.north())) {
                    solidSides++;
                }
                if (!isPaperPassable(level, candidate.south())) {
                    solidSides++;
                }
                // Prefer cells backed by more solid neighbours, then the closer ones.
                int distanceSq = x * x + z * z;
                // A solid side is worth 100 and the largest distanceSq inside radius 4 is 32, so
                // more solid neighbours always win. Example: (2,1) with two solid sides scores 200
                // - 5 = 195, while (1,1) with one scores 100 - 2 = 98. On a tie the first cell in
                // x-then-z order is kept.
                int score = solidSides * 100 - distanceSq;
                if (best == null || score > bestScore) {
                    best = candidate.immutable();
                    bestScore = score;
                }
            }
        }
        if (best != null) {
            level.setBlockAndUpdate(best, Blocks.CRAFTING_TABLE.defaultBlockState());
            return best;
        }
        // If no diagonal or farther cell qualifies, the generic ring placement is used, which may
        // also use cells directly beside the job.
        return placeSupportBlock(level, job, Blocks.CRAFTING_TABLE);
    }

    private boolean hasStandLocationExcluding(ServerLevel level, BlockPos target, BlockPos excluded) {
        for (BlockPos candidate : adjacentStandPositions(target)) {
            if (candidate.equals(excluded)) {
                continue;
            }
            if (isSafeStand(level, candidate)) {
                return true;
            }
        }
        return false;
    }

    private BlockPos placeSupportBlock(ServerLevel level, BlockPos job, Block material) {
        if (level == null || job == null || material == null) {
            return null;
        }
        int radius = 4;
        List<BlockPos> candidates = new ArrayList<>();
        // Candidates are ordered ring by ring. At each distance r the four axis cells come first,
        // then the four diagonals, for up to 32 candidates.
        for (int r = 1; r <= radius; r++) {
            candidates.add(job.offset(r, 0, 0));
            candidates.add(job.offset(-r, 0, 0));
            candidates.add(job.offset(0, 0, r));
            candidates.add(job.offset(0, 0, -r));
            candidates.add(job.offset(r, 0, r));
            candidates.add(job.offset(r, 0, -r));
            candidates.add(job.offset(-r, 0, r));
            candidates.add(job.offset(-r, 0, -r));
        }
        for (BlockPos candidate : candidates) {
            if (level.getBlockState(candidate).isAir() && isSafeSupportCell(level, candidate)) {
                // The block is placed before the reachability check and reverted if that check
                // fails, so a failed candidate leaves air behind.
                level.setBlockAndUpdate(candidate, supportPlacementState(level, job, candidate, material));
                // Undo the placement when the new block cannot be reached.
                if (findStandLocation(level, candidate, center(job)) == null) {
                    level.setBlockAndUpdate(candidate, Blocks.AIR.defaultBlockState());
                    continue;
                }
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * A furnace copies the horizontal facing of the job block when it has one. Otherwise, for a
     * smithing table job, it faces the most open side. Every other material keeps its default
     * state.
     */
    private BlockState supportPlacementState(ServerLevel level, BlockPos source, BlockPos placement, Block material) {
        BlockState placed = material.defaultBlockState();
        if (level == null || source == null || placement == null) {
            return placed;
        }
        if (material != Blocks.FURNACE && material != Blocks.BLAST_FURNACE) {
            return placed;
        }
        if (!placed.hasProperty(AbstractFurnaceBlock.FACING)) {
            return placed;
        }
        BlockState sourceState = level.getBlockState(source);
        if (sourceState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = sourceState.getValue(HorizontalDirectionalBlock.FACING);
            if (facing != Direction.UP && facing != Direction.DOWN) {
                return placed.setValue(AbstractFurnaceBlock.FACING, facing);
            }
        }
        if (sourceState.is(Blocks.SMITHING_TABLE)) {
            Direction openFront = chooseOpenFurnaceFacing(level, placement, source);
            if (openFront != null) {
                return placed.setValue(AbstractFurnaceBlock.FACING, openFront);
            }
        }
        return placed;
    }

    private Direction chooseOpenFurnaceFacing(ServerLevel level, BlockPos furnacePos, BlockPos source) {
        if (level == null || furnacePos == null) {
            return null;
        }
        Direction best = null;
        int bestScore = Integer.MIN_VALUE;
        // Scoring works as follows. A standable front cell gives 100, a standable cell two ahead
        // adds 40, and each standable side cell adds 12, for a maximum of 164. Ties keep the
        // earlier direction in N, E, S, W order.
        for (Direction direction : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            BlockPos front = furnacePos.relative(direction);
            // This avoids pointing the furnace front straight at the job block.
            if (source != null && front.equals(source)) {
                continue;
            }
            if (!isSafeStand(level, front)) {
                continue;
            }
            int score = 100;
            if (isSafeStand(level, front.relative(direction))) {
                score += 40;
            }
            if (isSafeStand(level, front.relative(direction.getClockWise()))) {
                score += 12;
            }
            if (isSafeStand(level, front.relative(direction.getCounterClockWise()))) {
                score += 12;
            }
            if (best == null || score > bestScore) {
                best = direction;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * A support cell must be empty, have passable headroom, and rest on a non-passable block.
     */
    private boolean isSafeSupportCell(ServerLevel level, BlockPos candidate) {
        return level.getBlockState(candidate).isAir()
            && isPaperPassable(level, candidate.above())
            && !isPaperPassable(level, candidate.below());
    }

    /**
     * Lookup order is fisherman barrel at the job if it has room, then storage within 8 of the
     * job, then storage within 12 of home, then generated home storage, then communal storage, and
     * finally NONE.
     */
    private PaperStorageResolution resolvePersonalStorage(Villager villager, ServerLevel level, BlockPos job, BlockPos home) {
        if (villager == null || level == null || (job == null && home == null)) {
            return new PaperStorageResolution(null, PaperStorageSource.NONE);
        }
        if (job != null && profession(villager, VillagerProfession.FISHERMAN)
            && level.getBlockState(job).is(Blocks.BARREL)) {
            Container barrelContainer = containerAt(level, job);
            if (storageHasAnyRoom(barrelContainer)) {
                rememberVillageStorage(villager, job);
                return new PaperStorageResolution(job, PaperStorageSource.FISHERMAN_BARREL);
            }
        }
        if (job != null) {
            BlockPos worksite = findNearestPreferredStorage(villager, job, 8, false);
            if (worksite != null) {
                // Only village-owned storage is remembered. Private worksite storage is returned
                // without being recorded.
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, worksite)) {
                    rememberVillageStorage(villager, worksite);
                }
                return new PaperStorageResolution(worksite, PaperStorageSource.WORKSITE);
            }
        }
        if (home != null) {
            BlockPos homeStorage = findNearestPreferredStorage(villager, home, 12, false);
            if (homeStorage != null) {
                if (VillageTheftSystem.INSTANCE.isVillageOwnedStorage(level, homeStorage)) {
                    rememberVillageStorage(villager, homeStorage);
                }
                return new PaperStorageResolution(homeStorage, PaperStorageSource.HOME_FALLBACK);
            }
            // Generated storage is tried only after no existing storage is found near home.
            BlockPos generated = ensureHomeLifestyleStorage(villager, level, job, home);
            if (generated != null) {
                return new PaperStorageResolution(generated, PaperStorageSource.HOME_FALLBACK);
            }
        }
        // Communal storage is searched around home first and falls back to the job when there is
        // no home.
        BlockPos anchor = home != null ? home : job;
        BlockPos communal = findCommunalVillageStorage(villager, anchor);
        if (communal != null) {
            return new PaperStorageResolution(communal, PaperStorageSource.VILLAGE_FALLBACK);
        }
        return new PaperStorageResolution(null, PaperStorageSource.NONE);
    }

    /**
     * The current work storage is kept while it has room. Otherwise storage is resolved again from
     * the assignment or, without one, from the villager's job and home memories.
     */
    private PaperStorageResolution resolveWritableStorage(Villager villager, PaperAssignment assignment) {
        if (villager == null || !(villager.level() instanceof ServerLevel level)) {
            return new PaperStorageResolution(null, PaperStorageSource.NONE);
        }
        BlockPos current = assignment == null ? null : assignment.workStorage();
        Container currentStorage = containerAt(level, current);
        if (current != null && currentStorage != null && storageHasAnyRoom(currentStorage)) {
            // The original source is kept, so storage found as a fallback keeps its fallback
            // label.
            return new PaperStorageResolution(current, assignment.storageSource());
        }
        BlockPos job = assignment == null
            ? memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension())
            : assignment.job();
        BlockPos home = assignment == null
            ? memoryPos(villager, MemoryModuleType.HOME, level.dimension())
            : assignment.home();
        return resolvePersonalStorage(villager, level, job, home);
    }

}
