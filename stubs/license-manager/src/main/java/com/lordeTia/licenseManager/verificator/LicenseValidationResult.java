// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

import com.lordeTia.licenseManager.api.LicenseData;

import java.util.Set;

/**
 * Outcome of verifying a readable licence: its data and the reasons it is not valid.
 */
public interface LicenseValidationResult {

    boolean isValid();

    LicenseData getLicenseData();

    Set<LicenseAttributeError> getErrors();
}
