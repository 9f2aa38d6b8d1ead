package com.lordeTia.mirrordb_impl.db.synapse;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;

/**
 * Resolves the Synapse table index type. A synchronization-level choice is weighed against the
 * mirror database setting, and SYSTEM means deferring to the database.
 */
public interface SynapseIndexTypeSettings {

    /**
     * Returns resolved {@link SynapseIndexTypeOption} based
     * on the {@link SynapseIndexTypeOption} synchronization
     * option and the {@link SynapseIndexType} option of the
     * mirror database.
     *
     * @param syncSynapseIndexType synchronization option
     * @param mirrorDbId mirror database ID
     * @return resolved option
     */
    SynapseIndexTypeOption getTypeOption(SynapseIndexTypeOption syncSynapseIndexType, Long mirrorDbId);

    /**
     * Returns {@link SynapseIndexType} for the given synchronization.
     *
     * @param sync the synchronization entity object
     * @return resolved option
     */
    SynapseIndexType get(SynchronizationEntity sync);
}
