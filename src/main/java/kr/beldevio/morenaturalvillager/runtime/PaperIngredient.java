/*
 * One ingredient slot that any item from the material set can fill, in the given amount.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.util.Set;

import net.minecraft.world.item.Item;

record PaperIngredient(Set<Item> materials, int amount) {
    PaperIngredient {
        // Set.copyOf yields an unmodifiable copy and throws on null sets or elements.
        materials = Set.copyOf(materials);
    }
}
