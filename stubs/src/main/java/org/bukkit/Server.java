// Stand-in for the Minecraft server: three empty worlds, players moved from the console, one plug-in jar loaded,
// 20 ticks a second, and console lines run at the next tick. It is a plain host for ChunkManager, not a game.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.TickScheduler;

public class Server {

    // Every line the server printed, colour codes left out
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final File folder;
    private final TickScheduler scheduler = new TickScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };

    public Server(File folder) {
        this.folder = folder;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(new World(name));
        }
        // Each new server replaces the last one; Bukkit.setServer throws when a server is already
        // set.
        Bukkit.server = this;
    }

    // The event dispatcher
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // The tick scheduler
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // Send a message to every player and the console
    public void broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    // The console sender, which has every permission
    public CommandSender getConsoleSender() {
        return console;
    }

    // The players online
    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    // The worlds
    public List<World> getWorlds() {
        return worlds;
    }

    // Print a line to the server's output
    public void print(String line) {
        line = line.replaceAll(ChatColor.COLOR_CHAR + ".", "");
        output.add(line);
        System.out.println(line);
    }

    // Load a plug-in from its jar (or class folder) by its plugin.yml, and enable it
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(
                Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml in " + jar).openStream(),
                StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    // Advance one tick
    public void tick() {
        scheduler.tick();
    }

    // Disable the plug-ins
    public void stop() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    // Run a console line: a plug-in command, or move, op, as, tab (completes the last argument, or the first)
    public void console(String line) {
        try {
            run(console, line.trim().split("\\s+"));
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
    }

    // Run a line's words for a sender
    private void run(CommandSender sender, String[] words) {
        switch (words[0]) {
            case "move" -> move(words[1], words[2], Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            case "op" -> player(words[1]).setOp(true);
            case "as" -> run(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "tab" -> sender.sendMessage("Completions: " + command(words[1]).tabComplete(sender, words[1],
                    words.length > 2 ? Arrays.copyOfRange(words, 2, words.length) : new String[] {""}));
            default -> command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // An online player
    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), "no player " + name + " online");
    }

    // A command of an enabled plug-in
    private PluginCommand command(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(name) != null) {
                return plugin.getCommand(name);
            }
        }
        throw new IllegalArgumentException("unknown command " + name);
    }

    // A player joins at a place when not online, else walks there
    private void move(String name, String worldName, int x, int z) {
        World world = worlds.stream().filter(w -> w.getName().equals(worldName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no world " + worldName));
        Location to = new Location(world, x, z);
        Player player = players.get(name);
        if (player == null) {
            // Joining fires no join event, unlike a real server.
            players.put(name, new Player(name, to));
            return;
        }
        // The move stands even if a listener cancels the event; a real server sends the player
        // back.
        pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        player.setLocation(to);
    }

    // Start in this folder with the plug-in jar named first; stop at "stop" or the end of input
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load(new File(args[0]));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String command = line;
            if (!command.isBlank()) {
                server.scheduler.runTask(null, () -> server.console(command));
            }
        }
        server.scheduler.runTask(null, () -> {
            server.stop();
            System.exit(0);
        });
    }
}
