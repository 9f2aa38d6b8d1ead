/*
 * Form bean holding a license key, with instance and static copy helpers.
 */
package com.lordeTia.web.wizard.form;

public class LicenseForm {
    private String licenseKey;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public LicenseForm copy() {
        LicenseForm form = new LicenseForm();
        form.setLicenseKey(licenseKey);
        return form;
    }

    /**
     * A null form gives a new form whose key is null, never a null result.
     */
    public static LicenseForm copy(LicenseForm form) {
        LicenseForm newForm = new LicenseForm();
        if (null != form) {
            newForm.setLicenseKey(form.licenseKey);
        }
        return newForm;
    }
}
