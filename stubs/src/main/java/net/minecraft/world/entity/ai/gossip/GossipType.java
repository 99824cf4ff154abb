// Stand-in for Minecraft: a plain working replacement of the members the mod calls.
package net.minecraft.world.entity.ai.gossip;

/** Kind of gossip with its weight in a reputation sum and the cap of one entry. */
public enum GossipType {
    MAJOR_NEGATIVE(-5, 100),
    MINOR_NEGATIVE(-1, 200),
    MINOR_POSITIVE(1, 200),
    MAJOR_POSITIVE(5, 100),
    TRADING(1, 25);

    public final int weight;
    public final int max;

    GossipType(int weight, int max) {
        this.weight = weight;
        this.max = max;
    }
}
