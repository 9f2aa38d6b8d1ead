/*
 * Decides how replication stores and writes data by combining dynamic boolean properties with the
 * mirror database driver's type. Each flag is on when its property is true or when the driver type
 * calls for it, and file storage is simply the opposite of database use.
 */
package com.lordeTia.service.mirror.replication;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorDbConfiguration;

import org.springframework.beans.factory.annotation.Autowired;

public class ReplicationConfigImpl implements ReplicationConfig {

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;


    public ReplicationConfigImpl(MirrorDbConfiguration mirrorDbConfiguration, DynamicDatabaseProperties dynamicDatabaseProperties) {
        this.mirrorDbConfiguration = mirrorDbConfiguration;
        this.dynamicDatabaseProperties = dynamicDatabaseProperties;
    }


    @Override
    public boolean useIntermediaryFiles() {
        DatabaseDriver databaseDriver = mirrorDbConfiguration.getDatabaseDriver();
        boolean useIntermediaryFiles = dynamicDatabaseProperties.getBooleanProperty("lordeTia.replication.useIntermediaryFiles");
        // The property alone decides when no driver is configured. For example, with the property
        // false and a null driver, the result is false, and with the property true the driver is
        // never consulted.
        return useIntermediaryFiles || (databaseDriver != null && DatabaseType.UPSERT_USING_INTERMEDIARY_FILE.contains(databaseDriver.getDatabaseType()));
    }

    @Override
    public boolean usesMergeInsteadOfUpsert() {
        DatabaseDriver databaseDriver = mirrorDbConfiguration.getDatabaseDriver();
        boolean useMergeInsteadOfUpsert = dynamicDatabaseProperties.getBooleanProperty("lordeTia.replication.useMergeInsteadOfUpsert");
        // Same rule as useIntermediaryFiles: a true property wins, and otherwise DatabaseType
        // decides from the driver's type, provided a driver exists.
        return useMergeInsteadOfUpsert || (databaseDriver != null && DatabaseType.usesMergeInsteadOfUpsert(databaseDriver.getDatabaseType()));
    }

    @Override
    public boolean usesDatabase() {
        return mirrorDbConfiguration.usesDatabase();
    }

    @Override
    public boolean storesDataToFiles() {
        // Derived rather than configured, so it can never agree with usesDatabase.
        return !usesDatabase();
    }

}
