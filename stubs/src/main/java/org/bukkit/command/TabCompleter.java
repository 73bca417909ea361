// Stand-in for the Bukkit API: what completes a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    // The completions of the last argument, or null for none of its own
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
