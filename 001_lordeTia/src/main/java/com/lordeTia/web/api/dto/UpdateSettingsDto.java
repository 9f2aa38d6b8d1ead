package com.lordeTia.web.api.dto;

import java.util.Map;

/**
 * Global config properties to update, as key/value pairs under options.
 */
public class UpdateSettingsDto {
    private Map<String, String> options;

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
