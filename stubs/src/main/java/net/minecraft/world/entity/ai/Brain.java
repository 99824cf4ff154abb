// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Memory map of a living entity. A memory type is registered (created with the brain or by its first
 * setMemory); getMemoryInternal returns null for unregistered types, an Optional otherwise.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new LinkedHashMap<>();

    public Brain(Collection<? extends MemoryModuleType<?>> registered) {
        for (MemoryModuleType<?> type : registered) {
            memories.put(type, null);
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    /** Optional of the value for a registered type (empty when unset), null when the type is not registered. */
    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return memories.containsKey(type) ? getMemory(type) : null;
    }

    /** Sets the memory; a null value erases it. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) { memories.put(type, value); }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) {
            memories.put(type, null);
        }
    }
}
