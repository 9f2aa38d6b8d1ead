/*
 * Loads the ServiceNow table or view metadata for one mirror job and prepares the job data that
 * later mirror tasks read. execute first records whether aggregate counts can be used and may
 * evict the cached object so it is fetched fresh. It then loads the object through the
 * SncObjectService that the strategy selects, plus rotation metadata when rotation is on. Next it
 * fills in defaults kept on the synchronization (view table order, incremental column, attachment
 * directory column), reloading the sync into the job data where the stored entity changed. Finally
 * it resolves the system columns and, if the cache was cleared, evicts index caches for the table
 * and its parents.
 */
package com.lordeTia.service.mirror.tasks.metaData;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cache.Cache;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cache.SncObjectCache;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumnsProvider;
import com.lordeTia.service.mirror.SysColumnsProviderSupportObject;
import com.lordeTia.service.mirror.attachment.ObjectNameProvider;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SyncOptionsService;
import com.lordeTia.service.synchronization.notification.SynchronizationNotificationService;
import com.lordeTia.service.synchronization.settings.rotation.TableRotationBackwardCompatibilityService;
import com.lordeTia.service.synchronization.task.SncObjectParent;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.ServiceNowApi;
import com.lordeTia.ws.SncAggregatePluginTester;
import com.lordeTia.ws.SncService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaDataLoadingTask extends BaseMirrorTask implements DurationTrackingSupport {

	@Autowired
	private SncService sncService;

	@Autowired
	private SncAggregatePluginTester aggregatePluginTester;

	@Autowired
	private CacheService cacheService;

	@Autowired
	private SynchronizationNotificationService syncNotificationService;

	@Autowired
	private SncObjectParent sncObjectParent;

	@Autowired
	private TableRotationBackwardCompatibilityService tableRotationBackwardCompatibilityService;

	@Autowired
	private ServiceNowApi serviceNowApi;

	@Autowired
	private ObjectNameProvider objectNameProvider;

	@Autowired
	private SyncOptionsService syncOptionsService;

	@Override
	public void execute(MirrorJobData jobData) {

		SynchronizationEntity sync = jobData.getSync();
		String sncTableName = sync.getSnowObject().getName();

		logCheckingAvailabilityOfAggregate();
		// Aggregate use needs record counting switched on; because of the short-circuit &&, the
		// plugin tester is not called at all when counting is off.
		jobData.setAggregatePluginAvailable(jobData.getOptions().getCountRecords() && aggregatePluginTester.isAvailable());
		// The latest covered date comes from the aggregate only when it is available and the sync
		// is not an incremental view.
		jobData.getActivityLog().setLatestDateCoveredFromAggregate(jobData.isAggregatePluginAvailable() && !sync.isIncrementalView());
		logCheckedAvailabilityOfAggregate(jobData.isAggregatePluginAvailable());

		log("Retrieving metadata for '%s' from ServiceNow.", sncTableName);

		// Both ENABLED and ENABLED_WITHOUT_TRUNCATION count as auto schema update here.
		boolean autoSchemaUpdateEnabled = jobData.getMirrorJobSync().getAutoSchemaUpdate() == AutoSchemaUpdate.ENABLED
				|| jobData.getMirrorJobSync().getAutoSchemaUpdate() == AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION;

		//clear cache if enabled and either auto schema update is on or schema changes should be notified
		boolean shouldClearCache = cacheService.isClearBeforeSync() &&
				(autoSchemaUpdateEnabled ||
						syncNotificationService.shouldNotifyAboutSchemaChange(jobData.getSync().getEntityId()));

		// Evicting the entry before getSncObject below is what the result key reports as loaded
		// from ServiceNow; without it the step is reported as loaded from cache.
		if (shouldClearCache) {
			taskLogger.logDebug("Clearing table/view cache.", getClass());
			SncObjectCache sncObjectCache = strategy.find(jobData.getSncObjectType(), SncObjectCache.class);
			sncObjectCache.evict(sncTableName);
		}

		// The result key follows shouldClearCache: true gives success.loadedFromServiceNow, false
		// gives success.loadedFromCache, with the table name as argument.
		jobData.getPhaseManager().setStepAndFinalPhaseResultKey(
				shouldClearCache ? "success.loadedFromServiceNow" :  "success.loadedFromCache",
				sncTableName);

		// The rotation cache entry is evicted whenever rotation is enabled, independent of the
		// cache-clearing setting above.
		if (sync.getRotation().isEnabled()) {
			cacheService.evict("tableRotationCache", sncTableName);
		}

		// The strategy picks the service by object type; the loaded object stored in jobData is
		// what every later step logs, casts and reads.
		SncObjectService sncObjectService = strategy.find(jobData.getSncObjectType(), SncObjectService.class);
		jobData.setSncObject(sncObjectService.getSncObject(sncTableName));

		logViewInfoIfSynchronizingView(jobData.getSncObject(), jobData);

		if (sync.getRotation().isEnabled()) {

			log("Loading table rotation metadata.");

			jobData.setTableRotationGroup(sncService.findTableRotation(jobData.getSnowObject().getName()));

			// Missing rotation metadata aborts the task with LordeTiaException before any defaults
			// are written.
			if (jobData.getTableRotationGroup() == null) {
				throw new LordeTiaException("Table rotation is enabled on this synchronization but rotation metadata was not found in ServiceNow.");
			}
		}

		//Backward compatibility
		if(tableRotationBackwardCompatibilityService.enforceDeprecatedTypeNotUsed(sync.getEntityId(), sync.getRotation())) {
			// When the compatibility check returns true, the sync is reloaded and the local
			// variable replaced, so the steps below use the updated entity.
			sync = setSyncToJobData(jobData);
		}

		log("Metadata loaded for '%s'. Loaded at: %s", sncTableName, sncDateHelper.formatDate(jobData.getSncObject().getThisObjectCreatedAt()));

		fillInOrderOfTablesInView(jobData, sync);

		initIncrementalColumn(jobData, sync);

		initAttachmentRecordDir(jobData, sync);

		// The provider is chosen from the table name, object type and the sync's archive plugin
		// option together.
		SysColumnsProvider sysColumnsProvider = strategy.find(new SysColumnsProviderSupportObject(
				sncTableName, jobData.getSncObjectType(), jobData.getSync().getOptions().getArchivePlugin()), SysColumnsProvider.class);

		jobData.setSysColumnsList(sysColumnsProvider.getSysColumns(jobData.getSync()));

		// Index caches are cleared only in the same runs that cleared the table/view cache,
		// covering the table and each parent name returned.
		if (shouldClearCache) {
			taskLogger.logDebug("Clearing index cache.", getClass());
			List<String> names = sncObjectParent.getTableNamesIncludingParents(jobData.getSncObject(), sncTableName);
			// The guard skips building the joined name list when debug logging is off.
			if (taskLogger.isDebugEnabled()) {
				taskLogger.logDebug("Index caches to clear: %s", StringUtilsExtension.join(names, ", "), getClass());
			}
			for (String objectName : names) {
				cacheService.evict(Cache.INDEXES.getName(), objectName);
			}
		}
	}

	/**
	 * Initializes Attachment Record Directory if this config is missing and the main SN object is the Table
	 * In case of a View there is no main table so this can`t be determined, it needs to be manually set.
	 */
	private void initAttachmentRecordDir(MirrorJobData jobData, SynchronizationEntity sync) {

		// Runs only for attachment or archive attachment syncs whose directory option is absent or
		// holds an empty string.
		if(jobData.getSync().isAttachmentOrArchiveAttachmentType() &&
				(jobData.getOptions().getAttachmentRecordDir().isEmpty() ||
						"".equals(jobData.getOptions().getAttachmentRecordDir().get()))) {

			// The loaded object is cast to Table, which matches the note above that a view has no
			// main table to derive a default from.
			String defaultDirColumnName = objectNameProvider.getDefault((Table) jobData.getSncObject());

			// The default is persisted for the sync here, and the in-memory options are set below
			// so later tasks in this run see it without a reload.
			syncOptionsService.initAttachmentRecordDir(jobData.getSyncId(), defaultDirColumnName);
			taskLogger.log("Initialized Directory Name Column: {}", defaultDirColumnName, getClass());

			jobData.getOptions().setAttachmentRecordDir(Optional.of(defaultDirColumnName));
		}
	}

	/**
	 * The incremental column is initialized on every run; whatever the service stores is picked up
	 * by the reload that follows.
	 */
	private void initIncrementalColumn(MirrorJobData jobData, SynchronizationEntity sync) {
		synchronizationService.initIncrementalColumn(sync.getEntityId());
		setSyncToJobData(jobData); // load the init value of incremental column to the jobData
	}

	private void fillInOrderOfTablesInView(MirrorJobData jobData, SynchronizationEntity sync) {

		// The && keeps the cast to SnowViewEntity to view-type syncs only.
		boolean isViewAndOrderIsMissing = sync.isViewType() && ((SnowViewEntity)sync.getSnowObject()).isOrderIsMissing();

		if (isViewAndOrderIsMissing) {
			log("Setting 'order' to all tables of a view because it was missing in the config database.");
			// Table order is derived from the View just loaded from ServiceNow, then the sync is
			// reloaded so jobData carries the stored order.
			synchronizationService.setOrderOfTablesInView(jobData.getSyncId(), (View)jobData.getSncObject());
			setSyncToJobData(jobData);
		}
	}

	private void logViewInfoIfSynchronizingView(AbstractSncObject sncObject, MirrorJobData jobData) {
		// Only view syncs are logged; the master table line appears only for the INCREMENTAL
		// synchronization type.
		if (jobData.getSync().isViewType()) {

			View view = (View)sncObject;
			SnowViewEntity viewEntity = (SnowViewEntity)jobData.getSync().getSnowObject();

			log("View synchronization type: %s", viewEntity.getSynchronizationType());

			if (ViewSynchronizationType.INCREMENTAL == (viewEntity.getSynchronizationType())) {
				log("View master table: %s", viewEntity.getMasterTable());
			}
			log("Tables in a view: \n %s", view.getLogInfo());

			if (taskLogger.isDebugEnabled()) {
				taskLogger.logDebug("View metadata from SN (detailed): %s", view.toString(), getClass());
			}
		}
	}

	private void logCheckingAvailabilityOfAggregate() {

		// The label depends on the API name: "SOAP" gives Aggregate Plugin, any other name gives
		// Aggregate API.
		if ("SOAP".equals(serviceNowApi.getName())) {
			log("Checking availability of Aggregate Plugin.");
		} else {
			log("Checking availability of Aggregate API.");
		}
	}

	private void logCheckedAvailabilityOfAggregate(boolean isAvailable) {

		String availability = isAvailable ? "available" : "not available";

		if ("SOAP".equals(serviceNowApi.getName())) {
			log("Checked availability of Aggregate Plugin: %s", availability);
		} else {
			log("Checked availability of Aggregate API: %s", availability);
		}
	}

	@Override
	public String getName() {
		return "Metadata";
	}

	@Override
	public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
		// Returns true for every combination, so metadata loading runs for every sync.
		return true;
	}
}
