package com.lordeTia.web.settings.form;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.Objects;

/**
 * One config property as edited on the about:config page.
 */
public class AboutConfigForm {
    private String key;
    private String value;

    public static AboutConfigForm fromEntity(ConfigEntity entity) {
        AboutConfigForm form = new AboutConfigForm();
        form.setKey(entity.getKey());
        form.setValue(entity.getValue());
        return form;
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

    /**
     * An empty field is stored as "" rather than null.
     */
    public String getValueNonNull() {
        return Objects.requireNonNullElse(value, "");
    }

    public void setValue(String value) {
        this.value = value;
    }
}
