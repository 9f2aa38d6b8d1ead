/*
 * Decides whether index replication applies and supplies the configured index name prefixes. A
 * global check combines the platform feature flag, the mirror database type and a configuration
 * switch. The per-sync check lets an ENABLED option force replication on, lets SYSTEM defer to the
 * global check, and treats any other option as off. Creating missing indexes before each sync also
 * needs a separate configuration flag.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.index.IndexReplicationFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IndexReplicationFeatureImpl implements IndexReplicationFeature {
    @Value("${lordeTia.replication.index.active}")
    private boolean indexReplicationActive;

    @Value("${lordeTia.replication.index.namePrefix}")
    private String indexNamePrefix;

    @Value("${lordeTia.replication.index.userDefined.namePrefix}")
    private String userDefinedIndexNamePrefix;

    /**
     * Defaults to true when the property is not set.
     */
    @Value("${lordeTia.replication.index.createMissingIndexesBeforeSync:true}")
    private boolean createMissingIndexesBeforeSync;

    @Autowired
    private Features features;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    public IndexReplicationFeatureImpl() {
    }

    /**
     * Sets the configured values directly, without property injection.
     */
    public IndexReplicationFeatureImpl(boolean indexReplicationActive,
            String indexNamePrefix,
            String userDefinedIndexNamePrefix,
            Features features,
            boolean createMissingIndexesBeforeSync
    ) {
        this.indexReplicationActive = indexReplicationActive;
        this.indexNamePrefix = indexNamePrefix;
        this.userDefinedIndexNamePrefix = userDefinedIndexNamePrefix;
        this.features = features;
        this.createMissingIndexesBeforeSync = createMissingIndexesBeforeSync;
    }

    @Override
    public boolean isSupported() {
        return features.isSupported(Feature.INDEX_REPLICATION);
    }

    @Override
    public String getIndexNamePrefix() {
        return indexNamePrefix;
    }

    @Override
    public String getUserDefinedIndexNamePrefix() {
        return userDefinedIndexNamePrefix;
    }

    /**
     * Is the index replication feature enabled globally?
     * Snowflake MirrorDatabase is not supported.
     * @param mirrorDbId MirrorDatabase id
     * @return is enabled
     */
    @Override
    public boolean isEnabledGlobally(Long mirrorDbId) {
        // The mirror database is resolved from its id, and its type code is compared below.
        String mirrorDbType = mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService().getDatabaseType().getCode();

        // All three must hold, so a Snowflake mirror is off here even when the feature is
        // supported and active.
        return isSupported() &&
                !DatabaseType.SNOWFLAKE.matches(mirrorDbType) &&
                indexReplicationActive;
    }

    /**
     * Returns whether feature is enabled on Sync level.
     * With the SYSTEM option the global setting decides.
     */
    @Override
    public Boolean isEnabled(SynchronizationEntity sync) {
        Option syncOption = sync.getOptions().getIndexReplication();

        // ENABLED returns true without the global check, so it applies even to a Snowflake mirror.
        // With SYSTEM, the sync's priority mirror database id decides through isEnabledGlobally.
        // Any other option gives false.
        return (syncOption == Option.SYSTEM && isEnabledGlobally(sync.getMirrorDbPriorityId())) ||
                (syncOption == Option.ENABLED);
    }

    @Override
    public boolean createMissingIndexesBeforeEverySync(SynchronizationEntity sync) {
        // Both the per-sync decision and the configuration flag must be true.
        return isEnabled(sync) && createMissingIndexesBeforeSync;
    }
}
