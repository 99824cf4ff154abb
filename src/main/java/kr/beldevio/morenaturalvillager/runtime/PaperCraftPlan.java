/*
 * Immutable crafting recipe: output item and count produced from a list of ingredient
 * requirements.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.util.List;

import net.minecraft.world.item.Item;

record PaperCraftPlan(String id, Item output, int outputAmount,
                      List<PaperIngredient> ingredients) {
    PaperCraftPlan {
        // List.copyOf makes an unmodifiable copy and rejects a null list or null elements.
        ingredients = List.copyOf(ingredients);
    }
}
