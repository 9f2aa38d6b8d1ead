/*
 * Checks that a configuration moves out of an embedded H2 database. The first test builds an
 * installation in one subdirectory and closes it. It then starts a second program on PostgreSQL by
 * rewriting its database properties, posts the migration form, and polls the async event feed
 * until the migration event reports DONE or two minutes pass. Last, it reads the users, endpoints,
 * synchronizations and logs back through the services. The second test uses mocks to check that
 * MigrationTool.copy replicates a synchronization's additional schedulers and leaves them on the
 * entity.
 */
package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.spring.transactions.NoopTransactionalCallbackExecutor;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.ws.impl.ApiType;

import jakarta.persistence.EntityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * An installation set up on the built-in H2 config database (an endpoint, a synchronization whose run the licence check
 * refused, so that it has a last log) is migrated from the migration page into a new config database on the PostgreSQL
 * that .ci/run starts (LORDETIA_TEST_PG_URL, _USER, _PASSWORD; its own schema, dropped before and after); skipped where
 * those are not set.
 */
class H2MigrationTest {

    /**
     * One name feeds the JDBC URL, the schema property and both DROP statements, so changing it
     * here moves all of them together.
     */
    private static final String SCHEMA = "lordetia_h2migration";

    @TempDir
    Path dir;

    @Test
    void migrationPageCopiesTheH2InstallationIntoPostgreSqlAndReportsTheOutcome() throws Exception {
        String url = System.getenv("LORDETIA_TEST_PG_URL");
        // assumeTrue aborts the test as skipped, not failed, when no database is configured.
        assumeTrue(url != null, "LORDETIA_TEST_PG_URL not set: no PostgreSQL to test on");
        String user = System.getenv("LORDETIA_TEST_PG_USER");
        String password = System.getenv("LORDETIA_TEST_PG_PASSWORD");
        // The final true suppresses close, so one physical connection serves both DROP statements.
        JdbcTemplate postgres = new JdbcTemplate(new SingleConnectionDataSource(url, user, password, true));
        // Dropping first means the migration starts from an empty schema even if tables were left
        // behind earlier.
        postgres.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");

        Path h2Dir = Files.createDirectory(dir.resolve("h2"));
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        Long syncId;
        // Try-with-resources closes the H2 program before the PostgreSQL one starts. The identity
        // lambda keeps its database properties unchanged.
        try (EngineTestProgram old = new EngineTestProgram(h2Dir, true, ApiType.REST, dbProperties -> dbProperties, true, h2)) {
            syncId = old.createSynchronization("incident_migrated", Workflow.REPLICATION, DataFormat.DATABASE_TABLE, old.endpointId("H2"), null,
                    DeleteType.AUDIT);
            // The run's outcome is not asserted. The final check only needs a log to exist for
            // syncId.
            old.synchronizeNow(syncId);
        }

        Path pgDir = Files.createDirectory(dir.resolve("pg"));
        // With (?m), ^ and $ match at each line, so only whole property lines with these keys are
        // replaced, and a key absent from the text stays absent. The currentSchema suffix is
        // appended with "?", which assumes the URL has no query string of its own.
        try (EngineTestProgram program = new EngineTestProgram(pgDir, false, ApiType.REST, dbProperties -> dbProperties
                .replaceAll("(?m)^config\\.db\\.type=.*$", "config.db.type=postgres")
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=" + url + "?currentSchema=" + SCHEMA)
                .replaceAll("(?m)^config\\.jdbc\\.username=.*$", "config.jdbc.username=" + user)
                .replaceAll("(?m)^config\\.jdbc\\.password=.*$", "config.jdbc.password=" + password)
                .replaceAll("(?m)^config\\.jdbc\\.schema=.*$", "config.jdbc.schema=" + SCHEMA), false)) {
            MockHttpServletRequest migrate = new MockHttpServletRequest("POST", "/wizard/migrateFromEmbeddedDb");
            migrate.addParameter("action", "migrate");
            // The path points at the database file under the old program's data directory, in its
            // "h2" subfolder.
            migrate.addParameter("h2DatabaseFilePath", h2Dir.resolve("h2/lordetia.mv.db").toString());
            migrate.addParameter("h2InstallationIdFilePath", h2Dir.resolve("installationId").toString());
            // The POST only answers with a redirect back to the page. The migration goes on
            // asynchronously, which is why the loop below polls for events.
            assertEquals("/wizard/migrateFromEmbeddedDb", program.request(migrate).getRedirectedUrl());

            // what the page shows: the events of the migration, which the open wizard lets through
            JsonNode migration = null;
            // 120_000 ms gives the migration two minutes.
            long deadline = System.currentTimeMillis() + 120_000;
            // The loop stops once the latest H2_MIGRATION event reports DONE, or at the deadline.
            // In the deadline case the message check below runs on whatever event was seen last.
            while ((migration == null || !"DONE".equals(migration.get("status").asString())) && System.currentTimeMillis() < deadline) {
                // The sleep comes before each request, so even the first poll waits one second.
                Thread.sleep(1000);
                MockHttpServletResponse events = program.request(new MockHttpServletRequest("GET", "/ajax/async/events"));
                assertEquals(200, events.getStatus(), events.getRedirectedUrl());
                for (JsonNode event : JsonMapper.builder().build().readTree(events.getContentAsString())) {
                    // If one response carries several events of this type, the last one in the
                    // array is kept.
                    if ("H2_MIGRATION".equals(event.get("type").asString())) {
                        migration = event;
                    }
                }
            }
            // Null here means no H2_MIGRATION event arrived at all before the deadline.
            assertNotNull(migration, "no migration event");
            List<String> messages = new ArrayList<>();
            migration.get("messages").forEach(message -> messages.add(message.get("message").asString()));
            assertTrue(messages.contains("Migration: successful"), messages.toString());

            // The lookups run inside RunAsBackgroundUserCallback, as the background user.
            new RunAsBackgroundUserCallback().run(() -> {
                assertNotNull(program.context.getBean(UserService.class).findByUsername("admin"));
                assertTrue(program.context.getBean(MirrorDbService.class).findAll().stream().map(MirrorDbEntity::getName).toList().contains("H2"));
                // List equality requires exactly one synchronization, named incident_migrated.
                assertEquals(List.of("incident_migrated"),
                        program.context.getBean(SynchronizationService.class).findAll().stream().map(SynchronizationEntity::getName).toList());
                // syncId was issued by the H2 installation, so finding its log also shows that ids
                // carry over in the copy.
                assertNotNull(program.context.getBean(ActivityLogService.class).getLastLogForSynchronization(syncId));
            });
        } finally {
            // The finally block drops the schema even when an assertion above failed.
            postgres.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
    }

    @Test
    void synchronizationIsCopiedWithItsAdditionalSchedulers() {
        // No database is involved. unwrap hands back the Session mock, which records the replicate
        // calls.
        EntityManager entityManager = mock(EntityManager.class);
        Session session = mock(Session.class);
        when(entityManager.unwrap(Session.class)).thenReturn(session);
        SynchronizationEntity sync = new SynchronizationEntity();
        SchedulerEntity scheduler = new SchedulerEntity();
        sync.addAdditionalScheduler(scheduler);

        new MigrationTool(entityManager, null, new NoopTransactionalCallbackExecutor(), null).copy(List.of(sync));

        // ReplicationMode.EXCEPTION has Hibernate throw if a row with the scheduler's id already
        // exists, rather than overwrite it.
        verify(session).replicate(scheduler, ReplicationMode.EXCEPTION);
        // After the copy, the scheduler list still holds the same single instance.
        assertEquals(List.of(scheduler), sync.getAdditionalSchedulers());
    }
}
