/*
 * Works out which columns a synchronization's mirror table should have, and compares them with the
 * table's current columns to decide what to add and what to drop. The desired set comes from the
 * source object's columns plus audit columns. Which audit columns are added depends on the delete
 * configuration and on the rotation mode. getColumnsDifferences calls createMirrorColumns, applies
 * the reference display-value rules, reads the existing column names from the sync's mirror
 * database, and passes both to fillColumnsToAlter. Reference columns are reshaped by the sync's
 * ReferenceFieldType: DISPLAY_VALUES replaces their definitions and BOTH adds display columns
 * beside them.
 */
package com.lordeTia.util;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.PerSyncDataTypeConverter;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.tasks.initializing.RecordsDeleteInitializer;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.collections.LinkedStringSet;
import com.lordeTia.util.collections.StringSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

public abstract class AbstractMirrorColumnUtilsImpl implements MirrorColumnUtils {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private RecordsDeleteInitializer recordsDeleteInitializer;

    @Autowired
    private PerSyncDataTypeConverter converter;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private ColumnsLogger columnsLogger;

    /**
     * Any other ReferenceFieldType leaves columnsToSync untouched; both branches change the passed
     * MirrorColumns in place.
     */
    @Override
    public void adjustColumnsForDisplayValues(SynchronizationEntity sync, MirrorColumns columnsToSync) {
        ReferenceFieldType referenceFieldType = sync.getReferenceFieldType();
        if (ReferenceFieldType.DISPLAY_VALUES == referenceFieldType) {
            replaceReferenceColumnsDefinition(sync, columnsToSync);
        } else if (ReferenceFieldType.BOTH == referenceFieldType) {
            addReferenceDisplayColumns(sync, columnsToSync);
        }
    }

    @Override
    public void addReferenceDisplayColumns(SynchronizationEntity sync, MirrorColumns mirrorColumns) {
        // The display columns are derived from the list as it stands, then appended to that same
        // list.
        mirrorColumns.addAll(createReferenceDisplayColumns(sync, mirrorColumns));
    }

    /**
     * Display-value adjustment runs before calendar-converted columns are prepared on the same
     * MirrorColumns instance.
     */
    @Override
    public MirrorColumns convertToMirrorColumns(SynchronizationEntity sync, SnowColumnEntityListWrapper columns) {
        MirrorColumns mirrorColumns = new MirrorColumns(columns, sync.getReferenceFieldType());
        adjustColumnsForDisplayValues(sync, mirrorColumns);
        mirrorColumns.prepareCalendarConvertedColumns(converter, sync);
        return mirrorColumns;
    }

    @Override
    @Transactional(readOnly = true)
    public MirrorColumns createMirrorColumnsFromSnowObject(SnowObjectEntity snowObjectEntity, ReferenceFieldType referenceFieldType) {
        Assert.notNull(snowObjectEntity, "snowObjectEntity must not be null");
        SnowColumnEntityList allColumns = snowObjectEntity.getAllColumns();
        MirrorColumns mirrorColumns = new MirrorColumns(allColumns, referenceFieldType);
        // Columns are sorted by name before they are logged and returned, so callers get a
        // name-ordered list.
        mirrorColumns.sortByName();
        columnsLogger.columnsLoaded(allColumns, mirrorColumns);

        return mirrorColumns;
    }

    @Override
    @Transactional(readOnly = true)
    public MirrorColumn getMirrorColumnFromSynchronization(SynchronizationEntity sync, Long columnId) {
        Assert.notNull(sync, "synchronization must not be null");

        logger.debug("[SyncId={}], [ColumnId={}], Getting a column for mirror database", sync.getEntityId(), columnId);

        SnowColumnEntity column = sync.getSnowObject().getAllColumns().findById(columnId);

        // The column is flagged as display-value only when the sync uses DISPLAY_VALUES and the
        // column is a reference. Audit kind NONE marks it as an ordinary data column.
        return new MirrorColumn(
            column.getNameMappingAsString(),
            column.getName(),
            column.getType(),
            column.getLength(),
            column.isReferenceColumn(),
            sync.getReferenceFieldType() == ReferenceFieldType.DISPLAY_VALUES && column.isReferenceColumn(),
            column.isArrayType(),
            column.getTypeMappingAsString(),
            MirrorColumn.AuditColumn.NONE
        );
    }

    /**
     * Columns are added in a fixed order: source columns, createdOn, updatedOn, then deletedOn and
     * optionally the deleted flag for soft deletes, then the shard name column for single-table
     * rotation.
     */
    @Override
    @Transactional
    public MirrorColumns createMirrorColumns(SynchronizationEntity sync) {
        Assert.notNull(sync, "synchronization must not be null");
        logger.debug("[SyncId={}], Getting columns for mirror database", sync.getEntityId());

        MirrorColumns.Builder mirrorColumnsBuilder = new MirrorColumns.Builder();
        mirrorColumnsBuilder.addMirrorColumns(createMirrorColumnsFromSnowObject(sync.getSnowObject(), sync.getReferenceFieldType()));

        mirrorColumnsBuilder.add(MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig));
        mirrorColumnsBuilder.add(MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig));

        // A null config or a non-SOFT delete type adds no delete-related audit columns.
        DeleteConfig deleteConfig = recordsDeleteInitializer.init(sync, null);
        if (deleteConfig != null && deleteConfig.getDeleteType() == DeleteType.SOFT) {
            mirrorColumnsBuilder.add(MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig));

            if(deleteConfig.isUseFlagColumn()){
                // The flag column's custom name is read from a property and passed on as is. The
                // default given here is used when the property is unset.
                String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
                mirrorColumnsBuilder.add(MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName));
            }
        }

        // Only TO_SINGLE_TABLE rotation gets the shard name column.
        if (sync.getRotation() == Rotation.TO_SINGLE_TABLE) {
            mirrorColumnsBuilder.add(MirrorColumn.getShardNameAuditColumn(auditColumnsConfig));
        }

        return mirrorColumnsBuilder.build();
    }

    @Override
    @Transactional(readOnly = true)
    public MirrorColumnsDiff getColumnsDifferences(String tableName, SynchronizationEntity sync) {
        MirrorColumns columnsToSync = createMirrorColumns(sync);
        // createMirrorColumns does not apply display-value rules itself, so they are applied here
        // before the comparison.
        adjustColumnsForDisplayValues(sync, columnsToSync);

        MirrorColumns columnsToAdd = new MirrorColumns();
        MirrorColumns columnsToDelete = new MirrorColumns();

        // The existing columns are read from the mirror database selected by the sync's
        // mirrorDbPriorityId.
        LinkedStringSet existingColumns = mirrorDatabases
            .findByMirrorDbId(sync.getMirrorDbPriorityId())
            .getMirrorDatabaseService().getExistingColumns(tableName)
            .getNames();

        ImmutableSet<String> columnsToPreserve = sync.getOptions().getCustomColumnsToPreserveAsSet();

        // fillColumnsToAlter removes names from the set it receives, so it gets a new
        // LinkedStringSet built from existingColumns. The existingColumns variable is what is
        // logged below.
        fillColumnsToAlter(columnsToSync, new LinkedStringSet(existingColumns), columnsToAdd, columnsToDelete, columnsToPreserve);

        // Differences are logged when something must change, or on every call when debug logging
        // is on. For that, a fresh unadjusted column set is built to log beside the adjusted one.
        if (!columnsToAdd.isEmpty() || !columnsToDelete.isEmpty() || logger.isDebugEnabled()) {
            MirrorColumns cols = createMirrorColumns(sync);
            columnsLogger.columnDifferencesFound(sync.getId(), cols, columnsToSync, existingColumns, columnsToPreserve);
        }

        return new MirrorColumnsDiff(columnsToAdd, columnsToDelete);
    }

    /**
     * Names are compared ignoring case. Example: desired [ID, name, Name], existing [id, old,
     * keep], preserve [KEEP]. The duplicate Name is dropped. ID matches id, so it is not added and
     * id is removed. name is added. keep is then removed as preserved, so only old is deleted.
     */
    private void fillColumnsToAlter(
        MirrorColumns columnsToSync,
        StringSet existingColumns,
        MirrorColumns columnsToAdd,
        MirrorColumns columnsToDelete,
        Set<String> columnsToPreserve
    ) {
        // The TreeSet treats names that differ only in case as one column and keeps the first one
        // seen. The resulting list is ordered by lowercased name.
        Comparator<MirrorColumn> comparator = Comparator.comparing(column -> column.getName().toLowerCase());
        List<MirrorColumn> columnsWithoutDuplicates = columnsToSync.stream()
            .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(comparator)), ArrayList::new));

        for (MirrorColumn col : columnsWithoutDuplicates) {
            if (!CollectionUtils.containsIgnoringCase(existingColumns, col.getName())) {
                columnsToAdd.add(col);
            }
            // Every desired name is removed from the existing set, matched or not, so the leftover
            // names are columns the sync no longer wants.
            existingColumns.removeIgnoreCase(col.getName());
        }

        // Preserved custom columns are never scheduled for deletion, even when no desired column
        // matches them.
        columnsToPreserve.forEach(existingColumns::removeIgnoreCase);

        // Columns to delete are known only by name, since they come from the database listing.
        columnsToDelete.addByName(existingColumns);
    }

    @Override
    public MirrorColumn getMirrorDeletedOnColumn() {
        // This is the same definition that createMirrorColumns adds for soft deletes.
        return MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig);
    }

    /**
     * Setters exist for four of the six injected fields; converter and propertiesAccessor have
     * none.
     */
    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public void setAuditColumnsConfig(AuditColumnsConfig auditColumnsConfig) {
        this.auditColumnsConfig = auditColumnsConfig;
    }

    public void setRecordsDeleteInitializer(RecordsDeleteInitializer recordsDeleteInitializer) {
        this.recordsDeleteInitializer = recordsDeleteInitializer;
    }

    public void setColumnsLogger(ColumnsLogger columnsLogger) {
        this.columnsLogger = columnsLogger;
    }
}
