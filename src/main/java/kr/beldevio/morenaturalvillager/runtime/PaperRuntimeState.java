/*
 * Mutable per-villager bag of fields with no logic of its own, covering timers, the current task
 * and its targets, bedtime storage progress tracking, fishing visuals, exchange and supply
 * bookkeeping, and item lists. Day fields start at Long.MIN_VALUE, a value no real day number can
 * equal.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class PaperRuntimeState {
    long nextActionAt;
    long lastPathAt;
    long taskStartedAt;
    long waitUntil;
    long lastLeisureDay = Long.MIN_VALUE;
    long lastCleanupDay = Long.MIN_VALUE;
    long cleanupDay = Long.MIN_VALUE;
    long lastBedtimeStoreDay = Long.MIN_VALUE;
    long bedtimeStoreDay = Long.MIN_VALUE;
    long bedtimeLastProgressLogAt;
    long bedtimeLastProgressAt;
    /**
     * Starts at positive infinity so that any measured distance compares as smaller.
     */
    double bedtimeBestDistance = Double.POSITIVE_INFINITY;
    int bedtimeStallRetries;
    long bedtimeDebugDay = Long.MIN_VALUE;
    String bedtimeDebugReason = "";
    int recipeCursor;
    String lastReason = "";
    String blockedReason = "";
    PaperTaskType task = PaperTaskType.IDLE;
    PaperCraftPlan plan;
    Item taskMaterial;
    BlockPos target;
    BlockPos furnaceTarget;
    Vec3 bedtimeApproach;
    Vec3 fishingBobberLocation;
    Vec3 fishingCastStartLocation;
    long fishingCastStartedAt;
    long fishingCastUntil;
    /**
     * These fields are typed as Object, so callers must cast them to the actual display types they
     * store.
     */
    Object fishingBobber;
    Object fishingBobberTop;
    Object fishingBobberStem;
    Object fishingRodDisplay;
    Object fishingLineDisplay;
    ItemStack fishingPreviousMainHand;
    long fishingBiteAt;
    long fishingBobberDipUntil;
    long fishingLastVisualAt;
    boolean fishingBitePlayed;
    boolean fishingPresentationActive;
    BlockPos reservedWorkstation;
    UUID targetEntity;
    UUID exchangePartner;
    int exchangeAmount;
    UUID supplyRequester;
    int supplyAmount;
    int storeAmount;
    boolean storageInteractionActive;
    BlockPos activeStorage;
    /**
     * The lists are final: callers clear or refill them and never reassign them.
     */
    final List<ItemStack> craftInputs = new ArrayList<>();
    final List<ItemStack> borrowedCargo = new ArrayList<>();
}
