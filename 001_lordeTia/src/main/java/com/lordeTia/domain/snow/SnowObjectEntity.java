/*
 * Abstract JPA base for table and view definitions, all stored as rows of one snowTable table and
 * told apart by the "type" discriminator column. Each object holds three one-to-many column lists
 * (to sync, excluded, latest), and each list is joined on its own foreign key column in the column
 * table. The getters for those lists return a new SnowColumnEntityListWrapper on each call.
 * Subclasses supply getAllColumns and getTablesMetaData. The helper methods here walk what those
 * return to build name lookups and sets of column identifiers that carry each table's prefix.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.Maps;
import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumnNameAndSysId;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.BatchSize;

@Entity(name = "snowObject")
@Table(name = "snowTable")
@Inheritance
@DiscriminatorColumn(name = "type")
@TableGenerator(name = "sequenceGenerator_snowObject", table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "SNOW_TABLE",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1, allocationSize = 10)
@NamedQueries({
        // The last two queries start at a synchronization, follow its snowObject and then the
        // mapped columns association, so they count or select only the rows joined by snowtable_id
        // to that object itself.
        @NamedQuery(name = SnowObjectEntity.FIND_BY_SYS_ID_QUERY,
                query = "SELECT s FROM snowObject s WHERE s.sysId = :sysId"),
        @NamedQuery(name = SnowObjectEntity.FIND_BY_NAME_QUERY,
                query = "SELECT s FROM snowObject s WHERE s.name = :name"),
        @NamedQuery(name = SnowObjectEntity.FIND_IDS_OF_COLUMNS_TO_SYNC,
                query = "SELECT c.id FROM synchronization s JOIN s.snowObject so JOIN so.columns c WHERE s.id = :syncId"),
        @NamedQuery(name = SnowObjectEntity.COUNT_COLUMNS_TO_SYNC,
                query = "SELECT COUNT(c) FROM synchronization s JOIN s.snowObject so JOIN so.columns c WHERE s.id = :syncId")
})
public abstract class SnowObjectEntity extends CommonEntity {

    // Names of the named queries declared above; callers must pass the same text, and
    // SnowObjectEntity_ repeats it in its own constants.
    public static final String FIND_BY_SYS_ID_QUERY = "SnowObjectEntity.findBySysId";
    public static final String FIND_BY_NAME_QUERY = "SnowObjectEntity.findByName";
    public static final String FIND_IDS_OF_COLUMNS_TO_SYNC = "SnowObjectEntity.findIdsOfColumnsToSync";
    public static final String COUNT_COLUMNS_TO_SYNC = "SnowObjectEntity.countColumnsToSync";

    // With field access taken from this @Id, the provider reads and writes fields directly, and
    // setEntityId writes this same field.
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_snowObject")
    private Long id;

    private String sysId;

    private String name;

    // May hold null after loading or after setUserQueryEntity(null); getUserQueryEntity and
    // getRawEncodedQuery each handle that case in their own way.
    private UserQueryEntity userQueryEntity;

    /**
     * Use getter to obtain a wrapper with utility methods.
     */
    @BatchSize(size = 200)
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "snowtable_id")
    private List<SnowColumnEntity> columns = new ArrayList<>();

    /**
     * Use getter to obtain a wrapper with utility methods.
     */
    @BatchSize(size = 200)
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "excluded_snowtable_id")
    private List<SnowColumnEntity> excludedColumns = new ArrayList<>();

    /**
     * Use getter to obtain a wrapper with utility methods.
     */
    @BatchSize(size = 200)
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "latest_snowtable_id")
    protected List<SnowColumnEntity> latestColumns = new ArrayList<>();

    // Stored as the enum constant's name, so reordering DataFormat constants keeps stored rows
    // valid, but renaming a constant does not.
    @Enumerated(EnumType.STRING)
    private DataFormat dataFormat;

    @Override
    public Long getId() {
        return id;
    }

    public void setEntityId(final Long id) {
        this.id = id;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(final String id) {
        this.sysId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    // Each call builds a new wrapper from the current field, so a list passed to setColumns is
    // what later calls see.
    public SnowColumnEntityListWrapper getColumns() {
        return new SnowColumnEntityListWrapper(columns);
    }

    public void setColumns(final List<SnowColumnEntity> columns) {
        this.columns = columns;
    }

    public SnowColumnEntityListWrapper getExcludedColumns() {
        return new SnowColumnEntityListWrapper(excludedColumns);
    }

    public void setExcludedColumns(final List<SnowColumnEntity> excludedColumns) {
        this.excludedColumns = excludedColumns;
    }

    public SnowColumnEntityListWrapper getLatestColumns() {
        return new SnowColumnEntityListWrapper(latestColumns);
    }

    public void setLatestColumns(final List<SnowColumnEntity> latestColumns) {
        this.latestColumns = latestColumns;
    }

    /**
     * Returns {@link SnowEntityDefinitionType} that represents table, or view.
     */
    public abstract SnowEntityDefinitionType getType();

    // Replaces a null field with an empty UserQueryEntity, so this getter never returns null; it
    // also sets the field on the entity as a side effect.
    @Embedded
    public UserQueryEntity getUserQueryEntity() {
        if (this.userQueryEntity == null) {
            userQueryEntity = new UserQueryEntity();
        }
        return this.userQueryEntity;
    }

    public void setUserQueryEntity(final UserQueryEntity userQuery) {
        this.userQueryEntity = userQuery;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(final DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    // Both flags are false for every object here; SnowViewEntity overrides them from its
    // synchronization type.
    @Transient
    public boolean isIncrementalView() {
        return false;
    }

    @Transient
    public boolean isFullLoadViewView() {
        return false;
    }

    @Transient
    public abstract SnowColumnEntityList getAllColumns();

    // Linear scan over getAllColumns that returns the first column whose name equals the argument.
    // It returns null when nothing matches or when the name is null. For example, with columns a,
    // b, a and name "a", it returns the first a.
    @Transient
    public SnowColumnEntity findColumnByName(final String name) {
        SnowColumnEntity found = null;

        for (SnowColumnEntity snowColumnEntity : getAllColumns()) {
            if (name != null && name.equals(snowColumnEntity.getName())) {
                found = snowColumnEntity;
                break;
            }
        }
        return found;
    }

    // Reads the field without calling getUserQueryEntity, so no embeddable is created. It returns
    // "" only when the field is null, and it can still return null if the stored query itself is
    // null.
    public String getRawEncodedQuery() {
        if (userQueryEntity == null) {
            return "";
        }
        return userQueryEntity.getUserQuery();
    }

    /**
     * Returns the prefix of column names; null by default.
     */
    public String getPrefix() {
        return null;
    }

    @Transient
    public abstract TableMetaDataList getTablesMetaData();

    @Transient
    public abstract boolean isSupportsIndexReplication();

    // Text used when an object has no column listing of its own; SnowViewEntity falls back to it
    // when its tables list is null.
    @Transient
    public String getLatestColumnsToString() {
        return "No columns.";
    }

    /**
     * Creates a fresh map of all columns by their names.
     */
    @Transient
    public Map<String, SnowColumnEntity> getColumnsMap() {
        // The map is sized for the column count, and HashMap.put keeps the last column for a
        // repeated name. For example, columns a(1), b, a(2) give two keys, with "a" mapped to
        // a(2). A null name becomes the null key.
        SnowColumnEntityList allColumns = getAllColumns();
        Map<String, SnowColumnEntity> map = Maps.newHashMapWithExpectedSize(allColumns.size());
        for (SnowColumnEntity snowColumn : allColumns) {
            map.put(snowColumn.getName(), snowColumn);
        }
        return map;
    }

    /**
     * Returns sys ids and table prefixes of the columns to sync of all tables in table or view.
     */
    public ColumnIdentifierSet getAllColumnsToSyncIdentifiers() {
        // Walks each table's metadata and pairs the sysId of every column to sync with that
        // table's prefix. For a plain table this is one entry, and for a view it is one entry per
        // table.
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableMetaData tableMetaData : getTablesMetaData()) {
            for (SnowColumnEntity snowColumnEntity : tableMetaData.getColumnsToSync()) {
                columnIdentifiers.add(new ColumnIdentifier(snowColumnEntity.getSysId(), tableMetaData.getPrefix()));
            }
        }
        return columnIdentifiers;
    }

    // Same walk as getAllColumnsToSyncIdentifiers, but into a list that also keeps each column
    // name, the table order and any repeated entries.
    public List<TableColumnNameAndSysId> getAllColumnsToNameAndSysIds() {
        List<TableColumnNameAndSysId> result = new ArrayList<>();
        for (TableMetaData tableMetaData : getTablesMetaData()) {
            for (SnowColumnEntity snowColumnEntity : tableMetaData.getColumnsToSync()) {
                result.add(new TableColumnNameAndSysId(snowColumnEntity.getName(), snowColumnEntity.getSysId(),
                        tableMetaData.getPrefix()));
            }
        }
        return result;
    }

    // Collects every table's columns that are not to be synced, paired with the prefix of the
    // table they belong to.
    public ColumnIdentifierSet getAllColumnsToExcludeIdentifiers() {
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableMetaData tableMetaData : getTablesMetaData()) {
            for (SnowColumnEntity snowColumnEntity : tableMetaData.getColumnsNotToSync()) {
                columnIdentifiers.add(new ColumnIdentifier(snowColumnEntity.getSysId(), tableMetaData.getPrefix()));
            }
        }
        return columnIdentifiers;
    }

    @Transient
    public List<Long> getEntityIdOfThisAndAllRelatedObjects() {
        return Collections.singletonList(getEntityId());
    }
}
