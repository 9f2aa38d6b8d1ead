/*
 * A Features implementation that reports every feature as unsupported and disabled, returns empty
 * values and empty ConfigProperties, and writes no configuration; it consults no license at all.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.config.ConfigProperties;

import java.util.Set;

public class FeaturesNoopAndAlwaysDisabled implements Features {

	@Override
	public boolean isSupported(Feature lordeTiaFeature) {
		// Both isSupported overloads return false whatever the arguments, so null needs no
		// handling.
		return false;
	}

	@Override
	public boolean isSupported(Feature lordeTiaFeature, String licenseKey) {
		return false;
	}

	@Override
	public boolean isSupportedAndEnabled(Feature lordeTiaFeature) {
		return false;
	}

	@Override
	public String getFeaturePropertyValue(String featureProperty) {
		// Returns an empty string rather than null for any property.
		return "";
	}
	
	@Override
	public Set<String> getFeaturePropertyValueAsCollection(String featureProperty) {
		return Set.of();
	}

	@Override
	public ConfigProperties disableUnsupportedFeatures(LicenseType licenseType) {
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
