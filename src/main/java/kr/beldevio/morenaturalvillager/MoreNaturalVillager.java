/*
 * Wires the mod's three runtime singletons into Fabric's server lifecycle. The behaviour port, the
 * village theft system and the fishing presentation each get a callback at the end of every server
 * tick. All three are shut down together when the server begins stopping. The tick callbacks are
 * registered in that order, and the stop handler releases them in the same order; apart from that,
 * this method only prints a startup banner.
 */
package kr.beldevio.morenaturalvillager;

import kr.beldevio.morenaturalvillager.runtime.PaperBehaviorPort;
import kr.beldevio.morenaturalvillager.runtime.PaperFishingPresentation;
import kr.beldevio.morenaturalvillager.runtime.VillageTheftSystem;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class MoreNaturalVillager implements ModInitializer {
    public static final String MOD_ID = "more_natural_villager";
    public static final String VERSION = "1.0.0";

    @Override
    public void onInitialize() {
        System.out.println("[Village Alive] " + VERSION + " bootstrap starting for Minecraft 26.2 Fabric.");

        // Method references bound to the INSTANCE fields, so each singleton receives the
        // MinecraftServer on every tick; listeners registered later in the same event run after
        // earlier ones.
        ServerTickEvents.END_SERVER_TICK.register(PaperBehaviorPort.INSTANCE::onEndServerTick);
        ServerTickEvents.END_SERVER_TICK.register(VillageTheftSystem.INSTANCE::onEndServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PaperFishingPresentation.INSTANCE::onEndServerTick);

        // SERVER_STOPPING fires before worlds are saved and unloaded, so the two systems that take
        // the server can still reach its levels while they release their state; the fishing
        // presentation's cleanup needs no server argument.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PaperBehaviorPort.INSTANCE.shutdown(server);
            VillageTheftSystem.INSTANCE.shutdown(server);
            PaperFishingPresentation.INSTANCE.cleanupAll();
        });

        System.out.println("[Village Alive] " + VERSION + " initialized for Minecraft 26.2 Fabric.");
        // The banner lines are informational only: editing them changes no behaviour.
        System.out.println("[Village Alive] Paper 1.5.0 parity behavior port is active; vanilla schedule/HOME/JOB_SITE ownership remains authoritative.");
        System.out.println("[Village Alive] Village membership/grouping uses Minecraft 26.2 native POI/section predicates by contract.");
        System.out.println("[MNV-RV] Runtime verification tracing ENABLED (R1.4 PATCH11 RV12).");
        System.out.println("[Village Alive] Natural patches active: shepherd gate/wool pickup, vanilla job-site acquisition/approach, face-to-face exchange, weighted village supplies, cartographer internal map/compass crafting without crafting-table support, profession-aware leisure clutter (100% without work loot / 35% after work loot), one-time fisherman/shepherd starter tools, non-persistent self-cleaning fishing visuals, one-shot crafting-table/furnace support with source-facing furnace placement, Dynamic Villager Storage with deterministic lifestyle traits and strong bedtime deposit, HOME-only one-shot village-owned bedside chest with bed-opposed facing and existence-only generation guard (never auto-generated at JOB_SITE), guaranteed-farm fallback for newly handled villages with 120-second failed-site backoff, player-origin-aware storage, witnessed village-container theft with adult unemployed/nitwit HOME-POI/Brain work-time patrols capped at four local active patrols with long retry backoff, universal villager witnesses, one-active-incident dedup, Brain-owned observation movement, professioned observe-only witnesses, non-professioned 16-block measured flee/vanilla soft-recipient/fixed-recipient reporting, pre/post-vanilla hard-held 6-second observation, and larger/balanced vanilla village worldgen.");
    }
}
