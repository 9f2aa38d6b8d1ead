/*
 * Converts a source column type to a mirror type with the converter of the sync's priority mirror
 * database. The options are built per synchronization from the configured index type and an
 * Iceberg flag. The flag comes from the job data holder, so the same column can convert
 * differently depending on whether a job for this synchronization is currently held.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerSyncDataTypeConverterImpl implements PerSyncDataTypeConverter {

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Override
    public MirrorDataType convert(SnowDataType snowDataType, String columnName, String typeMapping, SynchronizationEntity sync) {

        // Get Mirror database converter
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());

        final SynapseIndexType synapseIndexType = synapseIndexTypeSettings.get(sync);
        // The index type seeds the options, and the Iceberg flag is layered on top of it.
        final DataTypeConverterOptions converterOptions = DataTypeConverterOptions.of(synapseIndexType)
                .withIceberg(isIcebergMirrorTable(sync));

        return mirrorDatabaseWrapper.getDataTypeConverter().convert(snowDataType, columnName, typeMapping, converterOptions);
    }

    /**
     * Whether the currently running mirror job of this synchronization uses an Iceberg mirror table.
     */
    private boolean isIcebergMirrorTable(SynchronizationEntity sync) {
        // Returns false when no job data is held, when either sync has no entity id, or when the
        // ids differ. Two null ids never count as a match.
        return mirrorJobDataHolder.getOptional()
                .filter(data -> data.getSync() != null && sync.getEntityId() != null && Objects.equals(data.getSync().getEntityId(), sync.getEntityId()))
                .map(d -> d.getOptions().isIcebergMirrorTable())
                .orElse(false);
    }
}
