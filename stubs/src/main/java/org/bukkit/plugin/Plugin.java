// Stand-in for the Bukkit API: a plug-in as other code sees it.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    // The plug-in's logger
    Logger getLogger();

    // What its plugin.yml says
    PluginDescriptionFile getDescription();
}
