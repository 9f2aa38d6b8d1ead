/*
 * Rejects a synchronization whose archive workflow, or archive workflow with attachments, is not
 * both supported and enabled in the feature set. It writes an error to the mirror log and then
 * throws a license exception. A null synchronization passes.
 */
package com.lordeTia.watchdog;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.license.LordeTiaLicenseException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;

import org.springframework.stereotype.Component;

@Component
public class ArchivingWatchDogCheck implements WatchDogCheck {
    private final MirrorLoggerService loggerService;
    private final Features features;

    public ArchivingWatchDogCheck(MirrorLoggerService loggerService, Features features) {
        this.loggerService = loggerService;
        this.features = features;
    }

    @Override
    public void check(SynchronizationEntity sync) throws RuntimeException {
        // The plain archive check runs first, so a sync flagged for both fails with the archive
        // error code even when attachments are also forbidden.
        if (sync != null && sync.isArchive() && !features.isSupportedAndEnabled(Feature.ARCHIVE)) {
            // The entry is logged before the throw, so it exists whatever the caller does with the
            // exception.
            loggerService.logMessage("Your license does not support archive workflow..", MirrorLogger.MessageType.ERROR);
            throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_ARCHIVE, "Your license does not support archive workflow.");
        }

        if (sync != null && sync.isArchiveAttachment() && !features.isSupportedAndEnabled(Feature.ARCHIVE_ATTACHMENTS)) {
            loggerService.logMessage("Your license does not support archive workflow with attachments.", MirrorLogger.MessageType.ERROR);
            throw new LordeTiaLicenseException(ErrorCode.LICENSE_FORBIDDEN_ARCHIVE_ATTACHMENTS, "Your license does not support archive workflow with attachments.");        }
    }
}
