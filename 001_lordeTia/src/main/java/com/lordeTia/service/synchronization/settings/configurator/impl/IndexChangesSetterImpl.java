/*
 * Applies a precomputed set of index changes to the latest column metadata by delegating to
 * IndexMetaData: the added indexes are attached first, then the removed ones are detached.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.index.IndexMetaData;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChanges;
import com.lordeTia.service.synchronization.settings.configurator.IndexChangesSetter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IndexChangesSetterImpl implements IndexChangesSetter {

    @Autowired
    private IndexMetaData indexMetaData;

    /**
     * Unlike DefaultIndexConfigurator there is no feature check here; the changes are applied on
     * every call.
     */
    @Override
    public void apply(SnowColumnEntityListWrapper latestColumnsDB, IndexChanges indexChanges) {
        indexMetaData.addIndexesToColumns(latestColumnsDB, indexChanges.getAdded());
        indexMetaData.removeIndexesFromColumns(latestColumnsDB, indexChanges.getRemoved());
    }
}
