/*
 * Provides the shared edit-settings page for synchronizations of tables, views and backup sets.
 * The `@ModelAttribute` method `init` fills common model attributes before each handler runs.
 * `showPage` loads the stored synchronization, copies it into the form unless the model flag
 * `formUpdated` is set, and then builds the page model. `save` fills in default hidden fields,
 * validates, and either re-renders the page with errors or updates the settings under a
 * `SafeGuard`. After a successful update it posts warnings, notifies plugins, audits and
 * redirects. `refresh` sets `formUpdated` and calls `showPage` directly, so the posted values stay
 * in the form. Subclasses supply the view name and may override the `preProcess` and
 * `populateTypeSpecificFieldsOfSettingsForm` hooks.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.audit.events.sync.SyncUpdatedEvent;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnNameAndSysId;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableProvider;
import com.lordeTia.service.mirror.tasks.ColumnsNotToUpdate;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.SyncOptionsService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignmentDetector;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsServiceStrategy;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.synchronization.settings.rotation.TableRotationBackwardCompatibilityService;
import com.lordeTia.service.synchronization.settings.update.query.QueryModificationConfig;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.web.synchronization.controllerSupport.DeleteTypeState;
import com.lordeTia.web.synchronization.controllerSupport.GuiConfig;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Shared logic for AbstractSettings both for tables, backup sets and views.
 *
 */
public abstract class AbstractEditSynchronizationSettingsController extends AbstractSynchronizationSettingsController {

    /**
     * Chooses the settings service for the synchronization's object type; `save` uses it to apply
     * the form.
     */
    @Autowired
    private SynchronizationSettingsServiceStrategy synchronizationSettingsServiceStrategy;

    /**
     * Supplies the per-synchronization object that is passed into the settings update in `save`.
     */
    @Autowired
    private CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableProvider;

    /**
     * Used by `showPage` to replace a deprecated rotation on the stored synchronization before the
     * page renders.
     */
    @Autowired
    private TableRotationBackwardCompatibilityService tableRotationBackwardCompatibilityService;

    /**
     * Wraps the settings update in `save`; the guarded call runs through
     * `with(sync).withoutToken().query(...)`.
     */
    @Autowired
    private SafeGuard safeGuard;

    /**
     * Records a `SyncUpdatedEvent` after a save, but only when auditing is enabled.
     */
    @Autowired
    private AuditService auditService;

    /**
     * Decides whether `showPage` tries to pre-load choices for the query builder.
     */
    @Autowired
    private GuiConfig guiConfig;

    /**
     * Tells the page whether changing the query deletes data for this object type, exposed as
     * `queryModificationDeletesData`.
     */
    @Autowired
    private QueryModificationConfig queryModificationConfig;

    /**
     * Its `getChoices` result is discarded; the call only pre-loads choices and signals failure by
     * throwing.
     */
    @Autowired
    private SysChoiceService sysChoiceService;

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private SyncOptionsService syncOptionsService;

    /**
     * View Name of the page which shows table details.
     * @return View name.
     */
    protected abstract String getShowPageViewName();

    @ModelAttribute
    public void init(@PathVariable Long syncId,
                     @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm settingsForm,
                     ModelMap model) {

        SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);

        model.addAttribute("syncId", syncId);
        model.addAttribute(VIEW_TYPE_ATTR_NAME, VIEW_TYPE_EDIT);
        model.addAttribute("backUrl", new StringBuilder("/synchronization/").append(syncId));
        model.addAttribute("viewSynchronizationTypes", ViewSynchronizationType.values());
        // The settings-page model depends on the object type, the form's format and the stored
        // synchronization.
        syncControllerSupport.setModelOfSettingsPage(model, getSnowObjectType(), settingsForm.getFormat(), Optional.of(sync));

        // When the reference field type is read-only, the posted value is replaced with the stored
        // one, so a submitted value cannot change it.
        if ("readonly".equals(syncControllerSupport.getReferenceFieldTypeState(settingsForm.getFormat(), Optional.of(sync)))) {
            settingsForm.setReferenceFieldType(sync.getReferenceFieldType());
        }

        // The flag comes from the configuration of the synchronization's priority mirror database,
        // not from the database selected in the form.
        model.addAttribute("usesDatabase",
                mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDbConfiguration().usesDatabase());
    }

    @RequestMapping
    public String showPage(@PathVariable final Long syncId,
                           @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
                           ModelMap model) {

        SynchronizationEntity synchronization = synchronizationService.findSynchronizationWithDetails(syncId);
        // re-read the synchronization when enforcing changed it
        if (tableRotationBackwardCompatibilityService.enforceDeprecatedTypeNotUsed(syncId, synchronization.getRotation())) {
            synchronization = synchronizationService.findSynchronizationWithDetails(syncId);
        }

        SnowObjectEntity snowObject = synchronization.getSnowObject();
        model.addAttribute("tableName", synchronization.getSnowObject().getName());
        model.addAttribute("synchronizationName", synchronization.getName());

        // Starts as true, so the page reports metadata as loaded whenever the query builder is not
        // enabled by default.
        boolean metaDataLoaded = true;
        // pre-load choices when the query builder is enabled by default
        if (guiConfig.isQueryBuilderEnabledByDefault()) {
            try {
                sysChoiceService.getChoices(SysDataProviderRequest.fromSync(synchronization, true));
            } catch (Exception e) {
                // A failed pre-load is logged at info level and only sets the flag; the page still
                // renders.
                logger.info("Failed to pre-load choices for Query Builder.", e);
                metaDataLoaded = false;
            }
        }
        model.addAttribute("metaDataLoaded", metaDataLoaded);
        // `refresh` sets `formUpdated`; in that case the form keeps the user's posted values
        // instead of being reset from the stored synchronization.
        boolean initForm = !isFormUpdated(model);
        // always init rotation, also when the form was updated
        form.setRotation(synchronization.getRotation());

        if (initForm) {
            form.setToSynchronize(synchronizationService.getSynchronizedColumns(syncId));
            form.setSncEncodedQuery(getSncEncodedQuery(snowObject));
            form.setMirrorTableName(synchronization.getMirrorTableName());
            form.setSynchronizationName(synchronization.getName());
            form.setDeleteType(synchronization.getDeleteType());
            form.setIncludeInheritedColumns(synchronization.isIncludeInheritedColumns());
            form.setAutoSchemaUpdate(synchronization.getAutoSchemaUpdate());
            form.setReferenceFieldType(synchronization.getReferenceFieldType());
            form.setEnabled(synchronization.isEnabled());
            form.setMirrorDbId(synchronization.getMirrorDbId());
            form.setMirrorFsId(synchronization.getMirrorFsId());
            form.setTags(synchronization.getTags());
        }

        // May return null (checked below); the returned live object supplies current columns for
        // the warning and for finding the incremental column.
        AbstractSncObject sncObject = initFormData(model, snowObject.getName(), form, false, Optional.of(synchronization));
        // Hooks run after the form is filled, so overrides see either the stored values or the
        // user's posted values.
        preProcess(form, model, synchronization, PreProcessOperation.SHOW);
        populateTypeSpecificFieldsOfSettingsForm(form, model, synchronization);
        // The deleted-column warning needs the live columns, so it is skipped when no live object
        // was returned.
        if (sncObject != null) {
            showDeletedColumnWarning(synchronization, sncObject);
        }

        if (SnowEntityDefinitionType.BACKUP == getSnowObjectType()) {
            initFormDataForBackup(model, form, snowObject.getName(), Optional.of(synchronization));
        }

        model.addAttribute("newColumnsAdded", synchronization.getSnowObject().getAllColumnsToSyncIdentifiers());

        // Stays empty when no live object exists or the stored incremental column is not among the
        // live columns; otherwise it holds that column's identifier as a string.
        String incrementalColumnId = "";
        if (sncObject != null) {
            TableColumn incrementalColumn = sncObject.getAllColumns().findByName(synchronization.getIncrementalColumn());
            if (incrementalColumn != null) {
                incrementalColumnId = incrementalColumn.getColumnIdentifier().toString();
            }
        }

        model.addAttribute("incrementalColumnId", incrementalColumnId);
        model.addAttribute("incrementalColumnName", synchronization.getIncrementalColumn());

        // The options offered depend on the database type of the priority mirror database.
        model.addAttribute("newColumnsTreatmentOptions", NewColumnsTreatment.getByDbType(
                mirrorDatabases
                        .findByMirrorDbId(synchronization.getMirrorDbPriorityId())
                        .getMirrorDatabaseService()
                        .getDatabaseType()));

        // States must be set before the rest of the model; the view name comes from the subclass.
        prepareStatesToModel(model, form);
        prepareModel(model, form, form.getMirrorDbPriorityId());
        return getShowPageViewName();
    }

    /**
     * Compares the stored latest columns with the live ones and warns about deleted columns.
     * Columns whose `sys_id` was only reassigned (same name and type) are left out of the warning.
     * Each remaining column is shown as `name (sys_id=id)`; for example, column `a` with `sys_id`
     * 1 becomes `a (sys_id=1)`, and entries are joined with `, `. The message key depends on
     * whether the auto-schema-update config keeps deleted columns.
     */
    private void showDeletedColumnWarning(SynchronizationEntity sync, AbstractSncObject sncObject) {
        // detect and get sys_ids of columns which have been reassigned and their change is about same type of column and same name
        SnowColumnEntityList storedLatestColumns = new SnowColumnEntityList(sync.getSnowObject().getLatestColumns());
        SnowColumnEntityList liveColumns = sncObject.getAllColumns().toSnowColumnEntities();

        final Set<String> reassignedOldSysIds = SysIdReassignmentDetector.detectReassignments(
                storedLatestColumns,
                liveColumns).keySet(); // The keySet is old sys_ids

        // show warning that columns were deleted but not the reassigned columns
        final ImmutableList<TableColumnNameAndSysId> tableColumnNameAndSysIds = new ColumnsNotToUpdate().prepareTableColumnNameAndSysIdColumnsNotToUpdate(sncObject, sync, reassignedOldSysIds);

        List<String> cols = new ArrayList<>(0);
        for (final TableColumnNameAndSysId tableColumnNameAndSysId : tableColumnNameAndSysIds) {
            cols.add(tableColumnNameAndSysId.getName() + " (sys_id=" + tableColumnNameAndSysId.getSysId() + ")");
        }
        // No warning is added when no deleted columns remain after excluding the reassigned ones.
        if (!cols.isEmpty()) {
            final AutoSchemaUpdateConfig autoSchemaUpdateConfig = syncOptionsService.getAutoSchemaUpdateConfig(sync);
            if (!autoSchemaUpdateConfig.isKeepDeletedColumns()) {
                MessageContextHolder.getMessageContext().addWarning("application.editSettings.infoDeletedColumns", String.join(", ", cols));
            } else {
                MessageContextHolder.getMessageContext().addWarning("application.editSettings.infoDeletedColumnsKept", String.join(", ", cols));
            }
        }
    }

    /**
     * Returns an empty query when there is no user query entity or its query is null.
     */
    private SncEncodedQuery getSncEncodedQuery(SnowObjectEntity snowObject) {
        if (snowObject.getUserQueryEntity() != null && snowObject.getUserQueryEntity().getUserQuery() != null) {
            return new SncEncodedQuery(snowObject.getUserQueryEntity().getUserQuery());
        } else {
            return new SncEncodedQuery();
        }
    }

    /**
     * True only when `formUpdated` is present and true; an absent attribute counts as false.
     */
    public boolean isFormUpdated(ModelMap model) {
        return model.get("formUpdated") != null && (Boolean) model.get("formUpdated");
    }

    private void prepareStatesToModel(ModelMap model, SynchronizationSettingsForm form) {
        // The delete-type field state depends on the object type, the synchronization type and the
        // format.
        model.addAttribute("deleteTypeState", DeleteTypeState.get(getSnowObjectType(), form.getSynchronizationType(), form.getFormat()));
        prepareViewFieldsStates(model, form);
    }

    private void prepareModel(ModelMap model, SynchronizationSettingsForm settingsForm, Long mirrorDbId) {
        model.addAttribute("sncEncodedQuery", settingsForm.getSncEncodedQuery());
        // The delete-type choices depend on the currently selected delete type and the given
        // mirror database id.
        model.addAttribute("deleteTypeItems", getDeleteTypes(settingsForm.getDeleteType(), mirrorDbId));
        model.addAttribute("queryModificationDeletesData", queryModificationConfig.getQueryModification().isQueryModificationDeletesData(getSnowObjectType()));
    }

    /**
     * Populate model with potential fields which are specific to the type of settings form.
     *
     * @param settingsForm Setting form of synchronization.
     * @param model The model to populate.
     * @param sync Synchronization to pre-populate values from.
     */
    @SuppressWarnings("unused")
    protected void populateTypeSpecificFieldsOfSettingsForm(SynchronizationSettingsForm settingsForm, ModelMap model, SynchronizationEntity sync) {
        // extend in sub class
    }

    /**
     * Perform pre-process of form data.
     *
     * @param settingsForm The fetched sync settings form data.
     * @param model The model to populate.
     * @param sync Synchronization to pre-populate values from.
     */
    @SuppressWarnings("unused")
    protected void preProcess(SynchronizationSettingsForm settingsForm, ModelMap model, SynchronizationEntity sync, PreProcessOperation preProcessOperation) {
        // extend in sub class
    }

    /**
     * Tells the `preProcess` hooks whether they were called from `showPage` or from `save`.
     */
    protected enum PreProcessOperation {
        SAVE,
        SHOW
    }

    @PostMapping(params = "action=save")
    public String save(@PathVariable final Long syncId,
                       @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
                       BindingResult bindingResult,
                       ModelMap model) {

        // Loaded before the update, so it holds the old state; the audit below compares it with a
        // re-read copy.
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        logger.info("[SyncId={}], [SyncName={}] Updating synchronization settings.", syncId, sync.getName());
        logger.info("[SyncId={}], [SyncName={}] NewColumnsTreatment={}, Auto Schema Update={}", syncId, sync.getName(), form.getNewColumnsTreatment(), form.getAutoSchemaUpdate());

        SnowObjectEntity snowObject = sync.getSnowObject();
        // On save this also returns the live object, which `getNewColsIds` uses to find the new
        // columns.
        AbstractSncObject sncObject = initFormData(model, snowObject.getName(), form, false, Optional.of(sync));

        // when target endpoints(s) were selected then we should not set default selected ones.
        // This prevents from overriding some value by default one.
        boolean someEndpointDefined = form.getMirrorDbId() != null || form.getMirrorFsId() != null;
        // if there is at least one endpoint defined, we do not have to set default, in case both are defined and some is selected by default i.e. it would override user defined endpoint
        Optional<Long> defaultMirrorDbId = someEndpointDefined ? Optional.empty() : Optional.ofNullable(sync.getMirrorDbId());
        // Same rule as for the database id. For example, if the form has `mirrorDbId=5` and no
        // file-system id, both defaults are empty. If the form has neither, the stored ids are
        // passed as defaults.
        Optional<Long> defaultMirrorFsId = someEndpointDefined ? Optional.empty() : Optional.ofNullable(sync.getMirrorFsId());
        // fills in the default delete type when none is selected
        DeleteType deleteTypeToFillIn = form.getDeleteType() == null ? syncControllerSupport.getDefaultDeleteType(sync.getSnowObject().getType()).orElse(null) : null;
        // Only the defaults computed above are passed in; empty optionals and a null delete type
        // leave the posted choices as they are.
        form.fillInHiddenFields(defaultMirrorDbId, defaultMirrorFsId, deleteTypeToFillIn);

        // Runs before validation, so subclass adjustments to the form are validated too.
        preProcess(form, model, sync, PreProcessOperation.SAVE);
        model.addAttribute("tableName", sync.getSnowObject().getName());

        synchronizationValidationService.validateSynchronization(sync, snowObject.getType(), form, bindingResult);

        // On validation errors nothing is saved; the page is rebuilt from the posted form with its
        // states and delete-type choices.
        if (bindingResult.hasErrors()) {
            model.addAttribute("synchronizationSettingsForm", form);
            populateTypeSpecificFieldsOfSettingsForm(form, model, sync);
            prepareStatesToModel(model, form);
            prepareModel(model, form, sync.getMirrorDbId());
            return getShowPageViewName();
        }

        // new columns which are not selected to synchronize go to the "toExclude" list
        ColumnIdentifierSet newColsIds = getNewColsIds(sync, sncObject);
        // Example: new columns `{A, B}` with `B` selected give `toExclude = {A}`. When there are
        // no new columns, the form's `toExclude` is left untouched.
        if (!newColsIds.isEmpty()) {
            form.setToExclude(newColsIds.subtract(form.getToSynchronize()));
        }

        SynchronizationSettingsService synchronizationSettingsService =
                synchronizationSettingsServiceStrategy.getService(snowObject.getType());

        // Archive workflows always get `LEAVE_EMPTY`, whatever the user chose.
        if (sync.isArchiveWorkflow()) {
            form.setNewColumnsTreatment(NewColumnsTreatment.LEAVE_EMPTY);
        }

        // The update returns true when the mirror table was cleared; that result only drives the
        // warnings below.
        boolean synchronizationTableCleared = safeGuard
                .with(sync)
                .withoutToken()
                .query(() -> synchronizationSettingsService.updateSynchronizationSettings(
                        syncId, form, cleanAndSyncToTmpTableProvider.get(sync)));

        // The incremental-view warning takes precedence. Backup and backup-attachment
        // synchronizations get no truncation warning.
        if (synchronizationTableCleared && snowObject.isIncrementalView()) {
            MessageContextHolder.getMessageContext().addWarning("application.synchronizationSettingsForm.message.incrementalViewTableTruncated");
        } else if (synchronizationTableCleared && sync.isNotBackupTypeAndIsNotBackupAttachmentType()) {
            MessageContextHolder.getMessageContext().addWarning("application.synchronizationSettingsForm.message.tableTruncated");
        }

        // The success message is added even when a truncation warning was posted.
        MessageContextHolder.getMessageContext().addSuccess("application.message.settingsSavedSuccessfully");

        sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, syncId);

        // The synchronization is re-read only when auditing is on, so the event carries both the
        // old and the updated state.
        if (auditService.isEnabled()) {
            SynchronizationEntity newSync = synchronizationService.findSynchronizationWithDetails(syncId);
            auditService.auditEvent(new SyncUpdatedEvent(sync, newSync));
        }
        logger.info("[SyncId={}], [SyncName={}] Updated synchronization settings.'", syncId, sync.getName());
        // Redirects to the synchronization detail page instead of rendering a view.
        return "redirect:/synchronization/" + syncId;
    }

    /**
     * Returns `removed` for views and backup sets, and for a table whose rotation is
     * `NOT_AVAILABLE` and not ignored. Every other table case returns `disabled`.
     */
    @Override
    protected String getRotationState(String sncTableName, SynchronizationSettingsForm synchronizationSettingsForm) {
        if (getSnowObjectType() == SnowEntityDefinitionType.TABLE) {
            if (Rotation.isIgnored(synchronizationSettingsForm.getRotation())) {
                // in edit mode don't show warning info
                return "disabled";
            }
            if (synchronizationSettingsForm.getRotation() == Rotation.NOT_AVAILABLE) {
                // if rotation was not found i.e. not available, do not show
                return "removed";
            } else {
                return "disabled";
            }
        } else {
            // field is not available for views and backup sets
            return "removed";
        }
    }

    @PostMapping(params = "action=refresh")
    public String refresh(@PathVariable Long syncId, @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
                          BindingResult bindingResult,
                          ModelMap model) {

        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        sync.getSnowObject();

        // All caches are cleared before the page is rebuilt.
        cacheService.clearAllCaches();

        // Makes `showPage` keep the posted form values instead of reloading them from the stored
        // synchronization.
        model.put("formUpdated", true);
        // Renders directly rather than redirecting, so the posted form stays in the model.
        return showPage(syncId, form, model);
    }

}
