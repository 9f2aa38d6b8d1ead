/*
 * Holds the default config entities both as the given list and as a map by key, built once in the
 * constructor.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DefaultProperties {

    private final List<ConfigEntity> list;

    private final Map<String, ConfigEntity> map;

    public DefaultProperties(List<ConfigEntity> defaultConfigProperties) {
        this.list = defaultConfigProperties;
        // Collectors.toMap throws on a duplicate key, so every default must have a unique key.
        this.map = list.stream().collect(Collectors.toMap(ConfigEntity::getKey, configEntity -> configEntity));
    }

    public List<ConfigEntity> asList() {
        return this.list;
    }

    public List<String> getKeys() {
        return list.stream()
                .map(ConfigEntity::getKey)
                .toList();
    }

    public Map<String, Object> asKeyValueMap() {
        // Built again on each call. Collectors.toMap throws if any entity's value is null.
        return list.stream()
                .collect(Collectors.toMap(ConfigEntity::getKey, ConfigEntity::getValue));
    }

    public ConfigEntity get(String key) {
        // A null key returns null without querying the map.
        if (key == null) {
            return null;
        }
        return map.get(key);
    }
}
