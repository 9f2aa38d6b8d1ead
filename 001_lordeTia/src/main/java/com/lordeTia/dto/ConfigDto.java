package com.lordeTia.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lordeTia.domain.config.ConfigEntity;

/**
 * A configuration property (key and value) as the settings screens and the REST API show it.
 */
public class ConfigDto {

    private String key;
    private String value;
    private Long id;

    public ConfigDto() {
    }

    public ConfigDto(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static ConfigDto fromEntity(ConfigEntity entity) {
        ConfigDto dto = new ConfigDto(entity.getKey(), entity.getValue());
        dto.id = entity.getId();
        return dto;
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

    /**
     * The entity id, for the about:config list to link each property; not part of the API's JSON.
     */
    @JsonIgnore
    public Long getId() {
        return id;
    }
}
