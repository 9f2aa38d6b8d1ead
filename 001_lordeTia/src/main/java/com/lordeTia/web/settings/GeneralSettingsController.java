/*
 * Spring MVC controller for the general settings page, which turns stored configuration properties
 * into a form and writes edited values back. Before each request handler runs,
 * getGeneralSettingsForm loads the keys in PROPERTY_KEYS in one call and maps them onto the form,
 * while the three directory values come from PropertiesAccessor and the cluster node type from
 * ClusterService. The GET handler and save share initModel, which puts option lists and field
 * states into the model. save gathers only the values that differ from storage, persists them,
 * tells PropertyChangeHandler which keys changed, and then redirects. The remaining POST actions
 * clear caches or rebuild scheduler state.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cluster.ClusterNode;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;
import com.lordeTia.service.cluster.ClusterNodes;
import com.lordeTia.service.cluster.ClusterService;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.ProductAccess;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.logs.ActivityLogCleanerTrigger;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.GeneralSettingsForm;
import com.lordeTia.web.settings.form.YesNoEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/generalSettings")
@Breadcrumb(url = "/settings/generalSettings", key = "breadcrumb.settings.generalSettings", parent = SettingsController.class)
public class GeneralSettingsController extends ValidationControllerSupport {

	/**
	 * View name returned by the GET handler and by save when validation fails, so both render the
	 * same page.
	 */
	public static final String VIEW = "settings.generalSettings";

	/**
	 * Keys loaded in one batch, both to fill the form and as the baseline that save compares
	 * against. The three directory keys and the delete type are also listed, but the form reads
	 * those through PropertiesAccessor.
	 */
	private static final List<String> PROPERTY_KEYS = Arrays.asList(
			"lordeTia.logs.retention.active",
			"lordeTia.logs.retention.cleanupDb",
			"lordeTia.logs.retention.cleanupAfter",
			"lordeTia.tasks.countRecordsAfterSynchronization.active",
			"lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings",
			"lordeTia.mirrorTable.skipFailingRecords",
			"lordeTia.mirrorTable.skipFailingRecordsLimit",
			"lordeTia.replication.cleanAndSyncToTmpTable",
			"lordeTia.mirrorTable.timeZone",
			"lordeTia.mirrorTable.storeDateTimeWithLocalTimezone",
			"lordeTia.attachment.rootDir",
			"lordeTia.replication.backup.dir",
			"lordeTia.replication.index.active",
			"lordeTia.replication.index.sysIdConstraintType",
			"lordeTia.activityLog.dir",
			"lordeTia.replication.dataArchiving.enabled",
			"lordeTia.replication.diffSync.checkUpdates",
			"lordeTia.replication.databaseCheckUpdates",
			"lordeTia.replication.autoSchemaUpdate.fillInDefaultValue",
			"lordeTia.replication.autoSchemaUpdate.keepDeletedColumns",
			"lordeTia.replication.delete.type",
			"lordeTia.mirrorTable.truncation",
			"lordeTia.warnings.missingColumns",
			"lordeTia.audit.auditSyncErrorsAndWarnings"
	);

	@Autowired
	private ConfigService config;
	@Autowired
	private Features features;
	@Autowired
	private PropertyChangeHandler propertyChangeHandler;
	@Autowired
	private ActivityLogCleanerTrigger cleanerTrigger;
	@Autowired
	private CacheService cacheService;
	@Autowired
	private SchedulerService schedulerService;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private PropertiesAccessor propertiesAccessor;
	@Autowired
	private MirrorDbService mirrorDbService;
	@Autowired
	private MirrorDatabases mirrorDatabases;
	@Autowired
	private ProductAccess productAccess;

	/**
	 * Shared by the form loader and dirPathsEqual, so the displayed paths and the change check are
	 * normalized the same way.
	 */
	private final DirectoryPathNormalizer.LogBaseDirPathSanitizer logBaseDirPathSanitizer = new DirectoryPathNormalizer.LogBaseDirPathSanitizer();

	/**
	 * Spring calls this before every handler in the controller. The save POST binds request
	 * parameters onto this freshly loaded form, so any field not submitted keeps its stored value.
	 */
	@ModelAttribute("generalSettingsForm")
	public GeneralSettingsForm getGeneralSettingsForm() {
		ConfigProperties props = config.loadPropertiesByKey(PROPERTY_KEYS);
		GeneralSettingsForm form = new GeneralSettingsForm();
		form.setActivityLogsCleanerEnabled(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.logs.retention.active")));
		form.setActivityLogsCleanerCleanupDb(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.logs.retention.cleanupDb")));
		form.setActivityLogsCleanerCleanupAfterInDays(props.getIntegerProperty("lordeTia.logs.retention.cleanupAfter"));
		form.setConsistencyCheckEnabled(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.tasks.countRecordsAfterSynchronization.active")));
		form.setConsistencyCheckIssueWarnings(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings")));
		form.setSkipFailingRecordsEnabled(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.mirrorTable.skipFailingRecords")));
		form.setSkipFailingRecordsLimit(props.getIntegerProperty("lordeTia.mirrorTable.skipFailingRecordsLimit"));
		form.setDataTruncation(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.mirrorTable.truncation")));
		form.setWarnOnMissingColumns(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.warnings.missingColumns")));
		// Stored as a serialized string. save writes it back through
		// UseTmpTablesOptions.serialize, so both directions must use the same codec.
		form.setCleanAndSyncToTmpTable(UseTmpTablesOptions.INSTANCE.deserialize(props.getProperty("lordeTia.replication.cleanAndSyncToTmpTable")));
		form.setSynchronizeIndexes(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.index.active")));
		form.setMirrorDataTimezone(props.getProperty("lordeTia.mirrorTable.timeZone"));
		form.setDataTypesWithTimezone(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.mirrorTable.storeDateTimeWithLocalTimezone")));
		// Directory paths are sanitized for display, but save compares them sanitized and stores
		// the raw form value.
		form.setAttachmentsDir(logBaseDirPathSanitizer.sanitize(propertiesAccessor.getProperty("lordeTia.attachment.rootDir")));
		form.setBackupsDir(logBaseDirPathSanitizer.sanitize(propertiesAccessor.getProperty("lordeTia.replication.backup.dir")));
		form.setActivityLogsDir(logBaseDirPathSanitizer.sanitize(propertiesAccessor.getProperty("lordeTia.activityLog.dir")));
		form.setArchivingSupport(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.dataArchiving.enabled")));
		form.setDiffCheckUpdates(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.diffSync.checkUpdates")));
		form.setDatabaseCheckUpdates(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.databaseCheckUpdates")));
		form.setAutoSchemaUpdateFillInDefaultValue(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.autoSchemaUpdate.fillInDefaultValue")));
		form.setAutoSchemaUpdateKeepDeletedColumns(YesNoEnum.fromBoolean(props.getBooleanProperty("lordeTia.replication.autoSchemaUpdate.keepDeletedColumns")));
		// Read as a typed enum from PropertiesAccessor rather than from the loaded batch. save
		// writes it back using DeleteType.getName().
		DeleteType deleteType = propertiesAccessor.getProperty("lordeTia.replication.delete.type", DeleteType.class);
		form.setDeleteType(deleteType);
		// Throws LordeTiaException when the local node is missing from the cluster list, so the
		// page cannot render without it.
		ClusterNode clusterNode = getClusterNode();
		form.setClusterNodeType(clusterNode.type());
		form.setClusterNodeName(clusterNode.installationName());
		form.setAuditErrorsAndWarnings(EnabledDisabledEnum.fromBoolean(props.getBooleanProperty("lordeTia.audit.auditSyncErrorsAndWarnings")));
		return form;
	}

	@GetMapping
	public String showPage(final ModelMap model) {
		initModel(model);
		return VIEW;
	}

	private void initModel(ModelMap model) {
		// Attributes for the view only. None of them feed into what save writes.
		model.put("isBackupTool", productAccess.supportsOnlyBackup());

		// Set when a feature is unsupported, so the warning below is added once after all checks.
		boolean someFeaturesNotSupportedInLite = false;

		// "state" applies to the consistency check fields. save writes those keys only when this
		// same feature check passes.
		if (features.isSupported(Feature.CONSISTENCY_CHECK)) {
			model.addAttribute("state", "enabled");
		} else {
			model.addAttribute("state", "disabled");
			someFeaturesNotSupportedInLite = true;
		}

		// True if at least one mirror database configuration uses a database. With no mirror
		// databases at all it is false, and the database-specific fields get the "removed" state.
		final boolean usesDatabase = mirrorDbService.findAllIds().stream().anyMatch(id -> mirrorDatabases.findByMirrorDbId(id).getMirrorDbConfiguration().usesDatabase());
		// Has to match the condition in save() that decides whether
		// lordeTia.replication.index.active is written.
		if (features.isSupported(Feature.INDEX_REPLICATION) && usesDatabase) {
			model.addAttribute("synchronizeIndexesState", "enabled");
		} else if(usesDatabase) {
			model.addAttribute("synchronizeIndexesState", "disabled");
		} else {
			model.addAttribute("synchronizeIndexesState", "removed");
		}

		// The diff and database check-update fields depend on this state. save writes their keys
		// only under the same usesDatabase condition.
		model.addAttribute("fieldsState", AwfUtils.getEnabledOrRemovedState(usesDatabase));
		model.addAttribute("fieldsStateEnabled", usesDatabase);

		if (someFeaturesNotSupportedInLite) {
			MessageContextHolder.getMessageContext().addWarning("application.settings.generalSettings.featuresNotSupported");
		}

		model.addAttribute("enabledDisabledOptions", EnabledDisabledEnum.values());
		model.addAttribute("yesNoOptions", YesNoEnum.values());
		model.addAttribute("deleteTypes", DeleteType.values());
		model.addAttribute("availableTimezones", DateUtils.getTimezones());
		model.addAttribute("availableTimezonesLabels", DateUtils.getTimezonesHumanReadable());
		model.addAttribute("useTmpTablesOptions", UseTmpTablesOptions.INSTANCE.getGlobalOptions());
		model.addAttribute("allTypes", ClusterNodeType.values());
		// The cluster node selector is enabled only with HA cluster support, yet save still
		// compares and updates the node type regardless of the feature.
		model.addAttribute("clusterNodeState", AwfUtils.isComponentEnabled(features.isSupported(Feature.HA_CLUSTER)));
	}

	@PostMapping(params = "action=save")
	public String save(final GeneralSettingsForm form, final BindingResult bindingResult, final ModelMap model) {
		// On binding or validation errors the model is rebuilt and the page is rendered with the
		// submitted form instead of redirecting, so the user's input is kept.
		validate(form, bindingResult);

		if (bindingResult.hasErrors()) {
			initModel(model);
			return VIEW;
		}

		// assemble the properties from the form
		ConfigProperties oldProperties = config.loadPropertiesByKey(PROPERTY_KEYS);
		// Receives only keys whose new value differs from oldProperties. An empty set means
		// nothing changed and nothing is saved.
		ConfigProperties properties = new ConfigProperties();
		properties.setBooleanPropertyIfChanged(
				"lordeTia.logs.retention.active",
					form.getActivityLogsCleanerEnabled().getValue(),
				oldProperties);

		properties.setBooleanPropertyIfChanged(
				"lordeTia.logs.retention.cleanupDb",
					form.getActivityLogsCleanerCleanupDb().getValue(),
				oldProperties);
		properties.setIntegerPropertyIfChanged(
				"lordeTia.logs.retention.cleanupAfter",
				form.getActivityLogsCleanerCleanupAfterInDays(),
				oldProperties);
		// Without the feature these keys are left out, so their stored values stay untouched no
		// matter what the form holds.
		if (features.isSupported(Feature.CONSISTENCY_CHECK)) {
			properties.setBooleanPropertyIfChanged(
					"lordeTia.tasks.countRecordsAfterSynchronization.active",
						form.getConsistencyCheckEnabled().getValue(),
					oldProperties);
			properties.setBooleanPropertyIfChanged(
					"lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings",
						form.getConsistencyCheckIssueWarnings().getValue(),
					oldProperties);
		}
		properties.setPropertyIfChanged(
				"lordeTia.replication.cleanAndSyncToTmpTable",
				UseTmpTablesOptions.INSTANCE.serialize(form.getCleanAndSyncToTmpTable()),
				oldProperties);
		properties.setBooleanPropertyIfChanged(
				"lordeTia.mirrorTable.skipFailingRecords",
					form.getSkipFailingRecordsEnabled().getValue(),
				oldProperties);

		// A blank limit binds as null and is treated as 0. The form itself is changed before the
		// comparison, so an empty field over a stored 5 saves 0.
		if (form.getSkipFailingRecordsLimit() == null) form.setSkipFailingRecordsLimit(0);
		properties.setIntegerPropertyIfChanged(
				"lordeTia.mirrorTable.skipFailingRecordsLimit",
				form.getSkipFailingRecordsLimit(),
				oldProperties);

		// Calls getName() on the bound enum, so the form must carry a delete type.
		properties.setPropertyIfChanged(
				"lordeTia.replication.delete.type", form.getDeleteType().getName(), oldProperties);

		properties.setBooleanPropertyIfChanged("lordeTia.replication.dataArchiving.enabled", form.getArchivingSupport().getValue(), oldProperties);

		// Recomputed here rather than taken from the page, so the write conditions follow the
		// current mirror databases.
		final boolean usesDatabase = mirrorDbService.findAllIds().stream().anyMatch(id -> mirrorDatabases.findByMirrorDbId(id).getMirrorDbConfiguration().usesDatabase());
		if(usesDatabase) {
			properties.setBooleanPropertyIfChanged("lordeTia.replication.diffSync.checkUpdates", form.getDiffCheckUpdates().getValue(), oldProperties);
			properties.setBooleanPropertyIfChanged("lordeTia.replication.databaseCheckUpdates", form.getDatabaseCheckUpdates().getValue(), oldProperties);
		}
		properties.setBooleanPropertyIfChanged("lordeTia.replication.autoSchemaUpdate.fillInDefaultValue", form.getAutoSchemaUpdateFillInDefaultValue().getValue(), oldProperties);
		properties.setBooleanPropertyIfChanged("lordeTia.replication.autoSchemaUpdate.keepDeletedColumns", form.getAutoSchemaUpdateKeepDeletedColumns().getValue(), oldProperties);
		if (features.isSupported(Feature.INDEX_REPLICATION) && usesDatabase) {
			properties.setBooleanPropertyIfChanged("lordeTia.replication.index.active", form.getSynchronizeIndexes().getValue(), oldProperties);
		}
		properties.setPropertyIfChanged(
				"lordeTia.mirrorTable.timeZone",
				form.getMirrorDataTimezone(),
				oldProperties
		);
		properties.setBooleanPropertyIfChanged(
				"lordeTia.mirrorTable.storeDateTimeWithLocalTimezone",
					form.getDataTypesWithTimezone().getValue(),
				oldProperties
		);
		// Compared against the live property value after sanitizing both sides. If the two paths
		// differ only by something the sanitizer normalizes away, nothing is written; otherwise
		// the unsanitized form text is stored.
		if (! dirPathsEqual(propertiesAccessor.getProperty("lordeTia.attachment.rootDir"), form.getAttachmentsDir())) {
			properties.setProperty("lordeTia.attachment.rootDir", form.getAttachmentsDir());
		}
		if (! dirPathsEqual(propertiesAccessor.getProperty("lordeTia.replication.backup.dir"), form.getBackupsDir())) {
			properties.setProperty("lordeTia.replication.backup.dir", form.getBackupsDir());
		}
		if (! dirPathsEqual(propertiesAccessor.getProperty("lordeTia.activityLog.dir"), form.getActivityLogsDir())) {
			properties.setProperty("lordeTia.activityLog.dir", form.getActivityLogsDir());
		}

		properties.setBooleanPropertyIfChanged(
				"lordeTia.mirrorTable.truncation",
					form.getDataTruncation().getValue(),
				oldProperties
		);

		properties.setBooleanPropertyIfChanged(
				"lordeTia.warnings.missingColumns",
					form.getWarnOnMissingColumns().getValue(),
				oldProperties);

		properties.setBooleanPropertyIfChanged(
				"lordeTia.audit.auditSyncErrorsAndWarnings",
				form.getAuditErrorsAndWarnings().getValue(),
				oldProperties);

		// save it
		if (!properties.isEmpty()) {
			// Persisted before the handler runs, so handlers that read configuration see the new
			// values.
			config.createOrUpdatePropertiesUserDefined(properties);
			final List<String> propertiesKeys = properties.getKeys();
			// A change to this flag also reports "mirror.db.type" as changed, so handlers
			// registered for the database type react as well.
			if (propertiesKeys.contains("lordeTia.mirrorTable.storeDateTimeWithLocalTimezone")) {
				propertiesKeys.add("mirror.db.type");
			}
			// Called with the keys that actually changed, never with the full form.
			propertyChangeHandler.handlePropertyChange(propertiesKeys);
		}

		// special case for trigger: if the configuration was saved and the
		// job was enabled, then trigger it right away
		if ( properties.getBooleanProperty("lordeTia.logs.retention.active")
				== form.getActivityLogsCleanerEnabled().getValue()
				&& form.getActivityLogsCleanerEnabled().getValue()) {
			cleanerTrigger.triggerCleaningJob();
		}

		// The node type is not a config property. It is saved through the cluster service, and
		// only when it differs from the current node's type.
		final ClusterNode clusterNode = getClusterNode();
		if (! Objects.equals(clusterNode.type(), form.getClusterNodeType())) {
			clusterService.updateType(ClusterNodeIdHolder.CLUSTER_NODE_ID, form.getClusterNodeType());
		}

		// Success is added even when no property changed, and the redirect lets the next GET show
		// it and reload the form from storage.
		MessageContextHolder.getMessageContext().addSuccess("application.settings.generalSettings.saved");

		return "redirect:/settings/generalSettings";
	}

	/**
	 * Compares two directory paths after sanitizing them.
	 */
	private boolean dirPathsEqual(String currentDir, String newDir) {
		// Both sides go through the same sanitizer, so equality reflects normalized paths rather
		// than the raw text.
		currentDir = logBaseDirPathSanitizer.sanitize(currentDir);
		newDir = logBaseDirPathSanitizer.sanitize(newDir);
		return Objects.equals(currentDir, newDir);
	}

	@PostMapping(params = "action=clearCaches")
	public String clearAllCaches() {
		// Caches are cleared before the license reload, so the reload does not read stale cached
		// data.
		cacheService.clearAllCaches();
		licenseService.reloadLicense();
		MessageContextHolder.getMessageContext().addSuccess("application.settings.cache.cacheCleared");

		return "redirect:/settings/generalSettings";
	}

	@PostMapping(params = "action=repairSchedulers")
	public String repairSchedulers() {
		// Rebuilds all synchronization schedules in one call. The page redirects whether or not
		// anything was repaired.
		schedulerService.clearSchedulerAndRescheduleAllSynchronizations();
		MessageContextHolder.getMessageContext().addSuccess("application.generalSettings.repairSchedulers.repaired");

		return "redirect:/settings/generalSettings";
	}

	/**
	 * Returns the node whose id equals CLUSTER_NODE_ID. It throws LordeTiaException if the node
	 * list has no such node.
	 */
	private ClusterNode getClusterNode() {
		// Linear scan of all nodes, and the first node whose id matches this installation's
		// CLUSTER_NODE_ID wins.
		ClusterNodes nodes = clusterService.getNodes();
		for (final ClusterNode node : nodes) {
			if (Objects.equals(node.clusterNodeId(), ClusterNodeIdHolder.CLUSTER_NODE_ID)) {
				return node;
			}
		}

		throw new LordeTiaException("The node has not been found!");
	}
}
