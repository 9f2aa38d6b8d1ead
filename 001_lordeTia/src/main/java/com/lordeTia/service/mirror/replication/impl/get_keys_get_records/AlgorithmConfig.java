package com.lordeTia.service.mirror.replication.impl.get_keys_get_records;

public abstract class AlgorithmConfig {
    /**
     * Default: get_keys calls are not deferred and the parallelism is 0.
     */
    public static final AlgorithmConfig DEFAULT = new AlgorithmConfig() {
        @Override
        public boolean sendGetKeysAfterAllGetRecordsDownloaded() {
            return false;
        }

        @Override
        public int sendGetKeysAfterAllGetRecordsDownloadedParallelism() {
            return 0;
        }
    };

    /**
     * If true, get_keys calls are sent once all get_records responses have been downloaded.
     */
    public abstract boolean sendGetKeysAfterAllGetRecordsDownloaded();
    /**
     * Parallelism setting that goes with the flag above.
     */
    public abstract int sendGetKeysAfterAllGetRecordsDownloadedParallelism();
}
