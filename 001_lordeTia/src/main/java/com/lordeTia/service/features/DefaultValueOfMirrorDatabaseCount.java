/*
 * Default mirror database limit by license type: TRIAL gets UNLIMITED ("0", no limit in
 * EndpointCount), every other type gets 1; the included feature set is not consulted.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;

public class DefaultValueOfMirrorDatabaseCount extends DefaultValueOfFeature {

    /**
     * Unlimited number of MirrorDatabases.
     */
    public static final String UNLIMITED = "0";

    @Override
    public String getValue(LicenseType licenseType, ImmutableSet<Feature> featuresIncluded) {
        if (licenseType == LicenseType.TRIAL) {
            return UNLIMITED;
        } else {
            return "1";
        }
    }

}
