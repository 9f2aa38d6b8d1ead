/*
 * Works out, for one synchronization and mirror target, which advanced-settings fields and
 * sections are shown, and uses this both to build the page and to handle the submitted form. The
 * constructor fills both maps once; after that they are only read. fillInState puts them into the
 * view model, fillInDefaultValues copies stored values onto the fields a filter selects, and
 * findRequestedChangesOfInvisibleFields reports hidden fields that a request tried to change. Form
 * fields are read and written by reflection through PropertyUtilsBean, keyed by the bean name that
 * each PropertyName builds from its constant name.
 */
package com.lordeTia.web.api.sync.advancedSettings;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.ui.ModelMap;

/**
 * Helper class managing which sections of the Advanced Settings web are visible.
 */
public class AdvancedSettingsVisibility {
    /**
     * Section keys used in sectionEnabled. fillInState appends "SectionEnabled", so this key
     * reaches the model as "dataProcessingSectionEnabled".
     */
    public static final String DATA_PROCESSING_SECTION = "dataProcessing";
    public static final String ASU_SECTION = "autoSchemaUpdate";
    public static final String CHECK_UPDATED_SECTION = "checkUpdates";
    public static final String RECORDS_DELETE_SECTION = "recordsDelete";
    public static final String INCREMENTAL_COLUMN_SECTION = "incrementalColumn";
    public static final String SYNAPSE_SECTION = "synapse";
    public static final String ATTACHMENT_RECORD_DIR = "attachmentRecordDir";

    /**
     * True when the field is editable. The constructor adds an entry for each of the 18
     * PropertyName constants, so fieldsCount returns 18.
     */
    private final Map<PropertyName, Boolean> fieldEnabled = new HashMap<>();
    /**
     * Visibility of each of the seven section keys above. isSectionVisible treats any other key as
     * hidden.
     */
    private final Map<String, Boolean> sectionEnabled = new HashMap<>();
    /**
     * Kept so that fillInDefaultValues reloads stored values from the same sync the flags were
     * computed for.
     */
    private final SynchronizationEntity sync;

    /**
     * Each constant names one form property. Its bean name must match a getter and setter on
     * AdvancedSettingsForm, or the reflective copy and compare throw LordeTiaException.
     */
    public enum PropertyName {
        USE_TMP_TABLES,
        INDEX_REPLICATION_ALLOWED,
        ARCHIVE_PLUGIN_ALLOWED,
        DOWNLOAD_ALL_UPDATED_RECORDS,
        AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE,
        AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS,
        START_OFFSET_IN_SECONDS,
        DIFF_CHECK_UPDATES,
        DATABASE_CHECK_UPDATES,
        INCREMENTAL_COLUMN,
        RECORDS_DELETE,
        TRUNCATION_ALLOWED,
        WARNING_ON_MISSING_COLUMNS_ALLOWED,
        SYNAPSE_INDEX_TYPE,
        ATTACHMENTS_DIR_NAMING_STRATEGY,
        ATTACHMENT_RECORD_DIR,
        ATTACHMENTS_FILE_NAMING_STRATEGY,
        ATTACHMENTS_ALGORITHM;

        /**
         * Example: AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE is lowercased, capitalised after each
         * underscore to "Auto_Schema_Update_Fill_In_Default_Value", stripped of underscores, and
         * uncapitalised to "autoSchemaUpdateFillInDefaultValue".
         */
        private final String propertyName = StringUtils.uncapitalize(WordUtils.capitalizeFully(name().toLowerCase(), new char[]{'_'}).replace("_", ""));

        @Override
        public String toString() {
            return propertyName;
        }
    }

    /**
     * Derives every flag from whether the target uses a database, the workflow and the attachment
     * type. The flags are not recomputed if the sync or the configuration changes later.
     */
    public AdvancedSettingsVisibility(MirrorDbConfiguration mirrorDbConfiguration, SynchronizationEntity sync) {
        this.sync = sync;
        boolean usesDb = mirrorDbConfiguration.usesDatabase();
        boolean isReplica = sync.getWorkflow() == Workflow.REPLICATION;
        boolean isArchive = sync.getWorkflow() == Workflow.ARCHIVE;
        boolean isAttachment = sync.isAnyAttachmentType();


        fieldEnabled.put(PropertyName.USE_TMP_TABLES, UseTmpTablesOption.isAvailable(sync));
        fieldEnabled.put(PropertyName.INDEX_REPLICATION_ALLOWED, usesDb && !sync.isAnyAttachmentType());
        fieldEnabled.put(PropertyName.ARCHIVE_PLUGIN_ALLOWED, !sync.isArchiveWorkflow() && !sync.isAnyAttachmentType());

        boolean asuSectionEnabled = AutoSchemaUpdate.advancedConfigurationAvailable(sync);

        fieldEnabled.put(PropertyName.AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE, asuSectionEnabled);
        fieldEnabled.put(PropertyName.AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS, asuSectionEnabled);
        sectionEnabled.put(ASU_SECTION, asuSectionEnabled);

        fieldEnabled.put(PropertyName.DOWNLOAD_ALL_UPDATED_RECORDS, !sync.isArchiveWorkflow());

        fieldEnabled.put(PropertyName.ATTACHMENTS_ALGORITHM, isAttachment);

        boolean incrementalColumnFieldEnabled = !sync.isAnyAttachmentType() && !sync.isFullLoadView();
        boolean offsetFieldEnabled = !sync.isArchiveWorkflow();
        fieldEnabled.put(PropertyName.INCREMENTAL_COLUMN, incrementalColumnFieldEnabled);
        fieldEnabled.put(PropertyName.START_OFFSET_IN_SECONDS, offsetFieldEnabled);
        // A section stays visible while any of its fields is. Example: an archive sync that is
        // neither an attachment nor a full-load view hides the offset, but the section still shows
        // for the incremental column.
        sectionEnabled.put(INCREMENTAL_COLUMN_SECTION, incrementalColumnFieldEnabled || offsetFieldEnabled);

        boolean checkUpdatesSectionEnabled = mirrorDbConfiguration.usesDatabase() && !sync.isArchiveWorkflow() && !sync.isAnyAttachmentType();
        fieldEnabled.put(PropertyName.DIFF_CHECK_UPDATES, checkUpdatesSectionEnabled);
        fieldEnabled.put(PropertyName.DATABASE_CHECK_UPDATES, checkUpdatesSectionEnabled);
        sectionEnabled.put(CHECK_UPDATED_SECTION, checkUpdatesSectionEnabled);

        boolean recordsDeleteSectionEnabled = mirrorDbConfiguration.usesDatabase() && !sync.isArchiveWorkflow() && !sync.isAnyAttachmentType();
        fieldEnabled.put(PropertyName.RECORDS_DELETE, recordsDeleteSectionEnabled);
        sectionEnabled.put(RECORDS_DELETE_SECTION, recordsDeleteSectionEnabled);

        // Truncation is offered only for replication or archive on a database target, and never
        // for attachments. Example: a non-attachment sync on a non-database target gets false
        // here, but the data-processing section still shows because the missing-columns warning is
        // enabled.
        boolean truncationAllowedEnabled = usesDb && (isReplica || isArchive) && !sync.isAnyAttachmentType();
        boolean warningOnMissingColumnsAllowedEnabled = !sync.isAnyAttachmentType();

        fieldEnabled.put(PropertyName.TRUNCATION_ALLOWED, truncationAllowedEnabled);
        fieldEnabled.put(PropertyName.WARNING_ON_MISSING_COLUMNS_ALLOWED, warningOnMissingColumnsAllowedEnabled);
        sectionEnabled.put(DATA_PROCESSING_SECTION, warningOnMissingColumnsAllowedEnabled || truncationAllowedEnabled);

        boolean synapseSectionEnabled = mirrorDbConfiguration.getMirrorDbType() == DatabaseType.SYNAPSE;
        fieldEnabled.put(PropertyName.SYNAPSE_INDEX_TYPE, synapseSectionEnabled);
        sectionEnabled.put(SYNAPSE_SECTION, synapseSectionEnabled);

        // The three record-directory fields use the same attachment condition as
        // ATTACHMENTS_ALGORITHM above.
        boolean attachmentRecordDirEnabled = sync.isAnyAttachmentType();
        fieldEnabled.put(PropertyName.ATTACHMENTS_DIR_NAMING_STRATEGY, attachmentRecordDirEnabled);
        fieldEnabled.put(PropertyName.ATTACHMENT_RECORD_DIR, attachmentRecordDirEnabled);
        fieldEnabled.put(PropertyName.ATTACHMENTS_FILE_NAMING_STRATEGY, attachmentRecordDirEnabled);
        sectionEnabled.put(ATTACHMENT_RECORD_DIR, attachmentRecordDirEnabled);
    }

    public void fillInState(ModelMap model) {
        // Keys go through PropertyName.toString, so USE_TMP_TABLES becomes "useTmpTablesState",
        // holding the value from AwfUtils.getEnabledOrRemovedState.
        fieldEnabled.forEach((key, value) -> model.addAttribute(key + "State", AwfUtils.getEnabledOrRemovedState(value)));
        sectionEnabled.forEach((key, value) -> model.addAttribute(key + "SectionEnabled", value));
    }

    public void fillInDefaultValuesOfInvisibleFields(AdvancedSettingsForm form, AdvancedSettings advancedSettings) {
        // The filter keeps only disabled entries, so hidden fields are reset to their stored
        // values while visible fields keep what was submitted.
        fillInDefaultValues(e -> !e.getValue(), form, advancedSettings);
    }

    /**
     * A fresh form filled by loadFromDb from the stored sync is the source of defaults. Only
     * properties whose entries pass the filter are copied onto the target form; all others keep
     * their values. A reflection failure stops the copy with LordeTiaException, possibly after
     * some properties have already been set.
     */
    public void fillInDefaultValues(Predicate<Map.Entry<PropertyName, Boolean>> filter, AdvancedSettingsForm form, AdvancedSettings advancedSettings) {
        PropertyUtilsBean propertyUtilsBean = new PropertyUtilsBean();

        AdvancedSettingsForm formWithDefaultValues = new AdvancedSettingsForm();
        advancedSettings.loadFromDb(sync, formWithDefaultValues);

        fieldEnabled.entrySet().stream().filter(filter).forEach(
                entry -> {
                    try {
                        Object defaultValue = propertyUtilsBean.getProperty(formWithDefaultValues, entry.getKey().propertyName);
                        propertyUtilsBean.setProperty(form, entry.getKey().propertyName, defaultValue);
                    } catch (Exception e) {
                        throw new LordeTiaException("Failed to set default values.", e);
                    }
                }
        );
    }


    /**
     * Returns the sorted bean names of hidden fields whose values differ between the two forms,
     * compared with Objects.equals after empty strings become null. Example: requested "" against
     * current null for attachmentRecordDir is not a change, while "dir" against null lists
     * "attachmentRecordDir". Visible fields are never compared.
     */
    public List<String> findRequestedChangesOfInvisibleFields(AdvancedSettingsForm requested, AdvancedSettingsForm current) {
        PropertyUtilsBean propertyUtilsBean = new PropertyUtilsBean();
        return fieldEnabled.entrySet().stream().filter(
                entry -> !entry.getValue()
        ).map(entry -> entry.getKey().propertyName).filter(
                propertyName -> {
                    try {
                        return !Objects.equals(blankToNull(propertyUtilsBean.getProperty(requested, propertyName)), blankToNull(propertyUtilsBean.getProperty(current, propertyName)));
                    } catch (Exception e) {
                        throw new LordeTiaException("Failed to compare values of '" + propertyName + "'.", e);
                    }
                }
        ).sorted().collect(Collectors.toList());
    }

    private Object blankToNull(Object value) {
        // Only the empty string is mapped; a string of spaces still counts as a value.
        return value instanceof String s && s.isEmpty() ? null : value;
    }

    public boolean isSectionVisible(String section) {
        // An unknown section key gives false rather than null.
        return sectionEnabled.getOrDefault(section, false);
    }

    public int fieldsCount() {
        return fieldEnabled.size();
    }
}
