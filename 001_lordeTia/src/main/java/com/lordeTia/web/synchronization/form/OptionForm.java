package com.lordeTia.web.synchronization.form;

/**
 * One synchronization option as posted by the settings form: its key, its value and whether the
 * system-wide value applies instead.
 */
public class OptionForm {
    private String key;
    private String value;
    private Boolean useSystemValue;

    public OptionForm() {
    }

    public OptionForm(String key, String value, Boolean useSystemValue) {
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
