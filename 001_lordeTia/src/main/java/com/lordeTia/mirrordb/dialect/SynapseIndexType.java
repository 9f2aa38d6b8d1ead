/*
 * Lists the index layouts a Synapse table may use; supportsVarcharMax reports which layouts permit
 * it.
 */
package com.lordeTia.mirrordb.dialect;

public enum SynapseIndexType {
    CLUSTERED_COLUMNSTORE_INDEX,
    HEAP,
    CLUSTERED_INDEX;

    public static boolean supportsVarcharMax(SynapseIndexType synapseIndexType) {
        return synapseIndexType == HEAP || synapseIndexType == CLUSTERED_INDEX;
    }
}
