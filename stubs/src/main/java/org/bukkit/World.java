// Stand-in for the Bukkit API: a world of the stand-in server; it holds no blocks, only chunks and players.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {

    private final String name;
    private final Map<String, Chunk> chunks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    // The world's name
    public String getName() {
        return name;
    }

    // The chunk at these chunk coordinates, the same object each time; the server loads it first, as in the game
    public Chunk getChunkAt(int x, int z) {
        return getChunkAt(x, z, true);
    }

    // The chunk at these chunk coordinates, loaded (and so generated) first only when generate is true
    public Chunk getChunkAt(int x, int z, boolean generate) {
        Chunk chunk = chunks.computeIfAbsent(x + "," + z, key -> new Chunk(this, x, z));
        if (generate) {
            chunk.load(true);
        }
        return chunk;
    }

    // The chunks loaded now
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    // The players in this world
    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    // The entities in this world: its players
    public List<Entity> getEntities() {
        return new ArrayList<>(getPlayers());
    }
}
