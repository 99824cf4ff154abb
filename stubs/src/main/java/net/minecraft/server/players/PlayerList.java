// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Online players (MinecraftServer.addPlayer) and the simulation distance in chunks. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private int simulationDistance = 10;

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int chunks) {
        this.simulationDistance = chunks;
    }

    public void add(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }
}
