/*
 * Contract for the delete step of a mirror job: run the delete, report a deleted count, and tell
 * whether deleting happens before synchronization for an optional shard mirror table.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.Optional;

public interface DeletingStrategy extends GenericStrategy {

    void executeDelete(MirrorJobData jobData, SourceAndTarget sourceAndTarget);

    DeletedCount getDeletedCount(MirrorJobData jobData, SourceAndTarget sourceAndTarget);

    boolean isDeleteBeforeSynchronization(Optional<String> shardMirrorTableName, MirrorJobData jobData);

}
