// Stand-in for the Bukkit API: a player on the stand-in server.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, Entity {

    private final String name;
    private Location location;
    private boolean op;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    // The world the player is in
    public World getWorld() {
        return location.getWorld();
    }

    // Where the player stands
    public Location getLocation() {
        return location;
    }

    // Move the player (the host's part)
    public void setLocation(Location location) {
        this.location = location;
    }

    // Give or take every permission
    public void setOp(boolean op) {
        this.op = op;
    }

    // A player has a permission only once op'd
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    // The message goes to the server's output, behind the player's name
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name + ": " + message);
    }
}
