// Stand-in for the Bukkit API: a player walks from one place to another.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent {

    private final Player player;
    private final Location from;
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    // The player who moves
    public Player getPlayer() {
        return player;
    }

    // Where the player was
    public Location getFrom() {
        return from;
    }

    // Where the player goes
    public Location getTo() {
        return to;
    }
}
