// Stand-in for the Bukkit API: how a YamlConfiguration is written.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    // Lines written as comments at the top of the file
    public YamlConfigurationOptions header(String header) {
        config.header = header == null ? "" : header.replaceAll("(?m)^", "# ") + "\n";
        return this;
    }

    // Copy the defaults into the settings, so that they are written too
    public YamlConfigurationOptions copyDefaults(boolean copy) {
        if (copy && config.defaults != null) {
            config.copyDefaults(config.defaults.root, config.root);
        }
        return this;
    }
}
