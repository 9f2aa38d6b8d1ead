/*
 * Replication context for the streaming records-by-records algorithm; it adds no state or
 * behaviour of its own and only forwards its constructor arguments to
 * RecordsByRecordsReplicationContext.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

/**
 * Supplies the request ids, future manager, floating range state and last sys ids that
 * RecordsByRecordsStreamReplication reads, all inherited from the parent.
 */
public class RecordsByRecordsStreamReplicationContext extends RecordsByRecordsReplicationContext {
	public RecordsByRecordsStreamReplicationContext(MirrorJobData jobData, SncTable sncTable, int getRecordsBatchSize, int getKeysBatchSize,
	                                                int splitBatchSize, KeyBasedDataProviderService dataProviderService, SncEncodedQuery encodedQuery,
	                                                boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget, Long replicationId,
	                                                SingleReplicationResumeState singleReplicationResumeState,
	                                                SyncRunInterruptionChecker interruptionChecker, ReplicationContext.HasDataToReplicate hasDataToReplicate,
	                                                MirrorColumns mirrorColumns, ReferenceFieldType referenceFieldType,
	                                                FutureManager futureManager, SysIdRangeSupport sysIdRangeSupport) {
		// Arguments go through in the same order, with jobData.getPerActivityLogMutex() inserted
		// before futureManager as the extra value the parent constructor takes, so callers need
		// not pass it.
		super(jobData, sncTable, getRecordsBatchSize, getKeysBatchSize, splitBatchSize, dataProviderService,
			encodedQuery, checkUpdated, sourceAndTarget, replicationId, singleReplicationResumeState, interruptionChecker,
			hasDataToReplicate, mirrorColumns, referenceFieldType, jobData.getPerActivityLogMutex(), futureManager, sysIdRangeSupport);
	}
}
