/*
 * Verifies license keys, records a newly seen key as the active license through the DAO, and
 * caches the active license's data, key and validation result in volatile fields that the getters
 * return. The two-argument-plus-key verifyLicenseAndStoreIfNew is the core path: the one-key form
 * only reads host and agent names from properties, and reloadLicense re-verifies whatever key the
 * DAO reports as active. getLicenseType only inspects a key with the injected manager and changes
 * no cached state.
 */
package com.lordeTia.service.license;

import com.lordeTia.dao.license.LicenseDao;
import com.lordeTia.domain.license.LicenseEntity;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.api.ServiceNowLicenseData;
import com.lordeTia.licenseManager.verificator.LicenseAttributeError;
import com.lordeTia.licenseManager.verificator.LicenseAttributeErrorType;
import com.lordeTia.licenseManager.verificator.LicenseException;
import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.licenseManager.verificator.LicenseValidationResult;
import com.lordeTia.licenseManager.verificator.ServiceNowLicenseManager;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("licenseService")
public class LicenseServiceImpl implements LicenseService {

  /**
   * Shared result returned when verification throws: never valid, no license data, and a single
   * UNKNOWN error.
   */
  private static final LicenseValidationResult INVALID_VALIDATION_RESULT = new LicenseValidationResult() {
    @Override
    public boolean isValid() {
      return false;
    }

    @Override
    public LicenseData getLicenseData() {
      return null;
    }

    @Override
    public Set<LicenseAttributeError> getErrors() {
      return Collections.singleton(LicenseAttributeError.of(LicenseAttributeErrorType.UNKNOWN));
    }
  };
  private final Logger logger = LoggerFactory.getLogger(LicenseServiceImpl.class);
  /**
   * Cached state written by verification and reload; volatile so reads on other threads see the
   * latest references.
   */
  private volatile LicenseData activeLicenseData;
  private volatile char[] activeLicenseKey;
  private volatile LicenseValidationResult validationResult;
  @Autowired
  private PropertiesAccessor propertiesAccessor;
  private LicenseDao licenseDao;
  @Autowired
  private LicenseManager licenseManager;

  @Override
  public LicenseData getActiveLicenseData() {
    return activeLicenseData;
  }

  @Override
  public String getActiveLicenseKey() {
    // Builds a new String from the stored chars on each call; null until a key has been verified
    // or reloaded.
    return activeLicenseKey != null ? String.valueOf(activeLicenseKey) : null;
  }

  @Override
  public LicenseValidationResult getActiveLicenseValidationResult() {
    return validationResult;
  }

  @Autowired
  public void setLicenseDao(LicenseDao licenseDao) {
    this.licenseDao = licenseDao;
  }

  @Override
  @Transactional
  public boolean reloadLicense() {
    // Re-verifies the stored key; because it equals the active entry, verifyLicenseAndStoreIfNew
    // adds no new row. If verification throws, the shared invalid result comes back, so the data
    // becomes null, the key stays set, validationResult holds that invalid result, and false is
    // returned.
    LicenseEntity licenseEntity = licenseDao.findActiveLicense();
    if (licenseEntity != null) {
      LicenseValidationResult validationResult = verifyLicenseAndStoreIfNew(licenseEntity.getLicenseKey());
      activeLicenseData = validationResult.getLicenseData();
      activeLicenseKey = licenseEntity.getLicenseKey().toCharArray();
      this.validationResult = validationResult;
      return validationResult.isValid();
    } else {
      // No stored license: clear all cached state so the getters return null.
      activeLicenseData = null;
      activeLicenseKey = null;
      validationResult = null;
      return false;
    }
  }

  @Override
  @Transactional
  public LicenseValidationResult verifyLicenseAndStoreIfNew(String licenseKey) {
    // The host lookup passes an empty string as its fallback; the agent name is looked up with no
    // fallback.
    final String sncHostName = propertiesAccessor.getProperty("serviceNow.host", "");
    final String serverName = propertiesAccessor.getProperty("serviceNow.task.agent.name");
    return verifyLicenseAndStoreIfNew(licenseKey, sncHostName, serverName);
  }

  @Override
  @Transactional
  public LicenseValidationResult verifyLicenseAndStoreIfNew(String licenseKey, String sncHostName, String serverName) {
    try {
			// A new manager is built on each call from the given host and server names; the
			// injected licenseManager field is not used on this path.
			LicenseManager<ServiceNowLicenseData> licenseManager =
        (LicenseManager) new ServiceNowLicenseManager(sncHostName, serverName);

      LicenseValidationResult validationResult = licenseManager.verifyLicense(licenseKey);

      // The key becomes the active license only when none is stored or the stored key differs, so
      // repeating the same key adds nothing. This runs for any returned result, valid or not; only
      // a LicenseException skips it.
      if (licenseDao.findActiveLicense() == null
          || !licenseDao.findActiveLicense().getLicenseKey().equals(licenseKey)) {
        licenseDao.addActiveLicense(licenseKey);
      }
      activeLicenseData = validationResult.getLicenseData();
      activeLicenseKey = licenseKey.toCharArray();
      this.validationResult = validationResult;
      return validationResult;
    } catch (LicenseException e) {
      logger.debug("License couldn't be verified.", e);
      this.validationResult = null;
      return INVALID_VALIDATION_RESULT;
    }
  }

  @Override
  public LicenseType getActiveLicenseType() {
    LicenseData activeLicenseData = getActiveLicenseData();
    return activeLicenseData != null ? activeLicenseData.getType() : null;
  }


  @Override
  public LicenseType getLicenseType(String licenseKey) {
    // Returns null for a null key, for a key with no data, or when the injected manager throws;
    // that failure is logged at warn level without the exception.
    if (licenseKey == null) return null;
    try {
      LicenseData licenseData = licenseManager.getLicenseData(licenseKey);
      if (licenseData == null) return null;
      return licenseData.getType();
    } catch (LicenseException e) {
      logger.warn("Could not verify license => installation wizard cannot populate 'ServiceNow instance' field.");
      return null;
    }
  }
}
