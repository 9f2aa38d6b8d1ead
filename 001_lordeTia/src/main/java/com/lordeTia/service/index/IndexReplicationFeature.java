package com.lordeTia.service.index;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

/**
 * Settings of the index replication feature.
 */
public interface IndexReplicationFeature {

    /**
     * Checks if feature is supported in current environment.
     *
     * @return if feature is supported
     */
    boolean isSupported();

    /**
     * Name prefix for replicated indexes, kept separate from the user-defined prefix.
     */
    String getIndexNamePrefix();

    /**
     * Name prefix that marks user-defined indexes.
     */
    String getUserDefinedIndexNamePrefix();

    /**
     * Global switch, checked per mirror database id. isEnabled below answers per synchronization and
     * returns a boxed Boolean rather than a boolean.
     */
    boolean isEnabledGlobally(Long mirrorDbId);

    /**
     * Checks if index replication is enabled for the synchronization.
     *
     * @param sync synchronization
     * @return true if feature is enabled for the synchronization
     */
    Boolean isEnabled(SynchronizationEntity sync);


    /**
     * Checks if index replication should create missing indexes.
     *
     * @param sync synchronization
     * @return true if should create missing indexes.
     */
    boolean createMissingIndexesBeforeEverySync(SynchronizationEntity sync);

}
