package kr.beldevio.morenaturalvillager.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public final class PaperBehaviorPort {
    private static final Set<Item> COOKED_PUBLIC_GOODS = Set.of(Items.COOKED_BEEF, Items.COOKED_PORKCHOP,
            Items.COOKED_CHICKEN, Items.COOKED_MUTTON, Items.COOKED_RABBIT, Items.COOKED_COD, Items.COOKED_SALMON,
            Items.BAKED_POTATO);
    private static final Set<Item> FARMER_STORAGE = Set.of(Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO,
            Items.BEETROOT, Items.BEETROOT_SEEDS, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS);
    private static final Set<Item> ARMORER_INPUTS = Set.of(Items.RAW_IRON, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE);
    private static final Set<Item> BUTCHER_INPUTS = Set.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON,
            Items.RABBIT, Items.COD, Items.SALMON, Items.POTATO);
    private static final List<PaperCraftPlan> FISHERMAN_CRAFTS = List.of(plan("fishing_rod", Items.FISHING_ROD, 1,
            two(Items.STICK, 3, Items.STRING, 2)));
    private static final List<PaperCraftPlan> SHEPHERD_CRAFTS = List.of(plan("shears", Items.SHEARS, 1,
            one(Items.IRON_INGOT, 2)));

    /**
     * Used only to shuffle the order of empty slots when inserting.
     */
    private final Random random = new Random();

    /**
     * The search order is plan outputs, then cooked goods, then wool. Returns null when the
     * villager carries none of them.
     */
    private Item findCarriedOutput(Villager villager, Holder<VillagerProfession> profession) {
        List<PaperCraftPlan> plans = new ArrayList<>(craftPlansFor(profession));
        if (profession.is(VillagerProfession.ARMORER)) {
            plans.addAll(ARMORER_CRAFTS);
        }
        if (profession.is(VillagerProfession.FISHERMAN)) {
            plans.addAll(FISHERMAN_CRAFTS);
        }
        if (profession.is(VillagerProfession.SHEPHERD)) {
            plans.addAll(SHEPHERD_CRAFTS);
        }
        for (PaperCraftPlan plan : plans) {
            // A fisherman's fishing rod and a shepherd's shears are never returned as output.
            if ((profession.is(VillagerProfession.FISHERMAN) && plan.output() == Items.FISHING_ROD)
                    || (profession.is(VillagerProfession.SHEPHERD) && plan.output() == Items.SHEARS)) {
                continue;
            }
            // Outputs marked as private material for this villager are not offered.
            if (!isProfessionPrivateMaterial(villager, plan.output()) && hasItem(villager.getInventory(), plan.output())) {
                return plan.output();
            }
        }
        // Set.of has no fixed iteration order, so when several cooked items are carried, which one
        // is returned is not fixed.
        for (Item cooked : COOKED_PUBLIC_GOODS) {
            if (hasItem(villager.getInventory(), cooked)) {
                return cooked;
            }
        }
        for (Item wool : WOOLS) {
            if (hasItem(villager.getInventory(), wool)) {
                return wool;
            }
        }
        return null;
    }

    private PaperCraftPlan selectCraftPlan(Container villagerInv, Container storage, List<PaperCraftPlan> plans,
            int cursor, PaperAssignment assignment) {
        if (plans.isEmpty()) {
            return null;
        }
        for (int i = 0; i < plans.size(); i++) {
            // The cursor sets the first plan to try, and floorMod keeps a negative cursor in
            // range. With cursor 5 and 3 plans the order is index 2, 0, 1.
            PaperCraftPlan plan = plans.get(Math.floorMod(cursor + i, plans.size()));
            if (hasIngredientsCombined(villagerInv, storage, plan)
                    && villageNeeds(assignment, plan.output(), plan.outputAmount())) {
                return plan;
            }
        }
        return null;
    }

    private boolean hasIngredientsCombined(Container first, Container second, PaperCraftPlan plan) {
        if (first == null) {
            return false;
        }
        for (PaperIngredient ingredient : plan.ingredients()) {
            int total = 0;
            for (Item item : ingredient.materials()) {
                total += countItem(first, item);
                // Passing the same container twice must not double its count.
                if (second != null && second != first) {
                    total += countItem(second, item);
                }
            }
            if (total < ingredient.amount()) {
                return false;
            }
        }
        return true;
    }

    private boolean fetchCraftInputs(Container storage, SimpleContainer villagerInv, PaperCraftPlan plan,
            PaperRuntimeState state) {
        List<ItemStack> selected = selectExactIngredientsCombined(villagerInv, storage, plan);
        if (selected == null || selected.isEmpty()) {
            return false;
        }
        List<ItemStack> missing = new ArrayList<>();
        Map<Item, Integer> availableCarried = new HashMap<>();
        for (ItemStack selectedStack : selected) {
            // Carried counts are read once per item and then used up, so an item picked for two
            // ingredients is not counted twice. With 4 iron carried and two picks of 3, the first
            // uses 3 and the second uses 1, so 2 are missing.
            int carried = availableCarried.computeIfAbsent(selectedStack.getItem(), item -> countItem(villagerInv, item));
            int useCarried = Math.min(carried, selectedStack.getCount());
            availableCarried.put(selectedStack.getItem(), carried - useCarried);
            int need = selectedStack.getCount() - useCarried;
            if (need > 0) {
                missing.add(selectedStack.copyWithCount(need));
            }
        }
        // The fit check runs before anything leaves storage, so a full villager inventory leaves
        // both containers untouched.
        if (!canFitStacks(villagerInv, missing)) {
            return false;
        }
        List<ItemStack> moved = new ArrayList<>();
        for (ItemStack stack : missing) {
            // Each missing stack must come out of storage in full. Otherwise the stacks already
            // moved are put back and the fetch fails.
            if (removeItem(storage, stack.getItem(), stack.getCount()) != stack.getCount()) {
                rollbackMoved(villagerInv, storage, moved);
                return false;
            }
            int left = addStack(villagerInv, stack.copy());
            // The villager took only part of the stack, so that part is taken back and the whole
            // stack goes back to storage. Then the earlier moves are undone.
            if (left > 0) {
                if (left < stack.getCount()) {
                    removeItem(villagerInv, stack.getItem(), stack.getCount() - left);
                }
                addStack(storage, stack.copy());
                rollbackMoved(villagerInv, storage, moved);
                return false;
            }
            moved.add(stack.copy());
        }
        // State changes only after every move has worked. craftInputs gets the whole selection,
        // carried and fetched, but borrowedCargo gets only what came from storage.
        state.craftInputs.clear();
        for (ItemStack stack : selected) {
            state.craftInputs.add(stack.copy());
        }
        state.borrowedCargo.clear();
        for (ItemStack stack : moved) {
            trackBorrowedCargo(state, stack);
        }
        return true;
    }

    private void rollbackMoved(Container villagerInv, Container storage, List<ItemStack> moved) {
        for (ItemStack stack : moved) {
            removeItem(villagerInv, stack.getItem(), stack.getCount());
            addStack(storage, stack.copy());
        }
    }

    /**
     * Materials are taken greedily in listed order, counting both containers together. For an
     * amount of 3 with 2 of A and 5 of B, the result is A×2 and B×1. Any ingredient that stays
     * short makes the result null.
     */
    private List<ItemStack> selectExactIngredientsCombined(Container first, Container second, PaperCraftPlan plan) {
        if (first == null) {
            return null;
        }
        List<ItemStack> selected = new ArrayList<>();
        for (PaperIngredient ingredient : plan.ingredients()) {
            int remaining = ingredient.amount();
            for (Item material : ingredient.materials()) {
                int count = countItem(first, material);
                if (second != null && second != first) {
                    count += countItem(second, material);
                }
                if (count <= 0) {
                    continue;
                }
                int take = Math.min(remaining, count);
                if (take > 0) {
                    selected.add(new ItemStack(material, take));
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

    private boolean hasExactStacks(Container inventory, List<ItemStack> stacks) {
        // Counts are merged per item, so duplicate stacks of one item add up before the check.
        Map<Item, Integer> need = new HashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            if (countItem(inventory, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is checked first. Each item is removed up to its merged total, or as much as there
     * is.
     */
    private void removeExactStacks(Container inventory, List<ItemStack> stacks) {
        Map<Item, Integer> need = new HashMap<>();
        for (ItemStack stack : stacks) {
            need.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : need.entrySet()) {
            removeItem(inventory, entry.getKey(), entry.getValue());
        }
    }

    private boolean canFitStacks(Container inventory, List<ItemStack> stacks) {
        // This works on copies of every slot, so the real inventory never changes. Matching stacks
        // are topped up first, then empty slots are filled, each up to its stack limit.
        List<ItemStack> simulated = new ArrayList<>(inventory.getContainerSize());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            simulated.add(inventory.getItem(i).copy());
        }
        for (ItemStack incoming : stacks) {
            int left = incoming.getCount();
            for (int i = 0; i < simulated.size() && left > 0; i++) {
                ItemStack current = simulated.get(i);
                if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, incoming)) {
                    int room = Math.max(0, inventory.getMaxStackSize(current) - current.getCount());
                    int move = Math.min(room, left);
                    if (move > 0) {
                        current.grow(move);
                        left -= move;
                    }
                }
            }
            for (int i = 0; i < simulated.size() && left > 0; i++) {
                if (simulated.get(i).isEmpty()) {
                    int move = Math.min(inventory.getMaxStackSize(incoming), left);
                    simulated.set(i, incoming.copyWithCount(move));
                    left -= move;
                }
            }
            if (left > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns how many items were accepted, and 0 for a null target or a null or empty stack.
     * Matching stacks are topped up before any empty slot is used.
     */
    private int insertStack(Container target, ItemStack incoming) {
        if (target == null || incoming == null || incoming.isEmpty()) {
            return 0;
        }
        int left = incoming.getCount();
        for (int slot = 0; slot < target.getContainerSize() && left > 0; slot++) {
            ItemStack current = target.getItem(slot);
            if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, incoming)
                    && target.canPlaceItem(slot, incoming)) {
                int room = Math.max(0, target.getMaxStackSize(current) - current.getCount());
                int move = Math.min(room, left);
                if (move > 0) {
                    current.grow(move);
                    // The grown stack is set back so the container registers the change.
                    target.setItem(slot, current);
                    left -= move;
                }
            }
        }
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            if (target.getItem(slot).isEmpty() && target.canPlaceItem(slot, incoming)) {
                empty.add(slot);
            }
        }
        // Furnace slots have fixed roles, so they are filled in order; other containers get a random free slot.
        if (!(target instanceof AbstractFurnaceBlockEntity)) {
            Collections.shuffle(empty, random);
        }
        for (int slot : empty) {
            if (left <= 0) {
                break;
            }
            int move = Math.min(target.getMaxStackSize(incoming), left);
            target.setItem(slot, incoming.copyWithCount(move));
            left -= move;
        }
        target.setChanged();
        return incoming.getCount() - left;
    }

    private boolean collectFurnaceResult(AbstractFurnaceBlockEntity furnace, Container target) {
        if (furnace == null || target == null) {
            return false;
        }
        // Slot 2 is the furnace result slot; slot 0 is input and slot 1 is fuel.
        ItemStack stack = furnace.getItem(2);
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        int left = addStack(target, stack.copy());
        if (left == 0) {
            furnace.setItem(2, ItemStack.EMPTY);
            furnace.setChanged();
            return true;
        }
        // Whatever the target could not take stays in the result slot. The return is true only if
        // at least one item moved.
        furnace.setItem(2, stack.copyWithCount(left));
        furnace.setChanged();
        return left < before;
    }

    /**
     * Returns the leftover count, unlike insertStack, which returns the accepted count.
     */
    private int addStack(Container target, ItemStack incoming) {
        return incoming.getCount() - insertStack(target, incoming);
    }

    private int countItem(Container inventory, Item material) {
        // A null inventory or item counts as 0.
        return inventory == null || material == null ? 0 : inventory.countItem(material);
    }

    private boolean hasItem(Container inventory, Item material) {
        return countItem(inventory, material) > 0;
    }

    private boolean hasAny(Container inventory, Set<Item> materials) {
        return inventory != null && inventory.hasAnyOf(materials);
    }

    private ItemStack findStack(Container inventory, Item material) {
        if (inventory == null) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == material) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Matches by item only, ignoring components. Returns the amount actually removed, which can be
     * less than asked.
     */
    private int removeItem(Container inventory, Item material, int amount) {
        if (inventory == null || material == null || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == material) {
                int take = Math.min(remaining, stack.getCount());
                inventory.removeItem(slot, take);
                remaining -= take;
            }
        }
        inventory.setChanged();
        return amount - remaining;
    }

    private int transferItem(Container source, Container target, Item material, int maxAmount) {
        if (source == null || target == null || material == null || maxAmount <= 0) {
            return 0;
        }
        // Never tries to move more than the source holds.
        int wanted = Math.min(maxAmount, countItem(source, material));
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize() && moved < wanted; slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || stack.getItem() != material) {
                continue;
            }
            int amount = Math.min(wanted - moved, stack.getCount());
            ItemStack moving = stack.copyWithCount(amount);
            int accepted = insertStack(target, moving);
            // A target that takes nothing, or only part of a stack, is full, so the loop stops.
            if (accepted <= 0) {
                break;
            }
            source.removeItem(slot, accepted);
            moved += accepted;
            if (accepted < amount) {
                break;
            }
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    private boolean transferOne(Container source, Container target, Item material) {
        return transferItem(source, target, material, 1) == 1;
    }

    private boolean hasFuel(Container inventory, ServerLevel level) {
        if (inventory == null) {
            return false;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Fuel is judged by the level's fuel values, not by a fixed item list.
            if (!stack.isEmpty() && level.fuelValues().isFuel(stack)) {
                return true;
            }
        }
        return false;
    }

    private int countFarmerSurplus(Container inventory) {
        int total = 0;
        for (Item material : FARMER_STORAGE) {
            int count = countItem(inventory, material);
            // Food crops keep 12 in the villager's hands and seeds keep none. With 20 carrots and
            // 5 wheat seeds the surplus is 8 + 5 = 13.
            int reserve = isVillagerFood(material) ? 12 : 0;
            total += Math.max(0, count - reserve);
        }
        return total;
    }

    private int transferFarmerSurplus(SimpleContainer source, Container target, PaperAssignment assignment) {
        Map<Item, Integer> remainingReserve = new HashMap<>();
        for (Item item : FARMER_STORAGE) {
            remainingReserve.put(item, isVillagerFood(item) ? 12 : 0);
        }
        int moved = 0;
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || !FARMER_STORAGE.contains(stack.getItem())) {
                continue;
            }
            // The reserve is spent across slots in slot order, so it applies to the item's total
            // and not to each slot. With two slots of 10 wheat, the first keeps 10 and the second
            // keeps 2 and offers 8.
            int reserve = remainingReserve.getOrDefault(stack.getItem(), 0);
            int keep = Math.min(reserve, stack.getCount());
            remainingReserve.put(stack.getItem(), reserve - keep);
            int movable = stack.getCount() - keep;
            if (movable <= 0) {
                continue;
            }
            // The amount offered is also capped by what the village still wants of this item.
            int villageRoom = villageRemaining(assignment, stack.getItem());
            if (villageRoom <= 0) {
                continue;
            }
            movable = Math.min(movable, villageRoom);
            int accepted = insertStack(target, stack.copyWithCount(movable));
            if (accepted > 0) {
                source.removeItem(slot, accepted);
                moved += accepted;
            }
        }
        source.setChanged();
        target.setChanged();
        return moved;
    }

    private static boolean isVillagerFood(Item material) {
        return material == Items.WHEAT || material == Items.CARROT || material == Items.POTATO
                || material == Items.BEETROOT;
    }

    /**
     * Bread keeps 3 and carrot, potato and beetroot keep 12. Wheat gets no reserve here, unlike in
     * isVillagerFood.
     */
    private static int breedingFoodReserve(Item material) {
        if (material == Items.BREAD) {
            return 3;
        }
        if (material == Items.CARROT || material == Items.POTATO || material == Items.BEETROOT) {
            return 12;
        }
        return 0;
    }

    private static boolean profession(Villager villager, ResourceKey<VillagerProfession> profession) {
        return villager.getVillagerData().profession().is(profession);
    }

    /**
     * Returns null for every other profession, so callers must handle a villager that has no
     * furnace inputs.
     */
    private Set<Item> furnaceInputsFor(Villager villager) {
        if (profession(villager, VillagerProfession.BUTCHER)) {
            return BUTCHER_INPUTS;
        }
        if (profession(villager, VillagerProfession.ARMORER) || profession(villager, VillagerProfession.WEAPONSMITH)
                || profession(villager, VillagerProfession.TOOLSMITH)) {
            return ARMORER_INPUTS;
        }
        return null;
    }

    /** Fetches up to 8 furnace inputs and one fuel item from storage when neither the furnace nor the villager has them. */
    private boolean fetchBatch(Container storage, SimpleContainer villagerInv, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, PaperRuntimeState state, ServerLevel level) {
        // Input is fetched only when the furnace input slot is empty and the villager carries no
        // allowed input. Fuel follows the same rule.
        boolean needInput = furnace.getItem(0).isEmpty() && !hasAny(villagerInv, inputs);
        boolean needFuel = furnace.getItem(1).isEmpty() && !hasFuel(villagerInv, level);
        boolean fetchedAnything = false;
        if (needInput) {
            // takeUpTo reads a single slot, so this can bring back fewer than 8 even when storage
            // holds more.
            ItemStack input = takeUpTo(storage, inputs, 8, level, false);
            if (!input.isEmpty()) {
                int left = addStack(villagerInv, input.copy());
                int accepted = input.getCount() - left;
                if (accepted > 0) {
                    // Only the part the villager accepted is recorded as borrowed. The rest goes
                    // back to storage.
                    trackBorrowedCargo(state, input.copyWithCount(accepted));
                    fetchedAnything = true;
                }
                if (left > 0) {
                    addStack(storage, input.copyWithCount(left));
                }
            }
        }
        if (needFuel) {
            ItemStack fuel = takeUpTo(storage, null, 1, level, true);
            if (!fuel.isEmpty()) {
                int left = addStack(villagerInv, fuel.copy());
                int accepted = fuel.getCount() - left;
                if (accepted > 0) {
                    trackBorrowedCargo(state, fuel.copyWithCount(accepted));
                    fetchedAnything = true;
                }
                if (left > 0) {
                    addStack(storage, fuel.copyWithCount(left));
                }
            }
        }
        return fetchedAnything;
    }

    private boolean deliverToFurnace(SimpleContainer villagerInv, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, PaperRuntimeState state, ServerLevel level) {
        boolean changed = false;
        if (furnace.getItem(0).isEmpty()) {
            // The taken stack fills the empty slot whole, and it is cleared from borrowed cargo
            // because it now sits in the furnace.
            ItemStack input = takeUpTo(villagerInv, inputs, 8, level, false);
            if (!input.isEmpty()) {
                furnace.setItem(0, input);
                consumeBorrowedCargo(state, input.getItem(), input.getCount());
                changed = true;
            }
        }
        if (furnace.getItem(1).isEmpty()) {
            ItemStack fuel = takeUpTo(villagerInv, null, 1, level, true);
            if (!fuel.isEmpty()) {
                furnace.setItem(1, fuel);
                consumeBorrowedCargo(state, fuel.getItem(), fuel.getCount());
                changed = true;
            }
        }
        if (changed) {
            furnace.setChanged();
        }
        return changed;
    }

    /**
     * Takes from the first matching slot only, so the result may be smaller than amount. When fuel
     * is true, allowed is ignored and any fuel item matches.
     */
    private ItemStack takeUpTo(Container source, Set<Item> allowed, int amount, ServerLevel level, boolean fuel) {
        if (source == null || amount <= 0) {
            return ItemStack.EMPTY;
        }
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            boolean matches = fuel
                    ? level.fuelValues().isFuel(stack)
                    : allowed != null && allowed.contains(stack.getItem());
            if (!matches) {
                continue;
            }
            int take = Math.min(amount, stack.getCount());
            ItemStack out = stack.copyWithCount(take);
            source.removeItem(slot, take);
            source.setChanged();
            return out;
        }
        return ItemStack.EMPTY;
    }

    private boolean storageHasNeededFurnaceMaterial(Container storage, AbstractFurnaceBlockEntity furnace,
            Set<Item> inputs, ServerLevel level) {
        boolean needInput = furnace.getItem(0).isEmpty();
        boolean needFuel = furnace.getItem(1).isEmpty();
        // A slot that is already filled counts as satisfied, so the result is true when storage
        // supplies at least one missing thing. It is also true when nothing is missing.
        boolean hasInput = !needInput;
        boolean hasFuel = !needFuel;
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            ItemStack stack = storage.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (needInput && inputs.contains(stack.getItem())) {
                hasInput = true;
            }
            if (needFuel && level.fuelValues().isFuel(stack)) {
                hasFuel = true;
            }
            if (hasInput && hasFuel) {
                return true;
            }
        }
        return hasInput || hasFuel;
    }

    /**
     * Smiths work only while the village needs iron ingots. A butcher works while any cooked
     * result of its inputs is needed, and inputs with no cooked result are skipped. Every other
     * profession always works.
     */
    private boolean furnaceProductionNeeded(Villager villager, PaperAssignment assignment,
            AbstractFurnaceBlockEntity furnace, Set<Item> allowedInputs) {
        if (profession(villager, VillagerProfession.ARMORER) || profession(villager, VillagerProfession.WEAPONSMITH)
                || profession(villager, VillagerProfession.TOOLSMITH)) {
            return villageNeeds(assignment, Items.IRON_INGOT, 1);
        }
        if (profession(villager, VillagerProfession.BUTCHER)) {
            for (Item input : allowedInputs) {
                Item output = cookedResult(input);
                if (output != null && villageNeeds(assignment, output, 1)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
