/*
 * Builds a map from lower-cased column name to whether that column may be sorted on. Each column
 * to sync is converted to its mirror type name through the per-sync converter. That name is then
 * checked against the unsortable type list of the sync's priority mirror database.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import com.google.common.collect.Maps;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SortableColumnsServiceImpl implements SortableColumnsService {

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private PerSyncDataTypeConverter perSyncDataTypeConverter;

    @Override
    public Map<String, Boolean> getColumnsSortableMap(SynchronizationEntity sync) {
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
        final UnsortableDataTypeDefinition unsortableDataTypeDefinition = mirrorDatabaseWrapper.getUnsortableDataTypeDefinition();

        final MirrorColumns columnsToSync = mirrorColumnUtils.createMirrorColumns(sync);
        // Sized to the column count, since the map holds one entry per column.
        final Map<String, Boolean> sortableColumns = Maps.newHashMapWithExpectedSize(columnsToSync.size());

        for (MirrorColumn column : columnsToSync) {
            final SnowDataType snowDataType = new SnowDataType(column.getSnowType(), column.getLength(), column.isArray());
            final String dataType = perSyncDataTypeConverter.convert(snowDataType, column.getName(), column.getMapping(), sync).getTypeName();

            // A null definition makes every column sortable. With UnsortableDataTypeDefinitionImpl
            // the lookup ignores case, so "clob" matches a listed "CLOB".
            Boolean canSort = unsortableDataTypeDefinition == null ||
                    !unsortableDataTypeDefinition.getUnsortableDataTypes().contains(dataType);

            // Keys are lower-cased, so names that differ only by case share one entry and the last
            // column processed wins.
            sortableColumns.put(column.getName().toLowerCase(), canSort);
        }

        return sortableColumns;
    }
}
