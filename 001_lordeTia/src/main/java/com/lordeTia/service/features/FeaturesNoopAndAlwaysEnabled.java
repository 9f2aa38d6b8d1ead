/*
 * Implements Features as a stub in which every feature check answers true, whatever the feature or
 * license key. Every property or configuration query returns an empty or fresh result instead: an
 * empty string, an empty set, a new ConfigProperties or no included features. No state is kept, so
 * the methods can be called in any order.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.config.ConfigProperties;

import java.util.Set;

public class FeaturesNoopAndAlwaysEnabled implements Features {

    @Override
    public boolean isSupported(Feature feature) {
        return true;
    }

    @Override
    public boolean isSupported(Feature feature, String licenseKey) {
        return true;
    }

    @Override
    public boolean isSupportedAndEnabled(Feature feature) {
        return true;
    }

    @Override
    public String getFeaturePropertyValue(String featureProperty) {
        // Returns an empty string rather than null, so callers that only fall back to a default on
        // null will see a value here.
        return "";
    }

    @Override
    public Set<String> getFeaturePropertyValueAsCollection(String featureProperty) {
        return Set.of();
    }

    @Override
    public ConfigProperties disableUnsupportedFeatures(LicenseType licenseType) {
        // Each call builds a new ConfigProperties, so callers never share one instance through
        // this stub.
        return new ConfigProperties();
    }

    @Override
    public ConfigProperties enableFeaturesNotSupportedByLowerLicense(LicenseType previousLicenseType, LicenseType licenseType) {
        return new ConfigProperties();
    }

    @Override
    public ConfigProperties getDisableUnsupportedProperties(LicenseType licenseType) {
        return new ConfigProperties();
    }

    @Override
    public ImmutableSet<Feature> getIncludedFeatures() {
        return ImmutableSet.of();
    }
}
