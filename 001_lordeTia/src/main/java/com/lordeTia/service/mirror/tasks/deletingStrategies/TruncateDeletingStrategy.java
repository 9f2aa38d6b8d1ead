/*
 * Strategy for DeleteType.TRUNCATE. executeDelete only asserts the job's delete type and removes
 * nothing itself. isDeleteBeforeSynchronization answers true for every shard table and job, so the
 * deleting happens before synchronization rather than in this method. The deleted count is always
 * zero.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.strategy.Strategy;

import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class TruncateDeletingStrategy extends AbstractDeletingStrategy {

    /**
     * The no-argument constructor is for Spring. The second constructor hands the logger and
     * strategy straight to the superclass.
     */
    public TruncateDeletingStrategy() {
        // for spring
    }

    public TruncateDeletingStrategy(TaskLogger taskLogger, Strategy strategy) {
        super(taskLogger, strategy);
    }

    @Override
    public void executeDelete(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Unlike the NONE strategy, this only asserts the delete type and logs nothing.
        Assert.isTrue(
                jobData.getMirrorJobSync().getDeleteType() == DeleteType.TRUNCATE,
                "Truncate deleting strategy can execute only truncate synchronization task."
        );
    }

    @Override
    public boolean supports(Object type) {
        return type == DeleteType.TRUNCATE;
    }

    @Override
    public DeletedCount getDeletedCount(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        return DeletedCount.ZERO;
    }

    @Override
    public boolean isDeleteBeforeSynchronization(Optional<String> shardMirrorTableName, MirrorJobData jobData) {
        // Both arguments are ignored, so every truncate sync reports a delete before
        // synchronization.
        return true;
    }

}
