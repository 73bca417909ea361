/*
 * Drives the ChunkManager plug-in end to end: each test starts a server in a fresh temporary
 * folder, optionally rewrites config.yml first, loads the compiled classes from target/classes,
 * then sends console lines and advances ticks by hand. Assertions read the server's captured
 * output, the saved config file, or the plug-in's private chunk cache through reflection. The
 * helpers share the server and plugin fields, so start must come before run, ticks or walkIn, and
 * a second start after stop replaces both while keeping the folder and its config.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the plug-in from the build output on the stand-in server, as the server loads it
class ChunkManagerTest {

    /**
     * JUnit gives each test its own empty folder, so no config or saved maintenance state leaks
     * between tests.
     */
    @TempDir
    File folder;
    private Server server;
    private JavaPlugin plugin;

    // Start a server with the plug-in, its config.yml first edited by pairs of (text, replacement)
    private void start(String... edits) throws Exception {
        if (edits.length > 0) {
            edit(edits);
        }
        // Constructing a server also sets the static Bukkit.server, so the plug-in's Bukkit calls
        // reach this newest server.
        server = new Server(folder);
        plugin = server.load(new File("target/classes"));
    }

    // The plug-in's config.yml
    private Path config() {
        return folder.toPath().resolve("plugins/ChunkManager/config.yml");
    }

    // Replace texts in the plug-in's config.yml, or in the jar's when the server has none yet
    private void edit(String... edits) throws Exception {
        // Before the first start there is no file in the plug-in folder, so the edits apply to the
        // default text and the result is written where the plug-in will find it; after a start,
        // edits build on the file the plug-in wrote.
        String text = Files.readString(Files.exists(config()) ? config() : Path.of("src/main/resources/config.yml"));
        for (int i = 0; i < edits.length; i += 2) {
            // Fails loudly when a default text has changed, instead of silently applying no edit;
            // an odd number of arguments breaks at edits[i + 1].
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.createDirectories(config().getParent());
        Files.writeString(config(), text);
    }

    // Run a console line, tick three times, and give what the server printed meanwhile
    private String run(String line) {
        // Only lines printed after this index are returned, so earlier output never leaks into a
        // result.
        int from = server.output.size();
        // The console line runs at once, not at a tick; the ticks after it let scheduled work such
        // as unload events run.
        server.console(line);
        ticks(3);
        // Lines are joined with newlines, which is why the assertions spell multi-line blocks with
        // \n.
        return String.join("\n", server.output.subList(from, server.output.size()));
    }

    // Let the server run that many ticks
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    // A player joins at block 0 0 of world and walks into chunk 1 0; the chunks around are loaded
    private void walkIn() {
        // The first move only joins the player and fires no move event; the second crosses from
        // chunk 0 0 to chunk 1 0, since 16 >> 4 is 1.
        run("move alice world 0 0");
        run("move alice world 16 0");
        ticks(20);
    }

    @Test
    void startWritesConfigAndStopDisables() throws Exception {
        start();
        assertTrue(server.output.contains("[INFO] [ChunkManager] ✓ ChunkManager enabled successfully"));
        assertTrue(Files.exists(config()));
        server.stop();
        assertTrue(server.output.contains("[INFO] [ChunkManager] ✓ ChunkManager disabled successfully"));
    }

    @Test
    void chunkStatusReportsItsFigures() throws Exception {
        start();
        run("move alice world 0 0");
        String status = run("chunkstatus");
        // Zero loaded chunks is expected because a join creates the player without touching any
        // chunk.
        assertTrue(status.contains("Online players: 1\nLoaded chunks (all worlds): 0\nAverage tick time: "), status);
        assertTrue(status.matches("(?s).*Heap memory: [\\d.,]+ MB\nNon-heap memory: [\\d.,]+ MB\nDynamic radius: 3.*"));
    }

    @Test
    void reloadReadsChangesAndKeepsTheManualOverride() throws Exception {
        start();
        run("maintenance on");
        run("maintenance off");
        edit("chunk-loading-radius: 3", "chunk-loading-radius: 5");
        assertTrue(run("chunkreload").contains("Configuration reloaded."));
        String status = run("maintenance status");
        assertTrue(status.contains("Maintenance mode: DISABLED (radius 5)\nAutomatic maintenance: DISABLED"), status);
    }

    @Test
    void optimizeUnloadsKeptChunksNoPlayerIsNear() throws Exception {
        start();
        walkIn();
        // Block 1600 lies in chunk 100, far from every chunk loaded around chunk 1 0.
        run("move alice world 1600 0");
        String result = run("optimizechunks");
        // The unloader test shows 95 kept chunks at this point; unloading 47 leaves the 48 checked
        // next.
        assertTrue(result.matches("(?s).*Unloaded chunks: 47\nMemory in use: [\\d.,]+ MB\nAverage tick time: .*"), result);
        assertTrue(run("chunkstatus").contains("Chunks kept loaded: 48"));
    }

    @Test
    void gcReportsMemoryBeforeAfterAndFreed() throws Exception {
        start();
        String result = run("chunkgc");
        assertTrue(result.matches("(?s).*Memory before GC: [\\d.,]+ MB\nMemory after GC: [\\d.,]+ MB\nFreed memory: .*"), result);
    }

    @Test
    void summaryCountsEachWorldAndNamesBlacklistedOnes() throws Exception {
        start("world-blacklist: []", "world-blacklist: [world_nether]");
        walkIn();
        String summary = run("chunksummary");
        // Tile entities are 0 because chunks report none, and the one entity is the player, since
        // a world's entities are its players.
        assertTrue(summary.contains("World: world\n  Loaded chunks: 49\n  Active chunks: 1\n  Entities in loaded chunks: 1\n"
                + "  Tile entities in loaded chunks: 0\n  Players: 1\n  Loaded entities: 1\n"), summary);
        assertTrue(summary.contains("World 'world_nether' is blacklisted"));
        assertTrue(summary.contains("World: world_the_end\n  Loaded chunks: 0"));
    }

    @Test
    void maintenanceCommandSavesItsStateAndBroadcasts() throws Exception {
        start("broadcast-maintenance-changes: false", "broadcast-maintenance-changes: true");
        run("move alice world 0 0");
        run("move bob world 0 0");
        run("op alice");
        // A player's messages come out prefixed with its name, so this line proves bob got the
        // broadcast.
        assertTrue(run("as alice maintenance on").contains("bob: Maintenance mode enabled. Loading radius: 2"));
        assertTrue(YamlConfiguration.loadConfiguration(config().toFile()).getBoolean("maintenance.enabled", false));
        // Stopping and starting again reads the state back from the saved file, so the radius 2
        // below comes from disk.
        server.stop();
        start();
        assertTrue(run("maintenance").contains("Maintenance mode: ENABLED (radius 2)"));
        assertTrue(run("maintenance off").contains("Maintenance mode disabled. Loading radius: 3"));
        assertFalse(YamlConfiguration.loadConfiguration(config().toFile()).getBoolean("maintenance.enabled", true));
        assertTrue(run("maintenance foo").contains("Usage: /maintenance <on|off|auto|status>"));
    }

    @Test
    void tabCompletesMaintenance() throws Exception {
        start();
        assertTrue(run("tab maintenance").contains("Completions: [on, off, auto, status]"));
    }

    @Test
    void senderWithoutPermissionIsRefused() throws Exception {
        start();
        run("move bob world 0 0");
        assertEquals("bob: You do not have permission to use this command.", run("as bob maintenance on"));
        // Null means the completer returned null for a sender without permission.
        assertEquals("bob: Completions: null", run("as bob tab maintenance"));
        assertTrue(run("maintenance").contains("Maintenance mode: DISABLED"));
        run("op bob");
        assertTrue(run("as bob chunkstatus").contains("bob: Online players: 1"));
    }

    @Test
    void movingIntoAnotherChunkQueuesAndLoadsTheRadius() throws Exception {
        start("world-blacklist: []", "world-blacklist: [world_nether]");
        run("move alice world 0 0");
        run("move alice world 15 15");
        assertTrue(run("chunkstatus").contains("Chunks in queue: 0"));
        // Called directly rather than through run so no tick passes and the queue is still full at
        // the next status.
        server.console("move alice world 16 0");
        assertTrue(run("chunkstatus").contains("Chunks in queue: 47\nChunks kept loaded: 47\nOnline players: 1\n"
                + "Loaded chunks (all worlds): 2"));
        // Three ticks of loading raise the count from 2 to 12.
        assertTrue(run("chunkstatus").contains("Loaded chunks (all worlds): 12"));
        ticks(10);
        assertTrue(run("chunkstatus").contains("Chunks in queue: 0\nChunks kept loaded: 47\nOnline players: 1\n"
                + "Loaded chunks (all worlds): 49"));
        // Moves in the blacklisted nether must leave the queue and the kept set unchanged.
        run("move bob world_nether 0 0");
        run("move bob world_nether 500 500");
        assertTrue(run("chunkstatus").contains("Chunks in queue: 0\nChunks kept loaded: 47"));
    }

    @Test
    void unloaderUnloadsKeptChunksNoPlayerIsNear() throws Exception {
        start();
        walkIn();
        run("move alice world 1600 0");
        ticks(40);
        assertTrue(run("chunkstatus").contains("Chunks kept loaded: 95\nOnline players: 1\nLoaded chunks (all worlds): 98"));
        ticks(40);
        assertTrue(run("chunkstatus").contains("Chunks kept loaded: 48\nOnline players: 1\nLoaded chunks (all worlds): 51"));
    }

    @Test
    void keptChunkUnloadedByTheServerIsLoadedAgainAndTheCacheExpires() throws Exception {
        // An expiration time of zero lets cache entries lapse at the first check.
        start("cache-expiration-time: 30000", "cache-expiration-time: 0");
        walkIn();
        Chunk chunk = Bukkit.getWorlds().get(0).getChunkAt(2, 0);
        // Unloading fires ChunkUnloadEvent only at the next tick, so the ticks below give the
        // plug-in time to react.
        chunk.unload();
        ticks(3);
        assertTrue(chunk.isLoaded());
        // The reloaded chunk is no longer counted as kept, taking the figure from 47 to 46.
        assertTrue(run("chunkstatus").contains("Chunks kept loaded: 46"));
        // The cache is private with no accessor, so reflection reads it.
        Field cache = ChunkManager.class.getDeclaredField("chunkCache");
        cache.setAccessible(true);
        assertFalse(((Map<?, ?>) cache.get(plugin)).isEmpty());
        ticks(600);
        assertTrue(((Map<?, ?>) cache.get(plugin)).isEmpty());
    }

    @Test
    void monitorEntersAndLeavesMaintenanceByItsThresholds() throws Exception {
        // No heap use is below minus one percent, so the monitor enters maintenance within 200
        // ticks.
        start("  memory-threshold: 80.0", "  memory-threshold: -1.0");
        ticks(200);
        assertTrue(run("chunkstatus").contains("Dynamic radius: 2"));
        // 101 percent can never be reached, so after reload the monitor leaves maintenance; its
        // message is printed during ticks, hence the search of the whole output.
        edit("  memory-threshold: -1.0", "  memory-threshold: 101.0");
        run("chunkreload");
        ticks(200);
        assertTrue(server.output.contains("[INFO] [ChunkManager] Maintenance mode disabled. Loading radius: 3"));
    }

    @Test
    void monitorMovesTheRadiusWithinItsBoundsByHeapPercent() throws Exception {
        start();
        byte[] heap = new byte[128 << 20]; // over 80 MB, but far under 60 percent of the heap
        ticks(800);
        // Keeps the array reachable through all the ticks so the garbage collector cannot free it
        // before the monitor samples the heap.
        Reference.reachabilityFence(heap);
        assertTrue(run("chunkstatus").contains("Dynamic radius: 6"));
        server.stop();
        // A high-memory threshold of minus one is always exceeded, so the radius is pushed down
        // from 5 to 3.
        start("chunk-loading-radius: 3", "chunk-loading-radius: 5", "high-memory-threshold: 75.0", "high-memory-threshold: -1.0");
        ticks(600);
        assertTrue(run("chunkstatus").contains("Dynamic radius: 3"));
    }

    @Test
    void autoMaintenanceOffStopsTheMonitorAfterARestartToo() throws Exception {
        start("low-memory-threshold: 60.0", "low-memory-threshold: 101.0");
        assertTrue(run("maintenance auto").contains("Automatic maintenance disabled."));
        server.stop();
        // A start with no edits keeps the edited file, so the low threshold of 101 still holds
        // after the restart.
        start();
        ticks(200);
        assertTrue(run("maintenance").contains("Maintenance mode: DISABLED (radius 3)\nAutomatic maintenance: DISABLED"));
    }

    @Test
    void unknownLanguageAndLogLevelFallBack() throws Exception {
        start("language: en", "language: xx", "logging-level: INFO", "logging-level: LOUD");
        assertTrue(server.output.contains("[WARNING] [ChunkManager] Language 'xx' not found. Using 'en.yml'."));
        assertTrue(server.output.contains("[WARNING] [ChunkManager] Invalid logging-level in config. Using INFO."));
        assertTrue(run("chunkstatus").contains("Chunks in queue: 0"));
        // The plug-in left LOUD in the file, otherwise edit would fail its contains check.
        edit("logging-level: LOUD", "logging-level: FINE");
        run("chunkreload");
        assertTrue(run("chunkgc").contains("[FINE] [ChunkManager] Garbage collection complete: "));
    }
}
