// Stand-in for the licence library, which no registry serves; it refuses every key.
package com.lordeTia.licenseManager.verificator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Features a licence can list besides its type.
 */
public enum LicenseFeature {
    ARCHIVE,
    ARCHIVE_ATTACHMENTS;

    /**
     * @return the name under which a licence lists this feature, e.g. "archive_attachments"
     */
    public String code() {
        return name().toLowerCase();
    }

    /**
     * Feature lists are only ever read from a licence, and the stand-in reads none, so it holds no mask to take off:
     * the values come back as given.
     */
    public static List<String> unmaskValues(Collection<String> maskedValues) {
        return new ArrayList<>(maskedValues);
    }
}
