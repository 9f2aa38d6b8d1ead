/*
 * Builds the list of source and target pairs that the later mirror tasks work on for one job.
 * execute first stores the master table of an incremental view on the job data (null for anything
 * else). It then derives the synchronization tables, which are one per selected rotation shard or
 * one for the main table. Next come the keys and diff tables, then the migrations loaded through
 * the strategy, and finally everything is paired by position into a SourceAndTargetList on the job
 * data. getKeysTables and getDiffTables read the master table back from jobData, so setMasterTable
 * has to run before them.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.SourceAndTargetList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.job.DiffTable;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.MasterTableOfIncrementalView;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.factory.MigrationFactory;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Spring-managed mirror task whose shouldBeExecuted always returns true, so it runs for every
 * entity type, database type and start kind.
 */
@Component
public class SourceAndTargetListInitializingTask extends RootBaseMirrorTask {

    /**
     * Used to look up the MigrationFactory implementation that fits this job's data.
     */
    @Autowired
    private Strategy strategy;

    @Override
    public void execute(final MirrorJobData jobData) {

        // Every later step reads the main table, columns and view info from the snc table, so it
        // has to be set before this task runs.
        Assert.notNull(jobData.getSncTable(), "Snc table object have not been initialized!");

        // Has to come first: for incremental views getKeysTables and getDiffTables take their
        // master table from jobData rather than from the synchronization tables.
        jobData.setMasterTable(getMasterTable(jobData.getSync()));

        List<SynchronizationTable> synchronizationTables = initSynchronizationTables(jobData, jobData.getTableRotationGroup());
        List<KeysTable> keysTables = getKeysTables(jobData, synchronizationTables);
        List<DiffTable> diffTables = getDiffTables(jobData, synchronizationTables);

        taskLogger.log("Loading migration strategy.", getClass());
        // Migrations are built for the main table's view info; their count must equal the number
        // of synchronization tables or be exactly one, or prepareSourceAndTargets throws.
        jobData.setMigrations(this.strategy.find(jobData, MigrationFactory.class).getInstance(jobData, jobData.getSncTable().getMainTable().viewInfo()));
        taskLogger.log("Loaded migration strategy: %s", jobData.getMigrations().getHumanReadableInfo(), getClass());

        jobData.setSourceAndTargetList(prepareSourceAndTargets(synchronizationTables, keysTables, diffTables, jobData.getMigrations(), jobData));
    }

    /**
     * Pairs each synchronization table with a migration, and with the keys table and diff table at
     * the same index i, so the three lists are read position by position in synchronization table
     * order.
     */
    private SourceAndTargetList prepareSourceAndTargets(final List<SynchronizationTable> synchronizationTables,
                                                        final List<KeysTable> keysTables,
                                                        final List<DiffTable> diffTables,
                                                        final Migrations migrations,
                                                        final MirrorJobData jobData) {

        // Insertion order follows the synchronization tables; lookups below depend on
        // SynchronizationTable equality and hashing.
        final Map<SynchronizationTable, Migration> sncTableAndMigrationMap = new LinkedHashMap<>();

        // Equal sizes pair by position, e.g. 3 shards and 3 migrations give shard i migration i.
        if (synchronizationTables.size() == migrations.size()) {
            for (int i = 0; i < synchronizationTables.size(); i++) {
                sncTableAndMigrationMap.put(synchronizationTables.get(i), migrations.get(i));
            }
        } else if (!synchronizationTables.isEmpty() && migrations.size() == 1) {
            // A single migration is shared by every table, e.g. 4 shards all map to
            // migrations.get(0).
            for (SynchronizationTable synchronizationTable : synchronizationTables) {
                sncTableAndMigrationMap.put(synchronizationTable, migrations.get(0));
            }
        } else {
            // Every other combination is rejected, for example zero tables with one migration, or
            // 2 tables with 3 migrations; the message lists both sides with grouped counts.
            String migrationTargets = StringUtilsExtension.join(migrations.stream().map(Migration::getTargetName).collect(Collectors.toList()), ",");
            String syncTableNames = StringUtilsExtension.join(synchronizationTables.stream().map(SynchronizationTable::getName).collect(Collectors.toList()), ",");
            throw new LordeTiaException("Unexpected synchronization tables and migrations. "
                    + String.format("Migrations (%,d): %s, ", migrations.size(), migrationTargets)
                    + String.format("Snc tables (%,d): %s.", synchronizationTables.size(), syncTableNames));
        }

        // Sized for one entry per synchronization table.
        SourceAndTargetList sourceAndTargetList = new SourceAndTargetList(synchronizationTables.size());

        for (int i = 0; i < synchronizationTables.size(); i++) {
            SynchronizationTable syncTable = synchronizationTables.get(i);
            Migration migration = sncTableAndMigrationMap.get(syncTable);

            Date since;
            // A shard listed for clearing gets a null since date so its whole content is loaded
            // again; every other table uses the job's since date.
            if (jobData.getShardsToClear().containsKey(syncTable.getName())) {
                //clear "since" date, because the shard has rotated and we want to download the "complete" data
                taskLogger.log("Shard %s has rotated and %s is going to be cleared.", syncTable.getName(), migration.getTargetName(), getClass());
                since = null;
            } else {
                since = jobData.getSinceDate();
            }

            //default true
            //if rotation is disabled, so also default true
            boolean isOnline = jobData.getTableRotationGroup() == null || jobData.getTableRotationGroup().getRotationSchedules().getOnlineSchedules().getNamesAsSet().contains(syncTable.getName());

            // The shard name is set only when rotation is enabled, as the table name with the snc
            // table name removed; otherwise it stays empty.
            Optional<String> shardName = Optional.empty();
            if (Rotation.isEnabledNullSafe(jobData.getSync().getRotation())) {
                shardName = Optional.of(syncTable.getName().replaceAll(jobData.getSncTable().getName(), ""));
            }

            sourceAndTargetList.add(new SourceAndTarget(migration, syncTable, keysTables.get(i), diffTables.get(i), since, isOnline, shardName));
        }

        return sourceAndTargetList;
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // No filtering: this task runs in every configuration.
        return true;
    }

    /**
     * A full-load view yields a single table over all key columns. Otherwise there is one table
     * per shard name when a rotation group is given, or a single table for the main table when
     * none is.
     */
    public List<SynchronizationTable> initSynchronizationTables(final MirrorJobData jobData,
                                                                final TableRotationGroup tableRotationGroup) {

        final SynchronizationEntity sync = jobData.getSync();

        // The capacity hint is the schedule count when there are more than one, else 1; it does
        // not limit how many tables are added.
        List<SynchronizationTable> synchronizationTables = new ArrayList<>(tableRotationGroup != null && tableRotationGroup.getRotationSchedules().size() > 1 ? tableRotationGroup.getRotationSchedules().size() : 1);

        final String mainSncTableName = jobData.getSncTable().getMainTable().getName();

        if (sync.isFullLoadView()) {
            final String syncTableName = mainSncTableName;
            final SysColumnsList sysColumnsList = jobData.getSncTable().getMainTable().getSysColumnsList();

            // Full-load views use every key column as the identity, unlike the main table's own
            // index used below.
            final SysIdIndex sysIdIndex = SysIdIndex.ALL_KEYS;
            final List<String> columns = sync.getSnowObject().getLatestColumns().getNames();

            synchronizationTables.add(new SynchronizationTable(syncTableName, sysColumnsList, sysIdIndex, ImmutableList.copyOf(columns), jobData.getSncTable().getMainTable().getExcludedColumns(), ImmutableList.of(), jobData.getSncTable().getMainTable().viewInfo()));

        } else {
            List<String> tableNames;

            if (tableRotationGroup != null) {
                RotationSchedules rotationSchedules;

                // With both a since date and the last-shards option, only the schedules that
                // findEqualOrAfterDate returns are used; otherwise every sharded schedule is used.
                if (jobData.getSinceDate() != null && jobData.getOptions().getCheckUpsertedOnlyInLastShards()) {
                    rotationSchedules = tableRotationGroup.getShardedSchedules().findEqualOrAfterDate(jobData.getSinceDate());
                } else {
                    rotationSchedules = tableRotationGroup.getShardedSchedules();
                }

                tableNames = rotationSchedules.getNames();
                // Sorting in place fixes the order of the shards, and with it the index order used
                // to pair keys tables, diff tables and migrations.
                Collections.sort(tableNames);
            } else {
                tableNames = Collections.singletonList(mainSncTableName);
            }

            for (String tableName : tableNames) {
                final SysColumnsList sysColumnsList = jobData.getSncTable().getMainTable().getSysColumnsList();

                final SysIdIndex sysIdIndex = jobData.getSncTable().getMainTable().getSysIdIndex();
                List<String> columns = sync.getSnowObject().getLatestColumns().getNames();
                ImmutableList<String> exclude = jobData.getSncTable().getMainTable().getExcludedColumns();

                // For attachment and archive attachment types the columns become all columns of
                // the snc object, and the same list is used as the exclusions.
                if (jobData.getSync().isAttachmentOrArchiveAttachmentType()) {
                    columns = new ArrayListStringStringList(jobData.getSncObject().getAllColumns().getColumnNames());
                    exclude = ImmutableList.copyOf(columns);
                }

                synchronizationTables.add(new SynchronizationTable(tableName, sysColumnsList, sysIdIndex, ImmutableList.copyOf(columns), ImmutableList.copyOf(exclude), jobData.getSncTable().getMainTable().getSpecialExcludedColumns(), jobData.getSncTable().getMainTable().viewInfo()));
            }
        }

        return synchronizationTables;
    }

    /**
     * Returns null unless the sync is an incremental view. Otherwise it describes the view's
     * master table with its column names stripped of the prefix, the FIRST_KEY index and
     * NOT_A_VIEW view info.
     */
    private MasterTableOfIncrementalView getMasterTable(final SynchronizationEntity sync) {
        if (!sync.isIncrementalView()) {
            return null;
        }

        final SnowViewEntity viewEntity = (SnowViewEntity) sync.getSnowObject();

        final String syncTableName = viewEntity.getMasterTable();
        final SysColumnsList sysColumnsList = SysColumnsList.from(getMasterTableSysColumns(sync));

        final SysIdIndex sysIdIndex = SysIdIndex.FIRST_KEY;

        final SnowTableEntity masterTable = viewEntity.findTableByName(viewEntity.getMasterTable());

        // With a table prefix "inc" this is "inc_", so a column "inc_number" is passed on as
        // "number".
        String prefix = masterTable.getPrefix() + "_";

        masterTable.getExcludedColumns().getNames().stream().map(it -> it.replace(prefix, "")).collect(Collectors.toList());

        return new MasterTableOfIncrementalView(new SynchronizationTable(syncTableName, sysColumnsList, sysIdIndex, ImmutableList.copyOf(removePrefix(prefix, masterTable.getLatestColumns().getNames())), ImmutableList.copyOf(removePrefix(prefix, masterTable.getExcludedColumns().getNames())), ImmutableList.of(), ViewInfo.NOT_A_VIEW));
    }

    /**
     * Builds a new list in the input order; names that do not start with the prefix pass through
     * unchanged.
     */
    private StringList removePrefix(final String prefix, final Collection<String> coll) {
        // Only a leading prefix is removed, not inner occurrences.
        return coll.stream().map(it -> StringUtils.removeStart(it, prefix)).collect(Collectors.toCollection(ArrayListStringStringList::new));
    }

    /**
     * Fails the assertion for non-view syncs. The created and updated names are kept only when the
     * prefixed column exists in the master table's latest columns, and they are returned without
     * prefix.
     */
    private SysColumns getMasterTableSysColumns(final SynchronizationEntity sync) {
        Assert.isTrue(sync.isViewType(), "View expected.");

        final SnowViewEntity snowView = (SnowViewEntity) sync.getSnowObject();

        final SnowTableEntity masterTable = snowView.findMasterTable();
        String tablePrefix = masterTable.getPrefix();

        final String createdOn = masterTable.getPrefixedColumnName("sys_created_on");
        final String updatedOn = masterTable.getPrefixedColumnName("sys_updated_on");

        final boolean hasCreated = masterTable.getLatestColumns().getNames().contains(createdOn);
        final boolean hasUpdated = masterTable.getLatestColumns().getNames().contains(updatedOn);

        // The incremental column has its "prefix_" start removed, and is null when the sync has
        // none.
        return new SysColumns(hasCreated ? "sys_created_on" : null,
                hasUpdated ? "sys_updated_on" : null,
                "sys_id",
                sync.getIncrementalColumn() == null ? null : ImmutableList.of(StringUtils.removeStart(sync.getIncrementalColumn(), tablePrefix + "_")));
    }

    /**
     * There are three cases: an incremental view without a synchronize-from date gives one keys
     * table over the whole view, one with such a date gives one over the master table, and
     * anything else gives one per synchronization table in the same order.
     */
    public List<KeysTable> getKeysTables(final MirrorJobData jobData,
                                         final List<SynchronizationTable> synchronizationTables) {
        final List<KeysTable> keysTables;

        if (jobData.getSync().isIncrementalView() && jobData.getSynchronizeFromDate() == null) {
            // Incremental view without "synchronize from" date
            final MasterTableOfIncrementalView masterTable = jobData.getMasterTable();
            final View view = (View) jobData.getSncObject();

            // For each incremental view we synchronize sys_ids and updated/created on columns for all tables.
            // So we just get the table index and use commonly an handled classes (KeysTable, SysIdIndex, ...)
            final int tableIndex = view.getTableIndex(masterTable.getName());

            // The exclusions start as every view column minus the sys_id columns; replication
            // columns are also kept out of the exclusions when checkUpdated is on, so they take
            // part in the key comparison.
            StringList exclude = jobData.getSync().getSnowObject().getLatestColumns().getNames();
            // Picks the sys columns that belong to the master table's position within the view,
            // and the SysIdIndex below points at that same position.
            SysColumnsList sysColumnsList = SysColumnsList.from(jobData.getSncTable().getMainTable().getSysColumnsList().get(tableIndex));
            exclude = exclude.subtract(sysColumnsList.getSysIdColumnNames());

            if (jobData.getOptions().isCheckUpdated()) {
                exclude = exclude.subtract(sysColumnsList.getReplicationColumnNames());
            }

            keysTables = Collections.singletonList(new KeysTable(jobData.getSncTable().getMainTable().getName(),
                    sysColumnsList,
                    new SysIdIndex(tableIndex),
                    ImmutableList.copyOf(jobData.getSync().getSnowObject().getLatestColumns().getNames()),
                    ImmutableList.copyOf(exclude), jobData.getSncTable().getMainTable().viewInfo()));
        } else if (jobData.getSync().isIncrementalView()) {
//            When using Synchronize from date:
            final MasterTableOfIncrementalView masterTable = jobData.getMasterTable();
            // Same exclusion rule as the other two branches, but it is applied to the master
            // table's own unprefixed columns.
            final SysColumnsList sysColumnsList = masterTable.getSysColumnsList();
            StringList exclude = new ArrayListStringStringList(masterTable.getColumns());
            exclude = exclude.subtract(sysColumnsList.getSysIdColumnNames());

            if (jobData.getOptions().isCheckUpdated()) {
                exclude = exclude.subtract(sysColumnsList.getReplicationColumnNames());
            }

            keysTables = Collections.singletonList(new KeysTable(masterTable.getName(), masterTable.getSysColumnsList(), masterTable.getSysIdIndex(), masterTable.getColumns(), ImmutableList.copyOf(exclude), masterTable.viewInfo()));
        } else {
//            Regular tables:
            keysTables = new ArrayList<>(synchronizationTables.size());

            // One keys table per synchronization table, with matching name, sys columns and index,
            // so keysTables.get(i) lines up with synchronizationTables.get(i).
            for (SynchronizationTable table : synchronizationTables) {
                final SysColumnsList sysColumnsList = table.getSysColumnsList();
                StringList exclude = new ArrayListStringStringList(table.getColumns());
                exclude = exclude.subtract(sysColumnsList.getSysIdColumnNames());

                if (jobData.getOptions().isCheckUpdated()) {
                    exclude = exclude.subtract(sysColumnsList.getReplicationColumnNames());
                }
                keysTables.add(new KeysTable(table.getName(),
                        table.getSysColumnsList(),
                        table.getSysIdIndex(),
                        table.getColumns(),
                        ImmutableList.copyOf(exclude), table.viewInfo()));
            }

        }

        return keysTables;
    }

    /**
     * Incremental views get a single diff table over the master table. Every other sync gets one
     * per synchronization table, in the same order, with exclusions built as in getKeysTables.
     */
    public List<DiffTable> getDiffTables(final MirrorJobData jobData,
                                         final List<SynchronizationTable> synchronizationTables) {
        final List<DiffTable> diffTables;

        if (jobData.getSync().isIncrementalView()) {
            final MasterTableOfIncrementalView masterTable = jobData.getMasterTable();

            diffTables = Collections.singletonList(new DiffTable(masterTable));
        } else {
            diffTables = new ArrayList<>(synchronizationTables.size());

            for (SynchronizationTable table : synchronizationTables) {
                final SysColumnsList sysColumnsList = table.getSysColumnsList();
                StringList exclude = new ArrayListStringStringList(table.getColumns());
                exclude = exclude.subtract(sysColumnsList.getSysIdColumnNames());

                if (jobData.getOptions().isCheckUpdated()) {
                    exclude = exclude.subtract(sysColumnsList.getReplicationColumnNames());
                }
                // Special excluded columns are not carried into the diff tables; an empty list is
                // passed instead.
                diffTables.add(new DiffTable(new SynchronizationTable(table.getName(), table.getSysColumnsList(), table.getSysIdIndex(), table.getColumns(), ImmutableList.copyOf(exclude), ImmutableList.of(), table.viewInfo())));
            }
        }

        return diffTables;
    }
}
