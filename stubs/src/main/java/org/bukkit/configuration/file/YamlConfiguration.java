// Stand-in for the Bukkit API's YamlConfiguration: top-level keys, read and written through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    /**
     * Keys are whole strings, so a dotted path is a single key here, unlike Bukkit, where dots
     * reach into nested sections.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        var config = new YamlConfiguration();
        if (file.exists()) {
            try (var reader = new FileReader(file)) {
                Object root = fromYaml(new Yaml().load(reader));
                if (root instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> config.values.put((String) key, value));
                }
            } catch (IOException e) {
                // A read error throws here, unlike Bukkit, which logs it and returns the
                // configuration empty.
                throw new IllegalArgumentException("Cannot load " + file, e);
            }
        }
        return config;
    }

    /** A map whose key "==" names a ConfigurationSerializable class becomes that object. */
    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::fromYaml).collect(Collectors.toList());
        }
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        var result = new LinkedHashMap<String, Object>();
        map.forEach((key, item) -> result.put(String.valueOf(key), fromYaml(item)));
        if (!result.containsKey("==")) {
            return result;
        }
        try {
            // Only a class name with a static deserialize method is resolved here, unlike Bukkit,
            // which also accepts registered aliases, valueOf and map constructors.
            return Class.forName((String) result.get("==")).getMethod("deserialize", Map.class).invoke(null, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot deserialize " + result, e);
        }
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            var map = new LinkedHashMap<String, Object>();
            map.put("==", serializable.getClass().getName());
            map.putAll(serializable.serialize());
            return map;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).collect(Collectors.toList());
        }
        if (value instanceof Map<?, ?> map) {
            var result = new LinkedHashMap<Object, Object>();
            map.forEach((key, item) -> result.put(key, toYaml(item)));
            return result;
        }
        return value;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public boolean isSet(String path) {
        return values.containsKey(path);
    }

    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public void addDefault(String path, Object value) {
        // Defaults go straight into the values, so isSet sees them and save writes them, unlike
        // Bukkit, which keeps defaults apart.
        values.putIfAbsent(path, value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public int getInt(String path) {
        return values.get(path) instanceof Number value ? value.intValue() : 0;
    }

    public List<String> getStringList(String path) {
        var result = new ArrayList<String>();
        if (values.get(path) instanceof List<?> list) {
            list.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        var result = new ArrayList<Map<?, ?>>();
        if (values.get(path) instanceof List<?> list) {
            list.stream().filter(Map.class::isInstance).forEach(item -> result.add((Map<?, ?>) item));
        }
        return result;
    }

    public void save(File file) throws IOException {
        var dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        var text = new StringBuilder();
        if (options.header != null) {
            options.header.lines().forEach(line -> text.append("# ").append(line).append('\n'));
        }
        text.append(new Yaml(dumperOptions).dump(toYaml(values)));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), text);
    }
}
