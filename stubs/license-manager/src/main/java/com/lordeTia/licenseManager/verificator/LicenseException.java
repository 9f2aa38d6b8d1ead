// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

/**
 * Thrown when a licence key cannot be read.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
