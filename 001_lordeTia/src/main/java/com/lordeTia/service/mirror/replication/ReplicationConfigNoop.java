/*
 * Fixed answers for running without mirror configuration: data goes to a database with plain
 * upserts and no intermediary files, so storesDataToFiles is false.
 */
package com.lordeTia.service.mirror.replication;

public class ReplicationConfigNoop implements ReplicationConfig {

    @Override
    public boolean useIntermediaryFiles() {
        return false;
    }

    @Override
    public boolean usesMergeInsteadOfUpsert() {
        return false;
    }

    @Override
    public boolean usesDatabase() {
        return true;
    }

    @Override
    public boolean storesDataToFiles() {
        return !usesDatabase();
    }

}
