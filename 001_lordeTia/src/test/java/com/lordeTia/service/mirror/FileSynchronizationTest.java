/*
 * Runs one replication per file format into a file-system endpoint and checks what lands on disk.
 * A single EngineTestProgram is built before all cases over a shared temporary directory and
 * closed after them, so both parameterized runs use the same program and directory. Each run gets
 * its own synchronization name, so a walk of the whole directory can still pick out that run's
 * files.
 */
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

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A file synchronization of incident from the ServiceNow stand-in into a local directory, run by "Synchronize now"
 * beneath the licence check: the records are written in the synchronization's format.
 */
class FileSynchronizationTest {

    @TempDir
    static Path dataDir;
    static EngineTestProgram program;

    @BeforeAll
    static void start() throws Exception {
        EndpointForm files = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "Files");
        // The endpoint directory lies inside dataDir, so the walk of dataDir below also reaches
        // the written files.
        files.setDirectory(dataDir.resolve("files").toString());
        program = new EngineTestProgram(dataDir, false, files);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stays null if the constructor in start threw, and then there is nothing to close.
        if (program != null) {
            program.close();
        }
    }

    @ParameterizedTest
    @CsvSource({"CSV_FILES, .csv", "PARQUET_FILES, .parquet"})
    void writesTheRecordsInTheChosenFormat(DataFormat format, String extension) throws Exception {
        // CSV_FILES gives "incident_csv_files". The format in the name keeps the two runs' files
        // apart, because both write into the same directory.
        String name = "incident_" + format.name().toLowerCase();
        Long syncId = program.createSynchronization(name, Workflow.REPLICATION, format, null, program.endpointId("Files"), DeleteType.AUDIT);

        ActivityLogEntity log = program.synchronizeNow(syncId);
        // The supplier reads the run's log only when the status check fails.
        assertEquals(ActivityLogStatus.SUCCESSFUL, log.getStatus(), () -> program.logContent(log));
        List<Path> files;
        try (Stream<Path> paths = Files.walk(dataDir)) {
            files = paths.filter(Files::isRegularFile).toList();
        }
        // files/replicas/<table>/data/<time><extension>[.gzip]
        List<Path> written = files.stream().filter(path -> path.toString().contains(name) && path.toString().contains(extension)).toList();
        // A path matches by substring, so ".csv" also matches a ".csv.gzip" file. The failure
        // message lists every regular file that was found.
        assertFalse(written.isEmpty(), files::toString);
        if (extension.equals(".parquet")) {
            // a Parquet file: magic number at both ends, the columns named in its (uncompressed) footer
            String parquet = Files.readString(written.get(0), StandardCharsets.ISO_8859_1);
            assertTrue(parquet.startsWith("PAR1") && parquet.endsWith("PAR1"));
            assertTrue(parquet.contains("sys_id") && parquet.contains("short_description"));
        } else {
            String content;
            try (InputStream in = Files.newInputStream(written.get(0))) {
                // The gzip stream is used only when the path ends in ".gzip". Otherwise the raw
                // bytes are decoded.
                content = new String((written.get(0).toString().endsWith(".gzip") ? new GZIPInputStream(in) : in).readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the presence of each source sys_id somewhere in the text is checked, not the
            // column order or the line layout.
            for (String sysId : program.serviceNowRecords().keySet()) {
                assertTrue(content.contains(sysId), sysId);
            }
        }
    }
}
