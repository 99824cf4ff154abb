/*
 * Request to store a given amount of one material item.
 */
package kr.beldevio.morenaturalvillager.runtime;

import net.minecraft.world.item.Item;

record PaperStoreRequest(Item material, int amount) {
}
