package com.lordeTia.web.wizard.datatest;

/**
 * The license key posted to the license tester.
 */
public class LicenseInfo {
    private String licenseKey;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
