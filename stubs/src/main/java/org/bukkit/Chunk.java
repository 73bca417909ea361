// Stand-in for the Bukkit API: a 16 by 16 column of a stand-in world.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private boolean loaded;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    // The world of this chunk
    public World getWorld() {
        return world;
    }

    // The chunk's x
    public int getX() {
        return x;
    }

    // The chunk's z
    public int getZ() {
        return z;
    }

    // Whether the chunk is loaded
    public boolean isLoaded() {
        return loaded;
    }

    // Load the chunk; the stand-in's worlds are empty, so generating it is loading it
    public boolean load(boolean generate) {
        // generate is ignored; Bukkit returns false for an ungenerated chunk when generate is
        // false.
        loaded = true;
        return true;
    }

    // Unload the chunk; the server fires ChunkUnloadEvent for it at the next tick
    public boolean unload() {
        if (loaded) {
            loaded = false;
            Bukkit.getScheduler().runTask(null,
                    () -> Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(this)));
        }
        return true;
    }

    // The players standing in this chunk
    public Entity[] getEntities() {
        return world.getPlayers().stream().filter(player -> player.getLocation().getChunk() == this)
                .toArray(Entity[]::new);
    }

    // The stand-in's worlds hold no blocks, so no tile entities
    public BlockState[] getTileEntities() {
        return new BlockState[0];
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ", x=" + x + ", z=" + z + "}";
    }
}
