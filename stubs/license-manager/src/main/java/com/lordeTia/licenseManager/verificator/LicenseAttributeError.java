// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

/**
 * One reason a licence is not valid; the attribute is the name of its {@link LicenseAttributeErrorType}.
 */
public final class LicenseAttributeError {

    private final String attribute;

    private LicenseAttributeError(String attribute) {
        this.attribute = attribute;
    }

    public static LicenseAttributeError of(LicenseAttributeErrorType type) {
        return new LicenseAttributeError(type.name());
    }

    public String getAttribute() {
        return attribute;
    }
}
