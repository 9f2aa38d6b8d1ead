/*
 * View definition built from an ordered list of child SnowTableEntity rows that live in the same
 * snowTable table. The columns, latest and excluded getters ignore the inherited column fields and
 * join the lists of each table in table order. getTablesMetaData gives one entry per table, so the
 * inherited identifier helpers pair every column with its own table's prefix. setTables checks
 * each table's prefix and column names before storing the list. The master-table and name lookups
 * search that same list, and synchronizationType decides the incremental and full-load flags.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowViewEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.service.LordeTiaException;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.hibernate.annotations.BatchSize;
import org.springframework.util.Assert;

@Entity(name = "snowViewTable")     // stored in the snowTable table shared by all SnowObjectEntity subclasses
@DiscriminatorValue("view")         // value of the type discriminator column for this entity
public class SnowViewEntity extends SnowObjectEntity {

    /**
     * Stored as the enum name. While it is null, both isIncrementalView and isFullLoadViewView
     * return false, and getViewSyncType returns empty.
     */
    @Enumerated(EnumType.STRING)
    private ViewSynchronizationType synchronizationType;

    /**
     * Name of the master table, is not null if one of tables in view is master
     */
    private String masterTable;

    /**
     * Child tables point back to the view row through snowviewtable_id, so removing a table from
     * this list deletes it. On load the tables are sorted by orderInView, and where null orders
     * fall depends on the database, which isOrderIsMissing lets callers detect.
     */
    @BatchSize(size = 200)
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "snowviewtable_id") // column in the snowTable table
    @OrderBy("orderInView ASC")
    private List<SnowTableEntity> tables = new ArrayList<>();

    /**
     * JPA needs a no-argument constructor to create the entity when loading it.
     */
    public SnowViewEntity() {

    }

    public SnowViewEntity(final String name, final String sysId, final DataFormat dataFormat) {
        this();
        setName(name);
        setSysId(sysId);
        setDataFormat(dataFormat);
    }

    /**
     * Returns the live list, so tables added through it skip the checks in setTables.
     */
    public List<SnowTableEntity> getTables() {
        return tables;
    }

    /**
     * Checks every table before assigning, so one invalid table throws IllegalArgumentException
     * from Spring's Assert and leaves the current tables unchanged. Excluded columns are not
     * checked, and a null list fails in the loop with NullPointerException.
     */
    public void setTables(final List<SnowTableEntity> tables) {
        for (SnowTableEntity table : tables) {
            assertColumnNamesValid(table.getColumns(), table.getPrefix(), "Columns to sync");
            assertColumnNamesValid(table.getLatestColumns(), table.getPrefix(), "Latest columns");
        }

        this.tables = tables;
    }

    /**
     * Asserts that the table has a prefix and that all columns and their names are non-null
     * and start with the prefix.
     */
    private void assertColumnNamesValid(final SnowColumnEntityListWrapper columns, final String prefix,
                                        final String columnsDesc) {
        // The prefix is checked first, so a table without a prefix fails before its columns are
        // read.
        Assert.notNull(prefix, "Each table of a view must have a prefix.");
        Assert.notNull(columns, columnsDesc + ": Columns must not be null");

        final long nullColumnsCount = columns.stream().filter(Objects::isNull).count();
        Assert.isTrue(nullColumnsCount == 0, columnsDesc + ": Column must not be null.");

        // Null names must be rejected before the startsWith check below, which would otherwise
        // throw NullPointerException on them.
        final long nullColumnNameCount = columns.getNames().stream().filter(Objects::isNull).count();
        Assert.isTrue(nullColumnNameCount == 0, columnsDesc + ": Column name must not be null.");

        // Only a plain startsWith check: with prefix "inc", both "inc_number" and "incident" pass,
        // while "number" fails.
        final long notPrefixedColumnNameCount = columns.getNames().stream()
                .filter((name) -> !name.startsWith(prefix)).count();
        Assert.isTrue(notPrefixedColumnNameCount == 0,
                String.format("%s: All column names in a view must be prefixed with '%s' prefix.", columnsDesc, prefix));
    }

    @Override
    @Transient
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    @Transient
    public SnowColumnEntityListWrapper getColumns() {
        List<SnowColumnEntity> allColumns = new ArrayList<>();
        for (SnowTableEntity table : tables) {
            allColumns.addAll(table.getColumns());
        }
        return new SnowColumnEntityListWrapper(allColumns);
    }

    public ViewSynchronizationType getSynchronizationType() {
        return synchronizationType;
    }

    public void setSynchronizationType(final ViewSynchronizationType synchronizationType) {
        this.synchronizationType = synchronizationType;
    }

    public String getMasterTable() {
        return masterTable;
    }

    public void setMasterTable(final String masterTable) {
        this.masterTable = masterTable;
    }

    /**
     * Finds table defined as master in the view.
     * But returns null if no table is set as master or tables list is null.
     * Throws if the master table is not among the tables.
     */
    @Transient
    public SnowTableEntity findMasterTable() {
        // Returns null when no master is set or the tables list is null. A master name that
        // matches no table name falls through to the exception below.
        if (masterTable == null || tables == null) {
            return null;
        }

        for (SnowTableEntity table : tables) {
            if (masterTable.equals(table.getName())) {
                return table;
            }
        }

        throw new LordeTiaException("Table '" + masterTable + "' not found.");
    }
    
    /**
     * Finds table by name in the view.
     */
    @Transient
    public SnowTableEntity findTableByName(final String name) {
    	// A null name throws IllegalArgumentException. Because an unmatched name throws
    	// LordeTiaException, a null result means only that the tables list is null.
    	Assert.notNull(name, "Table name must not be null.");
    	
        if (tables == null) {
        	return null;
        }

        for (SnowTableEntity table : tables) {
            if (name.equals(table.getName())) {
                return table;
            }
        }

        throw new LordeTiaException("Table '" + name + "' not found.");
    }

    @Override
    @Transient
    public boolean isIncrementalView() {
        // The enum constant is on the left and compared with ==, so a null type gives false rather
        // than an exception.
        return ViewSynchronizationType.INCREMENTAL == synchronizationType;
    }

    @Override
    @Transient
    public boolean isFullLoadViewView() {
        return ViewSynchronizationType.FULL == synchronizationType;
    }

    @Override
    @Transient
    public SnowColumnEntityList getAllColumns() {
        return new SnowColumnEntityList(getColumns());
    }

    @Override
    public SnowColumnEntityListWrapper getLatestColumns() {
        // Same joining as getColumns, applied to each table's latest columns.
        List<SnowColumnEntity> latestColumns = new LinkedList<>();
        for (SnowTableEntity table : tables) {
            latestColumns.addAll(table.getLatestColumns());
        }
        return new SnowColumnEntityListWrapper(latestColumns);
    }

    @Override
    public SnowColumnEntityListWrapper getExcludedColumns() {
        // Joins each table's excluded columns; setTables does not check these.
        List<SnowColumnEntity> excludedColumns = new LinkedList<>();
        for (SnowTableEntity table : tables) {
            excludedColumns.addAll(table.getExcludedColumns());
        }
        return new SnowColumnEntityListWrapper(excludedColumns);
    }

    @Override
    @Transient
    public TableMetaDataList getTablesMetaData() {
        // One metadata entry per table in list order; the inherited getAllColumnsToSyncIdentifiers
        // and related helpers read their prefixes and columns from here.
        final TableMetaDataList list = new TableMetaDataList(tables.size());
        for (SnowTableEntity table : tables) {
            list.add(new TableMetaDataForSnowViewEntity(table));
        }
        return list;
    }

    @Override
    @Transient
    public boolean isSupportsIndexReplication() {
        return true;
    }

    /**
     * Returns true if any table of the view has no order in view.
     */
    @Transient
    public boolean isOrderIsMissing() {
        // A null or empty tables list counts as nothing missing, so the result is false.
        if (tables == null || tables.isEmpty()) {
            return false;
        }

        boolean orderIsMissing = false;
        for (SnowTableEntity table : tables) {
            if (table.getOrderInView() == null) {
                orderIsMissing = true;
                break;
            }
        }
        return orderIsMissing;
    }

    @Override
    public String getLatestColumnsToString() {
        // With a null list the base text is returned. Otherwise each table's text is put on its
        // own line, so two tables give two lines followed by a final newline.
        if (tables == null) {
            return super.getLatestColumnsToString();
        }
        final StringBuilder sb = new StringBuilder();
        for (SnowTableEntity table : tables) {
            sb.append(table.getLatestColumnsToString()).append("\n");
        }
        return sb.toString();
    }

    @Override
    @Transient
    public List<Long> getEntityIdOfThisAndAllRelatedObjects() {
        // The list is sized for the view plus its tables, and the view's id comes first. For
        // example, a view with 3 tables yields 4 ids, with the tables in list order.
        int size = 1;
        if (tables != null) {
            size += tables.size();
        }
        final List<Long> result = new ArrayList<>(size);
        result.add(getEntityId());
        if (tables != null) {
            tables.forEach(it -> result.add(it.getEntityId()));
        }
        return result;
    }

    public static Optional<ViewSynchronizationType> getViewSyncType(final SnowObjectEntity snowObject) {
        // instanceof is false for null, so a null object, a non-view, or a view with no
        // synchronization type all give an empty result.
        if (!(snowObject instanceof SnowViewEntity)) {
            return Optional.empty();
        }
        return Optional.ofNullable(((SnowViewEntity) snowObject).getSynchronizationType());
    }
}
