package com.lordeTia.web.wizard.form;

/**
 * How an Oracle endpoint names its database: by service name or by SID. Each label is a message
 * key, not display text.
 */
public enum OracleConnectionChoice {

    SERVICE_NAME("application.settings.endpointForm.service"),
    SID("application.settings.endpointForm.sid");

    private final String label;

    OracleConnectionChoice(String label) {
        this.label = label;
    }

    /**
     * The code is the constant name, so valueOf(getCode()) returns the same constant.
     */
    public String getCode() {
        return name();
    }

    public String getLabel() {
        return label;
    }
}
