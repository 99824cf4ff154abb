/*
 * Central tuning values for the runtime, held as static constants in a class that cannot be
 * instantiated. Names ending in _MS are millisecond durations, names ending in _TICKS are tick
 * counts, and the *_TIME values are positions within a MINECRAFT_DAY_TICKS cycle of 24000. Feature
 * switches are booleans, and chances are fractions between 0 and 1. Because each constant is a
 * compile-time constant, changing one means recompiling every class that reads it.
 */
package kr.beldevio.morenaturalvillager.runtime;

final class PaperParityConstants {
    static final boolean DEBUG = false;
    /**
     * At 20 ticks per second, 40 ticks is two seconds.
     */
    static final int SCAN_INTERVAL_TICKS = 40;
    /**
     * Distance in blocks, as a double.
     */
    static final double INTERACT_RANGE = 2.8D;
    static final double WORK_PATH_SPEED = 0.4D;
    /**
     * The cooldowns and timeouts below are wall-clock milliseconds; for example, 10_000 is ten
     * seconds.
     */
    static final long PATH_RETRY_MS = 10_000L;
    static final long ACTION_COOLDOWN_MS = 4_000L;
    static final long FAILED_TASK_COOLDOWN_MS = 15_000L;
    static final long TASK_TIMEOUT_MS = 60_000L;
    static final long WORKSTATION_RESERVATION_MS = 45_000L;
    static final long RESOURCE_RESERVATION_MS = 20_000L;
    static final long STORAGE_ASSIGNMENT_REFRESH_MS = 30_000L;
    static final int WORKSITE_STORAGE_SEARCH_RADIUS = 8;
    static final int HOME_STORAGE_SEARCH_RADIUS = 8;
    static final int STORAGE_VISUAL_HOLD_TICKS = 12;
    static final long STORAGE_DEPOSIT_TRANSFER_DELAY_MS = 500L;
    /**
     * With both fallback switches off, HOME_FALLBACK and VILLAGE_FALLBACK storage searches stay
     * disabled even though their radii are defined.
     */
    static final boolean ALLOW_HOME_FALLBACK = false;
    static final int HOME_FALLBACK_RADIUS = 12;
    static final boolean ALLOW_VILLAGE_FALLBACK = false;
    static final int VILLAGE_FALLBACK_RADIUS = 24;
    static final boolean AUTO_PLACE_MISSING_SUPPORT = true;
    static final int SAFE_PLACEMENT_RADIUS = 4;

    static final boolean FARMER_ENABLED = true;
    /**
     * Item counts, not stack counts.
     */
    static final int FARMER_TRANSFER_THRESHOLD = 12;
    static final int FARMER_RESERVE_EACH_FOOD = 12;

    static final boolean ARMORER_FURNACE_ENABLED = true;
    static final boolean BUTCHER_FURNACE_ENABLED = true;
    static final boolean SMITHING_FURNACE_ENABLED = true;
    static final int SMITH_FURNACE_SEARCH_RADIUS = 10;
    /**
     * Item count per furnace batch.
     */
    static final int FURNACE_BATCH_SIZE = 8;

    static final boolean CRAFT_WORK_ENABLED = true;
    static final long CRAFT_COOLDOWN_MS = 12_000L;

    static final boolean FISHERMAN_ENABLED = true;
    static final int FISHERMAN_WATER_SEARCH_RADIUS = 12;
    /**
     * The minimum and maximum form a 10 to 18 second window, so MIN must stay at or below MAX.
     */
    static final long FISHERMAN_WAIT_MIN_MS = 10_000L;
    static final long FISHERMAN_WAIT_MAX_MS = 18_000L;
    static final long FISHERMAN_COOLDOWN_MS = 30_000L;
    static final boolean FISHERMAN_VISUAL_FISHING = true;
    /**
     * Lead time in milliseconds before a bite.
     */
    static final long FISHERMAN_BITE_LEAD_MS = 1_200L;
    static final int FISHERMAN_VISUAL_REFRESH_TICKS = 5;

    static final boolean SHEPHERD_ENABLED = true;
    static final int SHEPHERD_SHEEP_SEARCH_RADIUS = 16;
    static final long SHEPHERD_COOLDOWN_MS = 20_000L;

    static final boolean GROUND_ITEM_PICKUP_ENABLED = true;
    static final double GROUND_ITEM_RADIUS = 4.0D;
    static final double GROUND_ITEM_COLLECT_RANGE = 1.5D;
    static final long GROUND_ITEM_COOLDOWN_MS = 1_500L;

    static final boolean LEISURE_LOOT_ENABLED = true;
    /**
     * Probabilities from 0 to 1, so 1.0D means always and 0.35D means 35 percent.
     */
    static final double LEISURE_AFTER_PROFESSION_ITEM_CHANCE = 0.35D;
    static final double LEISURE_NO_PROFESSION_OR_NO_WORK_ITEM_CHANCE = 1.0D;
    static final double LEISURE_DAILY_CHANCE = 0.35D;
    /**
     * Shares are fractions of a whole; 0.6 leaves 0.4 for the remainder.
     */
    static final double LEISURE_REGIONAL_SHARE = 0.6D;
    static final double LEISURE_STAPLE_SHARE = 0.6D;
    /**
     * The leisure window 9001 to 12000 starts one tick after WORK_END_TIME (9000), so the two
     * windows do not overlap.
     */
    static final long LEISURE_START_TIME = 9_001L;
    static final long LEISURE_END_TIME = 12_000L;
    static final boolean BEDTIME_STORAGE_ENABLED = true;
    static final long BEDTIME_STORAGE_PATH_RETRY_MS = 1_500L;
    static final long BEDTIME_STORAGE_STALL_TIMEOUT_MS = 9_000L;
    /**
     * Distance in blocks a villager must gain to count as progress toward bedtime storage.
     */
    static final double BEDTIME_STORAGE_PROGRESS_MIN_BLOCKS = 0.75D;
    static final int BEDTIME_STORAGE_MAX_STALL_RETRIES = 3;
    /**
     * The bedtime storage window 11000 to 11950 lies inside the leisure window.
     */
    static final long BEDTIME_STORAGE_START_TIME = 11_000L;
    static final long BEDTIME_STORAGE_END_TIME = 11_950L;

    static final boolean VILLAGE_ECONOMY_ENABLED = true;
    static final int PAPER_LEGACY_BELL_SEARCH_RADIUS = 48;
    static final int VILLAGE_MIN_RESIDENTS = 2;
    static final long VILLAGE_SCAN_INTERVAL_MS = 10_000L;
    /**
     * Active supply chances pair with the MIN and MAX counts below; each MIN must not exceed its
     * MAX.
     */
    static final double ACTIVE_SUPPLY_COMMON_CHANCE = 0.30D;
    static final double ACTIVE_SUPPLY_NORMAL_CHANCE = 0.15D;
    static final double ACTIVE_SUPPLY_RARE_CHANCE = 0.07D;
    static final double ACTIVE_SUPPLY_COAL_MEAT_CHANCE = 0.10D;
    static final int ACTIVE_SUPPLY_COMMON_MIN = 1;
    static final int ACTIVE_SUPPLY_COMMON_MAX = 3;
    static final int ACTIVE_SUPPLY_NORMAL_MIN = 1;
    static final int ACTIVE_SUPPLY_NORMAL_MAX = 2;
    static final int ACTIVE_SUPPLY_RARE_MIN = 1;
    static final int ACTIVE_SUPPLY_RARE_MAX = 2;
    static final int ACTIVE_SUPPLY_COAL_MEAT_MIN = 1;
    static final int ACTIVE_SUPPLY_COAL_MEAT_MAX = 3;
    /**
     * Measured in game days, so 3.0 days equals 72000 ticks at 24000 ticks per day.
     */
    static final double RECOVERY_GAME_DAYS = 3.0D;
    static final long WORK_START_TIME = 2_000L;
    static final long WORK_END_TIME = 9_000L;
    static final long MINECRAFT_DAY_TICKS = 24_000L;
    /**
     * Integer division gives 6000 ticks, a quarter day.
     */
    static final long OFFLINE_SIM_MIN_TICKS = MINECRAFT_DAY_TICKS / 4L;
    static final int OFFLINE_MAX_OPERATIONS_PER_RESIDENT = 12;

    private PaperParityConstants() {
    }
}
