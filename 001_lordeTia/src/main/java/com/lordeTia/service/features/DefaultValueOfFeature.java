/*
 * Base default-value strategy for a feature; it yields null, which EndpointCount turns into a
 * limit of 1.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;

public class DefaultValueOfFeature {

    public String getValue(LicenseType licenseType, ImmutableSet<Feature> featuresIncluded) {
        return null;
    }
    
}
