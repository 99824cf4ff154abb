/*
 * Derives four stable personality traits from a villager UUID and turns them into deterministic
 * decisions about slots, reserves, and yields. from hashes the UUID into one seed, then derives
 * each trait from that seed XORed with a different constant, so the same UUID always produces the
 * same profile. Each trait is the average of three mixed percentiles, giving a value from 0 to 100
 * that clusters around the middle. The salted methods mix a caller-supplied salt with the traits,
 * so the same profile and salt always give the same result.
 */
package kr.beldevio.morenaturalvillager.runtime;

import java.util.UUID;

record VillagerLifestyleProfile(int reserve, int professionFocus, int keepsake, int spending) {
    static VillagerLifestyleProfile from(UUID id) {
        // A null id falls back to one fixed seed, so all null ids share a single profile.
        long seed = id == null
                ? 0x6a09e667f3bcc909L
                : id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 29);
        return new VillagerLifestyleProfile(
                centered(seed ^ 0x243f6a8885a308d3L),
                centered(seed ^ 0x13198a2e03707344L),
                centered(seed ^ 0xa4093822299f31d0L),
                centered(seed ^ 0x082efa98ec4e6c89L)
        );
    }

    /**
     * The value ranges from 6 to 15; for example, reserve 50 and professionFocus 50 give 120/23 =
     * 5, so the result is 11.
     */
    int targetOccupiedSlots() {
        return 6 + Math.min(9, Math.max(0, (reserve + professionFocus + 20) / 23));
    }

    int carriedFoodReserve() {
        // Returns 4 when spending is below 30, otherwise 3.
        return 3 + (spending < 30 ? 1 : 0);
    }

    int carriedMaterialReserve() {
        return professionFocus >= 75 ? 1 : 0;
    }

    /**
     * score runs from -50 to 150; for example, reserve 70 and spending 20 give 100, which falls in
     * the 75 tier and returns 2.
     */
    int storageRetentionBonus() {
        int score = reserve - spending + 50;
        if (score >= 105) {
            return 3;
        }
        if (score >= 75) {
            return 2;
        }
        if (score >= 45) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 when the percentile roll falls below the threshold, floored at 8; for example,
     * reserve 60, focus 40, and spending 28 give 18+10+5-2 = 31, roughly a 31 in 101 chance.
     */
    int smallActionYieldBonus(long salt) {
        int threshold = 18 + reserve / 6 + professionFocus / 8 - spending / 14;
        long shaped = mix64(salt ^ ((long) reserve << 40) ^ ((long) professionFocus << 16));
        return percentile(shaped) < Math.max(8, threshold) ? 1 : 0;
    }

    /**
     * A single roll decides two tiers; for example, focus 80, reserve 40, and spending 20 give
     * first = 47 and second = 5, so a roll of 0 to 4 yields 2, 5 to 46 yields 1, and anything else
     * yields 0.
     */
    int professionWorkYieldBonus(long salt) {
        long shaped = mix64(salt ^ ((long) professionFocus << 37) ^ ((long) reserve << 11) ^ spending);
        int roll = percentile(shaped);
        int first = Math.max(12, 24 + professionFocus / 4 + reserve / 8 - spending / 10);
        if (roll >= first) {
            return 0;
        }
        int second = Math.max(2, (professionFocus + reserve - spending) / 18);
        return roll < second ? 2 : 1;
    }

    /**
     * The threshold is floored at 3; for example, keepsake 90 and spending 10 give 30-1 = 29, so a
     * roll of 0 to 28 returns true.
     */
    boolean keepExtra(long salt) {
        long shaped = mix64(salt ^ ((long) keepsake << 32) ^ spending);
        int threshold = Math.max(3, keepsake / 3 - spending / 10);
        return percentile(shaped) < threshold;
    }

    /**
     * Chains three mixes, each fed the previous output plus a constant, and integer-averages their
     * percentiles.
     */
    private static int centered(long seed) {
        long firstMix = mix64(seed);
        long secondMix = mix64(firstMix + 0x9e3779b97f4a7c15L);
        long thirdMix = mix64(secondMix + 0x9e3779b97f4a7c15L);
        return (percentile(firstMix) + percentile(secondMix) + percentile(thirdMix)) / 3;
    }

    /**
     * The unsigned remainder treats negative longs as large positives, so the result is always 0
     * to 100.
     */
    private static int percentile(long value) {
        return (int) Long.remainderUnsigned(value, 101L);
    }

    /**
     * Alternates xor-shifts and multiplies so that every input bit affects every output bit.
     */
    private static long mix64(long state) {
        state = (state ^ (state >>> 30)) * 0xbf58476d1ce4e5b9L;
        state = (state ^ (state >>> 27)) * 0x94d049bb133111ebL;
        return state ^ (state >>> 31);
    }
}
