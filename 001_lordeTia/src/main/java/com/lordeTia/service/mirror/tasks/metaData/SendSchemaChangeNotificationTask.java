/*
 * Decides, after schema comparison, whether to send a schema change notification and records the
 * step outcome in the phase manager. Column and index change sets are read from the job data, with
 * null treated as no change. Sending happens only when notifications are enabled for the sync and
 * at least one set changed. The outcomes are success.default after sending, success.noChanges when
 * enabled but unchanged, and notRun.default with FINISHED_NOT_RUN when notifications are off.
 */
package com.lordeTia.service.mirror.tasks.metaData;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.notification.SynchronizationNotificationService;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendSchemaChangeNotificationTask extends BaseMirrorTask {

	private static final String PREFIX = "Send Schema Notification: ";

	@Autowired
	private SynchronizationNotificationService syncNotificationService;

	@Override
	public void execute(MirrorJobData jobData) {

		// The null check comes first so a job in which no column changes were collected counts as
		// unchanged instead of failing.
		boolean schemaChanged = jobData.getColumnChangesPerTable() != null && jobData.getColumnChangesPerTable().changeOccurred();
		boolean indexesChanged = jobData.getIndexChangesPerTable() != null && jobData.getIndexChangesPerTable().changeOccurred();
		boolean shouldNotify = syncNotificationService.shouldNotifyAboutSchemaChange(jobData.getSyncId());

		taskLogger.logDebug("Should notify about schema change: %s", MirrorLogger.YesNo.getLabel(shouldNotify), getClass());
		taskLogger.logDebug("Schema changed: %s", MirrorLogger.YesNo.getLabel(schemaChanged), getClass());
		taskLogger.logDebug("Indexes changed: %s", MirrorLogger.YesNo.getLabel(indexesChanged), getClass());

		if (shouldNotify && (schemaChanged || indexesChanged)) {
			log("Sending notification about schema change.");

			// Both change sets are passed even when only one changed; either may be null here.
			syncNotificationService.notifyAboutSchemaChange(
					jobData.getSyncId(),
					jobData.getColumnChangesPerTable(),
					jobData.getIndexChangesPerTable(),
					jobData.getMirrorJobSync().getAutoSchemaUpdateConfig());

			log("Notification sent.");
			jobData.getPhaseManager().setStepResultKey("success.default");
		} else if (shouldNotify) {
			jobData.getPhaseManager().setStepResultKey("success.noChanges");
		} else {
			// The not-run key takes the base URL as a dynamic value, and the step is marked
			// FINISHED_NOT_RUN rather than successful.
			jobData.getPhaseManager().setStepResultKey("notRun.default", DynamicValue.baseUrl());
			jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_NOT_RUN);
		}
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
		// Limited to table, view and archive types, and skipped for display-value and
		// consistency-check syncs.
		return SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(type)
				&& !syncStart.isDisplayValueSync()
				&& !syncStart.isConsistencyCheckSync();
	}
}
