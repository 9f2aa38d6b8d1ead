/*
 * Decides whether a synchronization's mirror table must be truncated after a settings or schema
 * change, and builds a message explaining why. The constructor reduces the per-table column
 * changes to two flags and stores the other inputs as given. One flag records whether any table
 * gained a column outside its exclusion list. The other records whether the merged column updates,
 * minus those not reflected to the database, can be applied without dropping. isShouldClear
 * combines the flags, and truncation permission overrides all of them. The nested Builder creates
 * an instance for automatic schema updates, where only the column changes and the config vary.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import java.util.function.BiConsumer;

public class ShouldClearSync {

    /**
     * Not final because the constructor loop sets it; stays false when no table adds a
     * non-excluded column.
     */
    private boolean addedColumns = false;
    private final NewColumnsTreatment newColumnsTreatment;
    private final boolean updatedEncodedQuery;
    private final boolean queryUpdateShouldDeleteData;
    private final boolean masterTableChanged;
    private final boolean referenceFieldTypeChanged;
    private final boolean changedInFullViewTypeToIncremental;
    private final boolean nonUpdatableChangeOnColumns;
    private final boolean backupFormatChanged;
    private final ChangedColumns updatesNotReflectedToDb;
    /**
     * When false, isShouldClear returns false whatever the other flags say.
     */
    private final boolean isTruncationAllowed;

    public ShouldClearSync(
            ColumnChangesPerTable columnChangesPerTable,
            boolean updatedEncodedQuery,
            boolean queryUpdateShouldDeleteData,
            boolean masterTableChanged,
            boolean changedInFullViewTypeToIncremental,
            boolean referenceFieldTypeChanged,
            boolean backupFormatChanged,
            ChangedColumns updatesNotReflectedToDb,
            boolean isTruncationAllowed,
            NewColumnsTreatment newColumnsTreatment,
            SnowColumnEntityListPerTable columnsToExcludePerTable
    ) {
        // Stops at the first table that still has an added column, since one is enough to set the
        // flag.
        for (PrefixedTableName prefixedTableName: columnChangesPerTable.getPrefixedTableNames()) {
            SingleTableChanges singleTableChanges = columnChangesPerTable.get(prefixedTableName);
            // May be null when a table has no exclusions; the check below handles that.
            SnowColumnEntityList toExclude = columnsToExcludePerTable.get(prefixedTableName);
            StringList sysIdsToAdd = singleTableChanges.getColumnsAdded().getSysIds();

            if (toExclude != null && !toExclude.isEmpty()) {
                // Excluded columns do not count as additions. Added sys ids [a, b] with b excluded
                // leave [a], so the flag is set. [b] alone with b excluded leaves nothing.
                sysIdsToAdd = sysIdsToAdd.subtract(toExclude.getSysIds());
            }

            if (!sysIdsToAdd.isEmpty()) {
                addedColumns = true;
                break;
            }
        }
        this.newColumnsTreatment = newColumnsTreatment;
        this.updatedEncodedQuery = updatedEncodedQuery;
        this.queryUpdateShouldDeleteData = queryUpdateShouldDeleteData;
        this.masterTableChanged = masterTableChanged;
        this.changedInFullViewTypeToIncremental = changedInFullViewTypeToIncremental;
        this.referenceFieldTypeChanged = referenceFieldTypeChanged;
        this.isTruncationAllowed = isTruncationAllowed;
        // Merges column updates across all tables and removes those listed in
        // updatesNotReflectedToDb. The flag is set when the remainder cannot be applied without
        // dropping.
        this.nonUpdatableChangeOnColumns = !columnChangesPerTable.merge().getColumnsUpdated().subtract(updatesNotReflectedToDb).isUpdatableWithoutDropping();
        this.backupFormatChanged = backupFormatChanged;
        this.updatesNotReflectedToDb = updatesNotReflectedToDb;
    }

    /**
     * Added columns force a clear only under CLEAN_TABLE, and a query update only when
     * queryUpdateShouldDeleteData is set. Each other flag forces a clear on its own.
     */
    public boolean isShouldClear() {
        if (!isTruncationAllowed) {
            return false;
        }

        return
            (addedColumns && newColumnsTreatment == NewColumnsTreatment.CLEAN_TABLE)
            || (updatedEncodedQuery && queryUpdateShouldDeleteData)
            || masterTableChanged
            || changedInFullViewTypeToIncremental
            || referenceFieldTypeChanged
            || nonUpdatableChangeOnColumns
            || backupFormatChanged
        ;
    }


    /**
     * Joins with " and " the reasons for added columns, query update, non-updatable column changes
     * and backup format change, then adds a period. For example, table "inc" with the query and
     * backup flags set gives "Truncating table 'inc' because encoded query was updated and backup
     * format changed."
     */
    public String getReasonOfTruncation(String tableName){
        StringBuilder reasons = new StringBuilder();

        // Skips false conditions and puts " and " only between reasons, by checking whether
        // anything has been appended yet.
        BiConsumer<Boolean, String> andAppendIfTrue = (condition, message) -> {
            if (!condition) {
                return;
            }
            if (!reasons.isEmpty()) {
                reasons.append(" and ");
            }
            reasons.append(message);
        };

        andAppendIfTrue.accept(addedColumns && newColumnsTreatment == NewColumnsTreatment.CLEAN_TABLE, "new columns were added");
        andAppendIfTrue.accept(updatedEncodedQuery && queryUpdateShouldDeleteData, "encoded query was updated");
        andAppendIfTrue.accept(nonUpdatableChangeOnColumns, "some columns have changed its type, lowered maximum length or added choice list");
        andAppendIfTrue.accept(backupFormatChanged, "backup format changed");

        reasons.append(".");

        return "Truncating table '" + tableName + "' because " + reasons;
    }

    public boolean isAddedColumns() {
        return addedColumns;
    }

    public NewColumnsTreatment getNewColumnsTreatment() {
        return newColumnsTreatment;
    }

    public boolean isUpdatedEncodedQuery() {
        return updatedEncodedQuery;
    }

    public boolean isQueryUpdateShouldDeleteData() {
        return queryUpdateShouldDeleteData;
    }

    public boolean isMasterTableChanged() {
        return masterTableChanged;
    }

    public boolean isChangedInFullViewTypeToIncremental() {
        return changedInFullViewTypeToIncremental;
    }

    public boolean isReferenceFieldTypeChanged() {
        return referenceFieldTypeChanged;
    }

    public boolean isNonUpdatableChangeOnColumns() {
        return nonUpdatableChangeOnColumns;
    }

    public boolean isBackupFormatChanged() {
        return backupFormatChanged;
    }

    public ChangedColumns getUpdatesNotReflectedToDb() {
        return updatesNotReflectedToDb;
    }

    @Override
    public String toString() {
        return "ShouldClearSync{" +
                "addedColumns=" + addedColumns +
                ", newColumnsTreatment=" + newColumnsTreatment +
                ", updatedEncodedQuery=" + updatedEncodedQuery +
                ", queryUpdateShouldDeleteData=" + queryUpdateShouldDeleteData +
                ", masterTableChanged=" + masterTableChanged +
                ", referenceFieldTypeChanged=" + referenceFieldTypeChanged +
                ", changedInFullViewTypeToIncremental=" + changedInFullViewTypeToIncremental +
                ", nonUpdatableChangeOnColumns=" + nonUpdatableChangeOnColumns +
                ", backupFormatChanged=" + backupFormatChanged +
                ", updatesNotReflectedToDb=" + updatesNotReflectedToDb +
                '}';
    }

    /**
     * Builds a check for automatic schema updates, where only the column changes and the auto
     * schema update config are supplied.
     */
    public static class Builder {
        /**
         * Defaults to an empty change set, so build works without calling
         * withChangedColumnsPerTable.
         */
        private ColumnChangesPerTable columnChangesPerTable = new ColumnChangesPerTable();
        private AutoSchemaUpdateConfig autoSchemaUpdateConfig;

        public Builder withChangedColumnsPerTable(ColumnChangesPerTable columnChangesPerTable) {
            this.columnChangesPerTable = columnChangesPerTable;
            return this;
        }

        public Builder withAutoSchemaUpdateConfig(AutoSchemaUpdateConfig autoSchemaUpdateConfig) {
            this.autoSchemaUpdateConfig = autoSchemaUpdateConfig;
            return this;
        }

        /**
         * Fixes every other input to "no change": no query, master table, view type, reference
         * type or backup format change, no unreflected updates and no exclusions.
         * queryUpdateShouldDeleteData is true but has no effect because updatedEncodedQuery is
         * false. The config must be set before build, since truncation permission and new-column
         * treatment are read from it. A null change set falls back to an empty one.
         */
        public ShouldClearSync build() {

            return new ShouldClearSync(
                columnChangesPerTable != null ? columnChangesPerTable : new ColumnChangesPerTable(),
                false,
                true,
                false,
                false,
                false,
                false,
                new ChangedColumns(),
                autoSchemaUpdateConfig.isTruncationAllowed(),
                NewColumnsTreatment.from(autoSchemaUpdateConfig),
                new SnowColumnEntityListPerTable(0)
            );
        }
    }
}
