// Stand-in for the Bukkit API: a block position in a world.
package org.bukkit;

/**
 * Holds no y, unlike Bukkit's Location.
 */
public class Location {

    private final World world;
    private final int x;
    private final int z;

    public Location(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    // The world of this place
    public World getWorld() {
        return world;
    }

    // The block's x
    public int getBlockX() {
        return x;
    }

    // The block's z
    public int getBlockZ() {
        return z;
    }

    // The chunk this place lies in (16 blocks a side)
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }
}
