/*
 * Fills a snow object entity from a remote object description: it copies name and sys id, updates
 * each table's latest columns and their indexes from detected changes, and then works out which
 * column identifiers to sync or exclude. Both configure variants run in the same order: basic
 * fields, latest metadata, sync and exclude sets, mirror column mappings, and finally the
 * subclass's configureColumnsToSync. One variant takes precomputed Changes. The other detects
 * column changes itself, and index changes only when the object supports index replication.
 * Per-table work goes to injected setters and detectors, and each table's changes are looked up by
 * its prefixed name.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChanges;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SysIdReassignment;
import com.lordeTia.service.synchronization.settings.configurator.ColumnChangesSetter;
import com.lordeTia.service.synchronization.settings.configurator.IndexChangesSetter;
import com.lordeTia.service.synchronization.settings.configurator.IndexConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.MirrorColumnMappingsConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SnowObjectConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractObjectConfigurator implements SnowObjectConfigurator
{
    @Autowired
    protected Strategy strategy;
    @Autowired
    protected IndexConfigurator indexConfigurator;
    @Autowired
    protected IndexChangeDetector indexChangeDetector;
    @Autowired
    protected IndexChangesSetter indexChangesSetter;
    /**
     * The qualifier selects one specific MultipleTablesChangeDetector bean for column change
     * detection.
     */
    @Autowired
    @Qualifier("toSingleTableDelegatingChangeDetector")
    protected MultipleTablesChangeDetector multipleTablesChangeDetector;
    @Autowired
    protected ColumnChangesSetter columnChangesSetter;
    @Autowired
    protected MirrorColumnMappingsConfigurator mirrorColumnMappingsConfigurator;

    @Override
    public void configure(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings, AbstractSncObject sncObject, AutoSchemaUpdateConfig autoSchemaUpdateConfig, boolean includeInheritedColumns, ReferenceFieldType referenceFieldType, Changes changes, ChangesDetectorFeatures changesDetectorFeatures, Long mirrorDbId, SyncInfo syncInfo)
    {
        configureWithoutColumns(snowObject, sncObject);
        // Uses the supplied changes, so no detector is called on this path; index changes are
        // always applied.
        configureOnlyLatestMetaData(snowObject, sncObject, changes, syncInfo);

        // Current to-sync and excluded identifiers come from the entity's table metadata after the
        // latest columns were updated above.
        ColumnIdentifiersPair columnsToSyncIdsAndExclude = getColumnsToSyncIdsAndExclude(columns, columnsToExclude, snowObject.getTablesMetaData().getColumnIdentifiers(), snowObject.getTablesMetaData().getColumnIdentifiersOfExcludedColumns(), sncObject, autoSchemaUpdateConfig, includeInheritedColumns);
        // Mirror mappings are configured from the computed to-sync set before the subclass sees
        // the same set.
        mirrorColumnMappingsConfigurator.configure(snowObject.getTablesMetaData().getLatestColumnsPerTable(), snowObject.getTablesMetaData().getColumnsToSyncPerTable(), columnsToSyncIdsAndExclude.toSync, columnMappings, mirrorDbId);

        configureColumnsToSync(
                snowObject,
                columnsToSyncIdsAndExclude.toSync,
                columnsToSyncIdsAndExclude.toExclude,
                columnMappings,
                sncObject,
                changesDetectorFeatures,
                syncInfo
        );
    }

    @Override
    public void configure(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings, AbstractSncObject sncObject, AutoSchemaUpdateConfig autoSchemaUpdateConfig, boolean includeInheritedColumns, ReferenceFieldType referenceFieldType, ChangesDetectorFeatures changesDetectorFeatures, Long mirrorDbId, SyncInfo syncInfo)
    {
        configureWithoutColumns(snowObject, sncObject);

        // Column changes are detected here against the mirror database id and reference field
        // type, rather than being passed in.
        ColumnChangesPerTable changes = multipleTablesChangeDetector.getChanges(mirrorDbId, referenceFieldType, snowObject.getTablesMetaData(), sncObject);
        configureLatestColumns(snowObject, sncObject, changes, syncInfo);

        // Without index replication support, the latest columns' indexes are left untouched on
        // this path, unlike in configureOnlyLatestMetaData.
        if (snowObject.isSupportsIndexReplication()) {
            IndexChangesPerTable indexChanges = indexChangeDetector.getChanges(
                    snowObject.getTablesMetaData(),
                    sncObject,
                    changesDetectorFeatures
            );
            configureLatestColumnsIndexes(snowObject, indexChanges);
        }

        ColumnIdentifiersPair columnsToSyncAndExcludeIds = getColumnsToSyncIdsAndExclude(columns, columnsToExclude, snowObject.getTablesMetaData().getColumnIdentifiers(), snowObject.getTablesMetaData().getColumnIdentifiersOfExcludedColumns(), sncObject, autoSchemaUpdateConfig, includeInheritedColumns);
        mirrorColumnMappingsConfigurator.configure(snowObject.getTablesMetaData().getLatestColumnsPerTable(), snowObject.getTablesMetaData().getColumnsToSyncPerTable(), columnsToSyncAndExcludeIds.toSync, columnMappings, mirrorDbId);

        configureColumnsToSync(
                snowObject,
                columnsToSyncAndExcludeIds.toSync,
                columnsToSyncAndExcludeIds.toExclude,
                columnMappings,
                sncObject,
                changesDetectorFeatures,
                syncInfo
        );
    }

    /**
     * Updates only each table's latest columns and indexes from the given changes; the to-sync set
     * and mirror mappings are left alone.
     */
    @Override
    public void configureOnlyLatestMetaData(SnowObjectEntity snowObject, AbstractSncObject sncObject, Changes changes, SyncInfo syncInfo)
    {
        configureLatestColumns(snowObject, sncObject, changes.getColumnChangesPerTable(), syncInfo);
        configureLatestColumnsIndexes(snowObject, changes.getIndexChangesPerTable());
    }

    /**
     * Subclass step that receives the final identifier sets; some subclasses do nothing here.
     */
    protected abstract void configureColumnsToSync(
            SnowObjectEntity snowObject,
            ColumnIdentifierSet columns,
            ColumnIdentifierSet columnsToExclude,
            ColumnMappings columnMappings,
            AbstractSncObject sncObject,
            ChangesDetectorFeatures changesDetectorFeatures,
            SyncInfo syncInfo
    );

    private void configureWithoutColumns(SnowObjectEntity snowObject, AbstractSncObject sncObject)
    {
        snowObject.setName(sncObject.getName());
        snowObject.setSysId(sncObject.getSysId());
    }


    private void configureLatestColumnsIndexes(SnowObjectEntity snowObject, IndexChangesPerTable changes)
    {
        for (TableMetaData tableMetaData : snowObject.getTablesMetaData())
        {
            // Index changes are keyed by the table's prefixed name, while the setter works on that
            // table's latest columns.
            IndexChanges indexChanges = changes.get(tableMetaData.getPrefixedName());
            indexChangesSetter.apply(tableMetaData.getLatestColumns(), indexChanges);
        }
    }

    private void configureLatestColumns(SnowObjectEntity snowObject, AbstractSncObject sncObject, ColumnChangesPerTable changes, SyncInfo syncInfo)
    {
        for (TableMetaData tableMetaData : snowObject.getTablesMetaData())
        {
            // Remote columns are fetched by plain name plus prefix, but changes are looked up by
            // prefixed name.
            TableColumnList columnsSN = sncObject.getColumns(tableMetaData.getName(), tableMetaData.getPrefix());
            SingleTableChanges singleTableChanges = changes.get(tableMetaData.getPrefixedName());

            columnChangesSetter.apply(tableMetaData.getLatestColumns(), columnsSN, singleTableChanges, syncInfo);

            // A sys id reassigned in the latest columns is applied to both the to-sync and
            // not-to-sync lists, so those entries keep matching their columns; the loop
            // dereferences singleTableChanges, so each table needs an entry.
            for (SysIdReassignment reassignment : singleTableChanges.getColumnsSysIdReassigned()) {
                reassignSysId(tableMetaData.getColumnsToSync(), reassignment);
                reassignSysId(tableMetaData.getColumnsNotToSync(), reassignment);
            }
        }
    }

    private void reassignSysId(SnowColumnEntityListWrapper columns, SysIdReassignment reassignment) {
        // A list without the old sys id is left unchanged.
        final SnowColumnEntity column = columns.findBySysId(reassignment.oldSysId());
        if (column != null)
            column.setSysId(reassignment.newSysId());
    }

    private ColumnIdentifiersPair getColumnsToSyncIdsAndExclude(
            ColumnIdentifierSet columnsToSyncIds,
            ColumnIdentifierSet columnsToExcludeIds,
            ColumnIdentifierSet currentColumnsToSyncIdentifiers,
            ColumnIdentifierSet currentExcludedColumnIdentifiers,
            AbstractSncObject sncObject,
            AutoSchemaUpdateConfig autoSchemaUpdateConfig,
            boolean includeInherited
    ) {
        ColumnIdentifierSet allColumnsIdentifiers = sncObject.getAllColumns().getColumnsIdentifiers();
        ColumnIdentifierSet allNotInheritedColumnsIdentifiers = sncObject.getAllColumnsWithoutInherited().getColumnsIdentifiers();

        // This is the caller's set itself, so the addAll and removeAll calls below change the
        // columns argument in place.
        ColumnIdentifierSet resultColsToSync = columnsToSyncIds;

        if (autoSchemaUpdateConfig.isEnabled())
        {
            ColumnIdentifierSet newUnprocessedColumnsCandidates;
            if (includeInherited)
                newUnprocessedColumnsCandidates = allColumnsIdentifiers;
            else
                newUnprocessedColumnsCandidates = allNotInheritedColumnsIdentifiers;

            // New columns are candidates not already synced, excluded or requested. Example:
            // candidates {a,b,c,d}, current sync {a}, excluded {b}, requested {c} gives {d}.
            ColumnIdentifierSet newUnprocessedColumns = newUnprocessedColumnsCandidates
                    .subtract(currentColumnsToSyncIdentifiers)
                    .subtract(currentExcludedColumnIdentifiers)
                    .subtract(columnsToSyncIds);

            if (autoSchemaUpdateConfig.isAddNewColumns()) {
                // With a null exclude set every new column is added; otherwise requested
                // exclusions are removed first. In the example, excluding {d} adds nothing, while
                // null makes the result {c,d}.
                if (columnsToExcludeIds != null) {
                    resultColsToSync.addAll(newUnprocessedColumns.subtract(columnsToExcludeIds));
                } else {
                    resultColsToSync.addAll(newUnprocessedColumns);
                }
            }
        }

        // Every remote column, inherited ones included, that is not synced is excluded. Example:
        // all {a,b,c,d} with result {c,d} gives exclude {a,b}.
        ColumnIdentifierSet toExclude = allColumnsIdentifiers.subtract(resultColsToSync);
        // Inherited columns are all columns minus non-inherited ones. With inherited {a}, a is
        // dropped from the sync set and added to the exclude set, even if it was requested.
        if (!includeInherited) {
            // handle inherited columns
            ColumnIdentifierSet inheritedColumns = sncObject.getAllColumns().getColumnsIdentifiers()
                    .subtract(sncObject.getAllColumnsWithoutInherited().getColumnsIdentifiers());

            if (resultColsToSync != null)
                resultColsToSync.removeAll(inheritedColumns);
            toExclude.addAll(inheritedColumns);
        }

        return new ColumnIdentifiersPair(resultColsToSync, toExclude);
    }

    /**
     * Carries the two computed identifier sets back from getColumnsToSyncIdsAndExclude.
     */
    private static final class ColumnIdentifiersPair {
        final ColumnIdentifierSet toSync;
        final ColumnIdentifierSet toExclude;

        public ColumnIdentifiersPair(ColumnIdentifierSet toSync, ColumnIdentifierSet toExclude) {
            this.toSync = toSync;
            this.toExclude = toExclude;
        }
    }
}
