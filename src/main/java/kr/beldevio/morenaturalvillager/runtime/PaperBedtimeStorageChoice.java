/*
 * Pairs a chosen bedtime storage block with the position a villager should approach it from.
 */
package kr.beldevio.morenaturalvillager.runtime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

record PaperBedtimeStorageChoice(BlockPos storage, Vec3 approach) {
}
