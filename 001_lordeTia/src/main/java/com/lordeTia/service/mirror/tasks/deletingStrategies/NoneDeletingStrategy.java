/*
 * Strategy for DeleteType.NONE. executeDelete only checks that the job's delete type really is
 * NONE and logs it, so no rows are removed and the deleted count is always zero.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Strategy which does nothing on delete query.
 */
@Component
public class NoneDeletingStrategy extends AbstractDeletingStrategy {

    @Override
    public void executeDelete(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Assert.isTrue throws IllegalArgumentException with this message when the job's delete
        // type differs, and this happens before anything is logged.
        Assert.isTrue(
                jobData.getMirrorJobSync().getDeleteType() == DeleteType.NONE,
                "None deleting strategy can execute only none synchronization task."
        );
        taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());
    }

    @Override
    public boolean supports(Object type) {
        return type == DeleteType.NONE;
    }

    @Override
    public DeletedCount getDeletedCount(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        return DeletedCount.ZERO;
    }

}
