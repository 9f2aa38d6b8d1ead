/*
 * Decides whether a mirror job checks for updated records, in priority order. Attachment, backup
 * and archive-set object types are always off. An explicit job option wins next. Otherwise the
 * decision goes to the difference-sync check or the database check, depending on the kind of job.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.synchronization.feature_check.DatabaseCheckUpdated;
import com.lordeTia.service.synchronization.feature_check.DiffCheckUpdated;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckUpdatedInitializer {

    private DiffCheckUpdated diffCheckUpdated;
    private DatabaseCheckUpdated databaseCheckUpdated;

    @Autowired
    public CheckUpdatedInitializer(final DiffCheckUpdated diffCheckUpdated, final DatabaseCheckUpdated databaseCheckUpdated) {
        this.diffCheckUpdated = diffCheckUpdated;
        this.databaseCheckUpdated = databaseCheckUpdated;
    }

    /**
     * This constructor leaves both checkers null, so init can only succeed through the first two
     * branches.
     */
    public CheckUpdatedInitializer() {
    }

    public Boolean init(final MirrorJobData jobData, final SynchronizationEntity sync) {
        if (SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(jobData.getSncObjectType())
            || SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(jobData.getSncObjectType())
            || SnowEntityDefinitionType.ANY_ARCHIVE_SET.contains(jobData.getSncObjectType())) {
            return false;
        } else if (jobData.getOptions().isCheckUpdated() != null) {
            return jobData.getOptions().isCheckUpdated();
        } else if (jobData.isDifferenceSync()) {
            return diffCheckUpdated.isEnabled(sync);
        } else {
            return databaseCheckUpdated.isEnabled(sync);
        }
    }
}
