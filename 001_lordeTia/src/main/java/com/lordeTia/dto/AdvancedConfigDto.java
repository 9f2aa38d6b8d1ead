package com.lordeTia.dto;

/**
 * One advanced setting (property name and its value as text) of the REST API's advanced settings.
 */
public class AdvancedConfigDto {

    private String key;
    private String value;

    public AdvancedConfigDto() {
    }

    public AdvancedConfigDto(String key, String value) {
        this.key = key;
        this.value = value;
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
