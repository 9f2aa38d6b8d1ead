/*
 * Answers license feature questions for the active license by combining LicenseService (which key
 * and type are active), LicenseManager (data and property values of a key) and the Feature enum.
 * Support checks cascade through license type, the license's included-feature list and license
 * properties; isSupportedAndEnabled then applies the user's property setting. For Lite licenses it
 * writes false for Feature's enable/disable properties through ConfigService, and writes them back
 * as true when moving to a non-Lite type. A LicenseException from any lookup surfaces as
 * LordeTiaException.
 */
package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.verificator.LicenseException;
import com.lordeTia.licenseManager.verificator.LicenseFeature;
import com.lordeTia.licenseManager.verificator.LicenseManager;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeaturesImpl implements Features {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
    /**
     * License property whose comma separated value lists the extra license features included in
     * the license.
     */
    private static final String FEATURES_FEATURE_NAME = "features.includes";

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private ConfigService configService;
    
	@Autowired
	private PropertiesAccessor propertiesAccessor;
    
    @Override
	public boolean isSupported(Feature lordeTiaFeature) {
		// Uses the currently active license key; a null key makes the result false.
		return isSupported(lordeTiaFeature, licenseService.getActiveLicenseKey());
	}

	@Override
    public boolean isSupported(Feature lordeTiaFeature, String licenseKey) {
		boolean isSupported = false;
		
        try {
    		// A null feature or key skips all checks and leaves the result false.
    		if (lordeTiaFeature != null && licenseKey != null) {
    			LicenseData licenseData = licenseManager.getLicenseData(licenseKey);
    			// Checks run in order: the feature's license-type whitelist, then the license's
    			// included feature list, then a license property named by the feature's lordeTia
    			// property.
    			if (lordeTiaFeature.getLicenseTypes().contains(licenseData.getType())) {
    				// feature is directly supported in a license
    				isSupported = true;
    			} else if (lordeTiaFeature.getLicenseFeatureName() != null && getFeaturePropertyValueAsCollection(FEATURES_FEATURE_NAME).contains(lordeTiaFeature.getLicenseFeatureName())) {
    				// feature is supported as licence feature
    				isSupported = true;
    			} else {
    				isSupported = licenseManager.hasPropertyFeature(lordeTiaFeature.getLordeTiaProperty(), licenseKey);
    			}
    		}
		} catch (LicenseException e) {
			// License errors are rethrown as unchecked LordeTiaException, so callers never see
			// LicenseException.
			throw new LordeTiaException("Could not process a license.", e);
		}
        return isSupported;
    }
	
	@Override
	public boolean isSupportedAndEnabled(Feature lordeTiaFeature) {
		boolean isSupportedAndEnabled = isSupported(lordeTiaFeature);
        // Features without a lordeTia property keep the license result; the user property is only
        // read when the feature is supported, so it can switch a supported feature off but never
        // enable an unsupported one.
        if (isSupportedAndEnabled && lordeTiaFeature.getLordeTiaProperty() != null) {
    		Boolean propertyValue = propertiesAccessor.getProperty(lordeTiaFeature.getLordeTiaProperty(), Boolean.class);
    		// Only if property is explicitly set then use its value otherwise keep as it is.
    		if (propertyValue != null) {
    			isSupportedAndEnabled = propertyValue;
    		}
    	}
		return isSupportedAndEnabled;
	}
	
	@Override
	public String getFeaturePropertyValue(String featureProperty) {
		String value = null;
		String activeLicenseKey = licenseService.getActiveLicenseKey();
        try {
    		if (featureProperty != null && activeLicenseKey != null) {
    			// Without a property name or an active license no lookup is made, and the default
    			// path below is tried.
    			value = licenseManager.getPropertyFeatureValue(featureProperty, activeLicenseKey);
    		}
    		if (value == null) {
    			// lets try the default value.
        		Feature feature = Feature.getByLicenseFeatureName(featureProperty);
        		LicenseType activeLicenseType = licenseService.getActiveLicenseType();
        		// A default is only used when the name maps to a feature that has a default
        		// strategy; otherwise null is returned.
        		if (feature != null && feature.getDefaultValue() != null) {
       				value = feature.getDefaultValue().getValue(activeLicenseType, getIncludedFeatures());
        		}
    		}
		} catch (LicenseException e) {
			throw new LordeTiaException("Could not process a license.", e);
		}
        return value;
	}

	@Override
	public Set<String> getFeaturePropertyValueAsCollection(String featureProperty) {
		// The csv value is split, unmasked, lower-cased and kept only if it names a known license
		// feature, so unknown entries are dropped; the set holds license feature names, not
		// Feature constants.
		return LicenseFeature.unmaskValues(StringUtilsExtension.csvAsList(getFeaturePropertyValue(featureProperty)))
										.stream()
										.map(it -> Feature.getByLicenseFeatureName(it.toLowerCase()))
										.filter(f -> f!=null)
										.map(Feature::getLicenseFeatureName)
										.collect(Collectors.toSet());
	}

    @Override
	public ConfigProperties disableUnsupportedFeatures(LicenseType licenseType) {
        logger.info("Disabling features not supported in {} edition.", licenseType);

        ConfigProperties properties = getDisableUnsupportedProperties(licenseType);
        // The false values are persisted as user-defined properties, overriding any earlier
        // setting.
        configService.createOrUpdatePropertiesUserDefined(properties);

        logger.info("Features disabled ({}).", String.join(", ", properties.getKeys()));

        return properties;
    }

	@Override
	public ConfigProperties enableFeaturesNotSupportedByLowerLicense(LicenseType previousLicenseType, LicenseType licenseType) {
        // Only a move from a Lite type to a non-Lite type re-enables anything; every other
        // transition returns an empty ConfigProperties and changes no configuration.
        if (LicenseType.isLite(previousLicenseType) && !LicenseType.isLite(licenseType)) {
        	logger.info("Enabling features not supported in {} edition.", licenseType);
        	// the properties disabled for the previous license are enabled again.
            ConfigProperties properties = getDisableUnsupportedProperties(previousLicenseType);
            for (Map.Entry<Object, Object> e: properties.entrySet()) {
                e.setValue(true);
            }
            configService.createOrUpdatePropertiesUserDefined(properties);
            logger.info("Features enabled ({}).", String.join(", ", properties.getKeys()));

            return properties;
		} else {
			return new ConfigProperties();
		}

	}

	@Override
	public ConfigProperties getDisableUnsupportedProperties(LicenseType licenseType) {
        ConfigProperties properties = new ConfigProperties();
		// disable features for Lite Edition users
        if (LicenseType.isLite(licenseType)) {
            for (String property: Feature.getEnableDisableProperties()) {
                properties.setBooleanProperty(property, false);
            }
        }
        return properties;
	}

	@Override
	public ImmutableSet<Feature> getIncludedFeatures() {
		// Maps the included license feature names back to their Feature constants.
		return Feature.getByLicenseFeatureNames(getFeaturePropertyValueAsCollection(FEATURES_FEATURE_NAME));
	}

}
