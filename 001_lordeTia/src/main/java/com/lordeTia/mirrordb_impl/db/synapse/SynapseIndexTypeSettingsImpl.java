/*
 * Decides which Synapse index type a synchronization uses: an explicit per-synchronization option
 * wins, otherwise the mirror database's configured type applies, with CLUSTERED_COLUMNSTORE_INDEX
 * when none is set. Conversions between SynapseIndexTypeOption and SynapseIndexType go by constant
 * name, so both enums must share the names involved.
 */
package com.lordeTia.mirrordb_impl.db.synapse;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SynapseIndexTypeSettingsImpl implements SynapseIndexTypeSettings {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public SynapseIndexTypeOption getTypeOption(SynapseIndexTypeOption syncSynapseIndexType, Long mirrorDbId) {
        // if synchronization-specific override is provided, use it
        if (syncSynapseIndexType != null && syncSynapseIndexType != SynapseIndexTypeOption.SYSTEM) {
            return syncSynapseIndexType;
        }

        // otherwise, use system-wide default
        return getSystem(mirrorDbId);
    }

    @Override
    public SynapseIndexType get(SynchronizationEntity sync) {
        // delegate the decision whether synchronization or mirror database choice is used
        SynapseIndexTypeOption option = getTypeOption(sync.getOptions().getSynapseIndexType(), sync.getMirrorDbPriorityId());
        // With no sync option and no configured type, getSystem returns
        // CLUSTERED_COLUMNSTORE_INDEX, and this maps it to the SynapseIndexType of the same name.
        return SynapseIndexType.valueOf(option.name());
    }

    /**
     * Looks up the mirror database by id and reads its configured type; the name-based valueOf
     * throws IllegalArgumentException if SynapseIndexTypeOption has no constant of that name.
     */
    private SynapseIndexTypeOption getSystem(Long mirrorDbId) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);

        SynapseIndexType synapseIndexType = mirrorDatabaseWrapper.getMirrorDbConfiguration().getSynapseIndexType();
        synapseIndexType = synapseIndexType != null ? synapseIndexType : SynapseIndexType.CLUSTERED_COLUMNSTORE_INDEX;

        return SynapseIndexTypeOption.valueOf(synapseIndexType.name());
    }
}
