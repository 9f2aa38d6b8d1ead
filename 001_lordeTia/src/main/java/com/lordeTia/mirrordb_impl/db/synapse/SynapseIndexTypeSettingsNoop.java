/*
 * Answers CLUSTERED_INDEX for every request, ignoring the synchronization option, mirror database
 * id and entity, and doing no database lookup.
 */
package com.lordeTia.mirrordb_impl.db.synapse;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;

public class SynapseIndexTypeSettingsNoop implements SynapseIndexTypeSettings {

    @Override
    public SynapseIndexTypeOption getTypeOption(SynapseIndexTypeOption syncSynapseIndexType, Long mirrorDbId) {
        return SynapseIndexTypeOption.CLUSTERED_INDEX;
    }

    @Override
    public SynapseIndexType get(SynchronizationEntity sync) {
        return SynapseIndexType.CLUSTERED_INDEX;
    }
}
