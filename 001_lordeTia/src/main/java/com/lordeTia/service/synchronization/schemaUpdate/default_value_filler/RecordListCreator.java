/*
 * Contract for building a record list that holds a single record for the given changed columns,
 * from the sync and its source object.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;

public interface RecordListCreator {

  RecordList createRecordListWithOneRecord(SynchronizationEntity sync,
                                           AbstractSncObject sncObject,
                                           ChangedColumns changedColumns);
}
