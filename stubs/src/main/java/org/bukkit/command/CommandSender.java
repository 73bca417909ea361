// Stand-in for the Bukkit API: the console or a player that runs a command.
package org.bukkit.command;

public interface CommandSender {

    // Whether the sender holds this permission
    boolean hasPermission(String permission);

    // Send the sender a message
    void sendMessage(String message);
}
