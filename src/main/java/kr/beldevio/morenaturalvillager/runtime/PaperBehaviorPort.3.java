package kr.beldevio.morenaturalvillager.runtime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Step handlers for villager work tasks, keyed by villager UUID. Each call runs one step and then
 * returns to wait, moves to the next task type, finishes or aborts. groundItemClaims is keyed by
 * the dropped item entity's UUID and maps to the villager that claimed it and an expiry time.
 */
public final class PaperBehaviorPort {
    private final Map<UUID, PaperAssignment> assignments = new HashMap<>();
    private final Map<UUID, PaperReservation> groundItemClaims = new HashMap<>();
    private final Random random = new Random();

    /**
     * Puts a farmer's surplus harvest into writable storage. The assignment is dropped when no
     * storage resolves, so one is resolved again later.
     */
    private void continueFarmerStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            assignments.remove(villager.getUUID());
            finishTask(villager, state, now, false, 4000L);
            // This is written after finishTask, so it is the last value on the state when the step
            // returns.
            state.blockedReason = "harvest-carried-no-personal-storage";
            return;
        }
        // A false result means the villager is still getting into position for the deposit. The
        // step is retried on a later call.
        if (!prepareStorageDeposit(villager, storagePos, state, now, "farmer-store")) {
            return;
        }
        int moved = transferFarmerSurplus(villager.getInventory(), storage, assignment);
        if (moved > 0) {
            markProfessionItemAcquired(villager, "farmer-harvest");
        }
        finishTask(villager, state, now, false, 4000L);
    }

    private void continueFurnaceFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Set<Item> inputs = furnaceInputsFor(villager);
        // Every failure here also drops the assignment, so a vanished furnace or storage forces
        // the assignment to be resolved again.
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnaceWorkLocation(villager, assignment, state));
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (inputs == null || furnace == null || storage == null) {
            assignments.remove(villager.getUUID());
            abortTask(villager, state, now, true, "furnace-fetch-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "fetch-furnace-materials")) {
            return;
        }
        if (!fetchBatch(storage, villager.getInventory(), furnace, inputs, state, (ServerLevel) villager.level())) {
            abortTask(villager, state, now, true, "materials-unavailable");
            return;
        }
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.FURNACE_DELIVER_INPUT, now, 4000L);
    }

    private void continueFurnaceDeliver(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Set<Item> inputs = furnaceInputsFor(villager);
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnacePos);
        if (inputs == null || furnace == null || furnacePos == null) {
            abortTask(villager, state, now, true, "workstation-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!near(villager, furnacePos)) {
            requestMove(villager, furnacePos, state, now, "deliver-furnace-materials");
            return;
        }
        deliverToFurnace(villager.getInventory(), furnace, inputs, state, (ServerLevel) villager.level());
        finishTask(villager, state, now, false, 4000L);
    }

    private void continueFurnaceCollect(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        BlockPos furnacePos = furnaceWorkLocation(villager, assignment, state);
        AbstractFurnaceBlockEntity furnace = furnaceAt((ServerLevel) villager.level(), furnacePos);
        if (furnace == null || furnacePos == null) {
            abortTask(villager, state, now, true, "workstation-invalid");
            return;
        }
        renewTaskReservation(villager, state, now);
        if (!near(villager, furnacePos)) {
            requestMove(villager, furnacePos, state, now, "collect-furnace-output");
            return;
        }
        // Slot 2 is the furnace result slot. An empty result ends the task quietly instead of
        // aborting it.
        ItemStack result = furnace.getItem(2);
        if (result.isEmpty()) {
            finishTask(villager, state, now, false, 4000L);
            return;
        }
        // An auxiliary smith only collects iron ingots. Any other output means the furnace was
        // reused, so the task aborts.
        if (isAuxiliaryFurnaceSmith(villager.getVillagerData().profession()) && result.getItem() != Items.IRON_INGOT) {
            abortTask(villager, state, now, true, "smith-furnace-output-changed");
            return;
        }

        // The item is captured before collecting, because collecting may leave the result slot
        // empty.
        Item output = result.getItem();
        if (!collectFurnaceResult(furnace, villager.getInventory())) {
            abortTask(villager, state, now, true, "resident-inventory-full");
            return;
        }
        markProfessionItemAcquired(villager, "furnace-output:" + output);
        releaseTaskReservation(villager, state);
        // The amount to store is everything of that item now carried, not only what this
        // collection added.
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            state.taskMaterial = output;
            state.storeAmount = countItem(villager.getInventory(), output);
            transitionTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now, 4000L);
        } else {
            finishTask(villager, state, now, false, 4000L);
        }
    }

    private void continueCraftFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (state.plan == null) {
            abortTask(villager, state, now, true, "craft-plan-missing");
            return;
        }
        renewTaskReservation(villager, state, now);
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "personal-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "craft-fetch-" + state.plan.id())) {
            return;
        }
        if (!fetchCraftInputs(storage, villager.getInventory(), state.plan, state)) {
            abortTask(villager, state, now, true, "craft-materials-changed-or-inventory-full");
            return;
        }
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.CRAFT_GO_JOB, now, 4000L);
    }

    private void continueCraftAtJob(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperCraftPlan plan = state.plan;
        if (plan == null) {
            abortTask(villager, state, now, true, "craft-plan-missing");
            return;
        }
        renewTaskReservation(villager, state, now);
        // A station already stored in target is preferred over looking up the work location again.
        BlockPos station = state.target != null ? state.target : craftWorkLocation(villager, assignment);
        if (station == null) {
            abortTask(villager, state, now, true, "craft-support-missing");
            return;
        }
        if (!near(villager, station)) {
            requestMove(villager, station, state, now, "craft-at-support-" + plan.id());
            return;
        }
        if (state.craftInputs.isEmpty() || !hasExactStacks(villager.getInventory(), state.craftInputs)) {
            abortTask(villager, state, now, true, "carried-inputs-missing");
            return;
        }
        // This check runs before any input is consumed, so reaching the stock target leaves the
        // carried inputs untouched.
        if (!villageNeeds(assignment, plan.output(), plan.outputAmount())) {
            abortTask(villager, state, now, false, "stock-target-reached");
            return;
        }
        ItemStack output = new ItemStack(plan.output(), plan.outputAmount());
        // Inputs are removed before the fit check so the space they free counts toward the output.
        // If the output still doesn't fit, they are put back.
        removeExactStacks(villager.getInventory(), state.craftInputs);
        if (!canFitStacks(villager.getInventory(), List.of(output))) {
            for (ItemStack input : state.craftInputs) {
                addStack(villager.getInventory(), input.copy());
            }
            abortTask(villager, state, now, true, "resident-inventory-full-after-inputs");
            return;
        }
        // On a partial insert, the part that went in is taken back out and the inputs are
        // restored, so a failed craft leaves the inventory as it was. For example, with
        // outputAmount 4 and left 1, the 3 inserted items are removed.
        int left = addStack(villager.getInventory(), output.copy());
        if (left > 0) {
            int inserted = plan.outputAmount() - left;
            if (inserted > 0) {
                removeItem(villager.getInventory(), plan.output(), inserted);
            }
            for (ItemStack input : state.craftInputs) {
                addStack(villager.getInventory(), input.copy());
            }
            abortTask(villager, state, now, true, "resident-output-insert-failed");
            return;
        }
        markProfessionItemAcquired(villager, "craft-output:" + plan.output());
        if (plan.output() == Items.COMPASS && profession(villager, VillagerProfession.CARTOGRAPHER)) {
            rvGlobal("CARTOGRAPHER_COMPASS_CRAFT", "villager=" + villager.getUUID() + " output=minecraft:compass");
        }
        // Borrowed cargo is only consumed and the recipe cursor only advanced after the output is
        // safely in the inventory.
        for (ItemStack input : state.craftInputs) {
            consumeBorrowedCargo(state, input.getItem(), input.getCount());
        }
        state.recipeCursor++;
        releaseTaskReservation(villager, state);

        // This uses a longer 12000 ms delay than the store path's 4000 ms, since nothing is left
        // to deliver.
        if (isProfessionPrivateMaterial(villager, plan.output())) {
            // 직업 전용 재료는 창고에 넣지 않고 들고 있는다.
            finishTask(villager, state, now, false, 12000L);
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            state.taskMaterial = plan.output();
            state.storeAmount = plan.outputAmount();
            transitionTask(state, PaperTaskType.GENERIC_STORE_OUTPUT, now, 4000L);
        } else {
            finishTask(villager, state, now, false, 12000L);
        }
    }

    private void continueGenericStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Item material = state.taskMaterial;
        if (material == null) {
            material = findCarriedOutput(villager, villager.getVillagerData().profession());
        }
        if (material == null) {
            finishTask(villager, state, now, false, 4000L);
            return;
        }
        // 직업 전용 재료는 창고로 보내지 않는다.
        if (isProfessionPrivateMaterial(villager, material)) {
            finishTask(villager, state, now, false, 4000L);
            return;
        }
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            assignments.remove(villager.getUUID());
            finishTask(villager, state, now, false, 4000L);
            state.blockedReason = "output-carried-no-personal-storage";
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "store-" + material)) {
            return;
        }
        // A positive storeAmount limits the deposit to what the task produced. For example,
        // crafting 4 while carrying 10 of that item stores only 4. Zero means store everything of
        // that item that is carried.
        int wanted = state.storeAmount > 0 ? state.storeAmount : countItem(villager.getInventory(), material);
        transferItem(villager.getInventory(), storage, material, wanted);
        finishTask(villager, state, now, false, 4000L);
    }

    private void continueFishFetchRod(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "fishing-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "fisherman-fetch-rod")) {
            return;
        }
        if (!transferOne(storage, villager.getInventory(), Items.FISHING_ROD)) {
            abortTask(villager, state, now, true, "fishing-rod-missing");
            return;
        }
        // The rod is tracked as borrowed so that FISH_STORE can return it.
        trackBorrowedCargo(state, new ItemStack(Items.FISHING_ROD, 1));
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.FISH_GO_WATER, now, 4000L);
    }

    private void continueFishGoWater(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!hasItem(villager.getInventory(), Items.FISHING_ROD)) {
            abortTask(villager, state, now, true, "fishing-rod-not-carried");
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos water = state.target;
        // The stored target is reused only while it is still water. Otherwise a new water block is
        // searched for within 12 of the job site.
        if (water == null || !level.getBlockState(water).is(Blocks.WATER)) {
            water = findNearestWater(level, assignment.job(), 12);
            state.target = water;
        }
        if (water == null) {
            abortTask(villager, state, now, true, "water-missing");
            return;
        }
        Vec3 stand = findStandLocationForWater(level, water);
        if (stand == null) {
            abortTask(villager, state, now, true, "no-water-stand-position");
            return;
        }
        if (!near(villager.position(), stand)) {
            requestMoveExact(villager, stand, state, now, "fisherman-go-water");
            return;
        }

        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(water.getX() + 0.5D, water.getY() + 0.35D, water.getZ() + 0.5D);
        long span = Math.max(0L, 8000L);
        // The wait is 10000 ms plus a random 0 to 8000 ms, so with now = 0, waitUntil falls
        // between 10000 and 18000.
        state.waitUntil = now + 10000L + (span == 0L ? 0L : Math.abs(random.nextLong()) % (span + 1L));
        PaperFishingPresentation.INSTANCE.beginFishingPresentation(villager, state, water, now);
        // The bite comes 1200 ms before the wait ends. With the range above it lands between 8800
        // and 16800, so the now + 1000 floor never applies.
        state.fishingBiteAt = Math.max(now + 1000L, state.waitUntil - 1200L);
        // A 250 ms delay lets the fishing presentation update soon after the cast.
        transitionTask(state, PaperTaskType.FISH_WAIT, now, 250L);
    }

    private void continueFishWait(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos water = state.target;
        if (water == null || !level.getBlockState(water).is(Blocks.WATER)) {
            abortTask(villager, state, now, true, "water-lost");
            return;
        }
        PaperFishingPresentation.INSTANCE.updateFishingPresentation(villager, state, now);
        if (now < state.waitUntil) {
            // The villager wakes at least once a second to update the presentation, but never
            // later than waitUntil.
            state.nextActionAt = Math.min(state.waitUntil, now + 1000L);
            return;
        }

        ItemStack catchItem = rollVanillaFishCatch();
        // 게임 틱과 잡은 아이템을 섞어 주민별 추가 수확량을 정한다.
        VillagerLifestyleProfile fishingProfile = VillagerLifestyleProfile.from(villager.getUUID());
        // Because game time is part of the seed, the same villager can get different bonuses on
        // different catches.
        int fishingBonus = fishingProfile.smallActionYieldBonus(
            villager.level().getGameTime() ^ catchItem.getItem().hashCode());
        if (fishingBonus > 0) {
            catchItem.grow(fishingBonus);
        }
        // The fit is checked before reeling, so a full inventory aborts without showing a catch.
        if (!canFitStacks(villager.getInventory(), List.of(catchItem))) {
            abortTask(villager, state, now, true, "resident-inventory-full");
            return;
        }
        PaperFishingPresentation.INSTANCE.reelFishingPresentation(villager, state, catchItem);
        int left = addStack(villager.getInventory(), catchItem.copy());
        if (left > 0) {
            abortTask(villager, state, now, true, "resident-catch-insert-failed");
            return;
        }
        markProfessionItemAcquired(villager, "fishing-catch:" + catchItem.getItem());
        // Recorded so that FISH_STORE knows which item to deposit.
        state.taskMaterial = catchItem.getItem();
        PaperFishingPresentation.INSTANCE.endFishingPresentation(villager, state);
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            transitionTask(state, PaperTaskType.FISH_STORE, now, 4000L);
        } else {
            // With no work storage, the catch stays carried and the task ends with a 30000 ms
            // delay.
            finishTask(villager, state, now, false, 30000L);
        }
    }

    private void continueFishStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            finishTask(villager, state, now, false, 30000L);
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "fisherman-store-catch")) {
            return;
        }
        // The borrowed rod goes back first, then all carried items of the caught type.
        transferTrackedMaterialToStorage(villager, state, storage, Items.FISHING_ROD, 1);
        if (state.taskMaterial != null) {
            transferItem(villager.getInventory(), storage, state.taskMaterial, Integer.MAX_VALUE);
        }
        finishTask(villager, state, now, false, 30000L);
    }

    private void continueShepherdFetch(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        Container storage = residentWithdrawalStorage(villager, assignment);
        if (storage == null) {
            abortTask(villager, state, now, true, "shears-storage-not-withdrawable");
            return;
        }
        if (!moveToStorageIfNeeded(villager, assignment, state, now, "shepherd-fetch-shears")) {
            return;
        }
        if (!transferOne(storage, villager.getInventory(), Items.SHEARS)) {
            abortTask(villager, state, now, true, "shears-missing");
            return;
        }
        trackBorrowedCargo(state, new ItemStack(Items.SHEARS, 1));
        endStorageInteraction(state);
        transitionTask(state, PaperTaskType.SHEPHERD_GO_SHEEP, now, 4000L);
    }

    private void continueShepherdGo(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (!hasItem(villager.getInventory(), Items.SHEARS)) {
            abortTask(villager, state, now, true, "shears-not-carried");
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        Sheep sheep = findSheepById(level, state.targetEntity);
        // The remembered sheep is replaced when it is gone, dead, already shorn or a baby. A new
        // one is searched for within 16 of the job site.
        if (sheep == null || !sheep.isAlive() || !sheep.readyForShearing() || sheep.isBaby()) {
            sheep = findNearestShearableSheep(villager, assignment.job(), 16);
            if (sheep == null) {
                abortTask(villager, state, now, true, "sheep-unavailable");
                return;
            }
            state.targetEntity = sheep.getUUID();
        }

        // The reach is 2.8 blocks, compared as a squared distance.
        if (villager.distanceToSqr(sheep) > 2.8D * 2.8D) {
            requestMoveToEntity(villager, sheep, state, now, "shepherd-go-sheep", 1000L);
            return;
        }
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(sheep, 30.0F, 30.0F);

        ItemStack shears = findStack(villager.getInventory(), Items.SHEARS);
        // Readiness is checked again right before shearing, because the sheep may have been shorn
        // while the villager was walking.
        if (shears.isEmpty() || !sheep.readyForShearing()) {
            abortTask(villager, state, now, true, "sheep-not-ready");
            return;
        }
        // The shear spot is saved before shearing so that wool is searched for around it even if
        // the sheep walks off.
        state.target = sheep.blockPosition();
        sheep.shear(level, SoundSource.NEUTRAL, shears);
        // The 500 ms wait before collecting gives the wool drops time to appear.
        state.waitUntil = now + 500L;
        transitionTask(state, PaperTaskType.SHEPHERD_COLLECT, now, 500L);
    }

    private void continueShepherdCollect(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (now < state.waitUntil) {
            state.nextActionAt = state.waitUntil;
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        Sheep sheep = findSheepById(level, state.targetEntity);
        Vec3 center = state.target != null ? center(state.target)
                : sheep == null ? villager.position() : sheep.position();
        ItemEntity wool = findNearestDroppedWool(level, center, 4.0D, villager);
        if (wool != null) {
            // The claim is renewed on every step while the villager walks toward the wool, and
            // expires 60000 ms after the last renewal.
            groundItemClaims.put(wool.getUUID(), new PaperReservation(villager.getUUID(), now + 60000L));
            double collectSq = 1.5D * 1.5D;
            if (villager.distanceToSqr(wool) > collectSq) {
                requestMoveToEntity(villager, wool, state, now, "shepherd-collect-wool", 750L);
                return;
            }
            int collected = pickupDroppedItem(villager, wool);
            if (collected > 0) {
                markProfessionItemAcquired(villager, "shepherd-wool");
            }
            // The claim is released whether or not anything was picked up.
            groundItemClaims.remove(wool.getUUID());
            rvTask("SHEPHERD_WOOL_PICKUP", state, "woolItems=" + collected + " item=" + wool.getUUID());
            // The step loops back 250 ms later to look for more wool. It moves on to storing only
            // when no wool remains within 4 blocks of the center.
            state.nextActionAt = now + 250L;
            return;
        }
        if (containerAt(villager.level(), assignment.workStorage()) != null) {
            transitionTask(state, PaperTaskType.SHEPHERD_STORE, now, 4000L);
        } else {
            finishTask(villager, state, now, false, 20000L);
        }
    }

    private void continueShepherdStore(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        PaperStorageResolution writable = resolveWritableStorage(villager, assignment);
        BlockPos storagePos = writable.location();
        Container storage = containerAt(villager.level(), storagePos);
        if (storage == null || storagePos == null) {
            finishTask(villager, state, now, false, 20000L);
            return;
        }
        if (!prepareStorageDeposit(villager, storagePos, state, now, "shepherd-store")) {
            return;
        }
        // The borrowed shears go back first, then every wool color that is carried.
        transferTrackedMaterialToStorage(villager, state, storage, Items.SHEARS, 1);
        for (Item wool : WOOLS) {
            transferItem(villager.getInventory(), storage, wool, Integer.MAX_VALUE);
        }
        finishTask(villager, state, now, false, 20000L);
    }

    // 하루에 한 번, 한가할 때 주민이 들고 있는 옮길 수 있는 물건을 창고에 넣는 작업을 시작한다.
    private void tryStartEndOfWorkCleanup(Villager villager, PaperAssignment assignment, PaperRuntimeState state, long now) {
        if (state.task != PaperTaskType.IDLE) {
            return;
        }
        // The day index is game time divided by 24000, rounded down. For example, 50000 gives day
        // 2.
        long day = Math.floorDiv(villager.level().getGameTime(), 24000L);
        if (state.lastCleanupDay == day) {
            return;
        }
        int movable = countMovableInventory(villager, true);
        if (movable <= 0) {
            // With nothing to move, the day is marked done, so the check waits until the next day.
            state.lastCleanupDay = day;
            return;
        }
        ServerLevel level = (ServerLevel) villager.level();
        BlockPos storagePos = assignment == null ? null : assignment.workStorage();
        Container storage = containerAt(level, storagePos);
        // Work storage is used only if it still has room.
        if (storage == null || !storageHasAnyRoom(storage)) {
            // Without an assignment, the job site and home come from the villager's brain
            // memories.
            BlockPos job = assignment == null ? memoryPos(villager, MemoryModuleType.JOB_SITE, level.dimension()) : assignment.job();
            BlockPos home = assignment == null ? memoryPos(villager, MemoryModuleType.HOME, level.dimension()) : assignment.home();
            // 작업 창고가 없거나 가득 차면 개인 창고를 대신 쓴다.
            PaperStorageResolution fallback = resolvePersonalStorage(villager, level, job, home);
            storagePos = fallback.location();
            storage = containerAt(level, storagePos);
        }
        // lastCleanupDay is not set here, so the cleanup is tried again after 10000 ms.
        if (storage == null || storagePos == null) {
            state.blockedReason = "end-of-work-no-storage";
            state.nextActionAt = now + 10000L;
            rvGlobal("STORAGE_RESULT", "phase=end_of_work villager=" + villager.getUUID()
                + " result=retry-no-storage movable=" + movable);
            return;
        }
        state.target = storagePos;
        // Only cleanupDay is set when the task starts. lastCleanupDay is not written on this path.
        state.cleanupDay = day;
        startTask(state, PaperTaskType.END_OF_WORK_STORE, now);
    }

}
