/*
 * Immutable holder for what one replication works on: migration, synchronization table, keys
 * table, since date and optional shard name. It is built either by reading these from a
 * SourceAndTarget or from explicit values. ReplicationContext takes its keys table and since date
 * from here.
 */
package com.lordeTia.service.mirror.replication;

import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.migration.Migration;

import java.util.Date;
import java.util.Optional;

public class ReplicationSourceAndTarget {

    private final Migration migration;

    private final SynchronizationTable synchronizationTable;


    /**
     * This is the keys table for a given synchronization table in migration.
     */
    private final KeysTable keysTable;

    /**
     * From when the synchronized data should be fetched.
     */
    private final Date since;

    /**
     * Absence is meant to be an empty Optional, but neither constructor checks this, so a null
     * passed in is stored as null.
     */
    private final Optional<String> shardName;


    /**
     * Reads each getter once, so later reassignments inside the SourceAndTarget are not seen here.
     */
    public ReplicationSourceAndTarget(SourceAndTarget sourceAndTarget) {
        this.migration = sourceAndTarget.getMigration();
        this.synchronizationTable = sourceAndTarget.getSynchronizationTable();
        this.keysTable = sourceAndTarget.getKeysTable();
        this.since = sourceAndTarget.getSince();
        this.shardName = sourceAndTarget.getShardName();
    }

    /**
     * Performs no validation; any null argument is kept as given.
     */
    public ReplicationSourceAndTarget(Migration migration, SynchronizationTable synchronizationTable, KeysTable keysTable, Date since, Optional<String> shardName) {
        this.migration = migration;
        this.synchronizationTable = synchronizationTable;
        this.keysTable = keysTable;
        this.since = since;
        this.shardName = shardName;
    }


    public Migration getMigration() {
        return migration;
    }

    public SynchronizationTable getSynchronizationTable() {
        return synchronizationTable;
    }

    /**
     * May be null, which ReplicationContext checks before reading its sys columns.
     */
    public KeysTable getKeysTable() {
        return keysTable;
    }

    public Date getSince() {
        return since;
    }

    public Optional<String> getShardName() {
        return shardName;
    }
}
