// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server with levels, a player list and a world folder. tickServer() ticks every level, then fires
 * ServerTickEvents.END_SERVER_TICK; runTicks(n) does that n times at 20 ticks per second (wall clock);
 * stopServer() fires ServerLifecycleEvents.SERVER_STOPPING once.
 */
public class MinecraftServer {
    public static final long MS_PER_TICK = 50L;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private boolean stopping;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Creates (or returns the existing) level for that dimension. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Puts the player on the player list and into its level. */
    public void addPlayer(ServerPlayer player) {
        playerList.add(player);
        player.level().addFreshEntity(player);
    }

    /** worldDir/<resource> (created if missing). */
    public Path getWorldPath(LevelResource resource) {
        Path path = worldDir.resolve(resource.id()).normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** One server tick: every level ticks, then END_SERVER_TICK fires. */
    public void tickServer() {
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** n ticks, each padded to 50 ms of wall-clock time. Returns early (flag kept) if interrupted. */
    public void runTicks(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            tickServer();
            long restMs = MS_PER_TICK - (System.nanoTime() - start) / 1_000_000L;
            if (restMs > 0) {
                try {
                    Thread.sleep(restMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Fires SERVER_STOPPING (once). */
    public void stopServer() {
        if (stopping) {
            return;
        }
        stopping = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }
}
