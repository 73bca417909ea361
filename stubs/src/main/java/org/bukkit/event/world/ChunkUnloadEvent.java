// Stand-in for the Bukkit API: the server has unloaded a chunk.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent {

    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    // The chunk unloaded
    public Chunk getChunk() {
        return chunk;
    }
}
