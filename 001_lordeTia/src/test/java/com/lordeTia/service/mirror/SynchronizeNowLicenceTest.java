package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Synchronize now" in the program set up by the wizard with no licence key: the licence check refuses the run with
 * the program's own message, and nothing is mirrored.
 */
class SynchronizeNowLicenceTest {

    @TempDir
    Path dataDir;

    @Test
    void synchronizeNowIsRefusedByTheLicenceCheck() throws Exception {
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        try (EngineTestProgram program = new EngineTestProgram(dataDir, true, h2)) {
            Long syncId = program.createSynchronization("incident_refused", Workflow.REPLICATION, DataFormat.DATABASE_TABLE,
                    program.endpointId("H2"), null, DeleteType.AUDIT);

            ActivityLogEntity log = program.synchronizeNow(syncId);

            assertEquals(ActivityLogStatus.FAILED, log.getStatus());
            String content = program.logContent(log);
            assertTrue(content.contains("No license found. You have to enter a license key to be able to run synchronizations."), content);
            assertFalse(content.contains("Creating a new table"), content);
        }
    }
}
