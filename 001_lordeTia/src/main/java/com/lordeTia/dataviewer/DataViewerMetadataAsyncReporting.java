/*
 * Turns the stages of a metadata load into calls on an AsyncNotificationService for one process
 * type, and tallies updated and warning counts in an AsyncProcessSummary that the caller returns.
 * Progress numbers come from the shared DataViewerMetadataLoadProgress, whose total is five steps
 * per synchronization. Callers call reportStart first, then the per-sync and warning methods, and
 * reportFinish last.
 */
package com.lordeTia.dataviewer;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.async.AsyncProcessType;

public class DataViewerMetadataAsyncReporting {

	private static final String TITLE_KEY = "application.async.dataViewerMetadata.title";

	private final AsyncProcessType type;

	private final AsyncProcessSummary summary = new AsyncProcessSummary();

	private final Message asyncTitleDuringSyncCreation = new Message(TITLE_KEY);

	private final AsyncNotificationService asyncNotificationService;
	private final DataViewerMetadataLoadProgress loadProgress;

	public DataViewerMetadataAsyncReporting(AsyncProcessType type,
			AsyncNotificationService asyncNotificationService,
			DataViewerMetadataLoadProgress loadProgress) {

		this.type = type;
		this.asyncNotificationService = asyncNotificationService;
		this.loadProgress = loadProgress;
	}

	public AsyncProcessType getType() {
		return type;
	}

	public AsyncNotificationService getAsyncNotificationService() {
		return asyncNotificationService;
	}

	public AsyncProcessSummary getSummary() {
		return summary;
	}

	/**
	 * Creates the event with the total step count as its maximum (three synchronizations give 15),
	 * then logs a start info message.
	 */
	public void reportStart() {
		asyncNotificationService.createEvent(type, loadProgress.getTotalStepCount(),
				new Message(TITLE_KEY), null);

		asyncNotificationService.addInfoMessage(type, "application.async.dataViewerMetadata.start");
	}

	/**
	 * Pushes the current step so the event's progress follows the load; the given name becomes the
	 * event's detail message.
	 */
	public void creatingMetadata(String tableName) {
		asyncNotificationService.updateEvent(type, loadProgress.getCurrentStepCount(),
				asyncTitleDuringSyncCreation, new Message(tableName));
	}

	public void metaDataFetched(String tableName) {
		asyncNotificationService.addInfoMessage(type, "application.async.dataViewerMetadata.metaDataFetched",
				tableName);

		// Counts once per processed synchronization, including one that also reported
		// failedToLoad.
		summary.incUpdatedCount();
	}

	/**
	 * Every warning method bumps the warning count before emitting its message, so the summary's
	 * warning total matches the warnings sent.
	 */
	public void displayValueColumnNotSynchronized(String syncName, String columnName) {
		summary.incWarningCount();

		asyncNotificationService.addWarningMessage(type, "application.async.dataViewerMetadata.noDisplayValueColumn",
				syncName, columnName);
	}

	public void failedToLoad(String syncName, String error) {
		summary.incWarningCount();

		asyncNotificationService.addWarningMessage(type, "application.async.dataViewerMetadata.failedToLoad",
				syncName, error);
	}

	public void missingChoiceElements(String syncName, String names) {
		summary.incWarningCount();

		asyncNotificationService.addWarningMessage(type, "application.async.dataViewerMetadata.noChoiceElement",
				syncName, names);
	}

	public void missingColumnLabels(String syncName, String names) {
		summary.incWarningCount();

		asyncNotificationService.addWarningMessage(type, "application.async.dataViewerMetadata.noLabel",
				syncName, names);
	}

	/**
	 * Sets the event to the full step count even if fewer steps were recorded, so the event shows
	 * complete when the run ends.
	 */
	public void reportFinish() {
		asyncNotificationService.updateEvent(type, loadProgress.getTotalStepCount(),
				new Message(TITLE_KEY), null);
	}
}
