// Stand-in for the host's start: loads the mods through the stand-in loader, builds one small world
// (a player, a bed, a job site, a chest and a villager that knows both), runs it and stops it.
package net.fabricmc.loader.standin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        StandinLoader.start();
        Path worldDir = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "target/example-world"));
        MinecraftServer server = new MinecraftServer(worldDir);
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        BlockPos bed = new BlockPos(-4, 64, 3);
        BlockPos jobSite = new BlockPos(4, 64, 0);
        level.setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
        level.setBlockAndUpdate(jobSite, Blocks.LOOM.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(4, 64, 3), Blocks.CHEST.defaultBlockState());
        level.setDayTime(2500L);

        ServerPlayer player = new ServerPlayer(level, "Player");
        player.setPos(0.5, 64, -6.5);
        server.addPlayer(player);
        Villager villager = new Villager(EntityTypes.VILLAGER, level);
        villager.setPos(0.5, 64, 0.5);
        villager.setProfession(VillagerProfession.SHEPHERD);
        villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), jobSite));
        level.addFreshEntity(villager);

        server.runTicks(args.length > 1 ? Integer.parseInt(args[1]) : 200);
        server.stopServer();
        System.out.println("[Example] world folder: " + worldDir.toAbsolutePath());
    }
}
