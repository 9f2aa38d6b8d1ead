// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.api;

/**
 * What a verified licence holds. The stand-in verifies no licence, so it never hands out an instance.
 */
public interface LicenseData {

    LicenseType getType();

    /** Start of validity in epoch milliseconds. */
    Long getActiveFrom();

    /** End of validity in epoch milliseconds, or null when the licence has none. */
    Long getActiveTo();

    /** End of validity in epoch milliseconds, as the expiry notice reads it. */
    long getActiveToLenient();
}
