package com.lordeTia.dto;

import com.lordeTia.domain.config.ConfigEntity;

/**
 * A configuration property (key and value) as the settings screens and the REST API show it.
 */
public class ConfigDto {

    private String key;
    private String value;

    public ConfigDto() {
    }

    public ConfigDto(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static ConfigDto fromEntity(ConfigEntity entity) {
        return new ConfigDto(entity.getKey(), entity.getValue());
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
