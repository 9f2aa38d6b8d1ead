/*
 * Chooses the column used to pick up new or changed records for a synchronization.
 * getIncrementalColumnName keeps a stored column, and a full load view keeps null. Otherwise it
 * picks by kind: incremental views use their master table's metadata, archive tables use the
 * plugin's column, and other objects use their own first metadata. getReplicationColumn applies a
 * forced override first, then the attachment rule, then prefers sys_updated_on over
 * sys_created_on. When the dictionary lists neither column, it asks the live instance through the
 * Strategy. The class holds no mutable state.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.util.collections.StringList;

import jakarta.annotation.Nullable;

import java.util.Map;

public class IncrementalColumnInitializer {

    /**
     * Checked before every other rule, and also read by getPreferredDefaultIncrementalColumn.
     */
    private static final Map<String, String> INCREMENTAL_COLUMN_FORCE_OVERRIDE = Map.of(
        "sys_audit_delete", "sys_created_on"
    );

    private final DataArchivingPlugin dataArchivingPlugin;
    private final Strategy strategy;

    public IncrementalColumnInitializer(DataArchivingPlugin dataArchivingPlugin, Strategy strategy) {
        this.dataArchivingPlugin = dataArchivingPlugin;
        this.strategy = strategy;
    }

    public boolean isInitialized(SynchronizationEntity sync) {
        // A full load view counts as initialized even with a null column, so
        // getIncrementalColumnName returns null for it.
        return sync.getIncrementalColumn() != null || sync.isFullLoadView();
    }

    @Nullable
    public String getIncrementalColumnName(SynchronizationEntity sync) {
        SnowObjectEntity snowObject = sync.getSnowObject();

        String incrementalColumn;
        if (isInitialized(sync)) {
            incrementalColumn = sync.getIncrementalColumn();
        } else if (sync.isIncrementalView()) {
            // The cast relies on an incremental view's snow object being a SnowViewEntity.
            SnowViewEntity snowView = (SnowViewEntity) snowObject;
            SnowTableEntity masterTable = snowView.findMasterTable();
            incrementalColumn = getReplicationColumn(sync, masterTable.getTablesMetaData().getFirst());
        } else if (dataArchivingPlugin.isArchiveTable(snowObject.getName())) {
            incrementalColumn = dataArchivingPlugin.getReplicationColumnName();
        } else {
            incrementalColumn = getReplicationColumn(sync, snowObject.getTablesMetaData().getFirst());
        }
        return incrementalColumn;
    }


    private String getReplicationColumn(SynchronizationEntity sync, TableMetaData tableMetaData) {
        if (tableMetaData.getName() != null && INCREMENTAL_COLUMN_FORCE_OVERRIDE.containsKey(tableMetaData.getName())) {
            return INCREMENTAL_COLUMN_FORCE_OVERRIDE.get(tableMetaData.getName());
        } else if (sync.isAnyAttachmentType()) {
            return "sys_updated_on";
        } else {
            StringList names = tableMetaData.getLatestColumns().getNames();

            // With prefix "u" the candidates become "u_sys_updated_on" and "u_sys_created_on". A
            // null prefix leaves the plain names.
            String prefix = tableMetaData.getPrefix();
            if (prefix == null) {
                prefix = "";
            } else {
                prefix += "_";
            }

            String updatedOnColumnName = prefix + "sys_updated_on";
            String createdOnColumnName = prefix + "sys_created_on";

            boolean hasUpdatedOnColumn = names.contains(updatedOnColumnName);
            boolean hasCreatedOnColumn = names.contains(createdOnColumnName);

            // Consulted only when neither name is listed. The live lookup re-checks only the
            // updated-on column.
            if (!hasUpdatedOnColumn && !hasCreatedOnColumn) {
                //might be case that the dictionary is not up to date
                //check the columns of the object as currently reported by the snow instance
                SncObjectService sncObjectService = strategy.find(sync.getSnowObject().getType(), SncObjectService.class);
                AbstractSncObject sncObject = sncObjectService.getSncObject(sync.getSnowObject().getName());

                StringList upToDateNames = sncObject.getAllColumns().getColumnNames();
                hasUpdatedOnColumn = upToDateNames.contains(updatedOnColumnName);
            }

            // If the updated-on column is still not found, the created-on name is returned even
            // when neither was confirmed.
            if (hasUpdatedOnColumn) {
                return updatedOnColumnName;
            } else {
                return createdOnColumnName;
            }
        }
    }

    /**
     * Returns the forced override, or an empty string for a null or unlisted table. For example,
     * "sys_audit_delete" gives "sys_created_on" and "x" gives "".
     */
    public static String getPreferredDefaultIncrementalColumn(String tableName) {
        String value = tableName != null ? INCREMENTAL_COLUMN_FORCE_OVERRIDE.get(tableName) : null;
        return value != null ? value : "";
    }

}
