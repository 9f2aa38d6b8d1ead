package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.web.api.InvalidAdvancedSettingsException;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.PropertyEnum;
import com.lordeTia.web.settings.form.SyncOptionEnum;
import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * A partial update of the synchronization settings. Only the settings that are given are updated,
 * every other setting is left unchanged.
 *
 * <p>Each entry of {@code advancedSettings} is a {@code key} (the name of an advanced setting) and a
 * {@code value} (the new value as a string). Unknown keys are rejected. A key may be repeated in the
 * list - the last occurrence wins. A JSON {@code null} value is passed on as a null for that setting.
 *
 * <p>The settings may also be sent as separate properties on this object (the names of
 * {@link AdvancedSettingsForm}), e.g. {@code {"logLevel": "TRACE", "keyBatchSize": "100"}}. An unset
 * property leaves the setting unchanged. Mixing this with the {@code advancedSettings} list in one
 * request is rejected.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class UpdateSynchronizationSettingsDto {

    /**
     * Also compared with the field name in containsFlatSettings, so the advancedSettings field
     * must keep exactly this name.
     */
    private static final String ENTRIES_PROPERTY = "advancedSettings";

    /**
     * A strict (fail-on-unknown-property) mapper - used to apply the {@code key} and {@code value}
     * pairs onto the fields of this object with their regular deserialization.
     */
    private static final JsonMapper STRICT_MAPPER = ObjectMapperFactory
            .getObjectMapper(builder -> builder.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    /** Kept as the raw {@code key}/{@code value} items, applied onto the put-style fields below. */
    private List<Entry> advancedSettings;

    /**
     * A JSON null is not skipped. It is replaced by the type's empty value, so a String setting
     * becomes "" and counts as set. Together with emptyToNull in applyTo, {"keyBatchSize": null}
     * ends as form.setKeyBatchSize(null), while an absent key leaves the form's value unchanged.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum consistencyCheckAllowed;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum archivePluginAllowed;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PropertyEnum indexReplicationAllowed;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private EnabledDisabledEnum downloadAllUpdatedRecords;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String incrementalColumn;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PropertyEnum diffCheckUpdates;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PropertyEnum databaseCheckUpdates;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String startOffsetInSeconds;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String keyBatchSize;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String recordBatchSize;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PropertyEnum autoSchemaUpdateFillInDefaultValue;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PropertyEnum autoSchemaUpdateKeepDeletedColumns;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private RecordsDelete recordsDelete;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String customColumnsToPreserve;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum truncationAllowed;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum warningOnMissingColumnsAllowed;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum countEnabled;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String attachmentRecordDir;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private AttachmentsDirNamingStrategy attachmentsDirNamingStrategy;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private AttachmentsFileNamingStrategy attachmentsFileNamingStrategy;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private AttachmentsAlgorithm attachmentsAlgorithm;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private UseTmpTablesOption useTmpTables;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SyncOptionEnum readReplicaState;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private String readReplicaName;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private LogLevel logLevel;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private SynapseIndexTypeOption synapseIndexType;

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private PerformanceApiCountType performanceApiCountType;

    /**
     * Applies the settings onto the given form - only the set settings, leaving the rest unchanged.
     * Two styles, both converged onto the put-style fields:
     *
     * <ul>
     *   <li>the {@code advancedSettings} list ({@code GET}-style {@code key}/{@code value} pairs) is
     *       built into a JSON object and read by {@link #STRICT_MAPPER} onto the put-style fields</li>
     *   <li>the flat properties are the put-style fields themselves</li>
     * </ul>
     *
     * and then the fields carrying a value are written onto the form. Mixing the two in one request
     * is rejected. Empty strings of some text settings are stored as null.
     *
     * @param form the form to update
     * @throws InvalidAdvancedSettingsException if the entries are invalid or mixed with the flat properties
     */
    public void applyTo(AdvancedSettingsForm form) {
        // Must come first, because it fills the fields that the lines below read.
        applyEntriesInFormatOfGet();

        // Each setting is copied only when present, so an absent setting keeps the form's value. A
        // field added to this class also needs a line here, or it is accepted and then ignored.
        getConsistencyCheckAllowed().ifPresent(form::setConsistencyCheckAllowed);
        getArchivePluginAllowed().ifPresent(form::setArchivePluginAllowed);
        getIndexReplicationAllowed().ifPresent(form::setIndexReplicationAllowed);
        getDownloadAllUpdatedRecords().ifPresent(form::setDownloadAllUpdatedRecords);
        getIncrementalColumn().ifPresent(it -> form.setIncrementalColumn(emptyToNull(it)));
        getDiffCheckUpdates().ifPresent(form::setDiffCheckUpdates);
        getDatabaseCheckUpdates().ifPresent(form::setDatabaseCheckUpdates);
        getStartOffsetInSeconds().ifPresent(it -> form.setStartOffsetInSeconds(emptyToNull(it)));
        getKeyBatchSize().ifPresent(it -> form.setKeyBatchSize(emptyToNull(it)));
        getRecordBatchSize().ifPresent(it -> form.setRecordBatchSize(emptyToNull(it)));
        getAutoSchemaUpdateFillInDefaultValue().ifPresent(form::setAutoSchemaUpdateFillInDefaultValue);
        getAutoSchemaUpdateKeepDeletedColumns().ifPresent(form::setAutoSchemaUpdateKeepDeletedColumns);
        getRecordsDelete().ifPresent(form::setRecordsDelete);
        getCustomColumnsToPreserve().ifPresent(form::setCustomColumnsToPreserve);
        getTruncationAllowed().ifPresent(form::setTruncationAllowed);
        getWarningOnMissingColumnsAllowed().ifPresent(form::setWarningOnMissingColumnsAllowed);
        getCountEnabled().ifPresent(form::setCountEnabled);
        getAttachmentRecordDir().ifPresent(form::setAttachmentRecordDir);
        getAttachmentsDirNamingStrategy().ifPresent(form::setAttachmentsDirNamingStrategy);
        getAttachmentsFileNamingStrategy().ifPresent(form::setAttachmentsFileNamingStrategy);
        getAttachmentsAlgorithm().ifPresent(form::setAttachmentsAlgorithm);
        getUseTmpTables().ifPresent(form::setUseTmpTables);
        getReadReplicaState().ifPresent(form::setReadReplicaState);
        getReadReplicaName().ifPresent(it -> form.setReadReplicaName(emptyToNull(it)));
        getLogLevel().ifPresent(form::setLogLevel);
        getSynapseIndexType().ifPresent(form::setSynapseIndexType);
        getPerformanceApiCountType().ifPresent(form::setPerformanceApiCountType);
    }

    /**
     * Only the exact empty string is mapped, so whitespace such as " " is passed on as it is.
     * customColumnsToPreserve and attachmentRecordDir are copied as given, so "" stays "" for
     * them.
     */
    private String emptyToNull(String value) {
        return "".equals(value) ? null : value;
    }

    /**
     * Converts the {@code advancedSettings} list onto the put-style fields.
     *
     * <ol>
     *   <li>Build a JSON object from the {@code key}/{@code value} pairs (a null value is written
     *       with {@code putNull}).</li>
     *   <li>Deserialize that object into this one with {@link #STRICT_MAPPER} using
     *       {@code readerForUpdating}: only the present keys are written, the absent ones leave the
     *       fields untouched. The keys map to the put-style fields by their names, and unknown keys
     *       or invalid values are rejected by the strict mapper.</li>
     * </ol>
     */
    private void applyEntriesInFormatOfGet() {
        if (advancedSettings == null) {
            return;
        }
        List<Entry> entries = advancedSettings;
        // Cleared before anything else so that a second applyTo call returns early. Otherwise the
        // fields filled from the entries below would count as flat settings, and the repeated call
        // would be rejected as mixed.
        advancedSettings = null;

        // Must run before the entries are read onto the fields. Afterwards those fields are set
        // and can no longer be told apart from flat properties.
        if (containsFlatSettings()) {
            throw new InvalidAdvancedSettingsException("Send the settings either as '%s' (a list of key and value) or as separate properties, not both."
                    .formatted(ENTRIES_PROPERTY));
        }

        ObjectNode settings = STRICT_MAPPER.createObjectNode();
        for (Entry entry : entries) {
            // A null item or an empty key is rejected before any setting is read onto the fields.
            if (entry == null || entry.getKey() == null || entry.getKey().isEmpty()) {
                throw new InvalidAdvancedSettingsException("Every item of '%s' needs a 'key'.".formatted(ENTRIES_PROPERTY));
            }
            if (entry.getValue() == null) {
                // The key is kept with a JSON null rather than dropped, so the setting is written
                // instead of left unchanged. Putting the same key again replaces the earlier
                // value, which gives the last-wins rule: logLevel "DEBUG" then "TRACE" yields
                // {"logLevel":"TRACE"}.
                settings.putNull(entry.getKey());
            } else {
                settings.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            // Reads through the annotated fields and setters of this object, so the entries get
            // the same conversion as the flat properties (enum parsing, null handling). Keys
            // missing from the object leave their fields untouched.
            STRICT_MAPPER.readerForUpdating(this).readValue(settings.toString());
        } catch (JacksonException e) {
            // getOriginalMessage leaves out the location, which would point into the JSON built
            // above rather than into the request body.
            throw new InvalidAdvancedSettingsException("Invalid '%s': %s".formatted(ENTRIES_PROPERTY, e.getOriginalMessage()));
        }
    }

    /**
     * Whether any of the put-style fields (the flat properties) is set. The {@code advancedSettings}
     * field itself is excluded. Only presence counts, so a flat property with an empty string is
     * also a set one.
     */
    private boolean containsFlatSettings() {
        // Every non-static, non-synthetic field except advancedSettings counts as a flat setting,
        // so a new field added to this class is checked here automatically. A field that is not a
        // setting but holds a value would make every advancedSettings request fail as mixed.
        return Arrays.stream(UpdateSynchronizationSettingsDto.class.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
                .filter(field -> !ENTRIES_PROPERTY.equals(field.getName()))
                .anyMatch(this::hasValue);
    }

    private boolean hasValue(Field field) {
        try {
            // Needed because the fields are private.
            field.setAccessible(true);
            return field.get(this) != null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read '%s'.".formatted(field.getName()), e);
        }
    }

    /**
     * No null handling here, so "advancedSettings": null is treated like an absent list. An empty
     * list still goes through the mixing check and then changes nothing.
     */
    @JsonSetter(ENTRIES_PROPERTY)
    public void setAdvancedSettings(List<Entry> advancedSettings) {
        this.advancedSettings = advancedSettings;
    }

    /**
     * A single setting to update: the name of the advanced setting and its new value as a string.
     */
    public static class Entry {

        /**
         * Key and value may both be null after deserialization. applyEntriesInFormatOfGet rejects
         * a null or empty key, and a null value sets that setting to null.
         */
        private String key;

        private String value;

        /** @return the name of the advanced setting to update, e.g. "logLevel". */
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /** @return the new value as a string, e.g. "TRACE". */
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public Optional<SyncOptionEnum> getConsistencyCheckAllowed() { return Optional.ofNullable(consistencyCheckAllowed); }

    public void setConsistencyCheckAllowed(SyncOptionEnum consistencyCheckAllowed) { this.consistencyCheckAllowed = consistencyCheckAllowed; }

    public Optional<SyncOptionEnum> getArchivePluginAllowed() { return Optional.ofNullable(archivePluginAllowed); }

    public void setArchivePluginAllowed(SyncOptionEnum archivePluginAllowed) { this.archivePluginAllowed = archivePluginAllowed; }

    public Optional<PropertyEnum> getIndexReplicationAllowed() { return Optional.ofNullable(indexReplicationAllowed); }

    public void setIndexReplicationAllowed(PropertyEnum indexReplicationAllowed) { this.indexReplicationAllowed = indexReplicationAllowed; }

    public Optional<EnabledDisabledEnum> getDownloadAllUpdatedRecords() { return Optional.ofNullable(downloadAllUpdatedRecords); }

    public void setDownloadAllUpdatedRecords(EnabledDisabledEnum downloadAllUpdatedRecords) { this.downloadAllUpdatedRecords = downloadAllUpdatedRecords; }

    public Optional<String> getIncrementalColumn() { return Optional.ofNullable(incrementalColumn); }

    public void setIncrementalColumn(String incrementalColumn) { this.incrementalColumn = incrementalColumn; }

    public Optional<PropertyEnum> getDiffCheckUpdates() { return Optional.ofNullable(diffCheckUpdates); }

    public void setDiffCheckUpdates(PropertyEnum diffCheckUpdates) { this.diffCheckUpdates = diffCheckUpdates; }

    public Optional<PropertyEnum> getDatabaseCheckUpdates() { return Optional.ofNullable(databaseCheckUpdates); }

    public void setDatabaseCheckUpdates(PropertyEnum databaseCheckUpdates) { this.databaseCheckUpdates = databaseCheckUpdates; }

    public Optional<String> getStartOffsetInSeconds() { return Optional.ofNullable(startOffsetInSeconds); }

    public void setStartOffsetInSeconds(String startOffsetInSeconds) { this.startOffsetInSeconds = startOffsetInSeconds; }

    public Optional<String> getKeyBatchSize() { return Optional.ofNullable(keyBatchSize); }

    public void setKeyBatchSize(String keyBatchSize) { this.keyBatchSize = keyBatchSize; }

    public Optional<String> getRecordBatchSize() { return Optional.ofNullable(recordBatchSize); }

    public void setRecordBatchSize(String recordBatchSize) { this.recordBatchSize = recordBatchSize; }

    public Optional<PropertyEnum> getAutoSchemaUpdateFillInDefaultValue() { return Optional.ofNullable(autoSchemaUpdateFillInDefaultValue); }

    public void setAutoSchemaUpdateFillInDefaultValue(PropertyEnum autoSchemaUpdateFillInDefaultValue) { this.autoSchemaUpdateFillInDefaultValue = autoSchemaUpdateFillInDefaultValue; }

    public Optional<PropertyEnum> getAutoSchemaUpdateKeepDeletedColumns() { return Optional.ofNullable(autoSchemaUpdateKeepDeletedColumns); }

    public void setAutoSchemaUpdateKeepDeletedColumns(PropertyEnum autoSchemaUpdateKeepDeletedColumns) { this.autoSchemaUpdateKeepDeletedColumns = autoSchemaUpdateKeepDeletedColumns; }

    public Optional<RecordsDelete> getRecordsDelete() { return Optional.ofNullable(recordsDelete); }

    public void setRecordsDelete(RecordsDelete recordsDelete) { this.recordsDelete = recordsDelete; }

    public Optional<String> getCustomColumnsToPreserve() { return Optional.ofNullable(customColumnsToPreserve); }

    public void setCustomColumnsToPreserve(String customColumnsToPreserve) { this.customColumnsToPreserve = customColumnsToPreserve; }

    public Optional<SyncOptionEnum> getTruncationAllowed() { return Optional.ofNullable(truncationAllowed); }

    public void setTruncationAllowed(SyncOptionEnum truncationAllowed) { this.truncationAllowed = truncationAllowed; }

    public Optional<SyncOptionEnum> getWarningOnMissingColumnsAllowed() { return Optional.ofNullable(warningOnMissingColumnsAllowed); }

    public void setWarningOnMissingColumnsAllowed(SyncOptionEnum warningOnMissingColumnsAllowed) { this.warningOnMissingColumnsAllowed = warningOnMissingColumnsAllowed; }

    public Optional<SyncOptionEnum> getCountEnabled() { return Optional.ofNullable(countEnabled); }

    public void setCountEnabled(SyncOptionEnum countEnabled) { this.countEnabled = countEnabled; }

    public Optional<String> getAttachmentRecordDir() { return Optional.ofNullable(attachmentRecordDir); }

    public void setAttachmentRecordDir(String attachmentRecordDir) { this.attachmentRecordDir = attachmentRecordDir; }

    public Optional<AttachmentsDirNamingStrategy> getAttachmentsDirNamingStrategy() { return Optional.ofNullable(attachmentsDirNamingStrategy); }

    public void setAttachmentsDirNamingStrategy(AttachmentsDirNamingStrategy attachmentsDirNamingStrategy) { this.attachmentsDirNamingStrategy = attachmentsDirNamingStrategy; }

    public Optional<AttachmentsFileNamingStrategy> getAttachmentsFileNamingStrategy() { return Optional.ofNullable(attachmentsFileNamingStrategy); }

    public void setAttachmentsFileNamingStrategy(AttachmentsFileNamingStrategy attachmentsFileNamingStrategy) { this.attachmentsFileNamingStrategy = attachmentsFileNamingStrategy; }

    public Optional<AttachmentsAlgorithm> getAttachmentsAlgorithm() { return Optional.ofNullable(attachmentsAlgorithm); }

    public void setAttachmentsAlgorithm(AttachmentsAlgorithm attachmentsAlgorithm) { this.attachmentsAlgorithm = attachmentsAlgorithm; }

    public Optional<UseTmpTablesOption> getUseTmpTables() { return Optional.ofNullable(useTmpTables); }

    public void setUseTmpTables(UseTmpTablesOption useTmpTables) { this.useTmpTables = useTmpTables; }

    public Optional<SyncOptionEnum> getReadReplicaState() { return Optional.ofNullable(readReplicaState); }

    public void setReadReplicaState(SyncOptionEnum readReplicaState) { this.readReplicaState = readReplicaState; }

    public Optional<String> getReadReplicaName() { return Optional.ofNullable(readReplicaName); }

    public void setReadReplicaName(String readReplicaName) { this.readReplicaName = readReplicaName; }

    public Optional<LogLevel> getLogLevel() { return Optional.ofNullable(logLevel); }

    public void setLogLevel(LogLevel logLevel) { this.logLevel = logLevel; }

    public Optional<SynapseIndexTypeOption> getSynapseIndexType() { return Optional.ofNullable(synapseIndexType); }

    public void setSynapseIndexType(SynapseIndexTypeOption synapseIndexType) { this.synapseIndexType = synapseIndexType; }

    public Optional<PerformanceApiCountType> getPerformanceApiCountType() { return Optional.ofNullable(performanceApiCountType); }

    public void setPerformanceApiCountType(PerformanceApiCountType performanceApiCountType) { this.performanceApiCountType = performanceApiCountType; }
}
