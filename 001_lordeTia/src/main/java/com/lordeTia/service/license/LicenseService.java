/*
 * Declares operations to verify a key and record it, to reload the stored active license, and to
 * read back the active license's data, key, type and last validation result.
 */
package com.lordeTia.service.license;

import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.verificator.LicenseValidationResult;

/**
 * Service for verifying license and storing it in database for later use.
 */
public interface LicenseService {

  LicenseValidationResult verifyLicenseAndStoreIfNew(String licenseKey);

  /**
   * Variant that takes the host and server names directly instead of looking them up.
   */
  LicenseValidationResult verifyLicenseAndStoreIfNew(String licenseKey, String sncHostName, String serverName);

  LicenseData getActiveLicenseData();

  String getActiveLicenseKey();

  LicenseValidationResult getActiveLicenseValidationResult();

  boolean reloadLicense();

  LicenseType getActiveLicenseType();

  LicenseType getLicenseType(String licenseKey);
}
