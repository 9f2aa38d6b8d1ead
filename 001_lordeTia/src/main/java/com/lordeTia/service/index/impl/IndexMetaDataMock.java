/*
 * Records the indexes passed to add and remove calls and does not touch the columns. The lists
 * accumulate across calls and can be read afterwards through the getters.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.IndexMetaData;

public class IndexMetaDataMock implements IndexMetaData {
    /**
     * Both lists start empty and are never cleared.
     */
    private final Indexes indexesToAdd = new Indexes();
    private final Indexes indexesToRemove = new Indexes();

    @Override
    public void addIndexesToColumns(SnowColumnEntityListWrapper columns, Indexes indexes) {
        indexesToAdd.addAll(indexes);
    }

    @Override
    public void removeIndexesFromColumns(SnowColumnEntityListWrapper columns, Indexes indexes) {
        indexesToRemove.addAll(indexes);
    }

    public Indexes getIndexesToAdd() {
        return indexesToAdd;
    }

    public Indexes getIndexesToRemove() {
        return indexesToRemove;
    }
}
