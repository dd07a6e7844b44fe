package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API's FileConfiguration: top-level keys and their values, saved as YAML
 * through SnakeYAML. Defaults are read when a key is missing and never saved.
 */
public abstract class FileConfiguration implements Configuration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Configuration defaults;

    /**
     * Paths are whole top-level keys here; Bukkit splits a path at each dot into nested sections.
     */
    public Object get(String path) {
        Object value = values.get(path);
        if (value == null && defaults instanceof FileConfiguration) {
            return ((FileConfiguration) defaults).get(path);
        }
        return value;
    }

    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    /**
     * An empty configuration is saved as {} here, while Bukkit's YamlConfiguration writes an empty
     * file.
     */
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.write(file.toPath(), new Yaml(options).dump(values).getBytes(StandardCharsets.UTF_8));
    }
}
