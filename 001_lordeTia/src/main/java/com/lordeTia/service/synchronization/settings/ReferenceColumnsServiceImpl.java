/*
 * For each mirror table of a sync, alters the reference columns in the mirror database to match a
 * change of reference field type among SYS_IDS, DISPLAY_VALUES and BOTH. The database service is
 * found by the sync's priority mirror database id. Column definitions come from mirrorColumnUtils,
 * and converter options come from the Synapse index type settings. Each of the six ordered pairs
 * of distinct types maps to a fixed sequence of update, add, delete or rename calls. Any other
 * pair, including equal or null types, changes nothing.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.MirrorColumnUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions.of;
import static com.lordeTia.service.synchronization.task.ReferenceFieldType.BOTH;
import static com.lordeTia.service.synchronization.task.ReferenceFieldType.DISPLAY_VALUES;
import static com.lordeTia.service.synchronization.task.ReferenceFieldType.SYS_IDS;

@Component
public class ReferenceColumnsServiceImpl implements ReferenceColumnsService {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    @Qualifier("displayValueSnowDataType")
    private SnowDataType displayValueSnowDataType;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Override
    public void updateReferenceColumnsInMirrorTable(SynchronizationEntity sync, ReferenceFieldType previousReferenceType, ReferenceFieldType newReferenceType) {
        // Tables are handled in turn; an exception on one table ends the loop, leaving earlier
        // tables already altered.
        for (MirrorTableEntity mirrorTable: sync.getMirrorTables()) {
            doUpdateReferenceColumnsInMirrorTable(sync, mirrorTable, previousReferenceType, newReferenceType);
        }
    }

    private void doUpdateReferenceColumnsInMirrorTable(SynchronizationEntity sync, MirrorTableEntity mirrorTable, ReferenceFieldType previousReferenceType, ReferenceFieldType newReferenceType) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        MirrorColumns mirrorColumns = mirrorColumnUtils.createMirrorColumns(sync);
        // Only the reference columns are touched; other columns of the table are left as they are.
        MirrorColumns referenceColumns = mirrorColumns.getReferenceColumns();
        DataTypeConverterOptions converterOptions = of(synapseIndexTypeSettings.get(sync));

        // Ids to display values: replaceReferenceColumnsDefinition is applied to referenceColumns
        // before they go to updateColumns, so the update uses the definitions it leaves.
        if (SYS_IDS == previousReferenceType && DISPLAY_VALUES == newReferenceType) {
            mirrorColumnUtils.replaceReferenceColumnsDefinition(sync, referenceColumns);
            mirrorDatabaseService.updateColumns(mirrorTable.getName(), referenceColumns, converterOptions);
        } else if (SYS_IDS == previousReferenceType && BOTH == newReferenceType) {
            MirrorColumns dvColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, referenceColumns);
            MirrorColumnsToAddOrUpdate columnsToAddOrUpdate = mirrorDatabaseService.getColumnsToAddOrUpdate(mirrorTable.getName(), dvColumns);
            mirrorDatabaseService.addOrUpdateColumns(mirrorTable.getName(), columnsToAddOrUpdate, converterOptions);
        } else if (DISPLAY_VALUES == previousReferenceType && SYS_IDS == newReferenceType) {
            mirrorDatabaseService.updateColumns(mirrorTable.getName(), referenceColumns, converterOptions);
        } else if (DISPLAY_VALUES == previousReferenceType && BOTH == newReferenceType) {
            mirrorDatabaseService.updateColumns(mirrorTable.getName(), referenceColumns, converterOptions);

            MirrorColumns dvColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, referenceColumns);
            MirrorColumnsToAddOrUpdate columnsToAddOrUpdate = mirrorDatabaseService.getColumnsToAddOrUpdate(mirrorTable.getName(), dvColumns);
            mirrorDatabaseService.addOrUpdateColumns(mirrorTable.getName(), columnsToAddOrUpdate, converterOptions);
        } else if (BOTH == previousReferenceType && SYS_IDS == newReferenceType) {
            MirrorColumns dvColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, referenceColumns);
            mirrorDatabaseService.deleteColumns(mirrorTable.getName(), dvColumns);
        } else if (BOTH == previousReferenceType && DISPLAY_VALUES == newReferenceType) {
            MirrorColumns dvColumns = mirrorColumnUtils.createReferenceDisplayColumns(sync, referenceColumns);
            mirrorDatabaseService.deleteColumns(mirrorTable.getName(), referenceColumns);

            // Rename targets, each a copy of a reference column carrying the display-value
            // SnowDataType.
            MirrorColumns referenceColumnsWithCorrectDataType = new MirrorColumns(referenceColumns.size());
            for (MirrorColumn column: referenceColumns) {
                referenceColumnsWithCorrectDataType.add(column.copyAndChangeDefinition(displayValueSnowDataType));
            }
            mirrorDatabaseService.renameColumnsIgnoreNonExisting(mirrorTable.getName(), dvColumns, referenceColumnsWithCorrectDataType, converterOptions);
        }
    }
}
