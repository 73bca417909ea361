// Stand-in for the Bukkit API: what runs a command.
package org.bukkit.command;

public interface CommandExecutor {

    // Run the command; false when it was not used right
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
