/*
 * Runs table synchronizations of incident into each configured mirror database and checks the
 * results, beside the tests, stats job, integration tasks and data viewer that work on those
 * mirrors. A single program is started once for the class; H2 is always one of its endpoints, and
 * PostgreSQL and MariaDB are added only when their URL environment variables are set. The
 * parameterized test runs a full synchronization, checks the created column types and rows, then
 * changes and deletes records in ServiceNow and checks that an incremental run reflects both. The
 * other tests use the same H2 endpoint under their own table names, so they do not read each
 * other's mirror tables.
 */
package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.lordeTia.service.mirror.ProgramBrowser.view;

import com.lordeTia.dao.StatsCountDao;
import com.aspectworks.awf.page.Page;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.stats.StatsCountType;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.async.AsyncNotificationMessageDto;
import com.lordeTia.service.synchronization.validation.RecordsCountInfo;
import com.lordeTia.service.synchronization.validation.RecordsCountTester;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationInfo;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationTester;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.logging.TaskLoggerMock;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.sncTask.SncTaskExecutor;
import com.lordeTia.service.stats.StatsUpdater;
import com.lordeTia.util.RecordListColumnProvider;
import com.lordeTia.web.dataViewer.dto.DataViewerListRowDto;
import com.lordeTia.web.synchronization.dataView.ViewMirrorDataDto;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobDetail;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A table synchronization of incident from the ServiceNow stand-in into H2, PostgreSQL and MariaDB (the latter two
 * where .ci/run's LORDETIA_TEST_PG_* and LORDETIA_TEST_MARIADB_* are set), run by "Synchronize now" beneath the
 * licence check: the first run creates the mirror table with the converted column types and copies the records, an
 * incremental run brings a changed record and applies an audited delete. Beside the runs, the stats job counts the
 * records of a mirrored table, and the integration pool's pending tasks are answered.
 */
class TableSynchronizationTest {

    /**
     * Static, because the directory must live as long as the class-wide program started in
     * start().
     */
    @TempDir
    static Path dataDir;
    /**
     * Shared by every test; it is created in start() and closed in stop().
     */
    static EngineTestProgram program;

    /**
     * Runs once before all tests, so every test sees the same endpoints and the same ServiceNow
     * data.
     */
    @BeforeAll
    static void start() throws Exception {
        List<EndpointForm> endpoints = new ArrayList<>();
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        endpoints.add(h2);
        // The PostgreSQL endpoint is added only when its URL variable is set, and it is given the
        // public schema.
        if (System.getenv("LORDETIA_TEST_PG_URL") != null) {
            EndpointForm pg = EngineTestProgram.databaseFromEnv(FormDatabaseType.POSTGRES, "PG");
            pg.setSchema("public");
            endpoints.add(pg);
        }
        if (System.getenv("LORDETIA_TEST_MARIADB_URL") != null) {
            endpoints.add(EngineTestProgram.databaseFromEnv(FormDatabaseType.MYSQL, "MARIADB"));
        }
        // The endpoints are passed in the order they were added, so H2 is always the first.
        program = new EngineTestProgram(dataDir, false, endpoints.toArray(new EndpointForm[0]));
    }

    @AfterAll
    static void stop() throws Exception {
        // start() may have failed before assigning the program, so stop() must not rely on it
        // being set.
        if (program != null) {
            program.close();
        }
    }

    // each database changes and deletes its own records of the shared stand-in
    @ParameterizedTest
    @CsvSource({
            "H2, 0, CHARACTER VARYING, INTEGER, BOOLEAN, TIMESTAMP",
            "PG, 2, varchar, int4, bool, timestamp",
            "MARIADB, 4, LONGTEXT, INT, BOOLEAN, DATETIME"})
    void mirrorsIncidentThenBringsAChangeAndAnAuditedDelete(String alias, int record, String stringType, String integerType,
                                                            String booleanType, String dateTimeType) throws Exception {
        // Aborts rather than fails a case whose database was not configured; H2 always runs.
        assumeTrue(alias.equals("H2") || System.getenv("LORDETIA_TEST_" + alias + "_URL") != null, alias + " not set up here");
        Long endpointId = program.endpointId(alias);
        // Each alias gets its own mirror table, e.g. "incident_pg" for PG, so the cases do not
        // share a table.
        String table = "incident_" + alias.toLowerCase();
        Long syncId = program.createSynchronization(table, Workflow.REPLICATION, DataFormat.DATABASE_TABLE, endpointId, null,
                DeleteType.AUDIT);
        JdbcTemplate mirror = program.context.getBean(MirrorDatabases.class).findByMirrorDbId(endpointId)
                .getApplicationContext().getBean("jdbcTemplate", JdbcTemplate.class);
        // Dropping the table first makes the first run create it, which is the step whose column
        // types are checked.
        mirror.execute("DROP TABLE IF EXISTS " + table);

        assertSucceeded(program.synchronizeNow(syncId));
        // Collected through JDBC metadata, keyed by lower-case column name, e.g. "opened_at" to
        // "TIMESTAMP" on H2.
        Map<String, String> columnTypes = columnTypes(mirror, table);
        // Four source fields stand for the string, integer, boolean and date-time conversions,
        // compared with the database's own type names from the CSV row.
        assertEquals(List.of(stringType, integerType, booleanType, dateTimeType),
                List.of(columnTypes.get("number"), columnTypes.get("reassignment_count"), columnTypes.get("active"), columnTypes.get("opened_at")),
                columnTypes.toString());
        Map<String, String> records = program.serviceNowRecords();
        assertEquals(records, mirrored(mirror, table));

        // The sys_ids of the records map; the CSV's record column picks an index, so H2 uses
        // entries 0 and 1, PG 2 and 3 and MariaDB 4 and 5.
        List<String> sysIds = new ArrayList<>(records.keySet());
        // The change writes the alias into short_description, so the expected text differs from
        // one database to the next.
        program.serviceNowRequest("PATCH", "incident/" + sysIds.get(record), "{\"short_description\":\"Changed on " + alias + "\"}");
        // With DeleteType.AUDIT, the next run is expected to remove this record from the mirror.
        program.serviceNowRequest("DELETE", "incident/" + sysIds.get(record + 1), null);
        // The second run of the same synchronization is the incremental one that must bring both
        // the change and the delete.
        ActivityLogEntity incremental = program.synchronizeNow(syncId);
        assertSucceeded(incremental);
        // The expectation is built from the records read before the change: one value replaced,
        // one key removed.
        Map<String, String> expected = new TreeMap<>(records);
        expected.put(sysIds.get(record), "Changed on " + alias);
        expected.remove(sysIds.get(record + 1));
        assertEquals(expected, mirrored(mirror, table), () -> program.logContent(incremental));
    }

    // the settings screens' tests of a table synchronization: the records count, and the configuration test's steps
    @Test
    void recordsCountAndConfigurationTestAnswerWithTheirTexts() throws Exception {
        Long h2 = program.endpointId("H2");
        // Runs as the background user, and keeps only the success messages of the records count
        // test.
        List<String> counted = EngineTestProgram.asBackgroundUser(() -> program.context.getBean(RecordsCountTester.class)
                .test(new RecordsCountInfo(h2, null, null, "incident", "TABLE", "")).getTestResult().getSuccessMessages());
        // Exactly one message is expected, and the regular expression allows any number of
        // records.
        assertTrue(counted.size() == 1 && counted.getFirst().matches("The table incident holds \\d+ records\\."), counted.toString());

        // The configuration test gets the H2 endpoint, the incident table and a synchronization
        // name that no other test uses.
        ConfigurationInfo info = new ConfigurationInfo();
        info.setMirrorDbId(h2);
        info.setSncObjectName("incident");
        info.setType(SnowEntityDefinitionType.TABLE);
        info.setSynchronizationName("incident_configuration");
        info.setMirrorTableName("incident_configuration");
        EngineTestProgram.asBackgroundUser(() -> {
            program.context.getBean(ConfigurationTester.class).test(info);
            return null;
        });
        // The configuration test reports its steps as messages of the asynchronous notification
        // event for synchronization validation, which are read back in order.
        List<String> texts = program.context.getBean(AsyncNotificationService.class).findEventByType(AsyncProcessType.VALIDATE_SYNCHRONIZATION)
                .getMessages().stream().map(AsyncNotificationMessageDto::getMessage).toList();
        // Only the first four messages have a fixed order; the later ones are checked for presence
        // only.
        assertEquals(List.of("Checking the entered values", "The entered values are valid.", "Checking web service access",
                "Web service access to incident is allowed."), texts.subList(0, 4));
        // The configuration test's record count must give the same text as the direct count above.
        assertTrue(texts.contains("Counting the records in ServiceNow") && texts.contains(counted.getFirst()), texts.toString());
    }

    @Test
    void statsJobWritesTheRecordCountOfAMirroredTable() throws Exception {
        Long endpointId = program.endpointId("H2");
        // a mirror table's id other than its synchronization's, as after synchronizations with several mirror tables
        new JdbcTemplate(program.context.getBean("dataSource", DataSource.class))
                .update("MERGE INTO SEQUENCE_TABLE_GENERATOR (SEQ_TABLE_NAME, SEQ_NEXT_VALUE) KEY (SEQ_TABLE_NAME) VALUES ('MIRROR_TABLE', 100)");
        Long syncId = program.createSynchronization("incident_stats", Workflow.REPLICATION, DataFormat.DATABASE_TABLE, endpointId, null,
                DeleteType.AUDIT);
        assertSucceeded(program.synchronizeNow(syncId));
        Long mirrored = program.context.getBean(MirrorDatabases.class).findByMirrorDbId(endpointId).getApplicationContext()
                .getBean("jdbcTemplate", JdbcTemplate.class).queryForObject("SELECT count(*) FROM incident_stats", Long.class);
        // the run's own count goes, so that the job's is seen
        program.context.getBean(StatsUpdater.class).deleteCountsByReferenceId(syncId);
        // Stats logging is switched on by a user-defined property, and the change handler is then
        // told which property names changed.
        Properties enabled = new Properties();
        enabled.setProperty("lordeTia.stats.logToActivityLog", "true");
        EngineTestProgram.asBackgroundUser(() -> {
            program.context.getBean(ConfigService.class).createOrUpdatePropertiesUserDefined(enabled);
            program.context.getBean(PropertyChangeHandler.class).handlePropertyChange(List.copyOf(enabled.stringPropertyNames()));
            return null;
        });

        // The stats job is triggered on the maintenance scheduler rather than waiting for its own
        // schedule, and it runs asynchronously.
        program.context.getBean("MaintenanceScheduler", EnhancedQuartzScheduler.class)
                .triggerJob(program.context.getBean("statsJobDetail", JobDetail.class).getKey());
        StatsCountDao counts = program.context.getBean(StatsCountDao.class);
        // Polls for up to 30 seconds, sleeping 500 ms before each look; if no count appears,
        // counted stays null and the assertion fails.
        long deadline = System.currentTimeMillis() + 30_000;
        Long counted = null;
        while (counted == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            counted = counts.findByType(StatsCountType.MIRROR_TABLES).stream()
                    .filter(count -> syncId.equals(count.getReferenceId())).map(StatsCountEntity::getCount).findFirst().orElse(null);
        }
        // The job's count must equal the row count read straight from the mirror table.
        assertEquals(mirrored, counted);
    }

    @Test
    void integrationPoolTasksAreAnsweredInTheTablesCodes() throws Exception {
        // Processes the pending tasks of the integration pool once, writing replies to the
        // ecc_queue table.
        program.context.getBean(SncTaskExecutor.class).executeTasks();

        // replies: incoming (0), new (0), each naming the task it answers
        Map<String, String> replies = new TreeMap<>();
        // Each reply is keyed by its predecessor, the task it answers, and mapped to its name.
        program.serviceNowTable("ecc_queue?sysparm_query=direction%3D0%5Estate%3D0")
                .forEach(reply -> replies.put(reply.get("predecessor").asString(), reply.get("name").asString()));
        // The maps are compared by their entries, so a missing reply or an extra reply both make
        // the test fail.
        assertEquals(Map.of("be511486921cdf7a01022d77b67983b4", "HeartBeat", "d8e570affe2dee789214f43855d7d585", "DiscoverServer"), replies);
    }

    // skipping records without a sys_id: as many as lordeTia.mirrorTable.skipFailingRecordsLimit, and no more
    @Test
    void skippingRecordsWithoutSysIdStopsPastTheLimit() {
        // Built directly, without the Spring context; its fields are set by reflection.
        RecordListColumnProvider provider = new RecordListColumnProvider();
        ReflectionTestUtils.setField(provider, "taskLogger", new TaskLoggerMock());
        ReflectionTestUtils.setField(provider, "skipFailingRecords", true);
        // With the limit at 1, one record without a sys_id is skipped and a second one is refused.
        ReflectionTestUtils.setField(provider, "skipFailingRecordsLimit", 1);
        RecordList records = new RecordList();
        records.add(RecordRow.withColumn("sys_id", "a"));
        records.add(new RecordRow());
        records.add(RecordRow.withColumn("sys_id", "b"));
        // The single row without sys_id is skipped, so the values of the other two rows come back
        // in order.
        assertEquals(List.of("a", "b"), provider.getColumnValuesAsList(records, "sys_id"));
        records.add(new RecordRow());
        // The same list now has two rows without sys_id, one more than the limit, so the call
        // throws.
        assertThrows(LordeTiaException.class, () -> provider.getColumnValuesAsList(records, "sys_id"));
    }

    // the data viewer over a mirrored table: the list of tables, the table's rows, a row's detail and its XML export
    @Test
    void dataViewerShowsAndExportsTheMirroredRows() throws Exception {
        // Mirrors incident into its own table so that the viewer has rows to show.
        Long syncId = program.createSynchronization("incident_viewer", Workflow.REPLICATION, DataFormat.DATABASE_TABLE,
                program.endpointId("H2"), null, DeleteType.AUDIT);
        assertSucceeded(program.synchronizeNow(syncId));
        Map<String, String> records = program.serviceNowRecords();
        ProgramBrowser browser = program.browser();
        // A successful log-in redirects to the root path.
        assertEquals("/", browser.logIn("admin", "Admin123!"));

        // The data viewer's entry page redirects to its table list.
        assertEquals("/dataViewer/table", browser.get("/dataViewer").getRedirectedUrl());
        assertEquals("listDataViewer", view(browser.get("/dataViewer/table")));
        // The list page's model holds a page of rows under tableData; one of them must belong to
        // the new synchronization, and on failure the ids that are listed are shown.
        List<DataViewerListRowDto> tables = ((Page<DataViewerListRowDto>) browser.lastRequest.getAttribute("tableData")).getItems();
        assertTrue(tables.stream().anyMatch(row -> row.getSync().getEntityId().equals(syncId)),
                () -> tables.stream().map(row -> row.getSync().getEntityId() + "").toList().toString());

        assertEquals("viewMirrorData", view(browser.get("/dataViewer/table/" + syncId)));
        // The table page reuses the tableData attribute, now as a page of rows, each a list of
        // column values.
        Page<List<ViewMirrorDataDto>> rows = (Page<List<ViewMirrorDataDto>>) browser.lastRequest.getAttribute("tableData");
        // The total must equal the number of records in ServiceNow, not just the number on the
        // first page.
        assertEquals(records.size(), rows.getTotalItems());
        // the columns of the stand-in's "Default view" list in its order, as H2 names them
        assertEquals(List.of("NUMBER", "SHORT_DESCRIPTION", "CALLER_ID", "PRIORITY", "STATE", "ASSIGNED_TO", "SYS_UPDATED_ON"),
                rows.getItems().get(0).stream().map(ViewMirrorDataDto::getName).toList());

        // Takes any mirrored sys_id, to open its detail page and export it.
        String sysId = records.keySet().iterator().next();
        assertEquals("viewMirrorDataDetail", view(browser.get("/dataViewer/table/" + syncId + "/" + sysId)));
        // The detail page's filter conditions are posted back unchanged with the export, as the
        // page's form does.
        String filter = (String) browser.lastRequest.getAttribute("filterConditions");
        // The POST carries the CSRF token taken from the detail page.
        MockHttpServletResponse xml = browser.post("/dataViewer/exportXml/" + syncId, "id", sysId, "filterConditions", filter);
        // The file name is built from the table name and the exported sys_id.
        assertEquals("attachment; filename=\"incident_" + sysId + ".xml\"", xml.getHeader("Content-Disposition"));
        String exported = xml.getContentAsString();
        assertTrue(exported.contains(sysId) && exported.contains(records.get(sysId)), exported);
        // The export must hold only the chosen record: no other sys_id may appear in it.
        assertTrue(records.keySet().stream().filter(other -> !other.equals(sysId)).noneMatch(exported::contains), exported);
        // a filter that does not parse is refused before anything is written
        assertEquals(400, browser.post("/dataViewer/exportXml/" + syncId, "filterConditions", "{not json").getStatus());
    }

    /**
     * Shows the run's log content when the status is not SUCCESSFUL.
     */
    private static void assertSucceeded(ActivityLogEntity log) {
        assertEquals(ActivityLogStatus.SUCCESSFUL, log.getStatus(), () -> program.logContent(log));
    }

    /**
     * Reads sys_id and short_description of every row into a map sorted by sys_id, the same shape
     * as the ServiceNow records.
     */
    private static Map<String, String> mirrored(JdbcTemplate mirror, String table) {
        Map<String, String> records = new TreeMap<>();
        mirror.query("SELECT sys_id, short_description FROM " + table, row -> {
            records.put(row.getString(1), row.getString(2));
        });
        return records;
    }

    /**
     * Reads the column types from JDBC metadata on a connection borrowed through the JdbcTemplate.
     */
    private static Map<String, String> columnTypes(JdbcTemplate mirror, String table) {
        return mirror.execute((Connection connection) -> {
            Map<String, String> types = new TreeMap<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // The table is looked up both as given and in upper case, because databases store
            // unquoted names in different cases; the names that match add their columns to the
            // same map.
            for (String name : List.of(table, table.toUpperCase())) {
                // The schema pattern is null, so the table is matched in any schema of the
                // connection's catalog.
                try (ResultSet columns = metaData.getColumns(connection.getCatalog(), null, name, null)) {
                    while (columns.next()) {
                        types.put(columns.getString("COLUMN_NAME").toLowerCase(), columns.getString("TYPE_NAME"));
                    }
                }
            }
            return types;
        });
    }
}
