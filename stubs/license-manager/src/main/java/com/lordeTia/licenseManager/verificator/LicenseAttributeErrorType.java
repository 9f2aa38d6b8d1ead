// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

/**
 * Reasons a readable licence is not valid.
 */
public enum LicenseAttributeErrorType {
    EXPIRED_LICENSE,
    FUTURE_LICENSE,
    INVALID_SERVER_NAME,
    INVALID_SERVICENOW_HOSTNAME,
    UNKNOWN
}
