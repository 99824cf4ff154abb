// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Slots: 0 input, 1 fuel, 2 result. While ticking it burns one fuel item at a time (level.fuelValues(); smoker
 * and blast furnace burn fuel twice as fast) and turns one input into one result every cook time (furnace 200
 * ticks, smoker / blast furnace 100), using a small recipe table.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    /** Furnace smelts everything in the table; smoker only food; blast furnace only ores. */
    public enum Kind {
        FURNACE(200), SMOKER(100), BLAST_FURNACE(100);

        private final int cookTime;

        Kind(int cookTime) {
            this.cookTime = cookTime;
        }
    }

    private static Map<Item, Item> food;
    private static Map<Item, Item> ores;
    private static Map<Item, Item> other;

    private final Kind kind;
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, Kind kind) {
        super(pos, state, 3);
        this.kind = kind;
    }

    private static synchronized void initRecipes() {
        if (food != null) {
            return;
        }
        food = new HashMap<>();
        food.put(Items.BEEF, Items.COOKED_BEEF);
        food.put(Items.PORKCHOP, Items.COOKED_PORKCHOP);
        food.put(Items.CHICKEN, Items.COOKED_CHICKEN);
        food.put(Items.MUTTON, Items.COOKED_MUTTON);
        food.put(Items.RABBIT, Items.COOKED_RABBIT);
        food.put(Items.COD, Items.COOKED_COD);
        food.put(Items.SALMON, Items.COOKED_SALMON);
        food.put(Items.POTATO, Items.BAKED_POTATO);
        ores = new HashMap<>();
        ores.put(Items.RAW_IRON, Items.IRON_INGOT);
        ores.put(Items.IRON_ORE, Items.IRON_INGOT);
        ores.put(Items.DEEPSLATE_IRON_ORE, Items.IRON_INGOT);
        other = new HashMap<>();
        other.put(Items.COBBLESTONE, Items.STONE);
        other.put(Items.SAND, Items.GLASS);
        other.put(Items.RED_SAND, Items.GLASS);
        other.put(Items.CLAY_BALL, Items.BRICK);
        other.put(Items.CACTUS, Items.DYE.green());
    }

    /** What one input item smelts into in this kind of furnace, or null. */
    public static Item smeltingResult(Kind kind, Item input) {
        initRecipes();
        Item result = kind == Kind.BLAST_FURNACE ? null : food.get(input);
        if (result == null && kind != Kind.SMOKER) {
            result = ores.get(input);
        }
        if (result == null && kind == Kind.FURNACE) {
            result = other.get(input);
        }
        return result;
    }

    /** Result slot takes nothing; fuel slot only fuel; input anything. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) {
            return false;
        }
        // Only items with a burn time fit the fuel slot here; Minecraft's furnace also accepts an
        // empty bucket there while the fuel slot does not already hold one.
        if (slot == SLOT_FUEL) {
            Level level = getLevel();
            return level != null && level.fuelValues().isFuel(stack);
        }
        return true;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack old = getItem(slot);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && (stack == null || stack.isEmpty() || old.getItem() != stack.getItem())) {
            cookingProgress = 0;
        }
    }

    @Override
    public void tick() {
        Level level = getLevel();
        if (level == null || isRemoved()) {
            return;
        }
        boolean changed = false;
        if (litTime > 0) {
            litTime--;
        }
        ItemStack input = getItem(SLOT_INPUT);
        Item result = input.isEmpty() ? null : smeltingResult(kind, input.getItem());
        ItemStack out = getItem(SLOT_RESULT);
        boolean canSmelt = result != null
                && (out.isEmpty() || (out.getItem() == result && out.getCount() < getMaxStackSize(out)));
        if (litTime <= 0 && canSmelt) {
            ItemStack fuel = getItem(SLOT_FUEL);
            int burn = level.fuelValues().burnDuration(fuel) / (kind == Kind.FURNACE ? 1 : 2);
            if (burn > 0) {
                litTime = burn;
                fuel.shrink(1);
                if (fuel.isEmpty()) {
                    super.setItem(SLOT_FUEL, ItemStack.EMPTY);
                }
                changed = true;
            }
        }
        if (litTime > 0 && canSmelt) {
            if (++cookingProgress >= kind.cookTime) {
                cookingProgress = 0;
                if (out.isEmpty()) {
                    super.setItem(SLOT_RESULT, new ItemStack(result));
                } else {
                    out.grow(1);
                }
                input.shrink(1);
                if (input.isEmpty()) {
                    super.setItem(SLOT_INPUT, ItemStack.EMPTY);
                }
                changed = true;
            }
        } else if (!canSmelt) {
            cookingProgress = 0;
        } else if (cookingProgress > 0) {
            cookingProgress = Math.max(0, cookingProgress - 2);
        }
        // This stub never touches the furnace block's LIT property; Minecraft's furnace sets LIT
        // on its block state whenever burning starts or stops.
        if (changed) {
            setChanged();
        }
    }
}
