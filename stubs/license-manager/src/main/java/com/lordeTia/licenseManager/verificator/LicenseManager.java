// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

import com.lordeTia.licenseManager.api.LicenseData;

/**
 * Reads and verifies licence keys. This stand-in accepts no key: every call with a key throws a
 * {@link LicenseException}, "License key not found." when the key is missing or blank and "License key is invalid."
 * for any other text. It never returns licence data, whatever the key, the settings or the date.
 *
 * @param <T> the licence data the keys carry
 */
public class LicenseManager<T extends LicenseData> {

    public T getLicenseData(String licenseKey) throws LicenseException {
        throw refuse(licenseKey);
    }

    public LicenseValidationResult verifyLicense(String licenseKey) throws LicenseException {
        throw refuse(licenseKey);
    }

    public boolean hasPropertyFeature(String featureProperty, String licenseKey) throws LicenseException {
        throw refuse(licenseKey);
    }

    public String getPropertyFeatureValue(String featureProperty, String licenseKey) throws LicenseException {
        throw refuse(licenseKey);
    }

    private static LicenseException refuse(String licenseKey) {
        if (licenseKey == null || licenseKey.isBlank()) {
            return new LicenseException("License key not found.");
        }
        return new LicenseException("License key is invalid.");
    }
}
