/*
 * Builds a one-row record list that holds default values for columns newly added to a
 * synchronization's source tables. The added columns are found by sys id across every table's
 * columns-to-sync and converted to mirror columns. Each added column name is mapped to its sys id,
 * and so is its "dv_" display-value twin when one exists. DefaultValues then supplies a value per
 * mirror column. Each value is written into the single row under the column's original name.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordListCreatorImpl implements RecordListCreator {

    private final MirrorColumnUtils mirrorColumnUtils;
    private final DefaultValues defaultValues;

    @Autowired
    public RecordListCreatorImpl(
            MirrorColumnUtils mirrorColumnUtils,
            DefaultValues defaultValues
    ) {
        this.mirrorColumnUtils = mirrorColumnUtils;
        this.defaultValues = defaultValues;
    }

    @Override
    public RecordList createRecordListWithOneRecord(
            SynchronizationEntity sync,
            AbstractSncObject sncObject,
            ChangedColumns columnsAdded
    ) {
        // Only columns whose sys id is in columnsAdded and also in some table's columns-to-sync
        // end up here, so an added column not marked for sync gets no default.
        MirrorColumns mirrorColumnsAdded = getMirrorColumnsAdded(sync, columnsAdded);
        Set<String> dvColumnNames = new HashSet<>(mirrorColumnsAdded.getDisplayValueColumns().getOriginalNames());

        // Keys are column names and values are sys ids, so DefaultValues can look up the source
        // column behind each mirror column.
        Map<String, String> nameToSysId = new HashMap<>();
        columnsAdded.forEach(it -> {
            nameToSysId.put(it.name(), it.sysId());
            // A display-value column shares its base column's sys id; for example, added "caller"
            // with sys id X gives caller→X, plus dv_caller→X only if "dv_caller" is among the
            // display-value columns.
            if (dvColumnNames.contains("dv_" + it.name())) {
                nameToSysId.put("dv_" + it.name(), it.sysId());
            }
        });

        Map<MirrorColumn, Object> defaultValuesMap = defaultValues.figureOut(mirrorColumnsAdded, nameToSysId, sncObject, sync);
        RecordList records = new RecordList(mirrorColumnsAdded);
        // The empty row must be added first because the next line writes into getFirst().
        records.add(new RecordRow());
        defaultValuesMap.forEach((col, val) -> records.getFirst().addColumn(col.getOriginalName(), val));

        return records;
    }

    private MirrorColumns getMirrorColumnsAdded(SynchronizationEntity sync, ChangedColumns changedColumns) {
        SnowColumnEntityList columnsAddedInSN = new SnowColumnEntityList();
        // Every table's metadata is scanned, so a sys id is matched no matter which table of the
        // snow object holds the column.
        for (TableMetaData tableMetaData : sync.getSnowObject().getTablesMetaData()) {
            SnowColumnEntityListWrapper columnsToSync = tableMetaData.getColumnsToSync();
            columnsAddedInSN.addAll(columnsToSync.findBySysIds(changedColumns.getSysIdsSet()));
        }
        return mirrorColumnUtils.convertToMirrorColumns(sync, columnsAddedInSN);
    }
}
