/*
 * Holds one synchronization's settings as a JAXB-bound bean for XML export and import. JAXB reads
 * and writes it through its getter/setter pairs, and the propOrder list, not the field order, sets
 * the order of the child elements. Most accessors only pass values through. The auto schema update
 * getter supplies a default, the legacy update-before-sync setter also rewrites autoSchemaUpdate,
 * and addAdditionalScheduler creates its list when needed. Options start as an empty holder, so
 * callers can add to them without a null check.
 */
package com.lordeTia.service.export.dto;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.service.export.jaxb.AutoSchemaUpdateAdapter;
import com.lordeTia.service.export.jaxb.ConsistencyCheckAllowedAdapter;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.api.dto.DataFormatDto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * JAXB requires every mapped property to be listed here, so a new getter/setter pair must also be
 * added to this list or building the context fails. The order also fixes how elements are written:
 * for example, updateBeforeSync is written before autoSchemaUpdate.
 */
@XmlType(propOrder = {
        "synchronizationName",
        "enabled",
        "selectedTable",
        "sncEncodedQuery",
        "sncObjectType",
        "mirrorDbAlias",
        "mirrorFsAlias",
        "dataFormat",
        "includeInheritedColumns",
        "referenceFieldType",
        "synchronizationType",
        "masterTable",
        "deleteType",
        "updateBeforeSync",
        "autoSchemaUpdate",
        "mirrorTableName",
        "retentionPeriod",
        "format",
        "checkRecordsMatchingQuery",
        "consistencyCheckAllowed",
        "incrementalColumn",
        "scheduler",
        "fullSyncScheduler",
        "additionalSchedulers",
        "schedulerPriority",
        "columnsToSynchronize",
        "columnsToExclude",
        "options",

        "tags"

})
public class ExportedSynchronization {
    private String selectedTable;
    private SnowEntityDefinitionType sncObjectType;
    private DataFormatDto dataFormat;
    private String synchronizationName;
    private Set<ExportedTag> tags;
    private ExportedColumns columnsToSynchronize;

    private ExportedColumns columnsToExclude;
    private String sncEncodedQuery;
    private String mirrorTableName;
    private DeleteType deleteType;
    // This flag is primitive, so it is false when the element is absent on import, and it is
    // always written on export.
    private boolean includeInheritedColumns;

    // The Boolean wrappers stay null when never set, and JAXB then leaves their elements out of
    // the written XML.
    private Boolean updateBeforeSync;
    private AutoSchemaUpdate autoSchemaUpdate;
    private boolean enabled;
    private ViewSynchronizationType synchronizationType;
    private String masterTable;
    private Integer retentionPeriod;
    private BackupFormat format;
    private ReferenceFieldType referenceFieldType;
    private ExportedScheduler scheduler;
    private List<ExportedScheduler> additionalSchedulers;
    private ExportedScheduler fullSyncScheduler;

    private SchedulerPriority schedulerPriority;


    private Boolean checkRecordsMatchingQuery;
    // Unlike autoSchemaUpdate, this value gets no default in its getter, so an absent value stays
    // null.
    private Option consistencyCheckAllowed;
    private String incrementalColumn;

    // Options start as an empty holder so that getOptions returns a usable object unless
    // setOptions(null) replaces it.
    private ExportedOptions options = new ExportedOptions();

    private String mirrorDbAlias;
    private String mirrorFsAlias;

    public String getSelectedTable() {
        return selectedTable;
    }

    public void setSelectedTable(String selectedTable) {
        this.selectedTable = selectedTable;
    }

    public SnowEntityDefinitionType getSncObjectType() {
        return sncObjectType;
    }

    public void setSncObjectType(SnowEntityDefinitionType sncObjectType) {
        this.sncObjectType = sncObjectType;
    }

    public String getSynchronizationName() {
        return synchronizationName;
    }

    public void setSynchronizationName(String synchronizationName) {
        this.synchronizationName = synchronizationName;
    }

    // Tags are written inside a tags wrapper with one tag element each. A null set leaves the
    // wrapper out.
    @XmlElementWrapper(name = "tags")
    @XmlElement(name = "tag", type = ExportedTag.class)
    public Set<ExportedTag> getTags() {
        return tags;
    }

    public void setTags(Set<ExportedTag> tags) {
        this.tags = tags;
    }

    // Columns go inside a columns wrapper, one column element each. Excluded columns reuse the
    // column element name under the excludedColumns wrapper, so the two lists stay apart in the
    // XML.
    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column", type = ExportedColumn.class)
    public ExportedColumns getColumnsToSynchronize() {
        return columnsToSynchronize;
    }

    public void setColumnsToSynchronize(ExportedColumns columnsToSynchronize) {
        this.columnsToSynchronize = columnsToSynchronize;
    }

    @XmlElementWrapper(name = "excludedColumns")
    @XmlElement(name = "column", type = ExportedColumn.class)
    public ExportedColumns getColumnsToExclude() {
        return columnsToExclude;
    }

    public void setColumnsToExclude(ExportedColumns columnsToExclude) {
        this.columnsToExclude = columnsToExclude;
    }

    public String getSncEncodedQuery() {
        return sncEncodedQuery;
    }

    public void setSncEncodedQuery(String sncEncodedQuery) {
        this.sncEncodedQuery = sncEncodedQuery;
    }

    public String getMirrorTableName() {
        return mirrorTableName;
    }

    public void setMirrorTableName(String mirrorTableName) {
        this.mirrorTableName = mirrorTableName;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public boolean isIncludeInheritedColumns() {
        return includeInheritedColumns;
    }

    public void setIncludeInheritedColumns(boolean includeInheritedColumns) {
        this.includeInheritedColumns = includeInheritedColumns;
    }

    @XmlJavaTypeAdapter(value = AutoSchemaUpdateAdapter.class)
    public AutoSchemaUpdate getAutoSchemaUpdate() {
        // A value that was never set, or was set to null, is reported and therefore exported as
        // DISABLED. toString prints the raw field, so it may still show null.
        if (autoSchemaUpdate == null) {
            return AutoSchemaUpdate.DISABLED;
        }
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    /**
     * @deprecated use instead autoSchemaUpdate
     */
    @Deprecated
    public Boolean isUpdateBeforeSync() {
        return updateBeforeSync;
    }

    // This setter also overwrites autoSchemaUpdate: true gives ENABLED and false gives DISABLED.
    // The argument is unboxed, so callers must pass a non-null value.
    public void setUpdateBeforeSync(Boolean updateBeforeSync) {
        this.updateBeforeSync = updateBeforeSync;
        // In XML written in propOrder, updateBeforeSync comes before autoSchemaUpdate. When both
        // are read, the autoSchemaUpdate element is set last and decides the final value.
        if (this.updateBeforeSync) {
            this.autoSchemaUpdate = AutoSchemaUpdate.ENABLED;
        } else {
            this.autoSchemaUpdate = AutoSchemaUpdate.DISABLED;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ExportedScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(ExportedScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @XmlElementWrapper(name = "additionalSchedulers")
    @XmlElement(name = "additionalScheduler", type = ExportedScheduler.class)
    public List<ExportedScheduler> getAdditionalSchedulers() {
        return additionalSchedulers;
    }

    public void setAdditionalSchedulers(List<ExportedScheduler> additionalSchedulers) {
        this.additionalSchedulers = additionalSchedulers;
    }

    public void addAdditionalScheduler(ExportedScheduler scheduler) {
        // A new list replaces one that is null or empty. For example, a null list becomes a new
        // ArrayList holding just this scheduler. An empty list passed through
        // setAdditionalSchedulers is also swapped out before the add.
        if (CollectionUtils.isEmpty(this.additionalSchedulers)) {
            this.additionalSchedulers = new ArrayList<>();
        }

        this.additionalSchedulers.add(scheduler);
    }

    // This property is still listed in propOrder, so a full sync scheduler is written and read
    // like the others.
    @Deprecated
    public ExportedScheduler getFullSyncScheduler() {
        return fullSyncScheduler;
    }

    @Deprecated
    public void setFullSyncScheduler(ExportedScheduler fullSyncScheduler) {
        this.fullSyncScheduler = fullSyncScheduler;
    }

    public ViewSynchronizationType getSynchronizationType() {
        return synchronizationType;
    }

    public void setSynchronizationType(ViewSynchronizationType synchronizationType) {
        this.synchronizationType = synchronizationType;
    }

    public String getMasterTable() {
        return masterTable;
    }

    public void setMasterTable(String masterTable) {
        this.masterTable = masterTable;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public BackupFormat getFormat() {
        return format;
    }

    public void setFormat(BackupFormat format) {
        this.format = format;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    public Boolean isCheckRecordsMatchingQuery() {
        return checkRecordsMatchingQuery;
    }

    public void setCheckRecordsMatchingQuery(Boolean checkRecordsMatchingQuery) {
        this.checkRecordsMatchingQuery = checkRecordsMatchingQuery;
    }


    // The adapter converts the Option value for XML. A null value is passed through as null, not
    // replaced by a default.
    @XmlJavaTypeAdapter(value = ConsistencyCheckAllowedAdapter.class)
    public Option getConsistencyCheckAllowed() {
        return consistencyCheckAllowed;
    }

    public void setConsistencyCheckAllowed(Option consistencyCheckAllowed) {
        this.consistencyCheckAllowed = consistencyCheckAllowed;
    }

    public String getIncrementalColumn() {
        return incrementalColumn;
    }

    public void setIncrementalColumn(String incrementalColumn) {
        this.incrementalColumn = incrementalColumn;
    }

    @XmlElementWrapper(name = "options")
    @XmlElement(name = "option", type = ExportedOption.class)
    public ExportedOptions getOptions() {
        // This returns the live holder, not a copy, so changes made through it alter this export
        // entry.
        return options;
    }

    public void setOptions(ExportedOptions options) {
        this.options = options;
    }

    public String getMirrorDbAlias() {
        return mirrorDbAlias;
    }

    public void setMirrorDbAlias(String mirrorDbAlias) {
        this.mirrorDbAlias = mirrorDbAlias;
    }

    public String getMirrorFsAlias() {
        return mirrorFsAlias;
    }

    public void setMirrorFsAlias(String mirrorFsAlias) {
        this.mirrorFsAlias = mirrorFsAlias;
    }

    public DataFormatDto getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatDto dataFormat) {
        this.dataFormat = dataFormat;
    }

    @Override
    public String toString() {
        // The string covers most properties, but it leaves out columnsToExclude,
        // fullSyncScheduler, options and updateBeforeSync. It shows autoSchemaUpdate as the raw
        // field, without the getter's default.
        return "ExportedSynchronization{" +
                "selectedTable='" + selectedTable + '\'' +
                ", sncObjectType=" + sncObjectType +
                ", dataFormat=" + dataFormat +
                ", synchronizationName='" + synchronizationName + '\'' +
                ", tags='" + tags + '\'' +
                ", columnsToSynchronize=" + columnsToSynchronize +
                ", sncEncodedQuery='" + sncEncodedQuery + '\'' +
                ", mirrorTableName='" + mirrorTableName + '\'' +
                ", deleteType=" + deleteType +
                ", includeInheritedColumns=" + includeInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", enabled=" + enabled +
                ", synchronizationType=" + synchronizationType +
                ", masterTable='" + masterTable + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                ", referenceFieldType=" + referenceFieldType +
                ", scheduler=" + scheduler +
                ", additionalSchedulers=" + additionalSchedulers +
                ", schedulerPriority=" + schedulerPriority +

                ", checkRecordsMatchingQuery=" + checkRecordsMatchingQuery +

                ", consistencyCheckAllowed=" + consistencyCheckAllowed +
                ", incrementalColumn=" + incrementalColumn +
                ", mirrorDbAlias=" + mirrorDbAlias +
                ", mirrorFsAlias=" + mirrorFsAlias +
                '}';
    }


}
