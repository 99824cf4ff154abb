package kr.beldevio.morenaturalvillager.runtime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PaperBehaviorPort {
    private static final List<PaperCraftPlan> WEAPONSMITH_CRAFTS = List.of(
            plan("iron_sword", Items.IRON_SWORD, 1, two(Items.IRON_INGOT, 2, Items.STICK, 1)),
            plan("iron_axe", Items.IRON_AXE, 1, two(Items.IRON_INGOT, 3, Items.STICK, 2)));
    private static final List<PaperCraftPlan> CARTOGRAPHER_CRAFTS = List.of(plan("map", Items.MAP, 1,
            two(Items.PAPER, 8, Items.COMPASS, 1)));
    private static final List<PaperCraftPlan> CARTOGRAPHER_NATURAL_EXTENSION_CRAFTS = List.of(
            new PaperCraftPlan("compass", Items.COMPASS, 1, two(Items.IRON_INGOT, 4, Items.REDSTONE, 1)));
    private static final List<PaperCraftPlan> MASON_CRAFTS = List.of(
            plan("stone_bricks", Items.STONE_BRICKS, 4, one(Items.STONE, 4)),
            plan("bricks", Items.BRICKS, 1, one(Items.BRICK, 4)));

    private final Map<UUID, PaperRuntimeState> runtime = new HashMap<>();
    private final Map<String, PaperResourceReservation> resourceReservations = new HashMap<>();
    private final Map<UUID, String> villagerVillageIds = new HashMap<>();
    private static final List<BasicStockRule> ACTIVE_STOCK_RULES = concatStockRules(
            PaperBehaviorPort.BASIC_STOCK_RULES, PaperBehaviorPort.NATURAL_EXTENSION_STOCK_RULES);

    /**
     * Describes one stock target: which item, how much, its supply tier, source and storage
     * policy, and which professions it applies to.
     */
    private static final class BasicStockRule {
        final Item material; // 보유 대상 아이템
        final int baseTarget; // 기본 보유 목표
        final SupplyTier tier; // 보급 우선순위 티어
        final SupplySource source; // 보급 출처
        final StoragePolicy storagePolicy; // 보관 정책
        final Set<ResourceKey<VillagerProfession>> professions; // 적용 직업 집합

        BasicStockRule(Item material, int baseTarget, SupplyTier tier, SupplySource source,
                StoragePolicy storagePolicy, Set<ResourceKey<VillagerProfession>> professions) {
            this.material = material;
            this.baseTarget = baseTarget;
            this.tier = tier;
            this.source = source;
            this.storagePolicy = storagePolicy;
            this.professions = professions;
        }
    }

    /**
     * Pairs a villager with a same-village supplier and starts both sides of a hand-to-hand
     * exchange. Every failure returns false before any reservation or task state is written, so a
     * refused attempt leaves nothing to undo.
     */
    private boolean tryStartResourceExchange(Villager requester, PaperAssignment requesterAssignment,
            PaperRuntimeState state, long now) {
        PaperExchangeNeed need = findExchangeNeed(requester, requesterAssignment);
        if (need == null) {
            return false;
        }
        Villager supplier = findSupplier(requester, requesterAssignment, need.material(), need.amount(), now);
        if (supplier == null) {
            return false;
        }
        // The supplier is re-checked as idle because its state may have changed since it was
        // scored.
        PaperRuntimeState supplierState = runtime.computeIfAbsent(supplier.getUUID(), ignored -> new PaperRuntimeState());
        if (supplierState.task != PaperTaskType.IDLE) {
            return false;
        }
        int reserve = supplierReserve(supplier, need.material());
        int carried = countItem(supplier.getInventory(), need.material());
        int carriedAvailable = Math.max(0, carried - reserve);
        PaperAssignment supplierAssignment = resolveAssignment(supplier, (ServerLevel) supplier.level(), now);
        Container supplierStorage = residentWithdrawalStorage(supplier, supplierAssignment);
        int stored = supplierStorage == null ? 0 : countItem(supplierStorage, need.material());
        // Storage must cover the amount plus the supplier's reserve beyond what is carried. For
        // example, need 3, reserve 2 and carried 4 means 1 must come from storage.
        int requiredFromStorage = Math.max(0, need.amount() + reserve - carried);
        // 공급자 후보를 확정하기 전에 보급 저장소 안쪽 자원도 실제 재고로 검사해야 한다.
        if (requiredFromStorage > stored) {
            return false;
        }

        // One reservation per supplier and material keeps other requesters from claiming the same
        // stock. It lasts 20000 past now and is renewed on each meet and handoff step.
        resourceReservations.put(resourceKey(supplier.getUUID(), need.material()),
                new PaperResourceReservation(requester.getUUID(), now + 20000L));
        supplierState.supplyRequester = requester.getUUID();
        supplierState.taskMaterial = need.material();
        supplierState.supplyAmount = need.amount();
        // A supplier whose carried stock after its reserve already covers the amount skips the
        // storage trip and goes straight to waiting.
        startTask(supplierState, carriedAvailable < need.amount()
                ? PaperTaskType.RESOURCE_SUPPLIER_FETCH
                : PaperTaskType.RESOURCE_SUPPLIER_WAIT,
                now);

        state.exchangePartner = supplier.getUUID();
        state.taskMaterial = need.material();
        state.exchangeAmount = need.amount();
        state.targetEntity = supplier.getUUID();
        startTask(state, PaperTaskType.RESOURCE_MEET, now);
        rvGlobal("RESOURCE_EXCHANGE", "requester=" + requester.getUUID() + " supplier=" + supplier.getUUID()
                + " material=" + need.material() + " amount=" + need.amount());
        return true;
    }

    private PaperExchangeNeed findExchangeNeed(Villager villager, PaperAssignment assignment) {
        Container own = residentWithdrawalStorage(villager, assignment);
        List<PaperExchangeNeed> candidates = new ArrayList<>();

        if (profession(villager, VillagerProfession.SHEPHERD)) {
            candidates.add(new PaperExchangeNeed(Items.SHEARS, 1));
        }
        if (profession(villager, VillagerProfession.FISHERMAN)) {
            candidates.add(new PaperExchangeNeed(Items.FISHING_ROD, 1));
        }
        if (profession(villager, VillagerProfession.ARMORER)
                || profession(villager, VillagerProfession.TOOLSMITH)
                || profession(villager, VillagerProfession.WEAPONSMITH)) {
            candidates.add(new PaperExchangeNeed(Items.IRON_INGOT, 3));
            candidates.add(new PaperExchangeNeed(Items.COAL, 1));
            candidates.add(new PaperExchangeNeed(Items.RAW_IRON, 3));
            // Sticks are asked for by toolsmiths and weaponsmiths but not armorers.
            if (!profession(villager, VillagerProfession.ARMORER)) {
                candidates.add(new PaperExchangeNeed(Items.STICK, 2));
            }
        }
        if (profession(villager, VillagerProfession.FLETCHER)) {
            candidates.add(new PaperExchangeNeed(Items.FLINT, 1));
            candidates.add(new PaperExchangeNeed(Items.FEATHER, 1));
            candidates.add(new PaperExchangeNeed(Items.STICK, 3));
            candidates.add(new PaperExchangeNeed(Items.STRING, 2));
        }
        if (profession(villager, VillagerProfession.LEATHERWORKER)) {
            candidates.add(new PaperExchangeNeed(Items.LEATHER, 4));
        }
        if (profession(villager, VillagerProfession.LIBRARIAN)) {
            candidates.add(new PaperExchangeNeed(Items.PAPER, 3));
            candidates.add(new PaperExchangeNeed(Items.LEATHER, 1));
        }
        if (profession(villager, VillagerProfession.CARTOGRAPHER)) {
            candidates.add(new PaperExchangeNeed(Items.PAPER, 8));
            // 나침반이 없으면 나침반 재료도 수요에 포함한다.
            int compassCount = countItem(villager.getInventory(), Items.COMPASS)
                    + (own == null ? 0 : countItem(own, Items.COMPASS));
            // Compass materials are requested only while no compass is held or stored.
            if (compassCount <= 0) {
                candidates.add(new PaperExchangeNeed(Items.IRON_INGOT, 4));
                candidates.add(new PaperExchangeNeed(Items.REDSTONE, 1));
            }
        }
        if (profession(villager, VillagerProfession.MASON)) {
            candidates.add(new PaperExchangeNeed(Items.STONE, 4));
            candidates.add(new PaperExchangeNeed(Items.BRICK, 4));
        }
        if (profession(villager, VillagerProfession.CLERIC)) {
            candidates.add(new PaperExchangeNeed(Items.SPIDER_EYE, 1));
            candidates.add(new PaperExchangeNeed(Items.SUGAR, 1));
            candidates.add(new PaperExchangeNeed(Items.BROWN_MUSHROOM, 1));
        }
        if (profession(villager, VillagerProfession.BUTCHER)) {
            candidates.add(new PaperExchangeNeed(Items.COAL, 1));
            candidates.add(new PaperExchangeNeed(Items.BEEF, 1));
            candidates.add(new PaperExchangeNeed(Items.PORKCHOP, 1));
            candidates.add(new PaperExchangeNeed(Items.COD, 1));
        }

        // Candidate order is the priority: the first material short of its amount wins. The
        // request is only the shortfall, counting inventory plus own storage; paper needing 8 with
        // 5 held asks for 3.
        for (PaperExchangeNeed candidate : candidates) {
            int have = countItem(villager.getInventory(), candidate.material())
                    + (own == null ? 0 : countItem(own, candidate.material()));
            if (have < candidate.amount()) {
                return new PaperExchangeNeed(candidate.material(),
                        Math.max(1, candidate.amount() - have));
            }
        }
        return null;
    }

    private Villager findSupplier(Villager requester, PaperAssignment requesterAssignment, Item material, int amount,
            long now) {
        // Profession-private materials are never sourced from other villagers.
        if (requester == null || isProfessionPrivateMaterial(requester, material)) {
            return null;
        }
        ServerLevel level = (ServerLevel) requester.level();
        String villageId = requesterAssignment.villageId();
        Villager best = null;
        double bestScore = Double.MAX_VALUE;
        for (Villager candidate : level.getEntities(EntityTypes.VILLAGER,
                v -> v.isAlive() && !v.isBaby())) {
            if (candidate.getUUID().equals(requester.getUUID())) {
                continue;
            }
            // Both villagers need the same recorded village id. A requester with no village id
            // never gets a supplier.
            if (villageId == null || !villageId.equals(villagerVillageIds.get(candidate.getUUID()))) {
                continue;
            }
            PaperResourceReservation rr = resourceReservations.get(resourceKey(candidate.getUUID(), material));
            // A live reservation by another requester blocks this candidate. The requester's own
            // reservation does not, so a retry can pick the same supplier.
            if (rr != null && rr.expiresAt > now && !rr.requester.equals(requester.getUUID())) {
                continue;
            }
            PaperRuntimeState candidateState = runtime.computeIfAbsent(candidate.getUUID(),
                    ignored -> new PaperRuntimeState());
            if (candidateState.task != PaperTaskType.IDLE) {
                continue;
            }
            int reserve = supplierReserve(candidate, material);
            int carried = countItem(candidate.getInventory(), material);
            PaperAssignment candidateAssignment = resolveAssignment(candidate, level, now);
            Container storage = residentWithdrawalStorage(candidate, candidateAssignment);
            int stored = storage == null ? 0 : countItem(storage, material);
            // Carried plus stored stock after the candidate's own reserve must cover the whole
            // amount, or the candidate is skipped.
            if (Math.max(0, carried + stored - reserve) < amount) {
                continue;
            }
            // 신체 재고를 우선하되 거래 가능한 후보라면 거리가 가까운 보급품 보유 주민을 선택한다.
            boolean storageFetch = Math.max(0, carried - reserve) < amount;
            // A candidate who must fetch from storage gets a 1,000,000 penalty on squared
            // distance. A carrier therefore wins unless it is more than 1,000,000 squared blocks
            // farther, which is 1000 blocks when the other is adjacent.
            double score = requester.distanceToSqr(candidate) + (storageFetch ? 1_000_000.0D : 0.0D);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Base reserve is 1 for shears or rods only for their own profession and 0 otherwise, 2 iron
     * ingots for smiths, and 1 for everything else. Personality adds a retention bonus, plus 1
     * more for stock materials when profession focus is 70 or higher. For example, 2 + 1 + 1 = 4.
     */
    private int supplierReserve(Villager villager, Item material) {
        int base;
        if (material == Items.SHEARS) {
            base = profession(villager, VillagerProfession.SHEPHERD) ? 1 : 0;
        } else if (material == Items.FISHING_ROD) {
            base = profession(villager, VillagerProfession.FISHERMAN) ? 1 : 0;
        } else if (material == Items.IRON_INGOT
                && (profession(villager, VillagerProfession.ARMORER)
                        || profession(villager, VillagerProfession.TOOLSMITH)
                        || profession(villager, VillagerProfession.WEAPONSMITH))) {
            base = 2;
        } else {
            base = 1;
        }
        if (villager == null || material == null) {
            return base;
        }
        // 성격에 따라 전담 직업 품목을 얼마나 남겨 둘지 개인차를 둔다.
        VillagerLifestyleProfile profile = VillagerLifestyleProfile.from(villager.getUUID());
        int retention = profile.storageRetentionBonus();
        if (profile.professionFocus() >= 70 && isProfessionStockMaterial(villager, material)) {
            retention += 1;
        }
        return base + retention;
    }

    /**
     * A material counts as profession stock if an active stock rule lists it for the villager's
     * profession or the profession's craft plans output it. A villager with no registered
     * profession key has none.
     */
    private boolean isProfessionStockMaterial(Villager villager, Item material) {
        if (villager == null || material == null) {
            return false;
        }
        Optional<ResourceKey<VillagerProfession>> profession = villager.getVillagerData().profession().unwrapKey();
        if (profession.isEmpty()) {
            return false;
        }
        for (BasicStockRule rule : ACTIVE_STOCK_RULES) {
            if (rule.material == material && rule.professions.contains(profession.get())) {
                return true;
            }
        }
        for (PaperCraftPlan plan : craftPlansFor(villager.getVillagerData().profession())) {
            if (plan.output() == material) {
                return true;
            }
        }
        return false;
    }

    private void continueResourceMeet(Villager requester, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        Villager supplier = findVillagerById((ServerLevel) requester.level(), state.exchangePartner);
        if (supplier == null || !supplier.isAlive()) {
            abortResourceExchange(requester, state, now, "supplier-unavailable");
            return;
        }
        renewResourceReservation(requester, state, now);
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.exchangeAmount);
        int reserve = material == null ? 0 : supplierReserve(supplier, material);
        int carriedAvailable = material == null ? 0 : Math.max(0,
                countItem(supplier.getInventory(), material) - reserve);
        PaperRuntimeState supplierState = runtime.get(supplier.getUUID());
        // While the supplier is still fetching or walking over and lacks enough carried stock, the
        // requester rechecks in 500 instead of walking.
        if (carriedAvailable < wanted && supplierState != null
                && (supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_FETCH
                        || supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_WAIT)) {
            // 공급자가 아직 충분히 지니지 않았으면 요청자는 잠시 기다린다.
            state.nextActionAt = now + 500L;
            return;
        }
        faceExchangePartners(requester, supplier);
        // 2.1025 is 1.45 squared, so the exchange needs the two within 1.45 blocks.
        if (requester.distanceToSqr(supplier) > 2.1025) {
            requestMoveToEntity(requester, supplier, state, now, "resource-meet-" + state.taskMaterial, 750L);
            return;
        }
        requester.getNavigation().stop();
        supplier.getNavigation().stop();
        // Both navigations are stopped first so neither drifts out of range before the handoff
        // step.
        transitionTask(state, PaperTaskType.RESOURCE_HANDOFF, now, 750L);
    }

    private void continueResourceHandoff(Villager requester, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        renewResourceReservation(requester, state, now);
        Villager supplier = findVillagerById((ServerLevel) requester.level(), state.exchangePartner);
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.exchangeAmount);
        if (supplier == null || material == null) {
            abortResourceExchange(requester, state, now, "handoff-invalid");
            return;
        }
        faceExchangePartners(requester, supplier);
        // If they drifted apart, the exchange falls back to the meet step rather than aborting.
        if (requester.distanceToSqr(supplier) > 2.1025) {
            transitionTask(state, PaperTaskType.RESOURCE_MEET, now, 250L);
            return;
        }
        requester.getNavigation().stop();
        supplier.getNavigation().stop();
        rvGlobal("RESOURCE_FACE_TO_FACE", "requester=" + requester.getUUID() + " supplier=" + supplier.getUUID()
                + " distance=" + Math.sqrt(requester.distanceToSqr(supplier)) + " material=" + material);
        // Give is recomputed at handoff because the supplier's carried stock may have changed
        // since the meet. The reserve is never handed over.
        int give = Math.min(wanted,
                Math.max(0, countItem(supplier.getInventory(), material) - supplierReserve(supplier, material)));
        if (give <= 0) {
            abortResourceExchange(requester, state, now, "supplier-carried-stock-changed");
            return;
        }
        // Fit is checked before anything is removed, so a full inventory aborts without moving
        // items.
        if (!canFitStacks(requester.getInventory(), List.of(new ItemStack(material, give)))) {
            abortResourceExchange(requester, state, now, "requester-inventory-full");
            return;
        }
        int removed = removeItem(supplier.getInventory(), material, give);
        if (removed <= 0) {
            abortResourceExchange(requester, state, now, "handoff-remove-failed");
            return;
        }
        // Anything the requester could not take goes back to the supplier.
        int left = addStack(requester.getInventory(), new ItemStack(material, removed));
        if (left > 0) {
            addStack(supplier.getInventory(), new ItemStack(material, left));
        }
        // The reservation is dropped and the supplier's linked task ended only after the items
        // have moved.
        resourceReservations.remove(resourceKey(supplier.getUUID(), material));
        finishLinkedSupplierTask(requester.getUUID(), supplier, now);
        state.exchangePartner = null;
        state.exchangeAmount = 0;
        state.taskMaterial = null;
        finishTask(requester, state, now, false, 4000L);
    }

    /**
     * Fetches from storage just enough that carried stock after reserve covers the request. For
     * example, wanted 3, reserve 2 and carried 1 means 4 are pulled.
     */
    private void continueResourceSupplierFetch(Villager supplier, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        UUID requesterId = state.supplyRequester;
        Item material = state.taskMaterial;
        int wanted = Math.max(1, state.supplyAmount);
        if (requesterId == null || material == null) {
            finishTask(supplier, state, now, true, 15000L);
            return;
        }
        Container storage = residentWithdrawalStorage(supplier, assignment);
        if (storage == null) {
            finishTask(supplier, state, now, true, 15000L);
            return;
        }
        int reserve = supplierReserve(supplier, material);
        int carriedCount = countItem(supplier.getInventory(), material);
        int needed = Math.max(0, wanted + reserve - carriedCount);
        if (needed <= 0) {
            transitionTask(state, PaperTaskType.RESOURCE_SUPPLIER_WAIT, now, 250L);
            return;
        }
        // Returns while the supplier is still walking to storage; the transfer happens on a later
        // step.
        if (!moveToStorageIfNeeded(supplier, assignment, state, now, "supplier-fetch-" + material)) {
            return;
        }
        transferItem(storage, supplier.getInventory(), material, needed);
        endStorageInteraction(state);
        // If storage held too little, the task ends the same way as when no storage exists.
        if (Math.max(0, countItem(supplier.getInventory(), material) - reserve) < wanted) {
            finishTask(supplier, state, now, true, 15000L);
            return;
        }
        transitionTask(state, PaperTaskType.RESOURCE_SUPPLIER_WAIT, now, 250L);
    }

    /**
     * The supplier keeps walking toward the requester and then holds position, rechecking every
     * 250. The requester's handoff ends this task.
     */
    private void continueResourceSupplierWait(Villager supplier, PaperAssignment assignment, PaperRuntimeState state,
            long now) {
        Villager requester = findVillagerById((ServerLevel) supplier.level(), state.supplyRequester);
        if (requester == null || !requester.isAlive()) {
            finishTask(supplier, state, now, false, 4000L);
            return;
        }
        faceExchangePartners(supplier, requester);
        if (supplier.distanceToSqr(requester) > 2.1025) {
            requestMoveToEntity(supplier, requester, state, now, "supplier-meet-" + state.taskMaterial, 750L);
            return;
        }
        supplier.getNavigation().stop();
        state.nextActionAt = now + 250L;
    }

    /**
     * Ends the supplier's task only while it is still a supplier task linked to this requester. A
     * supplier already serving someone else is left alone.
     */
    private void finishLinkedSupplierTask(UUID requesterId, Villager supplier, long now) {
        if (requesterId == null || supplier == null) {
            return;
        }
        PaperRuntimeState supplierState = runtime.get(supplier.getUUID());
        if (supplierState == null || !requesterId.equals(supplierState.supplyRequester)) {
            return;
        }
        if (supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_FETCH
                || supplierState.task == PaperTaskType.RESOURCE_SUPPLIER_WAIT) {
            finishTask(supplier, supplierState, now, false, 4000L);
        }
    }

    /**
     * Releases the reservation and the supplier before clearing the requester's exchange fields,
     * because both lookups read those fields.
     */
    private void abortResourceExchange(Villager requester, PaperRuntimeState state, long now, String reason) {
        UUID supplierId = state.exchangePartner;
        if (supplierId != null && state.taskMaterial != null) {
            resourceReservations.remove(resourceKey(supplierId, state.taskMaterial));
        }
        Villager supplier = findVillagerById((ServerLevel) requester.level(), supplierId);
        if (supplier != null) {
            finishLinkedSupplierTask(requester.getUUID(), supplier, now);
        }
        state.exchangePartner = null;
        state.exchangeAmount = 0;
        abortTask(requester, state, now, true, "exchange-" + reason);
    }

    private Villager findVillagerById(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof Villager villager ? villager : null;
    }

    /**
     * Keyed by supplier and item text, so each supplier holds at most one reservation per
     * material.
     */
    private static String resourceKey(UUID supplier, Item material) {
        return supplier + "|" + material;
    }

    /**
     * Renews only a reservation still owned by this requester; one taken over after expiry is not
     * extended.
     */
    private void renewResourceReservation(Villager requester, PaperRuntimeState state, long now) {
        if (state.exchangePartner == null || state.taskMaterial == null) {
            return;
        }
        PaperResourceReservation reservation = resourceReservations.get(
                resourceKey(state.exchangePartner, state.taskMaterial));
        if (reservation != null && reservation.requester.equals(requester.getUUID())) {
            reservation.expiresAt = now + 20000L;
        }
    }

    /**
     * Reservations expire when expiresAt is at or before now.
     */
    private void cleanResourceReservations(long now) {
        resourceReservations.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private List<PaperCraftPlan> craftPlansFor(Holder<VillagerProfession> profession) {
        if (profession.is(VillagerProfession.WEAPONSMITH)) {
            return WEAPONSMITH_CRAFTS;
        }
        if (profession.is(VillagerProfession.TOOLSMITH)) {
            return TOOLSMITH_CRAFTS;
        }
        if (profession.is(VillagerProfession.FLETCHER)) {
            return FLETCHER_CRAFTS;
        }
        if (profession.is(VillagerProfession.LEATHERWORKER)) {
            return LEATHERWORKER_CRAFTS;
        }
        if (profession.is(VillagerProfession.LIBRARIAN)) {
            return LIBRARIAN_CRAFTS;
        }
        if (profession.is(VillagerProfession.CARTOGRAPHER)) {
            // A fresh list is built on each call by joining map and compass plans, so callers
            // never touch the shared constants.
            List<PaperCraftPlan> plans = new ArrayList<>(CARTOGRAPHER_CRAFTS);
            plans.addAll(CARTOGRAPHER_NATURAL_EXTENSION_CRAFTS);
            return plans;
        }
        if (profession.is(VillagerProfession.MASON)) {
            return MASON_CRAFTS;
        }
        if (profession.is(VillagerProfession.CLERIC)) {
            return CLERIC_CRAFTS;
        }
        // Professions without plans get an empty list.
        return List.of();
    }

}
