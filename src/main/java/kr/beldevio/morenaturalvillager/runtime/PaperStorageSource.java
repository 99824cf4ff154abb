/*
 * Categories describing where a storage block came from, with NONE meaning no storage.
 */
package kr.beldevio.morenaturalvillager.runtime;

enum PaperStorageSource {
    NONE,
    WORKSHOP,
    FISHERMAN_BARREL,
    WORKSITE,
    HOME_FALLBACK,
    VILLAGE_FALLBACK
}
