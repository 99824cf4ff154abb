// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.level.pathfinder;

/** Path rules of a navigation: whether closed wooden doors may be opened / passed. */
public class NodeEvaluator {
    private boolean canOpenDoors, canPassDoors;

    public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    public void setCanPassDoors(boolean value) { canPassDoors = value; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canPassDoors() { return canPassDoors; }
}
