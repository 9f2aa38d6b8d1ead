package com.lordeTia.dao.license;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.license.LicenseEntity;

/**
 * Older license rows are kept when a new key is added; only the newest one counts as active.
 */
public interface LicenseDao extends LordeTiaBaseDao<LicenseEntity> {

	/**
	 * Adds active license.
	 * 
	 * @param licenseKey license key
	 */
	void addActiveLicense(String licenseKey);

	/**
	 * Finds active license.
	 * 
	 * @return active license
	 */
	LicenseEntity findActiveLicense();

}
