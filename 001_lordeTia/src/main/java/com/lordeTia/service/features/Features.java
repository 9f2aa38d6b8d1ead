package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.config.ConfigProperties;

import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Handles checking license features.
 */
public interface Features {
    
    /**
     * Returns true if the specified feature is supported in current license.
     *
     * @return true in case the feature is supported; otherwise, false.
     */
    public boolean isSupported(Feature lordeTiaFeature);

    /**
     * Returns true if the specified feature is supported by supplied license.
     *
     * @return true in case the feature is supported; otherwise, false.
     */
    public boolean isSupported(Feature lordeTiaFeature, String licenseKey);

    /**
     * Returns true if the specified feature is supported in current license and enabled by user.
     *
     * @return true in case the feature is supported; otherwise, false.
     */
    public boolean isSupportedAndEnabled(Feature lordeTiaFeature);

    /**
     * Gets feature property from license key or current existing trial license and returns its value.
     * 
     * @param featureProperty name of feature (e.g. tableSizeLimit.limit).
     * @return value of the feature obtained for current license key
     */
    public String getFeaturePropertyValue(String featureProperty);
    
    /** 
     * Similar to {@link #getFeaturePropertyValue(String)}
     * but reads the value as a comma separated list of masked values and returns
     * the names of known license features contained in it.
     * 
     * @param featureProperty name of feature (e.g. features.includes).
     * @return Collection of values obtained for current license key
     */
    public Set<String> getFeaturePropertyValueAsCollection(String featureProperty);

    /**
     * Disables features in lordeTia configuration not supported by LordeTia license type.
     *
     * @param licenseType the license type currently used such as Lite, Enterprise...
     * @return modified configuration (e.g. disable consistency check for Lite license)
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_LICENSE_MANAGE')")
    public ConfigProperties disableUnsupportedFeatures(LicenseType licenseType);

    /**
     * Enables features in lordeTia configuration not supported by lower LordeTia license type.
     *
     * @param licenseTypePreviousVersion the previous in version license type
     * @param licenseTypeNewVersion the new in version license type
     * @return modified configuration (e.g. enable consistency check)
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_LICENSE_MANAGE')")
    public ConfigProperties enableFeaturesNotSupportedByLowerLicense(LicenseType licenseTypePreviousVersion, LicenseType licenseTypeNewVersion);
    
    /**
     * Gets properties disabling features not supported by LordeTia license type.
     *
     * @param licenseType the license type currently used such as Lite, Enterprise...
     * @return configuration disabling the unsupported features (e.g. consistency check for Lite license)
     */
    public ConfigProperties getDisableUnsupportedProperties(LicenseType licenseType);

    /**
     * @return features included in the license by its list of included features.
     */
    public ImmutableSet<Feature> getIncludedFeatures();

} // Features
