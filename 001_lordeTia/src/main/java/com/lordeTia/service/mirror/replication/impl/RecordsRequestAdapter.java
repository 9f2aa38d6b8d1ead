/*
 * Declares a pair of hooks: one rewrites a records request before it is sent, the other rewrites
 * the record list after it returns.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.RecordsRequest;

public interface RecordsRequestAdapter {

    RecordsRequest adapt(RecordsRequest req, MirrorJobData jobData);

    RecordList adaptResponse(RecordsRequest req, RecordList records, MirrorJobData jobData);
}
