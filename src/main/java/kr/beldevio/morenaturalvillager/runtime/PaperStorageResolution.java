/*
 * Resolved storage block paired with the source category that produced it.
 */
package kr.beldevio.morenaturalvillager.runtime;

import net.minecraft.core.BlockPos;

record PaperStorageResolution(BlockPos location, PaperStorageSource source) {
}
