package com.lordeTia.web.wizard.form;

/**
 * How an S3 (or Redshift's S3) endpoint authenticates: with access keys or with the IAM role of
 * the machine. Each label is a message key, not display text.
 */
public enum S3AuthenticationChoice {

    ACCESS_KEYS("application.settings.endpointForm.s3AuthenticationChoice.accessKeys"),
    IAM_ROLES("application.settings.endpointForm.s3AuthenticationChoice.iamRoles");

    private final String label;

    S3AuthenticationChoice(String label) {
        this.label = label;
    }

    /**
     * The code is the constant name: it is what the endpoint properties store, and valueOf(code)
     * reads it back.
     */
    public String getCode() {
        return name();
    }

    public String getLabel() {
        return label;
    }
}
