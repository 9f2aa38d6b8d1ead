/*
 * Reads a configuration value that can differ per cluster node. A ClusteredKey built from a prefix
 * names the entry. Each get() call queries ConfigService again, with no caching, and falls back to
 * a fixed default.
 */
package com.lordeTia.config;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;

public class ClusteredValue {
    private final ConfigService configService;
    private final String defaultValue;
    private final ClusteredKey key;

    public ClusteredValue(ConfigService configService, ClusteredKey key, String defaultValue) {
        this.configService = configService;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Uses an empty-string default, so a missing entry reads as empty text rather than null.
     */
    public static ClusteredValue fromClusteredKeyPrefix(ConfigService configService, ClusteredKeyPrefix clusteredKeyPrefix) {
        return fromClusteredKeyPrefix(configService, clusteredKeyPrefix, "");
    }

    public static ClusteredValue fromClusteredKeyPrefix(ConfigService configService, ClusteredKeyPrefix clusteredKeyPrefix, String defaultValue) {
        ClusteredKey clusteredKey = new ClusteredKey(clusteredKeyPrefix);
        return new ClusteredValue(configService, clusteredKey, defaultValue);
    }

    /**
     * Returns the default when there is no entry or its value is null or empty. A stored empty
     * value therefore never overrides the default.
     */
    public String get() {
        ConfigEntity config = configService.findPropertyByKey(key.toString());
        if (config == null || config.getValue() == null || config.getValue().isEmpty()) {
            return defaultValue;
        }
        return config.getValue();
    }

    @Override
    public String toString() {
        // Performs a fresh lookup on every call, so logging or concatenating this object queries
        // ConfigService each time.
        return get();
    }

}
