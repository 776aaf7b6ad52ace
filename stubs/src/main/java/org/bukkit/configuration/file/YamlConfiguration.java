// Stand-in for the Paper API: YAML configuration, parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration(Map<?, ?> data) {
        super(data);
    }

    /** A missing, unreadable or malformed file gives an empty configuration and a logged error. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            return new YamlConfiguration(data instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | YAMLException exception) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration(Map.of());
        }
    }
}
