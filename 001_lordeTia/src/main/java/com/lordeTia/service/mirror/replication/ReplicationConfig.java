/*
 * Four flags describing where replicated data goes and how rows are written.
 */
package com.lordeTia.service.mirror.replication;

public interface ReplicationConfig {

    boolean useIntermediaryFiles();

    boolean usesMergeInsteadOfUpsert();

    boolean usesDatabase();

    boolean storesDataToFiles();
}
