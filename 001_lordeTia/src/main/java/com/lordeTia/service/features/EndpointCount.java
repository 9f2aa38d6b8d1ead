/*
 * Checks configured endpoint counts against license limits: each limit comes from a license
 * property through Features, then from the feature's default for the license type, and finally
 * falls back to 1. compliesWithLicense combines the database and file-system limits, where 0 means
 * unlimited, into a ComplyResult.
 */
package com.lordeTia.service.features;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseType;

/**
 * Determines whether lordeTia configuration satisfies limitation from current license.
 */
public class EndpointCount {

    private final Features features;
    private final LicenseType licenseType;

    public EndpointCount(Features features, LicenseType licenseType) {
        this.features = features;
        this.licenseType = licenseType;
    }

    /**
     * Gets allowed fileSystemCount or mirrorDatabaseCount as integer
     *
     * @param feature {@link Feature}
     * @return Integer
     */
    private Integer getValue(Feature feature){
        // The license value wins; the default strategy is only asked when the license has no value
        // for the property.
        String value = features.getFeaturePropertyValue(feature.getLordeTiaProperty());
        if (value == null) {
            // lets fallback to a default value.
            value = feature.getDefaultValue().getValue(licenseType, features.getIncludedFeatures());
        }
        if (value != null) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(value);
        } else {
            return null;
        }
    }

    public int allowedEndpointCount(EndpointType type) {
        // Every type except FILE_SYSTEM, including DATABASE, is limited by the mirror database
        // count.
        Feature feature = type == EndpointType.FILE_SYSTEM? Feature.FILE_SYSTEM_COUNT : Feature.MIRROR_DATABASE_COUNT;
        Integer ret = getValue(feature);

        // With neither a license value nor a default, the limit is 1.
        return ret != null ? ret : 1;
    }

    public ComplyResult compliesWithLicense(int dataEndpointCount, int fileSystemEndpointCount, int dbPosition, int fsPosition) {
        int allowedDbCount = allowedEndpointCount(EndpointType.DATABASE);
        int allowedFSCount = allowedEndpointCount(EndpointType.FILE_SYSTEM);
        // For example, an allowed database count of 2 with 3 data endpoints fails, while an
        // allowed count of 0 accepts any number.
        boolean complies = (allowedDbCount == 0 || dataEndpointCount <= allowedDbCount) && (allowedFSCount == 0 || fileSystemEndpointCount <= allowedFSCount);
        // canRun uses strict less-than, so positions count from 0: with 2 allowed, position 1 can
        // run and position 2 cannot.
        return new ComplyResult(allowedDbCount, allowedFSCount, dataEndpointCount, fileSystemEndpointCount, complies, (allowedDbCount == 0 || dbPosition < allowedDbCount) && (allowedFSCount == 0 || fsPosition < allowedFSCount) );
    }

    public record ComplyResult(int maxDataEndpointCountInLicense, int maxFileSystemEndpointCountInLicense, int dataEndpointCountInLordeTia, int fileSystemEndpointCountInLordeTia, boolean complies, boolean canRun) {

        @Override
        public String toString() {
            return "ComplyResult{" +
                    "maxDataEndpointCountInLicense=" + maxDataEndpointCountInLicense +
                    ", dataEndpointCountInLordeTia=" + dataEndpointCountInLordeTia +
                    ", maxFileSystemEndpointCountInLicense=" + maxFileSystemEndpointCountInLicense +
                    ", fileSystemEndpointCountInLordeTia=" + fileSystemEndpointCountInLordeTia +
                    ", complies=" + complies +
                    '}';
        }
    }

}
