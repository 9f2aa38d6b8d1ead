package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the mirror tasks: gives them the task logger and the defaults a task overrides when it
 * needs to (runs on every sync, nothing to clean up, no log prefix, named after its class).
 */
public abstract class RootBaseMirrorTask implements MirrorTask {

    @Autowired
    protected TaskLogger taskLogger;

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus finalStatus) {
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true;
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
