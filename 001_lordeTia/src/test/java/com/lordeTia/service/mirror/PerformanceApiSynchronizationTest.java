/*
 * Runs synchronizations through the performance API, mirroring into an H2 endpoint and, for
 * attachments, also into a file-system endpoint. One EngineTestProgram holding both endpoints is
 * shared by every test method and closed after all of them. The H2 endpoint's JdbcTemplate comes
 * from that endpoint's own application context, so tests can query mirrored tables directly. The
 * attachment settings that one test switches on stay set in the shared program for the tests after
 * it.
 */
package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.PerformanceApiParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Synchronizations of incident into H2 with the performance API chosen in the wizard, served by the ServiceNow
 * stand-in as an instance with the update set installed, run by "Synchronize now" beneath the licence check: the
 * records (read as streamed arrays, paged by sys_id, counted by the performance API's stats) and the attachments
 * (downloaded in batches).
 */
class PerformanceApiSynchronizationTest {

    @TempDir
    static Path dataDir;
    static EngineTestProgram program;
    /**
     * This is bound to the H2 mirror database, not to the program's configuration database.
     */
    static JdbcTemplate mirror;
    static Long endpointId;

    @BeforeAll
    static void start() throws Exception {
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        EndpointForm files = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "Files");
        files.setDirectory(dataDir.resolve("files").toString());
        program = new EngineTestProgram(dataDir, false, ApiType.PERFORMANCE, h2, files);
        endpointId = program.endpointId("H2");
        // The endpoint is looked up by its id, and the bean named "jdbcTemplate" is taken from its
        // application context.
        mirror = program.context.getBean(MirrorDatabases.class).findByMirrorDbId(endpointId)
                .getApplicationContext().getBean("jdbcTemplate", JdbcTemplate.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stays null if start failed before the program was built.
        if (program != null) {
            program.close();
        }
    }

    @Test
    void mirrorsIncident() throws Exception {
        Long syncId = program.createSynchronization("incident_performance", Workflow.REPLICATION, DataFormat.DATABASE_TABLE, endpointId,
                null, DeleteType.AUDIT);

        assertSucceeded(program.synchronizeNow(syncId));
        Map<String, String> mirrored = new TreeMap<>();
        // Rows are collected as sys_id to short_description for comparison with the source's
        // records.
        mirror.query("SELECT sys_id, short_description FROM incident_performance", row -> {
            mirrored.put(row.getString(1), row.getString(2));
        });
        // Map equality compares entries only, so the TreeMap's ordering does not matter.
        assertEquals(program.serviceNowRecords(), mirrored);
    }

    @Test
    void mirrorsIncidentAttachmentsInBatches() throws Exception {
        // as the settings' "about config" screen sets them
        EngineTestProgram.asBackgroundUser(() -> {
            ConfigService config = program.context.getBean(ConfigService.class);
            // Both properties are stored first, then the change handler is called once with both
            // keys.
            config.createOrUpdateProperty("lordeTia.attachment.attachmentApi.enabled", "true");
            config.createOrUpdateProperty("lordeTia.attachment.attachmentApi.batch.enabled", "true");
            program.context.getBean(PropertyChangeHandler.class).handlePropertyChange(
                    List.of("lordeTia.attachment.attachmentApi.enabled", "lordeTia.attachment.attachmentApi.batch.enabled"));
            // asBackgroundUser expects a value-returning lambda, so this one returns null.
            return null;
        });
        // This overload sets the ATTACHMENT type on source table incident, with rows going to H2
        // and files going to the Files endpoint.
        Long syncId = program.createSynchronization(SnowEntityDefinitionType.ATTACHMENT, "incident", "incident_attachments", Workflow.REPLICATION,
                DataFormat.DATABASE_TABLE, endpointId, program.endpointId("Files"), DeleteType.AUDIT);

        assertSucceeded(program.synchronizeNow(syncId));
        // each attachment of incident: its row in H2 and its file in the local directory
        Map<String, String> expected = new TreeMap<>();
        Map<String, String> expectedContent = new TreeMap<>();
        // The expected maps come straight from the source's sys_attachment records and file
        // downloads. They are keyed by sys_id for rows and by file name for contents.
        JsonNode attachments = JsonMapper.builder().build().readTree(program.serviceNowContent("/api/now/table/sys_attachment?sysparm_query=table_name=incident"));
        for (JsonNode attachment : attachments.get("result")) {
            String sysId = attachment.get("sys_id").asString();
            expected.put(sysId, attachment.get("file_name").asString());
            // The bytes are decoded as UTF-8 so they compare with Files.readString below, which
            // uses UTF-8 by default.
            expectedContent.put(attachment.get("file_name").asString(), new String(program.serviceNowContent("/api/now/attachment/" + sysId + "/file"), StandardCharsets.UTF_8));
        }
        Map<String, String> mirrored = new TreeMap<>();
        mirror.query("SELECT sys_id, file_name FROM incident_attachments", row -> {
            mirrored.put(row.getString(1), row.getString(2));
        });
        assertEquals(expected, mirrored);
        Map<String, String> content = new TreeMap<>();
        // Every regular file under "files" counts. Keys are bare file names, so the directory
        // layout is ignored, but two files with the same name collapse into one entry.
        try (Stream<Path> files = Files.walk(dataDir.resolve("files"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                content.put(file.getFileName().toString(), Files.readString(file));
            }
        }
        assertEquals(expectedContent, content);
    }

    @Test
    void mirrorsOnlyTheAttachmentsOfIncidentsMatchingTheCondition() throws Exception {
        // The trailing "active=true" is the condition that incidents must match.
        Long syncId = program.createSynchronization(SnowEntityDefinitionType.ATTACHMENT, "incident", "active_incident_attachments", Workflow.REPLICATION,
                DataFormat.DATABASE_TABLE, endpointId, program.endpointId("Files"), DeleteType.AUDIT, "active=true");

        ActivityLogEntity log = program.synchronizeNow(syncId);
        assertSucceeded(log);
        // of the stand-in's three attachments, error.log is the one of an inactive incident: the count the run's log
        // announces and the rows mirrored both are the other two
        String text = EngineTestProgram.asBackgroundUser(() -> program.context.getBean(MirrorLoggerService.class).getLogContent(log, Optional.empty()).getContent());
        // The leading space matters: "12 attachments" contains "2 attachments" but not " 2
        // attachments".
        assertTrue(text.contains(" 2 attachments will be upserted"), text);
        // ORDER BY gives an alphabetical list to compare with the expected names.
        List<String> mirrored = mirror.queryForList("SELECT file_name FROM active_incident_attachments ORDER BY file_name", String.class);
        assertEquals(List.of("config.json", "notes.txt"), mirrored);
    }

    @Test
    void nonStreamingRequestsAskForEmptyFieldsUncompressedWhenTheSettingIsBlank() {
        // serviceNow.rest.performanceApi.params.compressEmptyFields is left blank, as it ships
        Map<String, String> params = program.context.getBean(PerformanceApiParams.class).getPerformanceApiRequestParamsNotStreaming(Map.of());
        // The parameter must be present with the string "false", not merely absent.
        assertEquals("false", params.get("sm_compress_empty_fields"), params.toString());
    }

    private static void assertSucceeded(ActivityLogEntity log) {
        // The supplier fetches the log text only when the status check fails.
        assertEquals(ActivityLogStatus.SUCCESSFUL, log.getStatus(), () -> program.logContent(log));
    }
}
