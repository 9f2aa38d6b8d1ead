package com.lordeTia.service.features;

/**
 * LordeTia product supports replica, archive, backup and modes such as only backup.
 * This depends on the provided or configured license.
 */
public interface ProductAccess {

    /**
     * @return true if replica is supported, false otherwise.
     */
    boolean supportsReplica();

    /**
     * @return true if archive is supported, false otherwise.
     */
    boolean supportsArchive();

    /**
     * @return true if backup is supported, false otherwise.
     */
    boolean supportsBackup();

    /**
     * Checks if only backup is supported.
     * @return true if backup is supported and neither replica nor archive is, otherwise false.
     */
    boolean supportsOnlyBackup();

    /**
     * Checks if the provided license allows only backup to run.
     *
     * @param licenseKey the string representation of the license key.
     * @return true if the license supports backup and neither replica nor archive, otherwise false.
     */
    boolean supportsOnlyBackup(String licenseKey);

}
