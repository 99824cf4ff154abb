// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world;

/** Outcome of a use/placement. SUCCESS consumes the action; PASS and FAIL do not. */
public interface InteractionResult {
    InteractionResult SUCCESS = new Simple("SUCCESS", true);
    InteractionResult PASS = new Simple("PASS", false);
    InteractionResult FAIL = new Simple("FAIL", false);

    boolean consumesAction();

    record Simple(String name, boolean consumesAction) implements InteractionResult {
        @Override
        public String toString() {
            return name;
        }
    }
}
