/*
 * Answers product-mode questions by querying Features for REPLICA, ARCHIVE, ARCHIVE_ATTACHMENTS
 * and BACKUPS, where either archive feature counts as archive support. The no-argument methods use
 * the current feature state. supportsOnlyBackup(String) asks the same questions about a given
 * license key and answers false for a null key or a LordeTiaException.
 */
package com.lordeTia.service.features;

import com.lordeTia.service.LordeTiaException;

import org.springframework.stereotype.Component;

@Component
public class ProductAccessImpl implements ProductAccess {

    private final Features features;

    public ProductAccessImpl(Features features) {
        this.features = features;
    }

    @Override
    public boolean supportsReplica() {
        return features.isSupported(Feature.REPLICA);
    }

    @Override
    public boolean supportsArchive() {
        // Either archive feature is enough, and both supportsOnlyBackup methods apply the same
        // rule.
        return features.isSupported(Feature.ARCHIVE) || features.isSupported(Feature.ARCHIVE_ATTACHMENTS);
    }

    @Override
    public boolean supportsBackup() {
        return features.isSupported(Feature.BACKUPS);
    }

    @Override
    public boolean supportsOnlyBackup() {
        // Queries features directly rather than calling the public methods, keeping the same
        // archive rule.
        final boolean supportsReplica = features.isSupported(Feature.REPLICA);
        final boolean supportsArchive = features.isSupported(Feature.ARCHIVE) || features.isSupported(Feature.ARCHIVE_ATTACHMENTS);
        final boolean supportsBackup = features.isSupported(Feature.BACKUPS);

        // For example, backups supported and replica not, but ARCHIVE_ATTACHMENTS supported, gives
        // false.
        return supportsBackup && !supportsReplica && !supportsArchive;
    }

    @Override
    public boolean supportsOnlyBackup(String licenseKey) {
        // A missing key answers false without asking Features at all.
        if (licenseKey == null) {
            return false;
        }

        try {
            final boolean supportsReplica = features.isSupported(Feature.REPLICA, licenseKey);
            final boolean supportsArchive = features.isSupported(Feature.ARCHIVE, licenseKey) || features.isSupported(Feature.ARCHIVE_ATTACHMENTS, licenseKey);
            final boolean supportsBackup = features.isSupported(Feature.BACKUPS, licenseKey);

            return supportsBackup && !supportsReplica && !supportsArchive;
        } catch (LordeTiaException e) {
            // A key the licence manager cannot read (the wizard goes on with it unverified) supports nothing.
            return false;
        }
    }
}
