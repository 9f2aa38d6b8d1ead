/*
 * Works out whether inserts are allowed and whether changed display values are checked, then
 * stores the UpsertConfig from UpsertConfigInitializer on the job data. It runs for every sync and
 * logs under the "DataTruncation: " prefix.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Configures connector truncation and update-values behaviour.
 */
@Component
public class UpsertConfigInitializingTask extends BaseMirrorTask {

    private static final String PREFIX = "DataTruncation: ";

    @Autowired
    private UpsertConfigInitializer upsertConfigInitializer;

    /**
     * Defaults to true when the property is not set.
     */
    @Value("${lordeTia.replication.displayValueSync.updateChangedValues:true}")
    private boolean checkUpdateValuesGlobal;

    @Override
    public void execute(MirrorJobData jobData) {
        // Inserts are refused only in display-values mode, and Snowflake always allows them.
        final boolean allowInserts = jobData.getMirrorDbType() == DatabaseType.SNOWFLAKE || jobData.getSyncStart().getMode() != SyncStart.Mode.DISPLAY_VALUES;
        // Only display-value syncs check updated values, and only when the global setting is on.
        final boolean checkUpdateValues = jobData.isDisplayValueSync() && checkUpdateValuesGlobal;
        jobData.setUpsertConfig(upsertConfigInitializer.init(jobData.getOptions().getTruncationAllowed(),
                jobData.getSync().isBackupOrBackupAttachmentType(),
                jobData.getSync().isAttachmentOrArchiveAttachmentType(),
                jobData.getColumnFromDbs(),
                jobData.getMirrorColumns(),
                jobData.getOptions().isCheckUpdated(),
                allowInserts,
                checkUpdateValues,
                jobData.getSncObject(),
                jobData.getSync()
        ));
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true; // always executed
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
