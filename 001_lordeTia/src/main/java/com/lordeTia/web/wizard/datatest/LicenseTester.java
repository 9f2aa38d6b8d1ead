/*
 * Contract for checking a license key and reporting the outcome.
 */
package com.lordeTia.web.wizard.datatest;

public interface LicenseTester {

    TestResult test(LicenseInfo licenseInfo);
}
