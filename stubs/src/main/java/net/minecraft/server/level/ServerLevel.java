// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A level run by a MinecraftServer (create it with server.createLevel). Keeps POIs: setting a bed registers a
 * HOME POI, a bell MEETING, a workstation its job-site type; replacing the block drops it. A section is a
 * village when some POI lies within 2 sections of it. Particles are recorded, not simulated.
 */
public class ServerLevel extends Level {
    /** A recorded sendParticles call. */
    public record SentParticles(ParticleOptions type, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
    }

    private final MinecraftServer server;
    private final PoiManager poiManager = new PoiManager();
    private final Deque<SentParticles> particles = new ArrayDeque<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** Time of day (same clock as getDayTime). */
    public long getDefaultClockTime() {
        return getDayTime();
    }

    public boolean isVillage(SectionPos section) {
        return poiManager.anyWithinSections(section, 2);
    }

    /** Live players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        ResourceKey<PoiType> oldPoi = oldState.getBlock().getPoiType(oldState);
        ResourceKey<PoiType> newPoi = newState.getBlock().getPoiType(newState);
        if (oldPoi == newPoi) {
            return;
        }
        if (oldPoi != null) {
            poiManager.remove(pos);
        }
        if (newPoi != null) {
            poiManager.add(pos, newPoi);
        }
    }

    /** Records the particles; returns how many players are within 32 blocks of the point. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        keep(particles, new SentParticles(type, x, y, z, count, dx, dy, dz, speed));
        int receivers = 0;
        for (ServerPlayer player : players()) {
            if (player.position().distanceToSqr(x, y, z) < 32.0D * 32.0D) {
                receivers++;
            }
        }
        return receivers;
    }

    /** The most recent particle calls (up to 4096), oldest first. */
    public List<SentParticles> getSentParticles() {
        return List.copyOf(particles);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
