/*
 * Builds the model and form state for the synchronization settings pages of one kind of Snow
 * object, with the kind supplied by each subclass through getSnowObjectType. initFormData picks a
 * per-kind initializer from that type. The initializer loads table or view metadata from
 * sncService and puts column lists, button states, rotations and queries into the ModelMap. Before
 * listing kept deleted columns, it remaps column sys_ids that changed since the stored
 * synchronization. Afterwards initFormData adds the shared attributes: rotation state, load time,
 * database use, endpoint visibility and tags. syncControllerSupport is looked up once after
 * injection, so methods that use it need initController to have run first.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.dozer.TagEntityPropertyEditor;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableColumnNameAndSysId;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.mirror.tasks.ColumnsNotToUpdate;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SyncOptionsService;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignmentDetector;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.synchronization.controllerSupport.AvailableDeleteTypes;
import com.lordeTia.web.synchronization.controllerSupport.DataFormatConverter;
import com.lordeTia.web.synchronization.controllerSupport.DeleteTypeState;
import com.lordeTia.web.synchronization.controllerSupport.EndpointVisibility;
import com.lordeTia.web.synchronization.controllerSupport.SynchronizationControllerSupport;
import com.lordeTia.web.synchronization.controllerSupport.query.DefaultQuery;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

public abstract class AbstractSynchronizationSettingsController extends AbstractSynchronizationController {

	/**
	 * Logical view names for the settings pages, one per object kind; TABLE_NAME_ATTR_NAME is the
	 * model key for a table name.
	 */
	protected static final String SYNC_SETTINGS_VIEW_NAME = "synchronizationSettings";
	protected static final String SYNC_SETTINGS_ATTACHMENT_VIEW_NAME = "synchronizationSettingsAttachment";
	protected static final String SYNC_SETTINGS_BACKUP_VIEW_NAME = "synchronizationSettingsBackup";
	protected static final String SYNC_SETTINGS_BACKUP_ATTACHMENT_VIEW_NAME = "synchronizationSettingsBackupAttachment";
	protected static final String SYNC_SETTINGS_ARCHIVE_VIEW_NAME = "synchronizationSettingsArchive";
	protected static final String TABLE_NAME_ATTR_NAME = "tableName";

	@Autowired protected SynchronizationValidationService synchronizationValidationService;
	/**
	 * The servlet-context strategy; initController uses it to find the
	 * SynchronizationControllerSupport that matches this controller's object type.
	 */
	@Autowired @Qualifier("servletContextStrategy") protected Strategy strategy;
	/**
	 * Not injected: it is null until initController has run, and it is then shared by every
	 * request this controller handles.
	 */
	protected SynchronizationControllerSupport syncControllerSupport;
	@Autowired protected SncDateHelper sncDateHelper;
	@Autowired protected CacheService cacheService;
	@Autowired protected AvailableDeleteTypes availableDeleteTypes;
	@Autowired protected MirrorDatabases mirrorDatabases;
	@Autowired protected MirrorDbService mirrorDbService;
	@Autowired private TagService tagService;
	@Autowired private TagEntityPropertyEditor tagEntityPropertyEditor;
	@Autowired private EndpointVisibility endpointVisibility;
	@Autowired private SyncOptionsService syncOptionsService;

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		// The binder has no name filter, so every request bound by this controller converts values
		// for TagEntity properties through tagEntityPropertyEditor.
		binder.registerCustomEditor(TagEntity.class, tagEntityPropertyEditor);
	}

	/**
	 * Gets the type of Snow object.
	 *
	 * @return the type of Snow object.
	 */
	protected abstract SnowEntityDefinitionType getSnowObjectType();

	/**
	 * Gets the key of this Snow object.
	 *
	 * @return the key of this Snow object.
	 */
	protected String getSnowObjectKey() {
		// The key is the code of the subclass's object type, so two subclasses with the same type
		// share a key.
		return getSnowObjectType().getCode();
	}

	/**
	 * Gets the available delete types for the given snow object type.
	 *
	 * @param currentDeleteType the current delete type.
	 * @param mirrorDbId the mirror DB ID.
	 *
	 * @return the available delete types for the given snow object type.
	 */
	protected List<DeleteType> getDeleteTypes(DeleteType currentDeleteType, Long mirrorDbId) {
		// The result depends on the object type, the delete type currently chosen and the target
		// mirror DB; an edit page can therefore offer different options than a create page.
		return availableDeleteTypes.get(getSnowObjectType(), currentDeleteType, mirrorDbId);
	}

	/**
	 * Gets the rotation state for the object.
	 *
	 * @param objectName the object name.
	 * @param settingsForm the object form.
	 * @return the rotation state.
	 */
	protected abstract String getRotationState(String objectName, SynchronizationSettingsForm settingsForm);

	/**
	 * Default hook that ignores sync and derives the state from the form's format and the table
	 * through syncControllerSupport; subclasses may override it to consider the existing
	 * synchronization.
	 */
	protected String getInheritedColumnsCheckboxState(SynchronizationSettingsForm settingsForm, Table table, Optional<SynchronizationEntity> sync) {
		return syncControllerSupport.getIncludeInheritedColumnsState(settingsForm.getFormat(), table);
	}

	protected AbstractSncObject initFormData(
			ModelMap model,
			String objectName,
			SynchronizationSettingsForm settingsForm,
			boolean addAllColumns,
			Optional<SynchronizationEntity> sync
	) {
		// On create with no mirror target chosen on the form yet, both mirror ids are copied from
		// the session's createForm; the usesDatabase check further down relies on this.
		if (sync.isEmpty()
				&& settingsForm.getMirrorDbId() == null
				&& settingsForm.getMirrorFsId() == null) {
			CreateSynchronizationForm createForm = (CreateSynchronizationForm) getSessionAttr("createForm");
			if (createForm != null) {
				settingsForm.setMirrorDbId(createForm.getMirrorDbId());
				settingsForm.setMirrorFsId(createForm.getMirrorFsId());
			}
		}

		AbstractSncObject sncObject = null;
		// TABLE and ATTACHMENT share the table initializer, and ARCHIVE and ARCHIVE_ATTACHMENT
		// share the archive initializer. VIEW loads its view here because the view initializer
		// takes a View and returns nothing. Any other type leaves sncObject null, which skips
		// loadedAt and column preselection.
		if (SnowEntityDefinitionType.TABLE == getSnowObjectType()) {
			sncObject = initFormDataForTable(model, objectName, settingsForm, sync);
		} else if (SnowEntityDefinitionType.VIEW == getSnowObjectType()) {
			View view = sncService.findView(objectName);
			initFormDataForView(model, settingsForm, view, sync);
			sncObject = view;
		} else if (SnowEntityDefinitionType.ATTACHMENT == getSnowObjectType()) {
			sncObject = initFormDataForTable(model, objectName, settingsForm, sync);
		} else if (SnowEntityDefinitionType.BACKUP == getSnowObjectType()) {
			sncObject = initFormDataForBackup(model, settingsForm, objectName, sync);
		} else if (SnowEntityDefinitionType.BACKUP_ATTACHMENT == getSnowObjectType()) {
			sncObject = initFormDataForBackupAttachment(model, settingsForm, objectName);
		} else if (SnowEntityDefinitionType.ARCHIVE == getSnowObjectType()) {
			sncObject = initFormDataForArchive(model, settingsForm, objectName, sync);
		} else if (SnowEntityDefinitionType.ARCHIVE_ATTACHMENT == getSnowObjectType()) {
			sncObject = initFormDataForArchive(model, settingsForm, objectName, sync);
		}

		// Called after the per-kind step, so the subclass sees the form after it may have changed,
		// for example a defaulted master table or remapped selected columns.
		model.addAttribute("rotationState", getRotationState(objectName, settingsForm));
		//noinspection ConstantConditions
		model.addAttribute("CLIENT_VALIDATOR", null);
		if (sncObject != null) {
			model.addAttribute("loadedAt", sncDateHelper.formatDate(sncObject.getThisObjectCreatedAt(), TimezoneUtils.getUserTimezone()));

			// With addAllColumns, the form's selection is replaced by every column listed in
			// tableColumns, matched by name against the object's columns with the
			// include-inherited flag. For example, names number and short_description yield the
			// identifiers of those two columns. An empty or absent list leaves the selection
			// unchanged.
			if (addAllColumns && model.containsAttribute("tableColumns")) {
				@SuppressWarnings("unchecked")
				List<TableColumnNameAndSysId> tableColumns = (List<TableColumnNameAndSysId>) model.getAttribute("tableColumns");
				if (tableColumns != null && !tableColumns.isEmpty()) {
					TableColumnList columns = sncObject.getAllColumns(settingsForm.isIncludeInheritedColumns());
					settingsForm.setToSynchronize(columns.getColumnsIdentifiersByColumnNames(tableColumns.stream()
							.map(TableColumnNameAndSysId::getColumnName)
							.toList()));
				}
			}
		}

		// set empty syncId attribute when none is set yet
		if (model.get("syncId") == null) {
			model.addAttribute("syncId", "");
		}

		// Editing reads the format from the stored synchronization. Creating reads it from the
		// session's createForm, which must then be present because it is dereferenced with no null
		// check.
		DataFormat dataFormat = sync
				.map(DataFormatConverter::syncToDataFormat)
				.orElseGet(() -> ((CreateSynchronizationForm) getSessionAttr("createForm")).getDataFormat());
		// Editing asks the configuration of the synchronization's priority mirror DB. Creating
		// treats any chosen mirror DB id, including one copied from the session above, as database
		// use.
		boolean usesDatabase = sync
				.map(syncEntity -> mirrorDatabases.findByMirrorDbId(syncEntity.getMirrorDbPriorityId()).getMirrorDbConfiguration().usesDatabase())
				.orElseGet(() -> settingsForm.getMirrorDbId() != null);
		model.addAttribute("usesDatabase", usesDatabase);

		// Edit and create pages get different endpoint visibility setups for the same object type
		// and data format.
		if (sync.isPresent()) {
			endpointVisibility.setupModelForEditSettingsPage(model, getSnowObjectType(), dataFormat);
		} else {
			endpointVisibility.setupModelForCreateSettingsPage(model, getSnowObjectType(), dataFormat);
		}

		// Every tag known to tagService is offered, whatever this synchronization already has.
		model.addAttribute("tags", getConfiguredTags());

		return sncObject;
	}

	/**
	 * Unlike the table and archive paths, the submit button here is disabled only when the table's
	 * own columns are empty. The page also gets the backup formats and the full rotation
	 * selection.
	 */
	protected Table initFormDataForBackup(ModelMap model, SynchronizationSettingsForm settingsForm, String objectName, Optional<SynchronizationEntity> sync) {
		Table table = initColumns(model, objectName, settingsForm, sync);

		model.addAttribute("submitButtonState", AwfUtils.isComponentDisabled(table.getColumns().isEmpty()));
		model.addAttribute("formats", BackupFormat.values());
		model.addAttribute("rotations", Rotation.getUserSelectionValues());

		return table;
	}

	/**
	 * No column setup is done for backup attachments: the submit button is always enabled and only
	 * the table metadata is returned.
	 */
	protected AbstractSncObject initFormDataForBackupAttachment(ModelMap model, SynchronizationSettingsForm settingsForm, String objectName) {
		model.addAttribute("submitButtonState", "enabled");
		return sncService.findTable(objectName);
	}

	/**
	 * The default encoded query is chosen by DefaultQuery for this table from two configured
	 * queries, one on sys_updated_on and one on sys_created_on; archives get the narrower rotation
	 * choice.
	 */
	protected AbstractSncObject initFormDataForArchive(ModelMap model, SynchronizationSettingsForm settingsForm, String objectName, Optional<SynchronizationEntity> sync) {
		Table table = initColumns(model, objectName, settingsForm, sync);
		DefaultQuery defaultQuery = new DefaultQuery(
			propertiesAccessor.getProperty("lordeTia.replication.archive.defaultSncEncodedQueryWithSysUpdatedOn", String.class),
			propertiesAccessor.getProperty("lordeTia.replication.archive.defaultSncEncodedQueryWithSysCreatedOn", String.class)
		);

		model.addAttribute("submitButtonState", AwfUtils.isComponentDisabled(table.getAllColumns().isEmpty()));
		model.addAttribute("sncEncodedQuery", defaultQuery.get(table));
		model.addAttribute("rotations", Rotation.getUserSelectionIgnoreOrSingleTable());

		return table;
	}

	/**
	 * Shared by tables and attachments: the submit button is disabled when the table has no
	 * columns, inherited ones included.
	 */
	protected Table initFormDataForTable(ModelMap model, String objectName, SynchronizationSettingsForm settingsForm, Optional<SynchronizationEntity> sync) {
		Table table = initColumns(model, objectName, settingsForm, sync);

		model.addAttribute("submitButtonState", AwfUtils.isComponentDisabled(table.getAllColumns().isEmpty()));
		model.addAttribute("rotations", Rotation.getUserSelectionValues());

		return table;
	}

	/**
	 * Loads the table and fills the column attributes. Inherited column sys_ids are joined with
	 * commas, so ids a and b become "a,b". For tables the sys_id column list is fixed to the
	 * single name sys_id.
	 */
	private Table initColumns(ModelMap model, String objectName, SynchronizationSettingsForm settingsForm, Optional<SynchronizationEntity> sync) {
		Table table = sncService.findTable(objectName);
		List<String> inheritedColumnsIds = table.getInheritedColumnsSysIds();
		model.addAttribute("inheritedColumnsCheckboxState", getInheritedColumnsCheckboxState(settingsForm, table, sync));

		// Must run before deleted columns are added: it remaps the form's selection, and its
		// returned old sys_ids are passed on so ColumnsNotToUpdate can take the reassignments into
		// account.
		Set<String> reassignedOldSysIds = reconcileSysIdReassignments(settingsForm, sync, table.getAllColumns().toSnowColumnEntities());

		List<TableColumnNameAndSysId> tableColumns = table.columnsIncludingInheritedToTableColumnNameAndSysIdList();

		optionallyAddColumnsDeletedFromServiceNowToColumnsToSynchronize(sync, tableColumns, table, reassignedOldSysIds);

		model.addAttribute("tableColumns", tableColumns);
		model.addAttribute("tableInheritedColumns", StringUtils.join(inheritedColumnsIds, ","));
		model.addAttribute("sysIdColumnNames", Collections.singletonList("sys_id"));
		model.addAttribute("metaDataLoadedAtDate", sncDateHelper.formatDate(table.getThisObjectCreatedAt(), TimezoneUtils.getUserTimezone()));
		return table;
	}

	/**
	 * View counterpart of initColumns: a view has no inherited column list, and its sys_id column
	 * names come from the tables included in the view.
	 */
	protected void initFormDataForView(
			ModelMap model,
			SynchronizationSettingsForm settingsForm,
			View view,
			Optional<SynchronizationEntity> sync
	) {
		Set<String> reassignedOldSysIds = reconcileSysIdReassignments(settingsForm, sync, view.getAllColumns().toSnowColumnEntities());

		List<TableColumnNameAndSysId> tableColumns = view.columnsIncludingInheritedToTableColumnNameAndSysIdList();

		optionallyAddColumnsDeletedFromServiceNowToColumnsToSynchronize(sync, tableColumns, view, reassignedOldSysIds);

		model.addAttribute("tableColumns", tableColumns);
		model.addAttribute("inheritedColumnsCheckboxState", syncControllerSupport.getIncludeInheritedColumnsState(settingsForm.getFormat(), view));
		model.addAttribute("tableInheritedColumns", "");
		model.addAttribute("submitButtonState", AwfUtils.isComponentDisabled(view.getAllColumns().isEmpty()));
		model.addAttribute("sysIdColumnNames", view.getTablesIncluded().getSysIdColumnNames());

		List<String> tableNamesInView = view.getTablesIncluded().getNames();
		model.addAttribute("tableNamesInView", tableNamesInView);
		model.addAttribute("rotations", Rotation.getUserSelectionValues());

		// For incremental views, an unset master table defaults to the first table in the view; a
		// view with no tables leaves it null, and the updated-on check is skipped.
		if (ViewSynchronizationType.INCREMENTAL == settingsForm.getSynchronizationType()) {
			if (settingsForm.getMasterTable() == null && !tableNamesInView.isEmpty()) {
				settingsForm.setMasterTable(tableNamesInView.getFirst());
			}
			if (settingsForm.getMasterTable() != null) {
				TableOfView tableOfView = view.getTablesIncluded().getTableByName(settingsForm.getMasterTable());
				// The master table is checked for its prefixed updated-on column. Example: prefix
				// "inc" looks for "inc_sys_updated_on". Without that column only a warning is
				// added; the form still proceeds. Added once: a changed synchronization type posts
				// the form, and the redirect brings that post's warning to the page built again.
				boolean hasUpdatedOn = tableOfView.getColumns().containsColumn(tableOfView.getPrefix() + "_sys_updated_on");
				String noUpdatedOn = "application.synchronizationSettingsForm.masterTableNoSysUpdatedOn";
				if (!hasUpdatedOn && MessageContextHolder.getMessageContext().getWarnings().stream().noneMatch(m -> noUpdatedOn.equals(m.getKey()))) {
					MessageContextHolder.getMessageContext().addWarning(noUpdatedOn);
				}
			}
		}
	}

	/**
	 * Optionally add columns that was deleted from ServiceNow to list of available columns on Synchronization SettingsForm, if SynchronizationEntity exists and user have option to keep deleted columns enabled
	 *
	 * @param optionalSync SynchronizationEntity to be checked against
	 * @param tableColumns List of available columns on Synchronization SettingsForm
	 * @param sncObject SN object to compare columns against
	 */
	private void optionallyAddColumnsDeletedFromServiceNowToColumnsToSynchronize(
			final Optional<SynchronizationEntity> optionalSync,
			final List<TableColumnNameAndSysId> tableColumns,
			final AbstractSncObject sncObject
	) {
		// Same as the overload below with no reassigned sys_ids.
		optionallyAddColumnsDeletedFromServiceNowToColumnsToSynchronize(optionalSync, tableColumns, sncObject, java.util.Collections.emptySet());
	}

	/**
	 * Only when editing, and only with the keep-deleted-columns option on: columns prepared by
	 * ColumnsNotToUpdate are appended to tableColumns in place, so that list must be mutable.
	 */
	private void optionallyAddColumnsDeletedFromServiceNowToColumnsToSynchronize(
			final Optional<SynchronizationEntity> optionalSync,
			final List<TableColumnNameAndSysId> tableColumns,
			final AbstractSncObject sncObject,
			final Set<String> reassignedOldSysIds
	) {
		optionalSync.ifPresent(sync -> {
			AutoSchemaUpdateConfig autoSchemaUpdateConfig = syncOptionsService.getAutoSchemaUpdateConfig(sync);
			if (autoSchemaUpdateConfig.isKeepDeletedColumns()) {
				tableColumns.addAll(new ColumnsNotToUpdate().prepareTableColumnNameAndSysIdColumnsNotToUpdate(sncObject, sync, reassignedOldSysIds));
			}
		});
	}

	/**
	 * When an existing synchronization is edited, detects columns whose sys_id has been reassigned
	 * between the stored latest columns and the live columns, and remaps both the form's
	 * selected-columns set and the stored latest columns to the new sys_ids.
	 *
	 * @param settingsForm       the form being submitted
	 * @param sync               the existing synchronization being edited, empty for create
	 * @param liveColumns        the columns currently fetched from ServiceNow
	 * @return the set of old sys_ids that were reassigned; an empty set when there is no existing
	 *         synchronization, no selected columns or no reassignment happened.
	 */
	protected Set<String> reconcileSysIdReassignments(
			SynchronizationSettingsForm settingsForm,
			Optional<SynchronizationEntity> sync,
			SnowColumnEntityList liveColumns
	) {
		// Create pages and forms with no selection return at once and change nothing.
		if (sync.isEmpty() || settingsForm.getToSynchronize() == null) {
			return Collections.emptySet();
		}
		SnowColumnEntityList storedLatestColumns = new SnowColumnEntityList(sync.get().getSnowObject().getLatestColumns());
		// Maps each stored sys_id that now belongs to a different live sys_id to that new id.
		Map<String, String> oldToNew = SysIdReassignmentDetector.detectReassignments(storedLatestColumns, liveColumns);
		if (oldToNew.isEmpty()) {
			return Collections.emptySet();
		}

		// Rebuilds the selection and keeps each table prefix. For example, with a1→b2, the
		// selection (a1,inc),(c3,inc) becomes (b2,inc),(c3,inc).
		ColumnIdentifierSet updated = new ColumnIdentifierSet();
		for (ColumnIdentifier id : settingsForm.getToSynchronize()) {
			String newSysId = oldToNew.get(id.getColumnSysId());
			updated.add(newSysId != null ? new ColumnIdentifier(newSysId, id.getTablePrefix()) : id);
		}
		settingsForm.setToSynchronize(updated);

		// The new sys_id is also set on each matching stored column entity, so those columns carry
		// the live ids.
		for (SnowColumnEntity col : storedLatestColumns) {
			String newSysId = oldToNew.get(col.getSysId());
			if (newSysId != null) {
				col.setSysId(newSysId);
			}
		}

		// Returns a new mutable copy of the old ids rather than the detector's key view.
		return new HashSet<>(oldToNew.keySet());
	}

	/**
	 * Prepares field states for the view.
	 *
	 * @param model        the model map.
	 * @param settingsForm the form submitted by the user.
	 */
	protected void prepareViewFieldsStatesForViews(ModelMap model, SynchronizationSettingsForm settingsForm) {
		// The master table field is enabled only when a synchronization type is chosen and it is
		// not FULL; a null type removes the field. The delete type state depends on the object
		// type, synchronization type and format.
		model.addAttribute("synchronizationTypeState", "enabled");
		if (settingsForm.getSynchronizationType() != null && ViewSynchronizationType.FULL != settingsForm.getSynchronizationType()) {
			model.addAttribute("masterTableState", "enabled");
		} else {
			model.addAttribute("masterTableState", "removed");
		}
		model.addAttribute("deleteTypeState", DeleteTypeState.get(getSnowObjectType(), settingsForm.getSynchronizationType(), settingsForm.getFormat()));
	}

	/**
	 * For objects other than views, both view-only fields are removed; no deleteTypeState is set
	 * here.
	 */
	protected void prepareViewFieldsStates(ModelMap model, SynchronizationSettingsForm settingsForm) {
		model.addAttribute("synchronizationTypeState", "removed");
		model.addAttribute("masterTableState", "removed");
	}

	/**
	 * For each table stored with the synchronization, collects the live column ids that are stored
	 * neither as columns to sync nor as excluded columns. For example, live a, b and c with a to
	 * sync and b excluded give c. Identifiers are built with that table's prefix so they match the
	 * live ones.
	 */
	protected ColumnIdentifierSet getNewColsIds(SynchronizationEntity sync, AbstractSncObject sncObject) {
		ColumnIdentifierSet newColsIds = new ColumnIdentifierSet();

		for (TableMetaData tablesMetaData : sync.getSnowObject().getTablesMetaData()) {

			TableColumnList sncColumns = sncObject.getColumns(tablesMetaData.getName(), tablesMetaData.getPrefix());
			ColumnIdentifierSet sncColumnIds = sncColumns.getColumnsIdentifiers();

			ColumnIdentifierSet colIdsToSyncDb = tablesMetaData.getColumnsToSync().getSysIds().stream()
					.map(it -> new ColumnIdentifier(it, tablesMetaData.getPrefix()))
					.collect(Collectors.toCollection(ColumnIdentifierSet::new));
			ColumnIdentifierSet colIdsToExcludeDb = tablesMetaData.getColumnsNotToSync().getSysIds().stream()
					.map(it -> new ColumnIdentifier(it, tablesMetaData.getPrefix()))
					.collect(Collectors.toCollection(ColumnIdentifierSet::new));

			newColsIds.addAll(sncColumnIds.subtract(colIdsToSyncDb).subtract(colIdsToExcludeDb));
		}
		return newColsIds;
	}

	private List<TagEntity> getConfiguredTags() {
		// Returns an unmodifiable list of all tags.
		return tagService.loadAll().stream().toList();
	}

	@PostConstruct
	public void initController() {
		// Runs once after injection, so the lookup can use the subclass's object type; until then
		// syncControllerSupport is null.
		syncControllerSupport = strategy.find(getSnowObjectType(), SynchronizationControllerSupport.class);
	}

}
