/*
 * Common base for objects mapped from JSON records that carry a sys_id, audit users and
 * timestamps; subclasses supply the column lists. Jackson fills the fields through the
 * JsonProperty names and reads the two sys_ dates with a custom deserializer. Both constructors
 * stamp the moment the Java object was built. Column identifier sets and deleted-column sys_ids
 * are derived here from the subclass's getAllColumns. deepCopy lets subclasses copy the shared
 * state into a new instance.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.util.DateUtils;
import com.lordeTia.ws.impl.rest.json.deserializers.DateTimeJsonDeserializer;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tools.jackson.databind.annotation.JsonDeserialize;

public abstract class AbstractSncObject implements SysIdAware {

    /**
     * can be used to detect "outdated" objects
     */
    private Date thisObjectCreatedAt;

    @JsonProperty("sys_id")
    protected String sysId;
    protected String label;
    protected String name;
    @JsonProperty("sys_created_by")
    protected String createdBy;
    @JsonProperty("sys_created_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    protected Date createdOn;
    @JsonProperty("sys_updated_by")
    protected String updatedBy;
    @JsonProperty("sys_updated_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    protected Date updatedOn;

    /**
     * Stamps thisObjectCreatedAt with the current time, independent of the createdOn and updatedOn
     * values passed in.
     */
    public AbstractSncObject(String sysId, String label, String name, String createdBy, Date createdOn, String updatedBy, Date updatedOn) {
        this.sysId = sysId;
        this.label = label;
        this.name = name;
        this.createdBy = createdBy;
        this.createdOn = createdOn;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
        this.thisObjectCreatedAt = new Date();
    }

    /**
     * No-argument constructor for bean-style construction; it still stamps the creation time, so
     * objects built this way carry one too.
     */
    public AbstractSncObject() {
        this.thisObjectCreatedAt = new Date();
    }

    @Override
    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public abstract TableColumnList getAllColumns();

    public abstract TableColumnList getAllColumns(boolean includingInherited);

    public abstract TableColumnList getAllColumnsWithoutInherited();

    /**
     * Only types in TABLE_VIEW_BACKUP_AND_ARCHIVE_SET get this object's column identifiers. Any
     * other type yields a new empty set rather than null.
     */
    public ColumnIdentifierSet getAllColumnIdentifiers(SnowEntityDefinitionType type) {
        if (SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(type)) {
            return this.getAllColumns().getColumnsIdentifiers();
        }
        return new ColumnIdentifierSet();
    }

    public abstract TableColumnList getColumns(String tableName, String tablePrefix);

    public Date getThisObjectCreatedAt() {
        return thisObjectCreatedAt;
    }

    /**
     * Copies all properties of {@code source} into {@code target}, dates as deep copies
     */
    protected void deepCopy(AbstractSncObject source, AbstractSncObject target) {
        // The copy keeps the source's creation stamp rather than the time of copying, so an
        // outdated check sees the copy as old as its source unless updateThisObjectCreatedAt is
        // called afterwards.
        target.thisObjectCreatedAt = DateUtils.copy(source.thisObjectCreatedAt);
        target.sysId = source.sysId;
        target.label = source.label;
        target.name = source.name;
        target.createdBy = source.createdBy;
        // Date is mutable, so copying keeps a later change to one object's date from showing in
        // the other.
        target.createdOn = DateUtils.copy(source.createdOn);
        target.updatedBy = source.updatedBy;
        target.updatedOn = DateUtils.copy(source.updatedOn);
    }

    /**
     * Return a {@link Set} of the given sys_ids which are no longer present among the columns of this object.
     */
    public Set<String> getSysIdsOfColumnsDeletedInServiceNow(Set<String> columnsBeingSynchronizedSysIds) {
        // Starts from a copy so the caller's set is left untouched; for example, given {a, b, c}
        // with columns a and c present, the result is {b}.
        Set<String> deletedSysIds = new HashSet<>(columnsBeingSynchronizedSysIds);
        // Null column entries are skipped, and removing a column sys_id that is not in the input
        // does nothing.
        this.getAllColumns().stream().filter(Objects::nonNull).forEach(it -> deletedSysIds.remove(it.getSysId()));
        return deletedSysIds;
    }

    /**
     * @return a list of ALL columns (inherited inclusive!)
     */
    public abstract List<TableColumnNameAndSysId> columnsIncludingInheritedToTableColumnNameAndSysIdList();

    /**
     * @return a {@link ImmutableSet} with ALL table names in the hierarchy; empty by default
     */
    public ImmutableSet<String> tableNamesHierarchy() {
        return ImmutableSet.of();
    }

    /**
     * used to reset the inner field "thisObjectCreatedAt" in subclasses
     */
    protected void updateThisObjectCreatedAt() {
        this.thisObjectCreatedAt = new Date();
    }
}
