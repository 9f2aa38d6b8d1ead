/*
 * Reconciles the indexes on the columns being synchronized with the indexes found in the latest
 * column metadata, but only when the index feature is enabled. Both sides are turned into index
 * DTO lists and compared by set difference. The differences are then applied to columnsToSyncDB
 * through IndexMetaData.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.IndexMetaData;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.IndexConfigurator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultIndexConfigurator implements IndexConfigurator {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private IndexMetaData indexMetaData;

    @Override
    public void configure(SnowColumnEntityListWrapper columnsToSyncDB, SnowColumnEntityListWrapper latestColumnsDB, ChangesDetectorFeatures changesDetectorFeatures) {
        if(! changesDetectorFeatures.indexesEnabled()){
            taskLogger.logDebug("Not configuring indexes because the feature is disabled.", getClass());
            return;
        }else{
            taskLogger.logDebug("Configuring indexes.", getClass());

            Indexes indexesToSyncDto = columnsToSyncDB.getIndexes().toDtoList();
            Indexes latestIndexesDto = latestColumnsDB.getIndexes().toDtoList();

            // Indexes in the latest metadata but not yet on the synced columns are to be added,
            // filtered by the names of the columns actually being synced.
            Indexes indexesToAdd = latestIndexesDto.subtract(indexesToSyncDto).filterByColumns(columnsToSyncDB.getNames());
            // Indexes on the synced columns that the latest metadata no longer has are to be
            // removed; this side is built from columnsToSyncDB itself and gets no column filter.
            Indexes indexesToRemove = indexesToSyncDto.subtract(latestIndexesDto);

            indexMetaData.addIndexesToColumns(columnsToSyncDB, indexesToAdd);
            indexMetaData.removeIndexesFromColumns(columnsToSyncDB, indexesToRemove);

            taskLogger.logDebug("Indexes configured.", getClass());
        }
    }

    @Override
    public boolean supports(Object type) {
        return true;
    }
}
