/*
 * Keeps chunks loaded ahead of moving players and adjusts how far ahead based on measured server
 * load. A move into a new chunk queues the unloaded chunks in a square around the player into
 * chunkQueue and chunksToKeepLoaded. A per-tick loader drains that queue onto the main thread, and
 * a periodic unloader releases tracked chunks that no player is near. chunkCache holds millisecond
 * timestamps, and a cleaner expires them. A smoothed tick time and heap usage drive a monitor that
 * switches maintenance mode and moves dynamicRadius between 3 and 6, which preloading and
 * proximity checks both read, while admin commands report, reload and override this state.
 */
package cm.chunkManager;

import org.bstats.bukkit.Metrics;

import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as the event listener, command executor and tab completer, so every handler
 * below shares the same fields.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter {

    // Chunk tracking data structures
    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    /**
     * Chunks that preloading asked to keep loaded. Entries leave when the unloader or optimize
     * command unloads them, or when an unload event requeues them.
     */
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();
    /**
     * Insertion-ordered map from chunk to the millisecond time it was stamped. After each put,
     * removeEldestEntry drops the oldest-inserted entry once size exceeds maxCacheSize, so with
     * 100 the 101st new chunk evicts the first. The limit is read on every put, so a reloaded
     * value applies from the next insert. Re-putting an existing key updates its time but not its
     * place in the order.
     */
    private final Map<Chunk, Long> chunkCache = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
            return size() > maxCacheSize;
        }
    };

    // Configuration values
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Age in milliseconds after which the cleaner drops a cache entry; the default 30000 is 30
     * seconds.
     */
    private int cacheExpirationTime;
    /**
     * Upper bound on chunks taken from chunkQueue per loader run, which is one server tick.
     */
    private int maxChunksToLoad;
    /**
     * Current preload and proximity radius in chunks. Config, maintenance changes and the
     * performance monitor all overwrite it.
     */
    private int dynamicRadius;
    /**
     * Read by removeEldestEntry on each insert into chunkCache.
     */
    private int maxCacheSize;

    /**
     * When false, the monitor still switches maintenance mode but never steps the radius.
     */
    private boolean dynamicRadiusEnabled;
    /**
     * Tick thresholds are compared with the smoothed tick time in milliseconds, and memory
     * thresholds with used heap as a percentage of max heap.
     */
    private double highTickThreshold;
    private double highMemoryThreshold;
    private double lowTickThreshold;
    private double lowMemoryThreshold;

    /**
     * Live maintenance state, as opposed to maintenanceModeEnabled, which only reflects the config
     * value at load time.
     */
    private boolean maintenanceMode;

    // Maintenance Mode config
    private boolean maintenanceModeEnabled;
    /**
     * Radius forced while maintenance mode is on.
     */
    private int maintenanceModeRadius;
    /**
     * Exceeding this or the memory threshold enters automatic maintenance, and both must be
     * undercut to leave it.
     */
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    /**
     * Radius restored when maintenance ends, captured from chunk-loading-radius at each config
     * load.
     */
    private int defaultRadius;

    // Language system
    private FileConfiguration lang;

    // Performance tracking
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Starts at 50 ms, the nominal length of one tick at 20 ticks per second, so the average does
     * not begin at zero.
     */
    private double averageTickTime = 50.0;

    // Blacklist
    private List<String> worldBlacklist;

    // Task references
    private BukkitTask chunkLoaderTask;
    /**
     * Handles kept so cancelTasks can stop each timer explicitly.
     */
    private BukkitTask chunkUnloaderTask;
    private BukkitTask cacheCleanerTask;
    private BukkitTask tickTimeUpdaterTask;
    private BukkitTask performanceMonitorTask;

    /**
     * True only when maintenance was entered by the monitor or came from config, and only then may
     * the monitor end it.
     */
    private boolean autoMaintenanceActive;
    /**
     * True disables all automatic changes, to maintenance and to the radius. It is stored in
     * config as its inverse, maintenance.auto-maintenance.
     */
    private boolean manualOverride;

    @Override
    public void onEnable() {
        // Writes the bundled config if absent, so the reads in loadConfigValues find every key.
        saveDefaultConfig();
        loadConfigValues();
        // Messages are needed by commands and tasks, so the language is loaded before either is
        // wired up.
        loadLanguageFile();

        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();
        // Started last, because every task reads the config fields set above.
        startTasks();

        // bStats integration
        int pluginId = 22717;
        // Starts bStats metrics reporting under the given plugin id.
        new Metrics(this, pluginId);

        getLogger().info("✓ ChunkManager enabled successfully");
    }

    // Method to register commands and set up tab completion
    private void registerCommands() {
        // Each name must be declared in plugin.yml. Otherwise getCommand returns null and
        // requireNonNull throws, aborting enable.
        String[] commands = {"chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary"};

        for (String cmdName : commands) {
            PluginCommand cmd = Objects.requireNonNull(getCommand(cmdName));
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        // Register the maintenance command
        PluginCommand cmd = Objects.requireNonNull(getCommand("maintenance"));
        // The maintenance command gets the same executor and completer, and onCommand dispatches
        // it by name.
        cmd.setExecutor(this);
        cmd.setTabCompleter(this);
    }

    // Method to start all scheduled tasks
    private void startTasks() {
        // Each start method stores its task handle in a field for cancelTasks.
        startChunkLoaderTask();
        startChunkUnloaderTask();
        startCacheCleanerTask();
        startTickTimeUpdater();
        startPerformanceMonitor();
    }

    @Override
    public void onDisable() {
        // Tasks are stopped before the collections are cleared, so no scheduled run refills them
        // afterwards.
        cancelTasks();

        // Clear all collections
        chunkQueue.clear();
        chunksToKeepLoaded.clear();
        chunkCache.clear();

        getLogger().info("✓ ChunkManager disabled successfully");
    }

    // Method to cancel all running tasks
    private void cancelTasks() {
        // Entries can be null if enable failed before startTasks ran.
        BukkitTask[] tasks = {chunkLoaderTask, chunkUnloaderTask, cacheCleanerTask, tickTimeUpdaterTask, performanceMonitorTask};
        for (BukkitTask task : tasks) {
            if (task != null && !task.isCancelled()) {
                // The scheduler-wide cancel that follows also catches the one-shot load tasks
                // queued by the chunk loader.
                task.cancel();
            }
        }

        // Cancel any remaining tasks related to this plugin
        getServer().getScheduler().cancelTasks(this);
    }

    /**
     * Order matters. dynamicRadius must be read before configureMaintenanceMode, which copies it
     * into defaultRadius and may replace it with the maintenance radius.
     */
    private void loadConfigValues() {
        FileConfiguration config = getConfig();

        configureLogging(config);

        // Load core configuration options
        cacheExpirationTime = config.getInt("cache-expiration-time", 30000);
        maxChunksToLoad = config.getInt("max-chunks-to-load", 5);

        // Becomes defaultRadius, the radius restored whenever maintenance ends.
        dynamicRadius = config.getInt("chunk-loading-radius", 3);
        maxCacheSize = config.getInt("max-cache-size", 100);

        // Configure maintenance mode settings
        configureMaintenanceMode(config);

        // Configure dynamic radius settings
        configureDynamicRadius(config);

        // Load world blacklist
        worldBlacklist = config.getStringList("world-blacklist");
        // The config key holds the inverse of manualOverride; the default true means automatic
        // maintenance is on.
        manualOverride = !config.getBoolean("maintenance.auto-maintenance", true);
    }

    // Method to set up logging based on the configuration
    private void configureLogging(FileConfiguration config) {
        // Level.parse accepts names such as FINE or WARNING. Anything else falls back to INFO with
        // a warning.
        String logLevelStr = config.getString("logging-level", "INFO");
        Level logLevel;
        try {
            logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logLevel = Level.INFO;
            getLogger().warning("Invalid logging-level in config. Using INFO.");
        }
        // Many routine messages below go to fine(), so they only appear when this level is FINE or
        // lower.
        getLogger().setLevel(logLevel);
    }

    // Method to configure maintenance mode settings
    private void configureMaintenanceMode(FileConfiguration config) {
        maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        maintenanceModeRadius = config.getInt("maintenance.radius", 2);
        maintenanceModeTickTimeThreshold = config.getDouble("maintenance.tick-time-threshold", 70.0);
        maintenanceModeMemoryThreshold = config.getDouble("maintenance.memory-threshold", 80.0);

        // Initialize maintenance mode state
        maintenanceMode = maintenanceModeEnabled;
        // Captured before the maintenance override below changes dynamicRadius.
        defaultRadius = dynamicRadius;
        if (maintenanceMode) {
            dynamicRadius = maintenanceModeRadius;
            autoMaintenanceActive = true; // Maintenance enabled from config is managed automatically
        }
    }

    // Method to configure dynamic radius settings
    private void configureDynamicRadius(FileConfiguration config) {
        // Defaults make the thresholds bracket each other: a tick time above 50 ms or heap above
        // 75% shrinks the radius, and both below 40 ms and 60% grow it.
        dynamicRadiusEnabled = config.getBoolean("dynamic-radius.enabled", true);
        highTickThreshold = config.getDouble("dynamic-radius.high-tick-threshold", 50.0);
        highMemoryThreshold = config.getDouble("dynamic-radius.high-memory-threshold", 75.0);
        lowTickThreshold = config.getDouble("dynamic-radius.low-tick-threshold", 40.0);
        lowMemoryThreshold = config.getDouble("dynamic-radius.low-memory-threshold", 60.0);
    }

    // Method to load the language file based on the configuration
    private void loadLanguageFile() {
        // Loads lang/<code>.yml from the plugin jar and falls back to en.yml. If neither resource
        // exists it returns early, leaving lang unchanged.
        String language = getConfig().getString("language", "en");
        Reader resourceReader = getTextResource("lang/" + language + ".yml");

        if (resourceReader == null) {
            getLogger().warning("Language '" + language + "' not found. Using 'en.yml'.");
            resourceReader = getTextResource("lang/en.yml");
        }

        if (resourceReader == null) {
            getLogger().severe("Default language file missing. Plugin may not function correctly.");
            return;
        }

        lang = YamlConfiguration.loadConfiguration(resourceReader);
    }

    // Method to get a translated message from the language file
    private String getLangMessage(String key) {
        // A key missing from the language file yields the text "Missing: <key>", and & color codes
        // become chat colors.
        return ChatColor.translateAlternateColorCodes('&', lang.getString(key, "Missing: " + key));
    }

    // Method to get a translated message with placeholders replaced
    private String getLangMessage(String key, Map<String, String> placeholders) {
        // Each %name% token is replaced literally, so "Radius: %radius%" with radius=3 becomes
        // "Radius: 3". Substitution runs before color translation, so & codes inside values are
        // also colored.
        String message = lang.getString(key, "Missing: " + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // Check if the sender has the required permission to run the command
    private boolean requireAdmin(CommandSender sender) {
        // Every command of this plugin shares this one permission.
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            return false;
        }
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the denial message stops Bukkit from also printing the usage text.
        if (!requireAdmin(sender)) {
            return true;
        } // Check if sender has admin permission

        // getName is the declared command name, not the typed label, so aliases dispatch the same
        // way.
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // Handle command execution based on command name
        switch (cmdName) {
            case "chunkstatus" -> displayChunkInfo(sender);
            case "chunkreload" -> reloadConfigValues(sender);
            case "optimizechunks" -> optimizeChunks(sender);
            case "chunkgc" -> runChunkGC(sender);
            case "chunksummary" -> generateChunkSummary(sender);
            case "maintenance" -> handleMaintenanceCommand(sender, args);
            default -> {
                // False makes Bukkit print the command's usage from plugin.yml.
                return false;
            }
        }
        return true;
    }


    // Method to handle the maintenance command
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        // A bare /maintenance behaves like /maintenance status.
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }

        String subCmd = args[0].toLowerCase(Locale.ROOT);
        switch (subCmd) {
            // Manual calls pass autoMode false, so the monitor will not later undo a manual
            // enable.
            case "on" -> setMaintenanceMode(true, sender, false); // manual enable
            case "off" -> setMaintenanceMode(false, sender, false); // manual disable
            case "status" -> showMaintenanceStatus(sender);
            // Only flips whether the monitor may act and does not change maintenanceMode itself. A
            // resumed monitor reacts on its next 10-second run.
            case "auto" -> toggleAutoMaintenance(sender);
            default -> sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off|auto|status>");
        }
    }

    /**
     * Toggles manualOverride and persists it so the choice survives restarts.
     */
    private void toggleAutoMaintenance(CommandSender sender) {

        manualOverride = !manualOverride;

        // Prepare placeholders for status reporting
        Map<String, String> placeholders = new HashMap<>();
        // The reported state is the inverse of manualOverride; "enabled" means the monitor is
        // allowed to act.
        placeholders.put("state", manualOverride ? "disabled" : "enabled");

        // Send status message to sender
        sender.sendMessage(ChatColor.YELLOW + getLangMessage("auto-maintenance-toggle", placeholders));

        // Persist the auto-maintenance state
        FileConfiguration config = getConfig();
        config.set("maintenance.auto-maintenance", !manualOverride); // Save inverted value
        // saveConfig writes the whole in-memory config to disk, including any other values set at
        // runtime.
        saveConfig();
    }

    // Method to enable or disable maintenance mode
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        // Asking for the current state is a no-op that only shows the status. The monitor only
        // calls this when the state actually differs.
        if (maintenanceMode == enable) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;

        if (enable) {
            // The maintenance radius replaces whatever radius the monitor had reached.
            dynamicRadius = maintenanceModeRadius;
            // Records who enabled it. Only an automatic enable lets the monitor end maintenance
            // later.
            autoMaintenanceActive = autoMode;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sendColoredMessage(sender, getLangMessage("maintenance-mode-enabled", placeholders));
        } else {
            // Returns to the configured radius, discarding any earlier step changes by the
            // monitor.
            dynamicRadius = defaultRadius;

            // A manual disable turns on the manual override
            if (!autoMode) {
                // From then on adjustSettingsBasedOnPerformance returns immediately until
                // /maintenance auto flips it back.
                autoMaintenanceActive = false;
                manualOverride = true;
            }

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sendColoredMessage(sender, getLangMessage("maintenance-mode-disabled", placeholders));
        }

        // Persisted, so a restart begins in the same state. A saved enabled state then counts as
        // automatic, as configureMaintenanceMode sets autoMaintenanceActive.
        saveMaintenanceModeToConfig(enable);
    }

    /**
     * Writes only maintenance.enabled into the in-memory config, then saves the whole config.
     */
    private void saveMaintenanceModeToConfig(boolean enabled) {
        FileConfiguration config = getConfig();
        config.set("maintenance.enabled", enabled);
        saveConfig();
    }

    // Method to send a colored message based on the sender type
    private void sendColoredMessage(CommandSender sender, String message) {
        // Automatic changes pass the console sender, so they are only logged and never broadcast.
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(message);
        } else {
            sender.sendMessage(message);
            // Player-triggered changes can also go to everyone when broadcast-maintenance-changes
            // is set.
            if (getConfig().getBoolean("broadcast-maintenance-changes", false)) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    // Overload for manual maintenance mode changes
    private void setMaintenanceMode(boolean enable, CommandSender sender) {
        // Fixes autoMode to false, the same as a manual command.
        setMaintenanceMode(enable, sender, false);
    }

    // Method to show the current maintenance mode status
    private void showMaintenanceStatus(CommandSender sender) {
        // One map feeds both message lines, each using only the placeholders its template
        // contains.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(dynamicRadius));
        // Shows DISABLED when manualOverride is set, because automatic maintenance is then off.
        placeholders.put("auto", manualOverride ? "DISABLED" : "ENABLED");


        // Build status message
        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Maintenance Status " + ChatColor.GRAY + "---");
        sender.sendMessage(ChatColor.YELLOW + getLangMessage("maintenance-mode-status", placeholders));

        sender.sendMessage(ChatColor.YELLOW + getLangMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    // Method to reload configuration values and language file
    private void reloadConfigValues(CommandSender sender) {
        // Snapshots runtime state, because loadConfigValues overwrites maintenanceMode,
        // manualOverride and dynamicRadius from the file.
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;

        // Re-reads the file from disk; without it, loadConfigValues would see the old in-memory
        // values.
        reloadConfig();
        loadConfigValues();
        loadLanguageFile();

        // Restore manual override state if it was active
        if (previousManualOverride) {
            // Under a manual override the previous maintenance state wins over the file. If that
            // state was on, the maintenance radius is reapplied, and defaultRadius still takes the
            // newly loaded value.
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
            if (maintenanceMode) {
                dynamicRadius = maintenanceModeRadius;
            }
        }

        sender.sendMessage(ChatColor.AQUA + getLangMessage("config-reloaded"));
    }

    // Display current chunk management statistics
    private void displayChunkInfo(CommandSender sender) {
        // Each value is sampled once before any output, so the lines of one report are consistent
        // with each other.
        int queueSize = chunkQueue.size();
        int loadedChunksSize = chunksToKeepLoaded.size();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalLoadedChunks = getTotalLoadedChunks();
        double avgTickTime = getAverageTickTime();
        MemoryUsage memoryUsage = getMemoryUsage();

        // Build chunk info display
        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "ChunkManager Status " + ChatColor.GRAY + "---");
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(queueSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(loadedChunksSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("online-players", Collections.singletonMap("count", String.valueOf(onlinePlayers))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("total-loaded-chunks", Collections.singletonMap("count", String.valueOf(totalLoadedChunks))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("average-tick-time", Collections.singletonMap("time", df.format(avgTickTime))));
        // Bytes become mebibytes by two divisions by 1024, so 536870912 bytes prints as 512, and
        // df keeps at most two decimals.
        sender.sendMessage(ChatColor.AQUA + getLangMessage("heap-memory-usage", Collections.singletonMap("usage", df.format(memoryUsage.getUsed() / 1024.0 / 1024.0))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("non-heap-memory-usage", Collections.singletonMap("usage", df.format(getNonHeapMemoryUsage().getUsed() / 1024.0 / 1024.0))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    // Get the total number of loaded chunks across all worlds
    private int getTotalLoadedChunks() {
        // Counts loaded chunks in every world, blacklisted ones included.
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    // Optimize chunks by unloading those not near players
    private void optimizeChunks(CommandSender sender) {
        // The async runnable only hands the work back to the main thread with runTask, so the
        // chunk unloading itself runs as a main-thread task.
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Optimizing chunks...");

        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    int unloadedChunks = processChunksForOptimization();
                    double memoryUsage = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                    double avgTickTime = getAverageTickTime();

                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("unloaded_chunks", String.valueOf(unloadedChunks));
                    placeholders.put("memory_usage", df.format(memoryUsage));
                    placeholders.put("average_tick_time", df.format(avgTickTime));

                    // Build optimization results display
                    sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Optimization Results " + ChatColor.GRAY + "---");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("unloaded-chunks", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-memory-usage", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-average-tick-time", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------");
                    getLogger().fine(getLangMessage("chunk-optimization-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    // Method to process chunks for optimization
    private int processChunksForOptimization() {
        // Only chunks in chunksToKeepLoaded are considered, not every loaded chunk. Iterating a
        // copy gives a fixed set while entries are removed.
        int unloadedChunks = 0;
        Set<Chunk> loadedChunksCopy = new HashSet<>(chunksToKeepLoaded);

        for (Chunk chunk : loadedChunksCopy) {
            World world = chunk.getWorld();
            if (isBlacklisted(world)) {
                continue;
            }

            boolean shouldUnload = true;
            // A single player in the same world within the current radius keeps the chunk.
            for (Player player : world.getPlayers()) {
                if (isChunkNearby(chunk, player.getLocation())) {
                    shouldUnload = false;
                    break;
                }
            }

            if (shouldUnload && chunk.isLoaded()) {
                try {
                    chunk.unload();
                    unloadedChunks++;
                    // Tracking is dropped only after unload returns without throwing; a failure is
                    // logged and the chunk stays tracked.
                    chunksToKeepLoaded.remove(chunk);
                } catch (Exception ex) {
                    getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                }
            }
        }
        return unloadedChunks;
    }

    // Run garbage collection to clean up memory
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Cleaning memory...");

        new BukkitRunnable() {
            @Override
            public void run() {
                // The before-reading and System.gc run on the async thread, while the
                // after-reading is taken later in a main-thread task.
                double beforeGC = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                System.gc();

                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    double afterGC = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                    // The absolute difference is reported, so usage falling from 800 to 650 shows
                    // 150, and rising from 600 to 620 shows 20.
                    double freedMemory = Math.abs(beforeGC - afterGC);

                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("before_gc", df.format(beforeGC));
                    placeholders.put("after_gc", df.format(afterGC));
                    placeholders.put("freed_memory", df.format(freedMemory));

                    // Build GC results display
                    sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Memory Cleanup Results " + ChatColor.GRAY + "---");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-before-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-after-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("freed-memory", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------");
                    getLogger().fine(getLangMessage("garbage-collection-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    // Generate a summary of chunk statistics for each world
    private void generateChunkSummary(CommandSender sender) {
        // The whole report goes out as one message with line breaks, built in a main-thread task.
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Generating summary...");

        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    StringBuilder summary = new StringBuilder();
                    summary.append(ChatColor.GRAY).append("--- ").append(ChatColor.AQUA)
                            .append("World Analysis").append(ChatColor.GRAY).append(" ---\n");

                    // Blacklisted worlds are listed by name but not analysed.
                    for (World world : Bukkit.getWorlds()) {
                        if (isBlacklisted(world)) {
                            summary.append(ChatColor.RED).append("World '").append(world.getName())
                                    .append("' is blacklisted\n\n");
                            continue;
                        }
                        appendWorldSummary(summary, world);
                    }

                    summary.append(ChatColor.GRAY).append("---------------------------");
                    sender.sendMessage(summary.toString());
                    getLogger().fine(getLangMessage("chunk-summary-generated"));
                });
            }
        }.runTaskAsynchronously(this);
    }

    // Append summary information for a specific world to the summary StringBuilder
    private void appendWorldSummary(StringBuilder summary, World world) {
        // Writes the name and loaded-chunk lines, then fills the remaining lines from one
        // WorldStatistics map.
        summary.append(ChatColor.AQUA).append(getLangMessage("world-name",
                Collections.singletonMap("world", world.getName()))).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("loaded-chunks",
                Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");

        WorldStatistics stats = gatherWorldStatistics(world);
        Map<String, String> placeholders = stats.toPlaceholderMap();

        summary.append(ChatColor.AQUA).append(getLangMessage("active-chunks", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("total-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("total-players", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("total-loaded-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities-world", placeholders)).append("\n\n");
    }

    /**
     * Plain counters for one world, filled by gatherWorldStatistics. Each map key matches the
     * %name% placeholder used in the language file.
     */
    private static class WorldStatistics {
        int activeChunks;
        int totalEntities;
        int totalTileEntities;
        int totalPlayers;
        int totalLoadedEntities;
        int totalTileEntitiesWorld;

        Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
            placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));
            return placeholders;
        }
    }

    /**
     * Counts players and world-level entities directly, then walks the loaded chunks once for
     * per-chunk totals.
     */
    private WorldStatistics gatherWorldStatistics(World world) {
        WorldStatistics stats = new WorldStatistics();
        stats.totalPlayers = world.getPlayers().size();
        // Taken from the world's entity list, whereas totalEntities below sums the loaded chunks'
        // entity lists.
        stats.totalLoadedEntities = world.getEntities().size();

        Chunk[] worldChunks = world.getLoadedChunks();
        for (Chunk chunk : worldChunks) {
            int entitiesInChunk = chunk.getEntities().length;
            int tileEntitiesInChunk = chunk.getTileEntities().length;

            stats.totalEntities += entitiesInChunk;
            stats.totalTileEntities += tileEntitiesInChunk;

            // A chunk counts as active when it holds at least one entity or tile entity.
            if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                stats.activeChunks++;
            }
        }

        // Computed in a second pass over the same chunk array with the same per-chunk count.
        stats.totalTileEntitiesWorld = Arrays.stream(worldChunks)
                .mapToInt(c -> c.getTileEntities().length)
                .sum();

        return stats;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only react when the player enters a new chunk in a non-blacklisted world
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) {
            return;
        }

        World world = event.getPlayer().getWorld();
        // Only non-blacklisted worlds get preloading.
        if (world != null && !isBlacklisted(world)) {
            preloadChunksAround(event.getTo());
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Unloads of tracked chunks are requeued, so the loader reloads them on a later tick;
        // other chunks get an unload timestamp.
        Chunk c = event.getChunk();
        if (isBlacklisted(c.getWorld())) {
            return;
        }

        // Removed from the tracking set, so preloading can track this chunk again later.
        if (chunksToKeepLoaded.contains(c)) {
            chunksToKeepLoaded.remove(c);
            chunkQueue.add(c); // Queue the chunk to be loaded again
        } else if (!chunkCache.containsKey(c)) {
            // The existing time is kept if the chunk already has an entry, so the first recorded
            // time counts toward expiry.
            chunkCache.put(c, System.currentTimeMillis());
        }
    }

    // Preload chunks around a specific location based on the dynamic radius
    private void preloadChunksAround(Location location) {
        // Chunk coordinates come from block coordinates by an arithmetic shift of 4, which rounds
        // down, so block x 37 gives chunk 2 and block x -1 gives chunk -1.
        World world = location.getWorld();
        if (world == null) return;

        int radius = getDynamicRadius();
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        // Covers a square of (2r+1)² chunks; radius 3 means 49 chunks.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = world.getChunkAt(centerX + x, centerZ + z, false);

                // Queues only chunks not yet loaded, queued or tracked, and adds each to both
                // collections together. The queue lookup is a linear scan.
                if (!chunk.isLoaded() && !chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
                    chunkQueue.add(chunk);
                    chunksToKeepLoaded.add(chunk);
                } else if (chunkCache.containsKey(chunk)) {
                    chunkCache.remove(chunk);
                }
            }
        }
    }

    // Method to get the current dynamic radius for chunk loading
    private int getDynamicRadius() {
        // Read at each call, so preloading and proximity checks always use the latest radius.
        return dynamicRadius;
    }

    // Method to start the chunk loading task
    private void startChunkLoaderTask() {
        // Runs every tick and dequeues up to maxChunksToLoad chunks, each loaded in its own
        // scheduled main-thread task. With a limit of 5 and 12 queued, the runs take 5, 5 and 2.
        chunkLoaderTask = new BukkitRunnable() {
            @Override
            public void run() {
                int chunksLoaded = 0;

                while (chunksLoaded < maxChunksToLoad && !chunkQueue.isEmpty()) {
                    Chunk chunk = chunkQueue.poll();
                    // poll returns null once the queue is empty; only dequeued chunks count toward
                    // the per-run limit.
                    if (chunk != null) {
                        Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                            try {
                                if (!chunk.isLoaded()) {
                                    // load(true) may generate the chunk if it does not exist yet.
                                    // A successful load is stamped into chunkCache.
                                    chunk.load(true);
                                    chunkCache.put(chunk, System.currentTimeMillis());
                                }
                            } catch (Exception ex) {
                                getLogger().severe(getLangMessage("chunk-load-failed",
                                        Collections.singletonMap("chunk", chunk.toString())));
                            }
                        });
                        chunksLoaded++;
                    }
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    // Method to start the chunk unloading task
    private void startChunkUnloaderTask() {
        // Runs every 100 ticks, 5 seconds at 20 ticks per second, and applies the same
        // nearby-player rule as the optimize command.
        chunkUnloaderTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The copy keeps the set being walked fixed while entries are removed from the
                // live set.
                Set<Chunk> loadedChunksSnapshot = new HashSet<>(chunksToKeepLoaded);

                for (Chunk chunk : loadedChunksSnapshot) {
                    if (isBlacklisted(chunk.getWorld())) {
                        continue;
                    }

                    boolean shouldUnload = true;
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }

                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            chunk.unload();
                            chunksToKeepLoaded.remove(chunk);
                        } catch (Exception ex) {
                            getLogger().severe(getLangMessage("chunk-unload-failed",
                                    Collections.singletonMap("chunk", chunk.toString())));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 100L, 100L);
    }

    // Method to start the cache cleaner task
    private void startCacheCleanerTask() {
        // Runs every 600 ticks, 30 seconds at 20 ticks per second. With 30000 ms, an entry stamped
        // 31 seconds ago is removed and one stamped 29 seconds ago stays.
        cacheCleanerTask = new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                chunkCache.entrySet().removeIf(entry ->
                        (currentTime - entry.getValue()) > cacheExpirationTime);
            }
        }.runTaskTimer(this, 600L, 600L);
    }

    // Method to update the average tick time every tick
    private void startTickTimeUpdater() {
        // Measures wall time between consecutive runs of this once-per-tick task. The first sample
        // includes the time since the plugin object was created.
        tickTimeUpdaterTask = new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeSpent = currentTime - lastTickTime;
                // An exponential moving average with weight 1/20 for the new sample: from 50 ms, a
                // 70 ms gap gives (50·19+70)/20 = 51 ms.
                averageTickTime = (averageTickTime * 19 + timeSpent) / 20;
                lastTickTime = currentTime;
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    // Method to start the performance monitor task
    private void startPerformanceMonitor() {
        // Re-evaluates load every 200 ticks, 10 seconds at 20 ticks per second.
        performanceMonitorTask = new BukkitRunnable() {
            @Override
            public void run() {
                adjustSettingsBasedOnPerformance();
            }
        }.runTaskTimer(this, 200L, 200L);
    }

    // Adjust chunk loading settings and maintenance mode based on current server performance
    private void adjustSettingsBasedOnPerformance() {
        // A manual override stops every automatic change, including radius stepping.
        if (manualOverride) return;

        double currentTickTime = getAverageTickTime();
        // Used heap as a percentage of max heap: 3 GiB used of 4 GiB gives 75.0.
        double memoryUsage = getMemoryUsage().getUsed() * 100.0 / getMemoryUsage().getMax();

        // Leaving maintenance needs both values below their thresholds, while entering needs only
        // one above, so readings between the two keep the current state.
        if (maintenanceMode) {
            // Only manage active auto maintenance sessions
            if (!autoMaintenanceActive) return;

            if (currentTickTime < maintenanceModeTickTimeThreshold &&
                    memoryUsage < maintenanceModeMemoryThreshold) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
            return;
        }

        // Non-maintenance mode logic
        if (currentTickTime > maintenanceModeTickTimeThreshold ||
                memoryUsage > maintenanceModeMemoryThreshold) {
            // Either value alone triggers entry. With the defaults, a smoothed 71 ms or 81% heap
            // is enough, and the console sender makes the change log-only.
            setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
            return;
        }

        // Radius stepping only runs when no maintenance change happened in this run.
        if (!dynamicRadiusEnabled) return;

        // Dynamic radius adjustment
        if (currentTickTime > highTickThreshold || memoryUsage > highMemoryThreshold) {
            // Shrinks by one per run and stops at 3, so 5 becomes 4 and then 3 over two runs. A
            // radius already below 3, such as a configured 2, is left as is.
            if (dynamicRadius > 3) {
                dynamicRadius--;
                getLogger().fine(getLangMessage("radius-reduced",
                        Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
            }
        } else if (currentTickTime < lowTickThreshold && memoryUsage < lowMemoryThreshold) {
            // Grows by one per run up to 6, and only when both values are below the low
            // thresholds. A configured radius above 6 is never grown further.
            if (dynamicRadius < 6) {
                dynamicRadius++;
                getLogger().fine(getLangMessage("radius-increased",
                        Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
            }
        }
    }

    // Check if the specified world is blacklisted
    private boolean isBlacklisted(World world) {
        // A null world counts as blacklisted, so callers skip it.
        if (world == null) {
            return true;
        }
        // World names match the configured list case-insensitively.
        return worldBlacklist.stream().anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    // Check if a chunk is nearby the player based on the dynamic radius
    private boolean isChunkNearby(Chunk chunk, Location location) {
        // Worlds are compared by reference, and a player in another world is never near the chunk.
        if (chunk.getWorld() != location.getWorld()) {
            return false;
        }

        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;

        int deltaX = Math.abs(chunk.getX() - chunkX);
        int deltaZ = Math.abs(chunk.getZ() - chunkZ);

        // A square test on chunk coordinates: radius 3 keeps a 7x7 block of chunks around the
        // player. It uses the current radius, so shrinking it frees more tracked chunks at the
        // next unloader run.
        return deltaX <= getDynamicRadius() && deltaZ <= getDynamicRadius();
    }

    // Get the average tick time in milliseconds
    private double getAverageTickTime() {
        return averageTickTime;
    }

    // Get the memory usage of the server
    private MemoryUsage getMemoryUsage() {
        // Heap usage from the JVM management bean; getMax is the divisor for percentages.
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    // Get the non-heap memory usage of the server
    private MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    // Tab completion for the maintenance command
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument of /maintenance for senders holding the admin
        // permission.
        if (command.getName().equalsIgnoreCase("maintenance") && sender.hasPermission("chunkmanager.admin")) {
            if (args.length == 1) {
                return Arrays.asList("on", "off", "auto", "status");
            }
        }
        // Null lets Bukkit fall back to its default completion of online player names.
        return null;
    }
}
