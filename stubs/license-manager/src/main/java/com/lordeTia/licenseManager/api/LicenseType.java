// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.api;

/**
 * Editions a licence can be issued for.
 */
public enum LicenseType {
    TRIAL,
    LITE,
    LITE_V6,
    ENTERPRISE,
    CLUSTER,
    BACKUP,
    PRO,
    MAX;

    /**
     * @return true for both Lite editions; false for any other type and for null
     */
    public static boolean isLite(LicenseType licenseType) {
        return licenseType == LITE || licenseType == LITE_V6;
    }

    /**
     * @return true for the editions that include the HA cluster (TRIAL, CLUSTER, MAX); false for null
     */
    public static boolean supportsCluster(LicenseType licenseType) {
        return licenseType == TRIAL || licenseType == CLUSTER || licenseType == MAX;
    }
}
