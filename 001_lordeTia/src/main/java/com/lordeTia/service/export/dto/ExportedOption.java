package com.lordeTia.service.export.dto;

/**
 * One synchronization option in the export file. useSystemValue is set only for the per-sync
 * options that keep their own flag; the enabled/disabled options carry SYSTEM in their value.
 */
public class ExportedOption {

    private String key;
    private String value;
    private Boolean useSystemValue;

    public ExportedOption() {
    }

    public ExportedOption(String key, String value) {
        this(key, value, null);
    }

    public ExportedOption(String key, String value, Boolean useSystemValue) {
        this.key = key;
        this.value = value;
        this.useSystemValue = useSystemValue;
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

    public Boolean getUseSystemValue() {
        return useSystemValue;
    }

    public void setUseSystemValue(Boolean useSystemValue) {
        this.useSystemValue = useSystemValue;
    }
}
