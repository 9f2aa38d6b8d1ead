/*
 * Resolves placeholder codes such as those built by DynamicValue into display values. It tests the
 * value against a fixed chain of prefixes and returns the result of the first branch that matches.
 * Each code is accepted in its short "dv:" form, and most are also accepted in a long
 * "dynamicValue:" form. Branches draw on the activity log entity passed in, the base URL, date
 * formatting, the worker thread monitor, sync progress, or a log file excerpt cut out by one of
 * three static line filters. An empty Optional means the value is not a recognised code, or that
 * the count or start date it refers to is absent.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;
import com.lordeTia.service.mirror.logger.Filter;
import com.lordeTia.service.mirror.replication.async.monitoring.MapThreadsMonitor;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetails;
import com.lordeTia.service.synchronization.progress.SyncProgressBuilder;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.ajax.SynchronizationProgress;
import com.lordeTia.web.support.DateParsingSupport;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Resolves any dynamic placeholders into text. It can even use other beans/components to get real data.
 */
@Component
@Lazy
public class DynamicValueResolverImpl implements DynamicValueResolver {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * These patterns are used with matches(), so the whole line must fit. The settings and stats
	 * markers therefore only match lines that end right after "Logger" or "Stats", while the
	 * columns start pattern allows trailing text.
	 */
	private static final Pattern PATTERN_FIRST_LINE_SETTINGS = Pattern.compile("^.*] - Step started: Logger");
	private static final Pattern PATTERN_LAST_LINE_SETTINGS = Pattern.compile("^.*] - Step finished: Logger");
	private static final Pattern PATTERN_FIRST_LINE_STATS = Pattern.compile("^.*] - Step started: Stats");
	private static final Pattern PATTERN_LAST_LINE_STATS = Pattern.compile("^.*] - Step finished: Stats");
	private static final Pattern PATTERN_FIRST_LINE_COLUMNS = Pattern.compile("^.*] - Columns: Columns of mirror table.*");
	/**
	 * Matches any "Columns:" log line; the columns filter negates it, so that filter's second
	 * predicate is true for any line that is not a Columns log line.
	 */
	private static final Pattern PATTERN_LAST_LINE_COLUMNS_NEGATIVE = Pattern.compile("^.*] - Columns:.*");

	private static final Filter FILTER_SETTINGS = new Filter(
			it -> PATTERN_FIRST_LINE_SETTINGS.matcher(it).matches(),
			it -> PATTERN_LAST_LINE_SETTINGS.matcher(it).matches()
	);
	private static final Filter FILTER_COLUMNS = new Filter(
			it -> PATTERN_FIRST_LINE_COLUMNS.matcher(it).matches(),
			it -> !PATTERN_LAST_LINE_COLUMNS_NEGATIVE.matcher(it).matches()
	);
	/**
	 * The third function keeps lines that begin with "Avg." or "Duration: " and turns every other
	 * line into an empty string.
	 */
	private static final Filter FILTER_STATS = new Filter(
			it -> PATTERN_FIRST_LINE_STATS.matcher(it).matches(),
			it -> PATTERN_LAST_LINE_STATS.matcher(it).matches(),
			it -> (it.startsWith("Avg.") || it.startsWith("Duration: ")) ? it : ""
	);

	private final BaseUrlProvider baseUrlProvider;
	private final DateParsingSupport dateParsingSupport;
	private final MapThreadsMonitor mapThreadsMonitor;
	private final SyncProgressBuilder syncProgressBuilder;
	private final LogFileExcerptProvider logFileExcerptProvider;

	public DynamicValueResolverImpl(BaseUrlProvider baseUrlProvider, DateParsingSupport dateParsingSupport,
					MapThreadsMonitor mapThreadsMonitor, SyncProgressBuilder syncProgressBuilder,
					LogFileExcerptProvider logFileExcerptProvider) {
		this.baseUrlProvider = baseUrlProvider;
		this.dateParsingSupport = dateParsingSupport;
		this.mapThreadsMonitor = mapThreadsMonitor;
		this.syncProgressBuilder = syncProgressBuilder;
		this.logFileExcerptProvider = logFileExcerptProvider;
	}

	/**
	 * If it makes no sense to resolve given value (e.g. is not one of the dynamic types) then return an empty Optional.
	 */
	@Override
	public Optional<Object> resolve(Object value, ActivityLogEntity activityLogEntity) {
		Optional<Object> result = doResolve(value, activityLogEntity);
		logger.debug("Resolved: {} => {}", value, result.isPresent() ? result : "");
		return result;
	}

	/**
	 * Only String values can match, because every branch either compares with equals against a
	 * string or uses startsWith, which checks instanceof String. Any other type reaches the final
	 * empty Optional, and the same check is what makes the (String) casts in the branches valid.
	 */
	private Optional<Object> doResolve(Object value, ActivityLogEntity activityLogEntity) {
		if ("dynamicValue:baseUrl".equals(value) || "dv:baseUrl".equals(value)) {
			return Optional.of(baseUrlProvider.getValue());

		} else if (startsWith(value,"dynamicValue:baseUrl:", "dv:baseUrl:")) {
			// Strips the prefix and appends the rest directly to the base URL, so
			// "dv:baseUrl:/help" gives the base URL followed by "/help".
			return Optional.of(baseUrlProvider.getValue() + ((String) value).replace("dynamicValue:baseUrl:", "").replace("dv:baseUrl:", ""));

		} else if (startsWith(value,"dynamicValue:dateTime:", "dv:d:")) {
			String dateTimeToFormat = ((String) value).replace("dynamicValue:dateTime:", "").replace("dv:d:", "");
			try {
				// An empty or non-numeric suffix, such as the "dv:d:" built from a null date,
				// throws NumberFormatException and is shown as "-".
				long dateTimeAsMillis = Long.parseLong(dateTimeToFormat);
				return Optional.of(dateParsingSupport.formatToUserInputWithSeconds(new Date(dateTimeAsMillis)));
			} catch (NumberFormatException e) {
				return Optional.of("-");
			}

		} else if (startsWith(value,"dynamicValue:duration:", "dv:dur:")) {
			String durationToFormat = ((String) value).replace("dynamicValue:duration:", "").replace("dv:dur:", "");
			try {
				// As with dates, the "dv:dur:" built from a null duration resolves to "-".
				long durationInMillis = Long.parseLong(durationToFormat);
				return Optional.of(DateUtils.formatDuration(durationInMillis));
			} catch (NumberFormatException e) {
				return Optional.of("-");
			}

		} else if (startsWith(value,"dynamicValue:url:dryRunResult", "dv:udrr")) {
			// The download links need both the synchronization id and this log's id, giving for
			// example base/synchronization/4/history/12/log/downloadDryRun.
			Long syncId = activityLogEntity.getSynchronization().getEntityId();
			Long logId = activityLogEntity.getEntityId();
			return Optional.of(String.format("%s/synchronization/%s/history/%s/log/downloadDryRun", baseUrlProvider.getValue(), syncId, logId));

		} else if (startsWith(value,"dynamicValue:url:downloadLogs", "dv:udl")) {
			Long syncId = activityLogEntity.getSynchronization().getEntityId();
			Long logId = activityLogEntity.getEntityId();
			return Optional.of(String.format("%s/synchronization/%s/history/%s/log/downloadLogs", baseUrlProvider.getValue(), syncId, logId));

		} else if (startsWith(value,"dynamicValue:url:generalSettings", "dv:ugs")) {
			return Optional.of(String.format("%s/settings/generalSettings", baseUrlProvider.getValue()));
		} else if (startsWith(value,"dynamicValue:url:database", "dv:ud")) {
			return Optional.of(String.format("%s/settings/database", baseUrlProvider.getValue()));
		} else if (startsWith(value,"dynamicValue:url:serviceNow", "dv:usn")) {
			return Optional.of(String.format("%s/settings/serviceNow", baseUrlProvider.getValue()));
		}else if (startsWith(value,"dynamicValue:url:license", "dv:ul")) {
			return Optional.of(String.format("%s/settings/license", baseUrlProvider.getValue()));
		} else if (startsWith(value,"dynamicValue:url:editMappings", "dv:uem")) {
			Long syncId = activityLogEntity.getSynchronization().getEntityId();
			return Optional.of(String.format("%s/synchronization/%s/mappings", baseUrlProvider.getValue(), syncId));
		} else if (startsWith(value,"dynamicValue:url:editSettings", "dv:ues")) {
			Long syncId = activityLogEntity.getSynchronization().getEntityId();
			return Optional.of(String.format("%s/synchronization/%s/settings", baseUrlProvider.getValue(), syncId));
		} else if (startsWith(value,"dynamicValue:url:advancedSettings", "dv:uas")) {
			Long syncId = activityLogEntity.getSynchronization().getEntityId();
			return Optional.of(String.format("%s/synchronization/%s/advancedSettings", baseUrlProvider.getValue(), syncId));
		} else if (startsWith(value,"dv:uam")) {
			return Optional.of(String.format("%s/settings/notifications/smtp", baseUrlProvider.getValue()));

		} else if (startsWith(value,"dynamicValue:log:insertedCount", "dv:ic")) {
			// A null count or the value -1 skips the return and falls through to the empty
			// Optional at the end; the updated and deleted counts work the same way.
			if (activityLogEntity.getInsertedCount() != null && activityLogEntity.getInsertedCount() != -1L) {
				return Optional.of(activityLogEntity.getInsertedCount());
			}
		} else if (startsWith(value,"dynamicValue:log:updatedCount", "dv:uc")) {
			if (activityLogEntity.getUpdatedCount() != null && activityLogEntity.getUpdatedCount() != -1L) {
				return Optional.of(activityLogEntity.getUpdatedCount());
			}
		} else if (startsWith(value,"dynamicValue:log:deletedCount", "dv:dc")) {
			if (activityLogEntity.getDeletedCount() != null && activityLogEntity.getDeletedCount() != -1L) {
				return Optional.of(activityLogEntity.getDeletedCount());
			}
		} else if (startsWith(value, "dynamicValue:log:startedAt","dv:sa")){
			// Likewise, a missing start date yields an empty result.
			if (activityLogEntity.getStartDate() != null) {
				return Optional.of(dateParsingSupport.formatToUserInput(activityLogEntity.getStartDate()));
			}

		} else if (startsWith(value,"dynamicValue:consistencyCheck:boundaries:", "dv:cc:bd:")) {
			// "dv:cc:bd:3:7" splits into ["3","7"] and gives "3-7", and "dv:cc:bd:5:5" gives "5";
			// any other number of parts gives "?".
			String[] split = ((String) value).replace("dynamicValue:consistencyCheck:boundaries:", "").replace("dv:cc:bd:", "").split(":");
			if (split.length != 2) {
				return Optional.of("?");
			} else if (split[0].equals(split[1])) {
				return Optional.of(split[0]);
			} else {
				return Optional.of(split[0] + "-" + split[1]);
			}
		} else if (startsWith(value, "dynamicValue:stats:currentWorkerThreadsCount", "dv:swc")) {

			// Counts the worker threads in the monitor map whose log id equals this log entry's
			// id.
			int count = 0;
			for (Map.Entry<String, ThreadDetails> e : mapThreadsMonitor.getMap().entrySet()) {
				if (activityLogEntity.getEntityId().equals(e.getValue().getLogId())){
					count++;
				}
			}

			return Optional.of(count);

		} else if (startsWith(value, "dynamicValue:auditDeleteArchivePluginSupport", "dv:ap")) {
			String archiveSettingsString = ((String) value).replace("dynamicValue:auditDeleteArchivePluginSupport:", "").replace("dv:ap:", "");

			try {
				// valueOf recovers the constant name embedded by DynamicValue; an unknown name
				// throws and is caught below as "unknown".
				DataArchivingSupport.ArchiveSettings archiveSettings = DataArchivingSupport.ArchiveSettings.valueOf(archiveSettingsString);

				if (archiveSettings == DataArchivingSupport.ArchiveSettings.ENABLED) {
					return Optional.of("Yes.");
				} else if (archiveSettings == DataArchivingSupport.ArchiveSettings.DISABLED_TABLE_NOT_ARCHIVED) {
					return Optional.of("No. This table is not archived in ServiceNow.");
				} else {
					return Optional.of("No. Support for Archive Plugin is disabled in LordeTia.");
				}

			} catch (Exception e) {
				return Optional.of("unknown");
			}

		} else if (startsWith(value, "dynamicValue:sync:objectName", "dv:s:on")) {
			return Optional.of(activityLogEntity.getSynchronization().getSnowObject().getName());

		} else if (startsWith(value, "dynamicValue:docs:increaseMemory", "dv:docs:increaseMemory")) {
			return Optional.of(baseUrlProvider.getValue() + "/help/AdministratorGuide.html#memory-settings");

		} else if (startsWith(value, "dynamicValue:docs:increaseMemory", "dv:docs:ea")) {
			return Optional.of(baseUrlProvider.getValue() + "/help/UserManual.html#attachment-sync-encrypted");

		} else if (startsWith(value, "dynamicValue:log:progressPercentage", "dv:pp")) {
			// Progress is computed at resolution time from the synchronization and this log entry.
			SynchronizationProgress progress = syncProgressBuilder.buildProgressOfRunningSync(activityLogEntity.getSynchronization(), activityLogEntity);
			return Optional.of(progress.getProcessedPercentage());
		} else if (startsWith(value, "dv:ls")) {
			// The settings and columns excerpts are cut with getExcerpt, while the stats excerpt
			// is read through getExcerptFromEndOfFile.
			return Optional.of(logFileExcerptProvider.getExcerpt(activityLogEntity, FILTER_SETTINGS));
		} else if (startsWith(value, "dv:lc")) {
			return Optional.of(logFileExcerptProvider.getExcerpt(activityLogEntity, FILTER_COLUMNS));
		} else if (startsWith(value, "dv:lt")) {
			return Optional.of(logFileExcerptProvider.getExcerptFromEndOfFile(activityLogEntity, FILTER_STATS));
		} else if (startsWith(value, "dv:tdc")) {
			String objectName = activityLogEntity.getSynchronization().getSnowObject().getName();
			// replaceAll takes a regex, but "dv:tdc:" has no special characters, so it acts as a
			// plain removal.
			String rawValue = value.toString().replaceAll("dv:tdc:", "");

			// With object "incident", "dv:tdc:number,state" gives "incident.number,
			// incident.state".
			return Optional.of(StringUtilsExtension.stringAsStreamOfTrimmedNonEmptyValues(rawValue, ",").map(it -> objectName + "." + it).collect(Collectors.joining(", ")));
		}

		return Optional.empty();
	}

	// Helpers.

	private boolean startsWith(Object value, String prefix1, String prefix2) {
		// True when either prefix matches.
		return startsWith(value, prefix1) || startsWith(value, prefix2);
	}

	private boolean startsWith(Object value, String prefix1) {
		// Returns false for null, since instanceof is false for null, and for any value that is
		// not a String.
		return (value instanceof String && ((String) value).startsWith(prefix1));
	}

}
