/*
 * Contract for applying one table's column changes to a wrapped column list, given the SNC columns
 * and SyncInfo for errors.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;

public interface ColumnChangesSetter {

    void apply(SnowColumnEntityListWrapper columns, TableColumnList sncColumns, SingleTableChanges changes, SyncInfo syncInfo);
}
