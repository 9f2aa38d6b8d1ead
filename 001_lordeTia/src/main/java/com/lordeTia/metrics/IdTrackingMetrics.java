package com.lordeTia.metrics;

/**
 * Every init() should be paired with clean() for the same sync, or per-sync entries stay in the
 * holder.
 */
public interface IdTrackingMetrics {

    /**
     * Inits the metrics for currently processed sync.
     * Can be in the loop or thread, pool, etc. Will be called once per processed sync.
     * Sync metadata are present in the MirrorJobDataHolder.
     */
    void init();

    /**
     * Clears the metrics for finished sync.
     * Should be called at the end of the job execution.
     * If does not clear the holding map, this contains metrics for processed sync ids
     * and the holder will expand over the time to a lot of extra objects with cyclic references.
     */
    void clean();

}
