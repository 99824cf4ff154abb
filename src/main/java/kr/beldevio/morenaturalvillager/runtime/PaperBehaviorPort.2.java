package kr.beldevio.morenaturalvillager.runtime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public final class PaperBehaviorPort {
    private static final Set<Item> ARMORER_INPUTS = Set.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);
    private static final Set<Item> BUTCHER_INPUTS = Set.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON,
            Items.RABBIT, Items.COD, Items.SALMON, Items.POTATO);
    /**
     * One rod from 3 sticks and 2 string.
     */
    private static final List<PaperCraftPlan> FISHERMAN_CRAFTS = List.of(plan("fishing_rod", Items.FISHING_ROD, 1,
            two(Items.STICK, 3, Items.STRING, 2)));
    /**
     * One pair of shears from 2 iron ingots.
     */
    private static final List<PaperCraftPlan> SHEPHERD_CRAFTS = List.of(plan("shears", Items.SHEARS, 1,
            one(Items.IRON_INGOT, 2)));
    /**
     * All three maps are keyed by villager UUID.
     */
    private final Map<UUID, PaperAssignment> assignments = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private final Map<UUID, Long> lifestyleStorageRetryAt = new HashMap<>();

    /**
     * Gives fishermen a rod and shepherds shears once. An entity tag records the grant, so a lost
     * tool is never replaced by this path.
     */
    private void grantInitialProfessionToolIfNeeded(Villager villager) {
        var profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.FISHERMAN)) {
            grantInitialProfessionTool(villager, "mnv.initial_fisherman_rod_granted", Items.FISHING_ROD, "fisherman", "minecraft:fishing_rod");
        } else if (profession.is(VillagerProfession.SHEPHERD)) {
            grantInitialProfessionTool(villager, "mnv.initial_shepherd_shears_granted", Items.SHEARS, "shepherd", "minecraft:shears");
        }
    }

    private void grantInitialProfessionTool(Villager villager, String tag, Item tool, String professionName, String itemName) {
        if (villager.entityTags().contains(tag)) return;
        // A villager that already holds the tool is only tagged, so it does not get a second one.
        if (hasItem(villager.getInventory(), tool)) {
            villager.addTag(tag);
            rvGlobal("INITIAL_PROFESSION_TOOL", "villager=" + villager.getUUID()
                    + " profession=" + professionName + " item=" + itemName + " action=already-present");
            return;
        }
        // addItem returns what did not fit. For a single tool this is either empty or the whole
        // stack.
        ItemStack remaining = villager.getInventory().addItem(new ItemStack(tool, 1));
        // A full inventory leaves the tag unset, so the grant is tried again on a later call.
        if (!remaining.isEmpty()) return;
        villager.addTag(tag);
        rvGlobal("INITIAL_PROFESSION_TOOL", "villager=" + villager.getUUID()
                + " profession=" + professionName + " item=" + itemName + " action=granted count=1");
    }

    private boolean eligible(Villager villager, ServerLevel level, MinecraftServer server) {
        if (!villager.isAlive() || villager.isRemoved() || villager.isBaby() || !villager.isEffectiveAi() || villager.isNoAi()) return false;
        // Only villagers within simulation distance (in chunks) of some player are processed
        int simulationDistance = Math.max(2, server.getPlayerList().getSimulationDistance());
        // The arithmetic shift turns block coordinates into chunk coordinates and floors
        // negatives, so x = -1 gives chunk -1, not 0.
        int vx = villager.blockPosition().getX() >> 4;
        int vz = villager.blockPosition().getZ() >> 4;
        for (ServerPlayer player : level.players()) {
            int px = player.blockPosition().getX() >> 4;
            int pz = player.blockPosition().getZ() >> 4;
            // Chebyshev distance in chunks, so a distance of 10 covers a 21 by 21 chunk square
            // around the player.
            if (Math.max(Math.abs(px - vx), Math.abs(pz - vz)) <= simulationDistance) return true;
        }
        // A level with no players never makes a villager eligible.
        return false;
    }

    /**
     * All three ranges include both ends. Work and leisure meet with no gap, and bedtime storage
     * lies inside the leisure range.
     */
    private boolean isWorkTime(long time) { return time >= 2000 && time <= 9000; }
    private boolean isLeisureTime(long time) { return time >= 9001 && time <= 12000; }
    private boolean isBedtimeStorageTime(long time) { return time >= 11000 && time <= 11950; }

    private PaperAssignment resolveAssignment(Villager villager, ServerLevel level, long now) {
        BlockPos job = memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension());
        if (job == null) return null;
        BlockPos home = memoryPos(villager, MemoryModuleType.HOME, level.dimension());
        // A bed reserved by a player is treated as no home.
        if (home != null && VillageTheftSystem.INSTANCE.isPlayerReservedBed(level, home)) home = null;
        PaperAssignment current = assignments.get(villager.getUUID());
        String villageId = villagerVillageIds.get(villager.getUUID());
        // With no work storage, the cached assignment counts as usable only until the retry time.
        // The default 0L means a villager with no retry entry re-resolves on every call, assuming
        // now is never negative.
        boolean cachedStorageUsable = current != null
                && (current.workStorage() != null
                ? (isStorage(level, current.workStorage()) && storageHasAnyRoom(containerAt(level, current.workStorage())))
                : (now < lifestyleStorageRetryAt.getOrDefault(villager.getUUID(), 0L)));
        // The cached assignment is reused only while it is younger than 30000 and the job, home,
        // village id and storage check all still match. Any mismatch rebuilds it.
        if (current != null && now - current.resolvedAt() < 30000L && current.job().equals(job)
                && Objects.equals(current.home(), home)
                && Objects.equals(current.villageId(), villageId)
                && cachedStorageUsable) {
            return current;
        }
        // Support infrastructure and storage resolution run only on a cache miss.
        ensureSupportInfrastructure(villager, level, job);
        PaperStorageResolution storage = resolvePersonalStorage(villager, level, job, home);
        // resolvedAt = now restarts the 30000 reuse window.
        PaperAssignment updated = new PaperAssignment(level.dimension(), home, job, storage.location(), storage.source(), villageId, now);
        assignments.put(villager.getUUID(), updated);
        return updated;
    }

    /**
     * Returns null when the memory is missing, null or empty, or when it points into another
     * dimension.
     */
    private static BlockPos memoryPos(Villager villager, MemoryModuleType<GlobalPos> type, ResourceKey<Level> dimension) {
        Optional<GlobalPos> optional = villager.getBrain().getMemoryInternal(type);
        if (optional == null || optional.isEmpty()) return null;
        GlobalPos value = optional.get();
        return value.dimension().equals(dimension) ? value.pos() : null;
    }

    private void chooseTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        Container storage = containerAt(villager.level(), assignment.workStorage());
        Container withdrawStorage = residentWithdrawalStorage(villager, assignment);
        Item carried = findCarriedOutput(villager, profession);
        // Carried output is stored before any profession work, and only when a work container
        // exists.
        if (storage != null && carried != null && countItem(villager.getInventory(), carried) > 0) {
            state.taskMaterial = carried;
            // The whole carried count is recorded when the task starts, not as it changes later.
            state.storeAmount = countItem(villager.getInventory(), carried);
            startTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now);
            return;
        }

        if (profession.is(VillagerProfession.FARMER)) {
            chooseFarmer(villager, assignment, state, now);
        } else if (profession.is(VillagerProfession.ARMORER)) {
            if (!chooseFurnaceTask(villager, assignment, state, now, ARMORER_INPUTS)) {
                chooseCraftTask(villager, assignment, state, now, ARMORER_CRAFTS);
                if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
            }
        } else if (profession.is(VillagerProfession.BUTCHER)) {
            // Butchers have no craft plans. The blocked reason is set only if both the furnace and
            // the exchange fail.
            if (!chooseFurnaceTask(villager, assignment, state, now, BUTCHER_INPUTS)
                    && !tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-raw-food-or-fuel");
            }
        } else if (profession.is(VillagerProfession.FISHERMAN)) {
            chooseFisherman(villager, assignment, state, now);
            if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
        } else if (profession.is(VillagerProfession.SHEPHERD)) {
            chooseShepherd(villager, assignment, state, now);
            if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
        } else {
            List<PaperCraftPlan> plans = craftPlansFor(profession);
            if (!plans.isEmpty()) {
                // Weaponsmiths and toolsmiths craft first when a plan can already be met, and only
                // otherwise smelt iron. If smelting is not possible, the general crafting path
                // below sets the waiting reason.
                if (isAuxiliaryFurnaceSmith(profession)) {
                    if (selectCraftPlan(villager.getInventory(), withdrawStorage, plans, state.recipeCursor, assignment) != null) {
                        chooseCraftTask(villager, assignment, state, now, plans);
                        return;
                    }
                    if (chooseSmithFurnaceTask(villager, assignment, state, now)) return;
                }

                chooseCraftTask(villager, assignment, state, now, plans);
                if (state.task == PaperTaskType.IDLE) tryStartResourceExchange(villager, assignment, state, now);
            } else {
                setBlocked(state, "profession-has-no-plan");
            }
        }
    }

    private void chooseFarmer(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        // A farmer needs a surplus of at least 12 before any storing trip.
        if (countFarmerSurplus(villager.getInventory()) < 12) {
            setBlocked(state, "waiting-vanilla-harvest-surplus");
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) == null) {
            setBlocked(state, "harvest-carried-no-personal-storage");
            return;
        }
        startTask(state, PaperTaskType.FARMER_STORE, now);
    }

    /**
     * Returning true tells the caller to stop choosing, because a task started or the villager is
     * blocked waiting. Returning false lets the caller try other work.
     */
    private boolean chooseFurnaceTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now, Set<Item> allowedInputs) {
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt(level, furnacePos);
        if (furnace == null) return false;
        // The furnace is reserved before its slots are read. A reserved furnace is retried 15000
        // later.
        if (!acquireTaskReservation(villager, state, furnacePos, now)) {
            setBlocked(state, "workstation-reserved");
            state.nextActionAt = now + 15000L;
            return true;
        }

        // Slot 2 is the furnace result slot. Finished output is collected before the stock target
        // is checked, so the result slot does not stay full.
        ItemStack result = furnace.getItem(2);
        if (!result.isEmpty()) {
            startTask(state, PaperTaskType.FURNACE_COLLECT_OUTPUT, now);
            return true;
        }
        if (!furnaceProductionNeeded(villager, assignment, furnace, allowedInputs)) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "furnace-stock-target-reached");
            // Returns false only for armorers, so an armorer whose furnace stock is met falls
            // through to crafting, while a butcher stays blocked and skips the resource exchange.
            return !profession(villager, VillagerProfession.ARMORER);
        }
        // Slot 0 is input and slot 1 is fuel. When both are filled the furnace is left alone and
        // checked again 4000 later.
        if (!furnace.getItem(0).isEmpty() && !furnace.getItem(1).isEmpty()) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "furnace-processing");
            state.nextActionAt = now + 4000L;
            return true;
        }

        // The villager fetches from storage only when it carries neither input nor fuel. Carrying
        // either one goes straight to delivery.
        if (!hasAny(villager.getInventory(), allowedInputs) && !hasFuel(villager.getInventory(), level)) {
            Container storage = residentWithdrawalStorage(villager, assignment);
            if (storage == null || !storageHasNeededFurnaceMaterial(storage, furnace, allowedInputs, level)) {
                releaseTaskReservation(villager, state);
                // The reservation is released so another villager can use the furnace.
                return false;
            }
            startTask(state, PaperTaskType.FURNACE_FETCH_INPUT, now);
            return true;
        }
        startTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now);
        return true;
    }

    private boolean chooseSmithFurnaceTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        ServerLevel level = (ServerLevel) villager.level();

        BlockPos furnacePos = findNearestSmithFurnace(level, assignment.job(), 10, villager.position());
        AbstractFurnaceBlockEntity furnace = furnaceAt(level, furnacePos);
        if (furnace == null) {
            setBlocked(state, "no-nearby-smith-furnace");
            return false;
        }

        // A shared smith furnace is used only if its result is empty or an iron ingot and its
        // input is empty or iron ore. Furnaces busy with other products are left alone.
        if (!furnace.getItem(2).isEmpty() && furnace.getItem(2).getItem() != Items.IRON_INGOT) {
            setBlocked(state, "smith-furnace-busy-with-other-output");
            return false;
        }
        if (!furnace.getItem(0).isEmpty() && !ARMORER_INPUTS.contains(furnace.getItem(0).getItem())) {
            setBlocked(state, "smith-furnace-busy-with-other-input");
            return false;
        }
        if (!acquireTaskReservation(villager, state, furnacePos, now)) {
            setBlocked(state, "smith-furnace-reserved");
            state.nextActionAt = now + 15000L;
            return true;
        }
        // furnaceTarget is recorded only after the reservation succeeds.
        state.furnaceTarget = furnacePos;
        if (!furnace.getItem(2).isEmpty()) {
            startTask(state, PaperTaskType.FURNACE_COLLECT_OUTPUT, now);
            return true;
        }
        // Output is collected even when the iron stock target has been reached.
        if (!villageNeeds(assignment, Items.IRON_INGOT, 1)) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "iron-stock-target-reached");
            return false;
        }
        if (!furnace.getItem(0).isEmpty() && !furnace.getItem(1).isEmpty()) {
            releaseTaskReservation(villager, state);
            setBlocked(state, "smith-furnace-processing");
            state.nextActionAt = now + 4000L;
            return true;
        }
        if (!hasAny(villager.getInventory(), ARMORER_INPUTS) && !hasFuel(villager.getInventory(), level)) {
            Container storage = residentWithdrawalStorage(villager, assignment);
            if (storage == null || !storageHasNeededFurnaceMaterial(storage, furnace, ARMORER_INPUTS, level)) {
                releaseTaskReservation(villager, state);
                setBlocked(state, "waiting-iron-ore-or-fuel");
                return false;
            }
            startTask(state, PaperTaskType.FURNACE_FETCH_INPUT, now);
            return true;
        }
        startTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now);
        return true;
    }

    private boolean isAuxiliaryFurnaceSmith(Holder<VillagerProfession> profession) {
        return profession.is(VillagerProfession.WEAPONSMITH) || profession.is(VillagerProfession.TOOLSMITH);
    }

    private void chooseCraftTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now, List<PaperCraftPlan> plans) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        PaperCraftPlan plan = selectCraftPlan(villager.getInventory(), storage, plans, state.recipeCursor, assignment);
        if (plan == null) {
            setBlocked(state, "waiting-recipe-materials");
            return;
        }
        BlockPos station = craftWorkLocation(villager, assignment);
        if (station == null) {
            setBlocked(state, "missing-craft-support");
            return;
        }
        // The craft station is reserved before any inputs are gathered.
        if (!acquireTaskReservation(villager, state, station, now)) {
            setBlocked(state, "workstation-reserved");
            state.nextActionAt = now + 15000L;
            return;
        }
        state.plan = plan;
        state.target = station;
        // Inputs already in the inventory skip the fetch and go straight to the job site. The
        // stacks are copied so later inventory changes do not alter the recorded inputs.
        List<ItemStack> exact = selectExactIngredientsCombined(villager.getInventory(), storage, plan);
        if (exact != null && hasExactStacks(villager.getInventory(), exact)) {
            state.craftInputs.clear();
            for (ItemStack stack : exact) state.craftInputs.add(stack.copy());
            // Nothing is borrowed when every input is already carried.
            state.borrowedCargo.clear();
            startTask(state, PaperTaskType.CRAFT_GO_JOB, now);
        } else if (storage != null) {
            startTask(state, PaperTaskType.CRAFT_FETCH_INPUT, now);
        } else {
            // Undo the reservation and the plan so that no stale target stays behind.
            releaseTaskReservation(villager, state);
            state.plan = null;
            state.target = null;
            setBlocked(state, "materials-not-carried-no-personal-storage");
        }
    }

    /**
     * Order of checks: fish demand, water within 12 of the job site, a carried rod, a stored rod,
     * a fletcher exchange, then crafting a rod.
     */
    private void chooseFisherman(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!villageNeedsAny(assignment, Set.of(Items.COD, Items.SALMON, Items.PUFFERFISH, Items.TROPICAL_FISH))) {
            setBlocked(state, "fish-stock-target-reached");
            return;
        }
        BlockPos water = findNearestWater((ServerLevel) villager.level(), assignment.job(), 12);
        if (water == null) {
            setBlocked(state, "no-nearby-water");
            return;
        }
        // The water target is set before the rod is found, so the fetch task keeps it.
        state.target = water;
        if (hasItem(villager.getInventory(), Items.FISHING_ROD)) {
            startTask(state, PaperTaskType.FISH_GO_WATER, now);
            return;
        }

        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage != null && hasItem(storage, Items.FISHING_ROD)) {
            startTask(state, PaperTaskType.FISH_FETCH_ROD, now);
            return;
        }
        // If the village has a fletcher, the fisherman never crafts its own rod and waits on an
        // exchange instead.
        if (villageHasProfession(assignment, VillagerProfession.FLETCHER)) {
            if (!tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-fletcher-fishing-rod");
                state.nextActionAt = now + 4000L;
            }
            return;
        }

        chooseCraftTask(villager, assignment, state, now, FISHERMAN_CRAFTS);
        if (state.task == PaperTaskType.IDLE) {
            setBlocked(state, "waiting-fishing-rod-materials");
        }
    }

    /**
     * Same order as the fisherman, with sheep within 16 of the job site and a toolsmith as the
     * shears supplier.
     */
    private void chooseShepherd(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!villageNeedsAny(assignment, WOOLS)) {
            setBlocked(state, "wool-stock-target-reached");
            return;
        }
        Sheep sheep = findNearestShearableSheep(villager, assignment.job(), 16);
        if (sheep == null) {
            setBlocked(state, "no-shearable-sheep");
            return;
        }
        // The sheep is tracked by UUID, not by reference.
        state.targetEntity = sheep.getUUID();
        if (hasItem(villager.getInventory(), Items.SHEARS)) {
            startTask(state, PaperTaskType.SHEPHERD_GO_SHEEP, now);
            return;
        }

        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage != null && hasItem(storage, Items.SHEARS)) {
            startTask(state, PaperTaskType.SHEPHERD_FETCH_SHEARS, now);
            return;
        }
        // If the village has a toolsmith, the shepherd never crafts its own shears.
        if (villageHasProfession(assignment, VillagerProfession.TOOLSMITH)) {
            if (!tryStartResourceExchange(villager, assignment, state, now)) {
                setBlocked(state, "waiting-toolsmith-shears");
                state.nextActionAt = now + 4000L;
            }
            return;
        }

        chooseCraftTask(villager, assignment, state, now, SHEPHERD_CRAFTS);
        if (state.task == PaperTaskType.IDLE) {
            setBlocked(state, "waiting-shears-materials");
        }
    }

    /**
     * Dispatches the running task each call. IDLE and any unlisted task do nothing.
     */
    private void continueTask(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        switch (state.task) {
            case FARMER_STORE -> continueFarmerStore(villager, assignment, state, now);
            case FURNACE_FETCH_INPUT -> continueFurnaceFetch(villager, assignment, state, now);
            case FURNACE_DELIVER_INPUT -> continueFurnaceDeliver(villager, assignment, state, now);
            case FURNACE_COLLECT_OUTPUT -> continueFurnaceCollect(villager, assignment, state, now);
            case CRAFT_FETCH_INPUT -> continueCraftFetch(villager, assignment, state, now);
            case CRAFT_GO_JOB -> continueCraftAtJob(villager, assignment, state, now);
            case GENERIC_STORE_OUTPUT -> continueGenericStore(villager, assignment, state, now);
            case FISH_FETCH_ROD -> continueFishFetchRod(villager, assignment, state, now);
            case FISH_GO_WATER -> continueFishGoWater(villager, assignment, state, now);
            case FISH_WAIT -> continueFishWait(villager, assignment, state, now);
            case FISH_STORE -> continueFishStore(villager, assignment, state, now);
            case SHEPHERD_FETCH_SHEARS -> continueShepherdFetch(villager, assignment, state, now);
            case SHEPHERD_GO_SHEEP -> continueShepherdGo(villager, assignment, state, now);
            case SHEPHERD_COLLECT -> continueShepherdCollect(villager, assignment, state, now);
            case SHEPHERD_STORE -> continueShepherdStore(villager, assignment, state, now);
            case RESOURCE_MEET -> continueResourceMeet(villager, assignment, state, now);
            case RESOURCE_HANDOFF -> continueResourceHandoff(villager, assignment, state, now);
            case RESOURCE_SUPPLIER_FETCH -> continueResourceSupplierFetch(villager, assignment, state, now);
            case RESOURCE_SUPPLIER_WAIT -> continueResourceSupplierWait(villager, assignment, state, now);
            case END_OF_WORK_STORE -> continueEndOfWorkStore(villager, assignment, state, now);
            case BEDTIME_HOME_STORE -> continueBedtimeHomeStore(villager, state, now);
            case GROUND_ITEM_PICKUP -> continueGroundItemPickup(villager, state, now);
            default -> {
            }
        }
    }

}
