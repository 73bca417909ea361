// Stand-in for the Bukkit API: the static door to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    // The running server, set when it starts
    static Server server;

    private Bukkit() {
    }

    // The running server
    public static Server getServer() {
        return server;
    }

    // The server's tick scheduler
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    // The console, one object for the whole run
    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    // The players online now
    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    // The server's worlds
    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    // The stand-in checks no accounts
    public static boolean getOnlineMode() {
        // Always false here; Bukkit returns the server's online-mode setting.
        return false;
    }

    // The server's version
    public static String getVersion() {
        return "stand-in";
    }

    // The server's name
    public static String getName() {
        return "Bukkit stand-in";
    }
}
