/*
 * Immutable snapshot of a villager's resolved home, job site, work storage and its source, village
 * key, and resolution timestamp.
 */
package kr.beldevio.morenaturalvillager.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

record PaperAssignment(ResourceKey<Level> dimension, BlockPos home, BlockPos job,
                       BlockPos workStorage, PaperStorageSource storageSource,
                       String villageId, long resolvedAt) {
}
