/*
 * Holds the editable settings of one synchronization as a mutable bean extending
 * AbstractSynchronizationSettings: column selections, schema and reference handling, backup
 * location and format, consistency options and rotation, each with its own accessors and most with
 * field defaults. The add*Option methods read a value by key from ExportedOptions, convert it to
 * an enum, integer, Option or string, and append an OptionForm to the options list of optionsForm,
 * flagging whether the system default applies. optionsForm starts as null, so setOptionsForm must
 * run before any add*Option call; otherwise getOptionsForm() yields null and the call throws a
 * NullPointerException.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.export.dto.ExportedOptions;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.service.synchronization.validation.AbstractSynchronizationSettings;
import com.lordeTia.web.settings.form.SyncOptionEnum;

import java.util.Objects;
import java.util.Set;

public class SynchronizationSettingsForm extends AbstractSynchronizationSettings {
    private ColumnIdentifierSet toSynchronize;
    private ColumnIdentifierSet toExclude;
    private boolean includeInheritedColumns;
    /**
     * The defaults below apply to a newly constructed form; a setter may later replace them,
     * including with null.
     */
    private AutoSchemaUpdate autoSchemaUpdate = AutoSchemaUpdate.DISABLED;
    private ReferenceFieldType referenceFieldType = ReferenceFieldType.SYS_IDS;
    private Boolean enabled = Boolean.TRUE;

    private String localDir;
    private Integer retentionPeriod;
    private BackupFormat format;

    private BackupFormat formatOld;

    private Boolean checkRecordsMatchingQuery = Boolean.TRUE;
    private SyncOptionEnum consistencyCheckAllowed = SyncOptionEnum.SYSTEM;
    private Rotation rotation = Rotation.NOT_AVAILABLE;
    private String incrementalColumn;

    private OptionsForm optionsForm;

    private NewColumnsTreatment newColumnsTreatment = NewColumnsTreatment.CLEAN_TABLE;

    public ColumnIdentifierSet getToSynchronize() {
        return toSynchronize;
    }

    public void setToSynchronize(ColumnIdentifierSet toSynchronize) {
        this.toSynchronize = toSynchronize;
    }

    /**
     * Wraps the given plain set in a new ColumnIdentifierSet; setToExcludeFromSet does the same
     * for toExclude.
     */
    public void setToSynchronizeFromSet(Set<ColumnIdentifier> toSynchronize) {
        this.toSynchronize = new ColumnIdentifierSet(toSynchronize);
    }

    public boolean isIncludeInheritedColumns() {
        return includeInheritedColumns;
    }

    public void setIncludeInheritedColumns(boolean includeInheritedColumns) {
        this.includeInheritedColumns = includeInheritedColumns;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    /**
     * isEnabled and getEnabled return the same boxed field, so both yield null after
     * setEnabled(null), and unboxing that result would throw.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    /**
     * Overrides the parent's accessor so that the parent class sees this form's backup format.
     */
    @Override
    public BackupFormat getFormat() {
        return format;
    }

    public void setFormat(BackupFormat format) {
        this.format = format;
    }

    public Boolean getCheckRecordsMatchingQuery() {
        return checkRecordsMatchingQuery;
    }

    public void setCheckRecordsMatchingQuery(Boolean checkRecordsMatchingQuery) {
        this.checkRecordsMatchingQuery = checkRecordsMatchingQuery;
    }

    public SyncOptionEnum getConsistencyCheckAllowed() {
        return consistencyCheckAllowed;
    }

    public void setConsistencyCheckAllowed(SyncOptionEnum consistencyCheckAllowed) {
        this.consistencyCheckAllowed = consistencyCheckAllowed;
    }

    public String getIncrementalColumn() {
        return incrementalColumn;
    }

    public void setIncrementalColumn(String incrementalColumn) {
        this.incrementalColumn = incrementalColumn;
    }

    public Rotation getRotation() {
        // The getter writes the default back into the field, so after setRotation(null) the field
        // stays null only until the first read; toString prints the field directly and can show
        // null before then.
        if (rotation == null) { //Fall back to the default when it was set to null
            rotation = Rotation.NOT_AVAILABLE;
        }
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public ColumnIdentifierSet getToExclude() {
        return toExclude;
    }

    public void setToExclude(ColumnIdentifierSet toExclude) {
        this.toExclude = toExclude;
    }

    public void setToExcludeFromSet(Set<ColumnIdentifier> toExclude) {
        this.toExclude = new ColumnIdentifierSet(toExclude);
    }

    public OptionsForm getOptionsForm() {
        return optionsForm;
    }

    public void setOptionsForm(OptionsForm optionsForm) {
        this.optionsForm = optionsForm;
    }

    public NewColumnsTreatment getNewColumnsTreatment() {
        return newColumnsTreatment;
    }

    public void setNewColumnsTreatment(NewColumnsTreatment newColumnsTreatment) {
        this.newColumnsTreatment = newColumnsTreatment;
    }

    public BackupFormat getFormatOld() {
        return formatOld;
    }

    public void setFormatOld(BackupFormat formatOld) {
        this.formatOld = formatOld;
    }

    /**
     * Each add method builds an OptionForm from the exported value stored under optionKey and
     * appends it to the options list held by optionsForm.
     */
    public <T extends Enum<T>> void addEnumOption(ExportedOptions exportedOptions, String optionKey, Class<T> enumClass, T systemOption) {
        getOptionsForm().getOptions().add(optionForm(exportedOptions, optionKey, enumClass, systemOption));
    }

    public void addIntOption(ExportedOptions exportedOptions, String optionKey) {
        getOptionsForm().getOptions().add(intOptionForm(exportedOptions, optionKey));
    }

    public void addOptionEnumOption(ExportedOptions exportedOptions, String optionKey) {
        getOptionsForm().getOptions().add(optionEnumOptionForm(exportedOptions, optionKey));
    }

    public void addStringOption(ExportedOptions exportedOptions, String optionKey) {
        getOptionsForm().getOptions().add(stringOptionForm(exportedOptions, optionKey));
    }

    private <T extends Enum<T>> OptionForm optionForm(ExportedOptions exportedOptions, String optionKey, Class<T> enumClass, T systemOption) {
        String strValue = exportedOptions.findOptionValueByKey(optionKey);
        // A null or blank value selects systemOption. Otherwise the text must match a constant
        // name exactly, because Enum.valueOf throws IllegalArgumentException for anything else and
        // does no trimming or case folding.
        T option = strValue != null && !strValue.isBlank() ? Enum.valueOf(enumClass, strValue) : systemOption;
        // The flag is true whenever the result is systemOption, so a stored value naming that same
        // constant is flagged like a missing one; a null systemOption with no stored value gives
        // an empty string.
        return new OptionForm(optionKey, Objects.toString(option, ""), option == systemOption);
    }

    private OptionForm intOptionForm(ExportedOptions exportedOptions, String optionKey) {
        String strValue = exportedOptions.findOptionValueByKey(optionKey);
        // Integer.valueOf does not trim, so " 30" throws NumberFormatException while "30" yields
        // 30. A missing or blank value becomes null, which renders as "" and is flagged as
        // default.
        Integer option = strValue != null && !strValue.isBlank() ? Integer.valueOf(strValue) : null;
        return new OptionForm(optionKey, Objects.toString(option, ""), option == null);
    }

    private OptionForm optionEnumOptionForm(ExportedOptions exportedOptions, String optionKey) {
        String strValue = exportedOptions.findOptionValueByKey(optionKey);
        Option option = strValue != null && !strValue.isBlank() ? Option.parse(strValue) : null;
        // An absent value and a value that parses to Option.SYSTEM both count as default.
        return new OptionForm(optionKey, Objects.toString(option, ""), option == Option.SYSTEM || option == null);
    }

    private OptionForm stringOptionForm(ExportedOptions exportedOptions, String optionKey) {
        String strValue = exportedOptions.findOptionValueByKey(optionKey);
        // A blank value counts as default but keeps its original text, so "  " produces the value
        // "  " with the flag true, while null produces "".
        return new OptionForm(optionKey, Objects.toString(strValue, ""), strValue == null || strValue.isBlank());
    }

    /**
     * Leaves out toExclude, optionsForm and newColumnsTreatment.
     */
    @Override
    public String toString() {
        return "SynchronizationSettingsForm{" +
                "toSynchronize=" + toSynchronize +
                ", includeInheritedColumns=" + includeInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", referenceFieldType=" + referenceFieldType +
                ", enabled=" + enabled +
                ", localDir='" + localDir + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                ", formatOld=" + formatOld +
                ", checkRecordsMatchingQuery=" + checkRecordsMatchingQuery +
                ", consistencyCheckAllowed=" + consistencyCheckAllowed +
                ", incrementalColumn=" + incrementalColumn +
                ", rotation=" + rotation +
                '}';
    }
}
