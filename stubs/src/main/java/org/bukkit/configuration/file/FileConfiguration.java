// Stand-in for the server API's YAML configuration, on SnakeYAML: top-level keys only; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Options options = new Options();
    private String text;

    public FileConfiguration(String yaml, String defaultsYaml) {
        text = yaml;
        putAll(values, yaml);
        putAll(defaults, defaultsYaml);
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public Options options() { return options; }

    /** Writes the text that was read, followed by the defaults it lacks when copyDefaults is set. */
    public void save(File file) throws IOException {
        Map<String, Object> missing = new LinkedHashMap<>();
        if (options.copyDefaults) defaults.forEach((key, value) -> {
            if (!values.containsKey(key)) missing.put(key, value);
        });
        if (!missing.isEmpty()) {
            values.putAll(missing);
            // Bukkit's save dumps the whole configuration again; this stub keeps the text it read
            // verbatim and only appends the missing defaults.
            text += (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + new Yaml().dumpAsMap(missing);
        }
        Files.writeString(file.toPath(), text);
    }

    private static void putAll(Map<String, Object> target, String yaml) {
        // Nested maps stay single top-level values, so dotted paths such as a.b find nothing,
        // unlike Bukkit.
        Map<String, Object> loaded = new Yaml().load(yaml);
        if (loaded != null) target.putAll(loaded);
    }

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
