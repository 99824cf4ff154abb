// Stand-in for Fabric API: a plain working replacement of the members the mod calls.
package net.fabricmc.api;

/** A mod's main entry point, called once at start-up. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
