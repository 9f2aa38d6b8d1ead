/*
 * Serves the page for editing one column's type and name mapping in a synchronization, either for
 * the column itself or for its "dv_"-prefixed display-value variant. The GET handlers load the
 * synchronization and the column and build a single-column MirrorColumns set. They ask the mirror
 * database service to convert its types, then put a MappingForm, the sync id and a
 * readonly/enabled state into the model. The POST handlers first reject the sys_id column, then
 * reject SQL types the mirror database does not accept. They rebuild the stored form to learn the
 * default type and run the settings update through the SafeGuard. If anything inside that step
 * throws, they re-render the edit page with the submitted form and an error message; on success
 * they redirect to the mapping list.
 */
package com.lordeTia.web.synchronization.editMappings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.dao.TypeConversion;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.SqlDataTypeValidator;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.audit.sync.AuditSyncUpdatedEventCallback;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsServiceStrategy;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.AbstractSynchronizationController;
import com.lordeTia.web.synchronization.form.MappingForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Breadcrumb(key = "breadcrumb.synchronization.edit.mappings", parent = MappingListController.class)
public class EditMappingController extends AbstractSynchronizationController {

    /**
     * View name returned by both GET handlers and by the failed-save path, so an error re-renders
     * the same edit page.
     */
    private static final String MAPPING_VIEW = "mapping";

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private SynchronizationSettingsServiceStrategy syncSettingsServiceStrategy;

    @Autowired
    private AuditSyncUpdatedEventCallback auditSyncUpdatedEventCallback;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private SafeGuard safeGuard;

    @Autowired
    private SqlDataTypeValidator sqlDataTypeValidator;

    @RequestMapping("/synchronization/{syncId}/mappingsList/{columnId}")
    public String showMappingById(@PathVariable Long syncId, @PathVariable Long columnId, Model model) {
        // A null form tells initForm to build a fresh form from the stored mappings instead of
        // keeping submitted values.
        return showMappingById(syncId, columnId, null, model, false);
    }

    @RequestMapping("/synchronization/{syncId}/mappingsList/{columnId}/dv")
    public String showMappingByIdForDv(@PathVariable Long syncId, @PathVariable Long columnId, Model model) {
        return showMappingById(syncId, columnId, null, model, true);
    }

    /**
     * Public so the save path can re-render through it. The rendering runs inside
     * auditSyncUpdatedEventCallback for the given syncId, and this method returns whatever that
     * call returns.
     */
    public String showMappingById(Long syncId, final Long columnId, MappingForm form, Model model, boolean isForDisplayValue) {
        return auditSyncUpdatedEventCallback.run(syncId, () -> showMappingByIdInternal(syncId, columnId, form, model, isForDisplayValue));
    }

    private String showMappingByIdInternal(Long syncId, Long columnId, MappingForm form, Model model, boolean isForDisplayValue) {
        SynchronizationEntity sync = getSync(syncId);
        SnowColumnEntity column = getColumnFromSync(sync, columnId);

        initFormAndModel(sync, column, form, model, isForDisplayValue);

        return MAPPING_VIEW;
    }

    /**
     * Searches all columns of the synchronization's snow object and turns a missing id into a
     * LordeTiaException, so later code can dereference the column without a null check.
     */
    private SnowColumnEntity getColumnFromSync(SynchronizationEntity sync, Long columnId) {
        SnowColumnEntity column = sync.getSnowObject().getAllColumns().findById(columnId);

        if (column == null) {
            throw new LordeTiaException("Cannot find a column identified by id=" + columnId);
        }

        return column;
    }

    private SynchronizationEntity getSync(Long syncId) {
        return synchronizationService.findSynchronizationWithDetails(syncId);
    }

    /**
     * The form is built before the state is set. The readonly/enabled flag depends only on the
     * column name, not on the form.
     */
    private void initFormAndModel(SynchronizationEntity sync, SnowColumnEntity column, MappingForm form, Model model, boolean isForDisplayValue) {
        MappingForm mappingForm = initForm(sync, column, form, isForDisplayValue);

        setFormState(column, model);

        model.addAttribute("syncId", sync.getEntityId());
        model.addAttribute("mapping", mappingForm);
    }

    /**
     * With a non-null form, which happens on a failed save, the user's typed mapping values are
     * kept and only the read-only fields are refreshed. With a null form, a new form is built from
     * stored data. For display values the name gets the prefix, so column "caller_id" becomes
     * "dv_caller_id", and the mirror column is looked up under that name.
     */
    private MappingForm initForm(SynchronizationEntity sync, SnowColumnEntity column, MappingForm form, boolean isForDisplayValue) {
        String columnName = column.getName();
        if (isForDisplayValue) {
            columnName = "dv_" + columnName;
        }

        // Converter options are derived from the Synapse index-type settings of this
        // synchronization and steer how convertTypes picks target types.
        DataTypeConverterOptions options = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
        MirrorColumns mirrorColumns = getMirrorColumns(sync, column.getEntityId(), isForDisplayValue);
        MirrorColumn mirrorColumn = mirrorColumns.findColumnByOriginalName(columnName);

        // The mirror database service of the sync's target database converts the one-column set
        // into source-to-target type conversions.
        TypeConversions typeConversions = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                                                         .getMirrorDatabaseService()
                                                         .convertTypes(mirrorColumns, options);
        // The conversion is looked up by the same MirrorColumn instance found above in this set.
        TypeConversion typeConversion = typeConversions.get(mirrorColumn);

        if (form != null) {
            form.setId(column.getEntityId());
            fillInReadOnlyValues(form, column, mirrorColumn, typeConversion);
            // Has to come after fillInReadOnlyValues, which writes the plain column name. Without
            // it a display-value form would lose its "dv_" prefix.
            form.setColumnName(columnName);
            return form;
        }

        return createMappingForm(sync, column, isForDisplayValue);
    }

    /**
     * Fills only the fields the user cannot edit: the column name, the default target type and the
     * source type text.
     */
    private void fillInReadOnlyValues(MappingForm mappingForm, SnowColumnEntity snowColumnEntity, MirrorColumn mirrorColumn, TypeConversion typeConversion) {
        mappingForm.setColumnName(snowColumnEntity.getName());
        mappingForm.setDefaultType(typeConversion.getToDefault());
        mappingForm.setServiceNowType(mirrorColumn.getSnowTypeAsString());
    }

    /**
     * The name mapping comes from the display-value mapping or the regular mapping, depending on
     * the flag. When none is stored it falls back to the column name. Example: a display value of
     * "caller_id" with no stored mapping gets "dv_caller_id".
     */
    private MappingForm createMappingForm(SynchronizationEntity sync, SnowColumnEntity column, boolean isForDisplayValue) {
        String columnName = column.getName();
        String nameMapping;

        if (isForDisplayValue) {
            columnName = "dv_" + column.getName();
            nameMapping = column.getNameMappingDisplayValueAsString();
        } else {
            nameMapping = column.getNameMappingAsString();
        }

        if (nameMapping == null) {
            nameMapping = columnName;
        }

        DataTypeConverterOptions options = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
        MirrorColumns mirrorColumns = getMirrorColumns(sync, column.getEntityId(), isForDisplayValue);
        TypeConversions typeConversions = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                                                         .getMirrorDatabaseService()
                                                         .convertTypes(mirrorColumns, options);
        // Lookup uses the possibly prefixed name, so display-value forms read the adjusted mirror
        // column.
        MirrorColumn mirrorColumn = mirrorColumns.findColumnByOriginalName(columnName);
        TypeConversion typeConversion = typeConversions.get(mirrorColumn);

        // The form carries both the default target type and the current target type from the
        // conversion.
        return new MappingForm(column.getEntityId(),
                               columnName,
                               mirrorColumn.getSnowTypeAsString(),
                               typeConversion.getToDefault(),
                               typeConversion.getToType(),
                               nameMapping);
    }

    /**
     * Builds the set from the single mirror column of this column. For display values,
     * adjustColumnsForDisplayValues is applied, and callers then search the adjusted set by the
     * "dv_" name.
     */
    private MirrorColumns getMirrorColumns(SynchronizationEntity sync, Long columnId, boolean isForDisplayValue) {
        MirrorColumn mirrorColumn = mirrorColumnUtils.getMirrorColumnFromSynchronization(sync, columnId);
        MirrorColumns mirrorColumns = MirrorColumns.of(mirrorColumn);

        if (isForDisplayValue) {
            mirrorColumnUtils.adjustColumnsForDisplayValues(sync, mirrorColumns);
        }

        return mirrorColumns;
    }

    @PostMapping("/synchronization/{syncId}/mappingsList/{columnId}")
    public String saveMappingById(@PathVariable Long syncId,
                                  @PathVariable Long columnId,
                                  @ModelAttribute("mappingForm") MappingForm form,
                                  Model model) {
        return saveMappingById(syncId, columnId, form, model, false);
    }

    @PostMapping("/synchronization/{syncId}/mappingsList/{columnId}/dv")
    public String saveMappingByIdDisplayValue(@PathVariable Long syncId,
                                              @PathVariable Long columnId,
                                              @ModelAttribute("mappingForm") MappingForm form,
                                              Model model) {
        return saveMappingById(syncId, columnId, form, model, true);
    }

    /**
     * Public so both POST routes share it. The column lookup and the sys_id check happen before
     * the try block, so their exceptions are not turned into form error messages.
     */
    public String saveMappingById(Long syncId, Long columnId, MappingForm form, Model model, boolean isDisplayValueColumn) {
        SynchronizationEntity sync = getSync(syncId);
        SnowColumnEntity column = sync.getSnowObject().getAllColumns().findById(columnId);

        if (column == null) {
            throw new LordeTiaException("Cannot find a column identified by id=" + columnId);
        }

        // The sys_id column is refused outright. On the GET path it is also shown read-only by
        // setFormState.
        if (isSysIdColumn(column)) {
            throw new LordeTiaException("It is not allowed to change the data type of SysId column.");
        }

        logger.info("[syncId={}], [columnId={}] Saving type mapping.", syncId, columnId);

        try {
            String typeMapping = form.getTypeMapping();

            // A null type mapping passes this check, because isNotValidDataType treats null as
            // valid. An invalid type throws here and is caught below like any other failure.
            if (isNotValidDataType(typeMapping, sync.getMirrorDbId())) {
                throw new LordeTiaException(typeMapping + " is not valid.");
            }

            SnowEntityDefinitionType type = sync.getSnowObject().getType();
            SynchronizationSettingsService settingsService = syncSettingsServiceStrategy.getService(type);

            // A form rebuilt from stored data (null form) supplies the default type that is passed
            // to the update alongside the user's choice.
            MappingForm defaultForm = initForm(sync, column, null, isDisplayValueColumn);

            // The update runs through the SafeGuard under the SYNCHRONIZATION_EDIT_MAPPINGS token
            // for this synchronization.
            safeGuard
                .with(sync, SafeGuardToken.SYNCHRONIZATION_EDIT_MAPPINGS)
                .run(() -> settingsService.updateColumnMapping(syncId,
                                                               columnId,
                                                               form.getTypeMapping(),
                                                               defaultForm.getDefaultType(),
                                                               form.getColumnNameMapping(),
                                                               typeMapping,
                                                               isDisplayValueColumn));
        } catch (Exception e) {
            // Any exception from the try block is logged at info level. Its concatenated messages
            // are added as a user-visible error.
            logger.info("Failed to update type mapping.", e);
            MessageContextHolder.getMessageContext().addError("application.synchronizationDetail.mappings.failedToUpdate",
                                                              new Object[] {ExceptionUtils.getConcatenatedMessages(e)});
            // Re-renders with the submitted form, so initForm keeps the user's input and only
            // refreshes the read-only fields.
            return showMappingById(syncId, columnId, form, model, isDisplayValueColumn);
        }

        logger.info("[syncId={}], [columnId={}] Saved type mapping.", syncId, columnId);

        MessageContextHolder.getMessageContext().addSuccess("application.synchronizationDetail.mappings.updated");
        // Redirects to the list after success, so a page refresh does not repeat the POST.
        return "redirect:/synchronization/" + syncId + "/mappingsList";
    }

    /**
     * sys_id columns get an info message and a "readonly" state. Every other column gets
     * "enabled".
     */
    public void setFormState(SnowColumnEntity snowColumn, Model model) {
        if (isSysIdColumn(snowColumn)) {
            MessageContextHolder.getMessageContext().addInfo("application.synchronizationDetail.mappings.sysIdIsReadOnly");
            model.addAttribute("mappingState", "readonly");
        } else {
            model.addAttribute("mappingState", "enabled");
        }
    }

    /**
     * Exact, case-sensitive match on the column name "sys_id".
     */
    private boolean isSysIdColumn(SnowColumnEntity snowColumn) {
        return "sys_id".equals(snowColumn.getName());
    }

    /**
     * Returns true only when a non-null type fails the validator for the database type of the
     * sync's mirror database.
     */
    private boolean isNotValidDataType(String typeMapping, Long mirrorDbId) {
        if (typeMapping == null) {
            return false;
        }

        DatabaseType databaseType = mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDbConfiguration().getMirrorDbType();
        return !sqlDataTypeValidator.isValidDataType(typeMapping, databaseType);
    }
}
