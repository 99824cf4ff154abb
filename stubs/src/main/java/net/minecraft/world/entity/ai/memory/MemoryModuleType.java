// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/** Key of a brain memory; U is the remembered value's type. */
public final class MemoryModuleType<U> {
    private static final List<MemoryModuleType<?>> ALL = new ArrayList<>();

    public static final MemoryModuleType<GlobalPos> HOME = register("home");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = register("job_site");
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = register("meeting_point");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = register("walk_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = register("look_target");
    public static final MemoryModuleType<List<LivingEntity>> NEAREST_LIVING_ENTITIES = register("nearest_living_entities");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    private static <U> MemoryModuleType<U> register(String name) {
        MemoryModuleType<U> type = new MemoryModuleType<>(name);
        ALL.add(type);
        return type;
    }

    /** Every memory type above, in declaration order. */
    public static List<MemoryModuleType<?>> values() { return Collections.unmodifiableList(ALL); }

    @Override
    public String toString() { return "minecraft:" + name; }
}
