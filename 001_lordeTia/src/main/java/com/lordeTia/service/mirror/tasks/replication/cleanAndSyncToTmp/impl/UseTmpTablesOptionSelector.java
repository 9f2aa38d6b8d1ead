/*
 * Chooses between copying data and renaming tables to finish a tmp round. If the job data, sync,
 * options or tmp-table options are missing, it falls back to renaming. Copying is kept only when
 * it was requested and the object is a table or the sync is an incremental view. An optional
 * logger records the downgrade. getKeySuffix maps the chosen option to a message-key suffix.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.logging.TaskLoggerUtils;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

/**
 * Based on a given option and the synchronization object type it decides the right {@link UseTmpTablesOption} to use.
 * For non table objects {@link UseTmpTablesOption#YES_COPY_DATA} can only be used if the synchronization mirrors
 * incremental views only.
 */
@Component
public class UseTmpTablesOptionSelector {

    private static final UseTmpTablesOption DEFAULT = UseTmpTablesOption.YES_RENAME_TABLE;

    public UseTmpTablesOption getOptionToUse(final MirrorJobData jobData) {
        // Makes the same decision but never logs a downgrade.
        return getOptionToUse(jobData, null);
    }

    public UseTmpTablesOption getOptionToUse(final MirrorJobData jobData, final TaskLogger taskLogger) {
        if (jobData == null) {
            return DEFAULT;
        }

        final SynchronizationEntity sync = jobData.getSync();
        if (sync == null || jobData.getOptions() == null || jobData.getOptions().getCleanAndSyncToTmpTable() == null) {
            return DEFAULT;
        }
        final boolean useCopyDataFinalizer = jobData.getOptions().getCleanAndSyncToTmpTable().getOption() == UseTmpTablesOption.YES_COPY_DATA;
        final boolean canUseCopyDataFinalizer = jobData.getSncObjectType() == SnowEntityDefinitionType.TABLE || sync.isIncrementalView();

        // Logs only when copying was requested but is not allowed, and only if a logger was passed
        // in.
        if (useCopyDataFinalizer && !canUseCopyDataFinalizer && taskLogger != null) {
            taskLogger.log(
                "Cannot use '%s' because this is a %s synchronization. Using '%s' instead.",
                TaskLoggerUtils.humanReadableEnum(UseTmpTablesOption.YES_COPY_DATA),
                TaskLoggerUtils.humanReadableEnum(jobData.getSncObjectType()),
                TaskLoggerUtils.humanReadableEnum(UseTmpTablesOption.YES_RENAME_TABLE),
                getClass()
            );
        }

        // For example, requesting copy for an object that is neither a table nor an incremental
        // view gives rename. Any option other than copy also gives rename.
        return useCopyDataFinalizer && canUseCopyDataFinalizer ? UseTmpTablesOption.YES_COPY_DATA : UseTmpTablesOption.YES_RENAME_TABLE;
    }

    public String getKeySuffix(final UseTmpTablesOption useTmpTablesOption) {
        // Returns the same suffixes that end the message keys in UseTmpTablesStep.
        return useTmpTablesOption == UseTmpTablesOption.YES_COPY_DATA ? "copy" : "default";
    }
}
