// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.core.Registry;

/** A key (registry id + element id). Keys are interned: equal keys are the same instance. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    /**
     * This map holds every interned key strongly, so a key stays for the life of the JVM once
     * made, whereas Minecraft keeps its interned keys in a map with weak values.
     */
    private static final ConcurrentMap<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier identifier) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + identifier,
                k -> new ResourceKey<>(registryName, identifier));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return intern(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return intern(ROOT, identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
