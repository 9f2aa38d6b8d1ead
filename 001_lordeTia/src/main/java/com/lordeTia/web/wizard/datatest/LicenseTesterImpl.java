/*
 * Checks a license key through the license manager and turns the outcome into a localized wizard
 * test result.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.verificator.LicenseException;
import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.web.message.WebMessageAccessor;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseTesterImpl implements LicenseTester {

	@Autowired
	private WebMessageAccessor webMessageAccessor;

	@Autowired
	private LocalizationHelper localizationHelper;

	@Autowired
	private LicenseManager licenseManager;

	@Override
	public TestResult test(LicenseInfo licenseInfo) {
		try {
			LicenseData ld = licenseManager.getLicenseData(licenseInfo.getLicenseKey());

			// A license without an end date counts as invalid.
			if(ld.getActiveTo() != null) {
				long now = new Date().getTime();
				long end = ld.getActiveTo();
				String date = localizationHelper.formatDate(new LocalDateTime(ld.getActiveTo()).toDate());
				// Compares epoch milliseconds; an end equal to now counts as expired, and both
				// messages show the formatted end date.
				if(now < end) {
					return TestResult.createSuccessTestResult(webMessageAccessor.getMessage("application.wizard.license.test.validUntil", new Object[]{date}));
				} else {
					return TestResult.createErrorTestResult(webMessageAccessor.getMessage("application.wizard.license.test.expired", new Object[]{date}));
				}
			} else {
				return TestResult.createErrorTestResult(webMessageAccessor.getMessage("application.wizard.license.test.invalid"));
			}
		} catch (LicenseException e) {
			return TestResult.createErrorTestResult(webMessageAccessor.getMessage("application.wizard.license.test.invalid"));
		}
	}

}
