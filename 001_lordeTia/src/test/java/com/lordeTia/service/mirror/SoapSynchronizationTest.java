/*
 * Runs one replication of incident into an H2 mirror database over the SOAP API and checks that
 * every record arrives with its short description. The program is started with the SOAP API, which
 * the first assertion confirms through the ServiceNowApi bean's name. A synchronization on the H2
 * endpoint is then created and run once, and the mirror's own JdbcTemplate is read back and
 * compared with the records ServiceNow holds.
 */
package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.ws.ServiceNowApi;
import com.lordeTia.ws.impl.ApiType;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A table synchronization of incident into H2 with the SOAP API chosen in the wizard, run by "Synchronize now"
 * beneath the licence check: the program reads the stand-in's SOAP web service and mirrors every record.
 */
class SoapSynchronizationTest {

    /**
     * JUnit supplies a new directory for this test, which the program uses as its data directory.
     */
    @TempDir
    Path dataDir;

    @Test
    void mirrorsIncidentOverSoap() throws Exception {
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        // The try-with-resources block closes the program even when an assertion fails, so its
        // context does not outlive the test.
        try (EngineTestProgram program = new EngineTestProgram(dataDir, false, ApiType.SOAP, h2)) {
            assertEquals("SOAP", program.context.getBean(ServiceNowApi.class).getName());
            Long endpointId = program.endpointId("H2");
            Long syncId = program.createSynchronization("incident_soap", Workflow.REPLICATION, DataFormat.DATABASE_TABLE, endpointId, null,
                    DeleteType.AUDIT);

            ActivityLogEntity log = program.synchronizeNow(syncId);
            // The failure message is a supplier, so the log content is read only when the status
            // is not SUCCESSFUL.
            assertEquals(ActivityLogStatus.SUCCESSFUL, log.getStatus(), () -> program.logContent(log));
            JdbcTemplate mirror = program.context.getBean(MirrorDatabases.class).findByMirrorDbId(endpointId)
                    .getApplicationContext().getBean("jdbcTemplate", JdbcTemplate.class);
            // A TreeMap orders the rows by sys_id, so a failure shows both maps in the same order;
            // map equality itself compares only the entries.
            Map<String, String> mirrored = new TreeMap<>();
            mirror.query("SELECT sys_id, short_description FROM incident_soap", row -> {
                mirrored.put(row.getString(1), row.getString(2));
            });
            assertEquals(program.serviceNowRecords(), mirrored);
        }
    }
}
