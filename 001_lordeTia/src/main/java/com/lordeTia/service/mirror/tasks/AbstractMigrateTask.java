/*
 * Base for data-migration tasks: every subclass reports the name "Data", gets an injected
 * ResumeState, and supplies performMigration, which moves records for one source and target pair.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.resume.ResumeState;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMigrateTask extends SourceAndTargetAwareBaseMirrorTask {

    @Autowired
    protected ResumeState resumeState;

    @Override
    public String getName() {
        return "Data";
    }

    protected abstract void performMigration(MirrorJobData mirrorJobData, SourceAndTarget sourceAndTarget);
}
