/*
 * Lists index type choices for Synapse tables, each reporting its constant name and a localization
 * key built from a shared prefix.
 */
package com.lordeTia.domain.synchronization.options;

public enum SynapseIndexTypeOption {
    SYSTEM,
    CLUSTERED_COLUMNSTORE_INDEX,
    HEAP,
    CLUSTERED_INDEX;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.synapseIndexType.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }
}
