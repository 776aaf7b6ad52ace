// Stand-in for the Paper API: a read-only view of YAML data, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    private final Map<?, ?> data;

    public ConfigurationSection(Map<?, ?> data) {
        this.data = data;
    }

    /** Walks the path one key at a time. Keys are compared as text, so "1:" matches "1". */
    public Object get(String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = null;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (String.valueOf(entry.getKey()).equals(part)) {
                    current = entry.getValue();
                }
            }
        }
        return current;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // Ignores deep: Bukkit with true also returns every nested path.
        data.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object value : list(path)) {
            if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                result.add(value.toString());
            }
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object value : list(path)) {
            // Only numbers are kept; Bukkit also parses numeric strings such as "5".
            if (value instanceof Number number) {
                result.add(number.intValue());
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    /** Reads a map written by ItemStack.serialize, as under "==: org.bukkit.inventory.ItemStack". */
    public ItemStack getItemStack(String path) {
        // Bukkit builds such items while loading the YAML and here returns only an ItemStack
        // value; this stub converts the raw map on each call.
        return get(path) instanceof Map<?, ?> map ? ItemStack.deserialize(map) : null;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }
}
