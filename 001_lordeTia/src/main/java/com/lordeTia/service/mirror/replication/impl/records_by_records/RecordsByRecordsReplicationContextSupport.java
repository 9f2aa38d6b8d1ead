/*
 * Declares a single operation: storing the last sys ids reached for a key range.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.tasks.LastSysIds;

public interface RecordsByRecordsReplicationContextSupport {
    void setLastSysId(Range<String> range, LastSysIds lastSysId);
}
