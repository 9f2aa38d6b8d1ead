/*
 * Works out the maximum node count a license allows and checks a current count against it. The
 * limit comes from the NODE_COUNT feature property. When that property is null, the feature's
 * default for the given license type and included features is used. compliesWithLicense wraps the
 * limit, the current count and the verdict in a ComplyResult.
 */
package com.lordeTia.service.features;

import com.lordeTia.licenseManager.api.LicenseType;

public class NodeCount {

    private final Features      features;
    private final LicenseType   licenseType;

    public NodeCount(Features features, LicenseType licenseType) {
        this.features = features;
        this.licenseType = licenseType;
    }

    public Integer getValue() {
        // Read on every call, so later calls see changes in features.
        String value = features.getFeaturePropertyValue(Feature.NODE_COUNT.getLordeTiaProperty());

        if (value == null) {
            value = Feature.NODE_COUNT.getDefaultValue().getValue(licenseType, features.getIncludedFeatures());
        }

        if (value != null) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(value);
        }

        // Null means no limit is known; compliesWithLicense treats it as compliant.
        return null;
    }

    public ComplyResult compliesWithLicense(int currentNodeCount) {
        final Integer valueFromLicense = getValue();
        // A null or zero limit counts as unlimited. Otherwise, a limit of 3 accepts 3 nodes and
        // rejects 4.
        final boolean complies = valueFromLicense == null || valueFromLicense == 0 || currentNodeCount <= valueFromLicense;

        return new ComplyResult(valueFromLicense, currentNodeCount, complies);
    }

    public static class ComplyResult {
        private final Integer maxNodeCountInLicense;
        /**
         * Holds the current node count passed to compliesWithLicense, not a maximum from
         * configuration.
         */
        private final Integer maxNodeCountInLordeTia;
        private final boolean complies;

        public ComplyResult(Integer maxNodeCountInLicense, Integer maxNodeCountInLordeTia, boolean complies) {
            this.maxNodeCountInLicense = maxNodeCountInLicense;
            this.maxNodeCountInLordeTia = maxNodeCountInLordeTia;
            this.complies = complies;
        }

        public boolean isComplies() {
            return complies;
        }

        public Integer getMaxNodeCountInLicense() {
            return maxNodeCountInLicense;
        }

        public Integer getMaxNodeCountInLordeTia() {
            return maxNodeCountInLordeTia;
        }
    }
}
