/*
 * Default node limit: license types for which LicenseType.supportsCluster holds get UNLIMITED
 * ("0"), all others get 2; the included feature set is not consulted.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;

public class DefaultValueOfNodeCount extends DefaultValueOfFeature {

    /**
     * Unlimited number of nodes.
     */
    public static final String UNLIMITED = "0";

    @Override
    public String getValue(LicenseType licenseType, ImmutableSet<Feature> featuresIncluded) {
        if (LicenseType.supportsCluster(licenseType)) {
            return UNLIMITED;
        } else {
            return "2";
        }
    }

}
