/*
 * Checks how importing an export treats synchronizations that already exist, for each
 * DuplicationResolutionType. Two synchronizations are created on an H2 endpoint, one through
 * EngineTestProgram and one through the REST controller. The one export string is then imported
 * three times in a row, so each import sees what the earlier ones left. Every service call goes
 * through asBackgroundUser, which runs it as the background user and passes the result out.
 */
package com.lordeTia.service.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.export.ImportExportService;
import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.export.duplication.DuplicationResolutionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.api.ApiSynchronizationController;
import com.lordeTia.web.api.dto.SynchronizationCreateRequestDto;
import com.lordeTia.web.api.dto.SynchronizationGetResponseDto;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BeanPropertyBindingResult;

import tools.jackson.databind.json.JsonMapper;

/**
 * Export and import back of two synchronizations, one of them without a mirror table (created by the REST API
 * without one): each is found as existing, so it is ignored, updated or imported under a new name, and the renamed
 * one without a mirror table still has none.
 */
class ImportExistingSynchronizationsTest {

    @TempDir
    Path dataDir;

    @Test
    void existingSynchronizationsAreIgnoredUpdatedOrRenamed() throws Exception {
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        try (EngineTestProgram program = new EngineTestProgram(dataDir, false, h2)) {
            Long withTable = program.createSynchronization("incident_table", Workflow.REPLICATION, DataFormat.DATABASE_TABLE,
                    program.endpointId("H2"), null, DeleteType.AUDIT);
            // The request names no mirror table, uses a manual scheduler and selects only sys_id.
            SynchronizationCreateRequestDto request = JsonMapper.builder().build().readValue("{\"sync\": {\"name\": \"incident_plain\", "
                    + "\"table\": \"incident\", \"mirrorDbId\": " + program.endpointId("H2") + ", \"scheduler\": {\"type\": \"MANUALLY\"}, "
                    + "\"columns\": [{\"name\": \"sys_id\"}]}}", SynchronizationCreateRequestDto.class);
            // The controller's return value is cast to read the new synchronization's id from the
            // response body.
            Long withoutTable = asBackgroundUser(() -> ((SynchronizationGetResponseDto) program.context.getBean(ApiSynchronizationController.class)
                    .createSynchronization("v2", request, new BeanPropertyBindingResult(request, "request"), new MockHttpServletResponse()))
                    .getSync().getId());
            ImportExportService importExport = program.context.getBean(ImportExportService.class);
            SynchronizationService synchronizations = program.context.getBean(SynchronizationService.class);
            // This confirms the precondition that the rename check at the end relies on.
            assertNull(asBackgroundUser(() -> synchronizations.findById(withoutTable).getMirrorTableName()));
            String export = asBackgroundUser(() -> importExport.exportSynchronizations(false));

            // IGNORE imports nothing, so the result carries no ids.
            assertEquals(List.of(), importBack(importExport, export, DuplicationResolutionType.IGNORE));
            // UPDATE reuses the existing ids, and the assertion also fixes their order as
            // withTable, then withoutTable.
            assertEquals(List.of(withTable, withoutTable), importBack(importExport, export, DuplicationResolutionType.UPDATE));
            // RENAME creates two new synchronizations. Following that order, index 1 is the copy
            // of incident_plain.
            List<Long> renamed = importBack(importExport, export, DuplicationResolutionType.RENAME);
            assertEquals(2, renamed.size());
            // The suffix "_1" is expected because "incident_plain" is already taken.
            assertEquals("incident_plain_1", asBackgroundUser(() -> synchronizations.findById(renamed.get(1)).getName()));
            assertNull(asBackgroundUser(() -> synchronizations.findById(renamed.get(1)).getMirrorTableName()));
            // The renamed copy of the table synchronization gets a new mirror table name beginning
            // "incident_table_".
            assertTrue(asBackgroundUser(() -> synchronizations.findById(renamed.get(0)).getMirrorTableName()).startsWith("incident_table_"));
        }
    }

    private static List<Long> importBack(ImportExportService importExport, String export, DuplicationResolutionType existing) throws Exception {
        // Only the ids from the import result are returned to the callers' assertions.
        return asBackgroundUser(() -> importExport.importSynchronizations(export, new ImportSettings(existing), false).getIds());
    }

    private static <T> T asBackgroundUser(Supplier<T> call) {
        // The lambda below can only write to captured state, because locals it captures must be
        // effectively final. The reference carries the value out, and it stays null if the
        // callback never runs the lambda.
        AtomicReference<T> result = new AtomicReference<>();
        new RunAsBackgroundUserCallback().run(() -> result.set(call.get()));
        return result.get();
    }
}
