/*
 * Starts one engine test program with an H2 database endpoint and a local file-system endpoint
 * under a temporary directory, then checks data viewer screens against synchronizations the tests
 * create. All tests share the static program and MockMvc, which start builds once and stop closes.
 * Each test creates its own synchronization under its own target name. Screen requests go through
 * get, which sends them as the background user and rethrows any failure, and rows turns a list
 * page's tableData into per-column maps.
 */
package com.lordeTia.web.dataViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.dataviewer.DataViewerMetadataService;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.dataViewer.FormListElementEntity;
import com.lordeTia.domain.dataViewer.FormSectionElementEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.synchronization.dataView.ViewMirrorDataDto;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The data viewer's screens, asked through the program's dispatcher, on synchronizations from the ServiceNow stand-in
 * into H2 and a local directory run by "Synchronize now" beneath the licence check; and the folder of a backup.
 */
class DataViewerTest {

    @TempDir
    static Path dataDir;
    static EngineTestProgram program;
    static MockMvc screens;

    @BeforeAll
    static void start() throws Exception {
        // The names H2 and Files given here are the keys the tests later pass to
        // program.endpointId.
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        EndpointForm files = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "Files");
        files.setDirectory(dataDir.resolve("files").toString());
        program = new EngineTestProgram(dataDir, false, h2, files);
        // MockMvc is built from the program's own web application context, so requests reach the
        // controllers registered there.
        screens = MockMvcBuilders.webAppContextSetup(program.context).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // If start fails before program is assigned, the null check keeps stop from hiding that
        // failure behind a NullPointerException.
        if (program != null) {
            program.close();
        }
    }

    @Test
    void attachmentListShowsTheStoredFilesWithTheirSizesAndDownloadsThemUnderTheirNames() throws Exception {
        // The attachment synchronization targets both endpoints. run fails the test unless the run
        // succeeds, and returns the same id.
        Long syncId = run(program.createSynchronization(SnowEntityDefinitionType.ATTACHMENT, "incident", "incident_attachments",
                Workflow.REPLICATION, DataFormat.FILES, program.endpointId("H2"), program.endpointId("Files"), DeleteType.AUDIT));

        List<Map<String, ViewMirrorDataDto>> rows = rows(get("/dataViewer/attachment/" + syncId));
        // The three names are compared as a set, so row order does not matter and a repeated name
        // would not fail the test.
        assertEquals(Set.of("error.log", "notes.txt", "config.json"), rows.stream().map(row -> row.get("file_name").getValue()).collect(Collectors.toSet()));
        for (Map<String, ViewMirrorDataDto> row : rows) {
            String fileName = (String) row.get("file_name").getValue();
            assertFalse(((String) row.get("size").getValue()).isEmpty(), fileName);
            MockHttpServletResponse download = get(row.get("file_name").getHref().replaceFirst("^https?://[^/]+", "")).getResponse();
            assertEquals(200, download.getStatus(), fileName);
            // The header must carry the stored file name in quotes, so the download is saved under
            // that name.
            assertEquals("attachment; filename=\"" + fileName + "\"", download.getHeader("Content-Disposition"));
        }
    }

    private static Long run(Long syncId) throws Exception {
        ActivityLogEntity log = program.synchronizeNow(syncId);
        // The supplier builds the log text only when the assertion fails.
        assertEquals(ActivityLogStatus.SUCCESSFUL, log.getStatus(), () -> program.logContent(log));
        return syncId;
    }

    /** A screen's answer, asked as the background user. */
    private static MvcResult get(String path) throws Exception {
        // The callback's body cannot return a value or throw a checked exception, so both are
        // carried out through atomic references.
        AtomicReference<MvcResult> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        new RunAsBackgroundUserCallback().run(() -> {
            try {
                result.set(screens.perform(MockMvcRequestBuilders.get(path)).andReturn());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Rethrowing here passes a MockMvc failure on to the test instead of returning a null
        // result.
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** The rows of a data viewer list, each by column name. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, ViewMirrorDataDto>> rows(MvcResult page) {
        assertEquals(200, page.getResponse().getStatus());
        // tableData holds one list of cells per row.
        Iterable<List<ViewMirrorDataDto>> tableData = (Iterable<List<ViewMirrorDataDto>>) page.getModelAndView().getModel().get("tableData");
        // Each row becomes an insertion-ordered map keyed by cell name, and the first cell wins if
        // two cells share a name. The second map only widens the element type.
        return StreamSupport.stream(tableData.spliterator(), false)
                .map(row -> row.stream().collect(Collectors.toMap(ViewMirrorDataDto::getName, cell -> cell, (a, b) -> a, LinkedHashMap::new)))
                .<Map<String, ViewMirrorDataDto>>map(row -> row).toList();
    }

    @Test
    void aFilterOnTheNextQuarterCoversThatWholeQuarter() {
        // On 14 May, the quarter's first month is April, so start is 1 July and the end is 30
        // September 23:59:59. In November, start moves to 1 January of the next year.
        LocalDate start = LocalDate.now().with(LocalDate.now().getMonth().firstMonthOfQuarter()).withDayOfMonth(1).plusMonths(3);
        assertEquals(start.atStartOfDay(), ConditionTypeDueDateValue.NEXT_QUARTER.getStartDate());
        assertEquals(start.plusMonths(3).minusDays(1).atTime(23, 59, 59), ConditionTypeDueDateValue.NEXT_QUARTER.getEndDate());
    }

    @Test
    void metadataKeepsAColumnOfTheDefaultViewsListAndFormAndTheListsBreadcrumbOpens() throws Exception {
        // This synchronization is never run, because only its metadata is needed, and it has no
        // second endpoint.
        Long syncId = program.createSynchronization(SnowEntityDefinitionType.TABLE, "incident", "incident_metadata", Workflow.REPLICATION,
                DataFormat.DATABASE_TABLE, program.endpointId("H2"), null, DeleteType.AUDIT);
        // Both the update and the reread run as the background user. Wrapping them in a Callable
        // lets the test repeat the same step.
        Callable<List<FormElementEntity>> updateMetadata = () -> EngineTestProgram.asBackgroundUser(() -> {
            program.context.getBean(DataViewerMetadataService.class).updateMetadata(syncId);
            return program.context.getBean(SynchronizationService.class).findSynchronizationWithDetails(syncId).getFormElementEntities();
        });

        List<FormElementEntity> elements = updateMetadata.call();
        // The number column must appear as a list element and as a section element, and as no
        // other type. The set ignores how many of each there are.
        assertEquals(Set.of(FormListElementEntity.class, FormSectionElementEntity.class), elements.stream()
                .filter(element -> "number".equals(element.getColumnName())).map(Object::getClass).collect(Collectors.toSet()));
        // a second "Update metadata" replaces them
        List<Long> ids = elements.stream().map(FormElementEntity::getId).toList();
        // If the second update had kept any earlier element, one of the old ids would appear
        // again.
        assertTrue(updateMetadata.call().stream().map(FormElementEntity::getId).noneMatch(ids::contains));
        BreadcrumbViewModel breadcrumb = (BreadcrumbViewModel) get("/dataViewer/attachment").getModelAndView().getModel().get("breadcrumb");
        // The last breadcrumb item must point back to the attachment list itself once scheme and
        // host are removed.
        assertEquals("/dataViewer/attachment", breadcrumb.getItems().getLast().getUrl().replaceFirst("^https?://[^/]+", ""));
    }
}
