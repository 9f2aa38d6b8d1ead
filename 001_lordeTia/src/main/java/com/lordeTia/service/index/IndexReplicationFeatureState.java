package com.lordeTia.service.index;

/**
 * Global on/off state of index replication, with no per-instance input.
 */
public interface IndexReplicationFeatureState {

    /**
     * Checks if feature is enabled globally.
     *
     * @return true if feature is enabled globally.
     */
    boolean isEnabled();

}
