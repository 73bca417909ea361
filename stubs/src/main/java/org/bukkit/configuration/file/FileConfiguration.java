// Stand-in for the Bukkit API: settings read by dotted paths ("maintenance.enabled") over nested maps.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileConfiguration {

    protected Map<String, Object> root = new LinkedHashMap<>();
    protected FileConfiguration defaults;

    // The value at a path, from this file or else from its defaults; null when neither has it
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    // Set the value at a path, making the maps on the way
    public void set(String path, Object value) {
        Map<String, Object> node = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        // Stores null; Bukkit's set removes the key for null.
        node.put(keys[keys.length - 1], value);
    }

    // Use another configuration for the paths this one lacks (the host's part)
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    // Whether the path holds a value
    public boolean isSet(String path) {
        // Counts defaults too; Bukkit does only when copyDefaults is on.
        return get(path) != null;
    }

    // The whole number at a path, or def
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    // The number at a path, or def
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    // The true or false at a path, or def
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    // The text at a path, or def
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    // The text at a path, or null
    public String getString(String path) {
        return getString(path, null);
    }

    // The list of texts at a path, or an empty list
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
