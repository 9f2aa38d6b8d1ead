package com.lordeTia.streamingComparator;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

/**
 * Each round, call requestKeysBatch and requestMirroredBatch before loadBatchAndCompare, which
 * reads the stored responses. Repeat while hasNext is true.
 */
public interface StreamingComparator {

    boolean hasNext();

    /**
     * Get and return the response from toMirror data source (e.g. ServiceNow). Method is expected to return empty
     * response quickly if there is no more data to load.
     * @return response with keys to compare.
     */
    Keys requestKeysBatch(ReplicationContext ctx);

    /**
     * Get and return the response from mirrored data source (database). Method is expected to return empty
     * response quickly if there is no more data to load.
     * @return response with keys to compare.
     */
    List<SysIdAndDateColumn> requestMirroredBatch();

    ComparisonResult loadBatchAndCompare();
}
