// Stand-in for the Bukkit API: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Reader reader) {
        yaml = new Yaml().load(reader);
    }

    // The plug-in's name
    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    // Its main class
    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    // Its version
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    // The names of the commands it declares
    public Set<String> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map<?, ?> map ? (Set<String>) map.keySet() : Set.of();
    }
}
