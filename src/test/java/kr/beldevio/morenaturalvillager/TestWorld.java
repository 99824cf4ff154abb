package kr.beldevio.morenaturalvillager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.standin.StandinLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * A stand-in server world for the tests, started the way the host starts the mod: the loader's
 * entrypoint, then a server whose ticks drive the mod. Everything the mod prints is kept for reading.
 */
public final class TestWorld implements AutoCloseable {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final PrintStream CONSOLE = System.out;

    static {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                CONSOLE.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                CONSOLE.write(b, off, len);
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    public final MinecraftServer server;
    public final ServerLevel level;
    private final int logStart;

    /** Starts the loader (once per JVM) and a server on worldDir with a stone floor at y=63. */
    public TestWorld(Path worldDir) throws Exception {
        StandinLoader.start();
        synchronized (LOG) {
            logStart = LOG.size();
        }
        server = new MinecraftServer(worldDir);
        level = server.createLevel(Level.OVERWORLD);
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    public ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.setPos(x, 64, z);
        server.addPlayer(player);
        return player;
    }

    /** A villager standing at (x, 64, z); home and jobSite may be null. */
    public Villager villager(ResourceKey<VillagerProfession> profession, double x, double z, BlockPos home, BlockPos jobSite) {
        Villager villager = new Villager(EntityTypes.VILLAGER, level);
        villager.setPos(x, 64, z);
        villager.setProfession(profession);
        if (home != null) {
            villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), home));
        }
        if (jobSite != null) {
            villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), jobSite));
        }
        level.addFreshEntity(villager);
        return villager;
    }

    /** What was printed since this world was made. */
    public String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8).substring(logStart);
        }
    }

    public List<String> logLines(String fragment) {
        return log().lines().filter(line -> line.contains(fragment)).toList();
    }

    /** Runs paced ticks until the log has the fragment or maxTicks passed; returns whether it appeared. */
    public boolean runUntilLogged(String fragment, int maxTicks) {
        for (int i = 0; i < maxTicks; i += 20) {
            if (log().contains(fragment)) {
                return true;
            }
            server.runTicks(20);
        }
        return log().contains(fragment);
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
