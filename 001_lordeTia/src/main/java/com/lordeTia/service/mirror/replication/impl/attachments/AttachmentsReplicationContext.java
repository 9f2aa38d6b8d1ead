/*
 * Holds the per-run state for replicating attachment tables with the get-keys/get-records
 * algorithm. The constructor takes the table to replicate from the support object and passes it,
 * with every other argument unchanged, to the parent context. It then keeps the support object for
 * later lookups. The context also owns a map from sys_id range to a queue of keys, which has the
 * shape that SysIdsIntoRangesSplitter.split fills. SncTableToMirror is a small immutable holder
 * that pairs a table name with its encoded query and system columns.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class AttachmentsReplicationContext extends GetKeysGetRecordsReplicationContext {
    /**
     * The map starts empty for each new context. The getter returns this same instance rather than
     * a copy, so entries one caller adds or drains are seen by every other holder of the context.
     */
    private final Map<Range<String>, Queue<String>> allTableToMirrorKeysCache = new HashMap<>();
    private final AttachmentReplicationContextSupport attachmentReplicationContextSupport;

    public AttachmentsReplicationContext(MirrorJobData jobData,
                                         int getRecordsBatchSize,
                                         int getKeysBatchSize,
                                         KeyBasedDataProviderService dataProviderService,
                                         SncEncodedQuery encodedQuery,
                                         boolean checkUpdated,
                                         ReplicationSourceAndTarget sourceAndTarget,
                                         Long replicationId,
                                         SingleReplicationResumeState singleReplicationResumeState,
                                         SyncRunInterruptionChecker interruptionChecker,
                                         ReplicationContext.HasDataToReplicate hasDataToReplicate,
                                         ReferenceFieldType referenceFieldType,
                                         AttachmentReplicationContextSupport attachmentReplicationContextSupport,
                                         AlgorithmConfig algorithmConfig) {
        // The table handed to the parent comes from the support object, so that object must be
        // non-null. A null argument throws NullPointerException here, before any field is
        // assigned.
        super(jobData,
                attachmentReplicationContextSupport.getSncTable(),
                getRecordsBatchSize,
                getKeysBatchSize,
                dataProviderService,
                encodedQuery,
                checkUpdated,
                sourceAndTarget,
                replicationId,
                singleReplicationResumeState,
                interruptionChecker,
                hasDataToReplicate, referenceFieldType, algorithmConfig);
        this.attachmentReplicationContextSupport = attachmentReplicationContextSupport;
    }

    public AttachmentReplicationContextSupport getAttachmentReplicationContextSupport() {
        return attachmentReplicationContextSupport;
    }

    public Map<Range<String>, Queue<String>> getAllTableToMirrorKeysCache() {
        return allTableToMirrorKeysCache;
    }

    /**
     * All three fields are final and have no setters, so a value cannot change after construction.
     */
    public static class SncTableToMirror {
        private final String name;
        private final SncEncodedQuery query;
        private final SysColumns sysColumns;

        public SncTableToMirror(String name, SncEncodedQuery query, SysColumns sysColumns) {
            this.name = name;
            this.query = query;
            this.sysColumns = sysColumns;
        }

        public String getName() {
            return name;
        }

        public SncEncodedQuery getQuery() {
            return query;
        }

        public SysColumns getSysColumns() {
            return sysColumns;
        }
    }
}
