package com.lordeTia.streamingComparator;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

/**
 * Feeds the streaming comparator with key batches from the ToMirror source and from the mirrored
 * database.
 */
public interface DataLoader {

    /**
     * Get a batch of keys from the "ToMirror" source (for example ServiceNow).
     */
    Keys requestToMirrorBatch(int numberOfLeftoversFromPreviousBatch,
                              ReplicationContext context);

    /**
     * Loads the batch of keys + dates from the "ToMirror" source.
     */
    ImmutableList<SysIdAndDateColumn> loadToMirrorBatch(Keys keys, List<SysIdAndDateColumn> leftoversFromLastBatch);

    /**
     * {@code numberOfLeftoversFromPreviousBatch} in case it was called from the middle of the compare process when the keys have been filtered and
     * that many records were carried over; the batch is smaller by that number.
     * Usually 0.
     */
    List<SysIdAndDateColumn> requestMirroredBatch(int numberOfLeftoversFromPreviousBatch);

    int getBatchSize();

    boolean isCheckUpdates();

    boolean hasNextSnBatch();
    /**
     * True means a proof was requested and comparison should go on. False means none could be
     * requested.
     */
    boolean requestNoMoreToMirrorDataProof();
    /**
     * Once true, mirrored records beyond the last ToMirror key may be reported as removed.
     */
    boolean isNoMoreToMirrorDataProven();

    boolean hasNextDbBatch();
}
