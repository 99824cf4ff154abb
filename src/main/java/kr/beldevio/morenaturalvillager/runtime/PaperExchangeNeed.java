/*
 * Records that a given amount of one material item is needed in an exchange.
 */
package kr.beldevio.morenaturalvillager.runtime;

import net.minecraft.world.item.Item;

record PaperExchangeNeed(Item material, int amount) {
}
