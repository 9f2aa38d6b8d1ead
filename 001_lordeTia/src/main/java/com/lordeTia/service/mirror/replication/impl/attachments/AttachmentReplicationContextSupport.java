/*
 * Holds per-job state for attachment replication. It keeps an optional queue of mirrored-table
 * sys_ids that callers drain in batches of `keyBatchSize`. It also tracks pending futures per
 * sys_id range, together with the fixed attachment table definition, the object-name loader and
 * the download settings. The queue and the future map are mutated in place, so every caller sees
 * the same progress.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.attachment.paginator.ObjectNameLoader;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.replication.impl.attachments.config.GlobalAttachmentReplicationConfig;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadConfig;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncTables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;

public class AttachmentReplicationContextSupport {

    /**
     * The set for a range is created lazily by whichever of the three request methods touches that
     * range first.
     */
    private final Map<Range<String>, Set<CompletableFuture<?>>> recordsRequest = new ConcurrentHashMap<>();
    private final AttachmentsReplicationContext.SncTableToMirror sncTableToMirror;
    private final ObjectNameLoader objectNameLoader;
    private final Queue<String> tableToMirrorSysIds;
    private final int keyBatchSize;
    private final AttachmentDownloadConfig attachmentDownloadConfig;

    public AttachmentReplicationContextSupport(final ObjectNameLoader objectNameLoader, final AttachmentsReplicationContext.SncTableToMirror sncTableToMirror, final Collection<String> tableToMirrorSysIds, final int keyBatchSize, final GlobalAttachmentReplicationConfig globalAttachmentReplicationConfig) {
        this.objectNameLoader = objectNameLoader;
        this.sncTableToMirror = sncTableToMirror;
        // The key list is copied, so polling drains this copy and not the caller's collection. A
        // null input stays null, and `hasMirroredTableKeys` relies on that to mean no key list was
        // given.
        this.tableToMirrorSysIds = tableToMirrorSysIds != null ? new LinkedList<>(tableToMirrorSysIds) : null;
        this.keyBatchSize = keyBatchSize;
        this.attachmentDownloadConfig = AttachmentDownloadConfig.fromGlobalConfig(globalAttachmentReplicationConfig);
    }

    /**
     * Gives the same answer as `hasMirroredTableKeys`: the mirrored table is processed first only
     * when a key list was supplied.
     */
    public boolean tableToMirrorFirst() {
        return hasMirroredTableKeys();
    }

    public boolean hasMirroredTableKeys() {
        return tableToMirrorSysIds != null;
    }

    /**
     * Precondition: `hasMirroredTableKeys()` must be true, otherwise the `size()` call fails on
     * null. With 250 queued ids and a batch size of 100, successive calls return 100, 100 and 50
     * ids, then an empty list.
     */
    public List<String> pollMirroredTableSysIds() {
        final List<String> result = new ArrayList<>(Math.min(tableToMirrorSysIds.size(), keyBatchSize));
        for (int i = 0; i < keyBatchSize; i++) {
            final String element = tableToMirrorSysIds.poll();
            if (element == null) {
                break;
            }
            result.add(element);
        }
        return result;
    }

    /**
     * A single static definition of the sys_attachment table, shared by every instance. Its fifth
     * argument is the sys_attachment column list minus the seven named columns.
     */
    public static final SncTable ATTACHMENT_TABLE = new SncTable(
            new SynchronizationTable(
                    SncTables.SYS_ATTACHMENT.getName(),
                    SncTables.SYS_ATTACHMENT.getSysColumnsList(),
                    SysIdIndex.FIRST_KEY,
                    SncTables.SYS_ATTACHMENT.getColumns(),
                    ImmutableList.copyOf(CollectionUtils.subtract(SncColumns.SYS_ATTACHMENT, List.of("sys_id","table_sys_id","file_name","compressed","size_bytes","sys_created_on","sys_updated_on"))),
                    ImmutableList.of(),
                    ViewInfo.NOT_A_VIEW
            )
    );

    public SncTable getSncTable() {
        return ATTACHMENT_TABLE;
    }

    public AttachmentsReplicationContext.SncTableToMirror getSncTableToMirror() {
        return sncTableToMirror;
    }

    public ObjectNameLoader getObjectNameLoader() {
        return objectNameLoader;
    }

    /**
     * Several futures can be registered for the same range; the set ignores a future that is added
     * twice.
     */
    public void addRecordsRequest(final Range<String> range, final CompletableFuture<?> completableFuture) {
        recordsRequest.putIfAbsent(range, new HashSet<>());
        recordsRequest.get(range).add(completableFuture);
    }

    /**
     * `isDone` is true for normal, exceptional and cancelled completion, so failed requests are
     * pruned as well.
     */
    public void clearFinishedRecordsRequests(final Range<String> range) {
        recordsRequest.putIfAbsent(range, new HashSet<>());
        recordsRequest.get(range).removeIf(CompletableFuture::isDone);
    }

    /**
     * Returns a snapshot copy, so later adds or removals for the range do not affect a caller that
     * is iterating the result.
     */
    public Set<CompletableFuture<?>> getAllRecordsRequests(final Range<String> range) {
        recordsRequest.putIfAbsent(range, new HashSet<>());
        return new HashSet<>(recordsRequest.get(range));
    }

    public AttachmentDownloadConfig attachmentDownloadConfig() {
        return attachmentDownloadConfig;
    }
}
