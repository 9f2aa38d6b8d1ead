/*
 * Plants a data file and a deleted-records file under the temporary names that a
 * table-to-cloud-storage migration uses while it runs. It then runs the rename finalizer against a
 * local cloud storage rooted in a temp directory, and checks that both files end up under the
 * table's final "data" and "deleted" folders. tmpTargetName derives the temporary prefixes from
 * the same naming and sync mock the finalizer sees, so the test hard-codes only the final paths.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.local.LocalCloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.impl.TablesToCloudStorageMigration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class RenameTmpFilesFinalizerTest {

    /**
     * JUnit creates this directory for each test and removes it afterwards; it is the root of the
     * local storage.
     */
    @TempDir
    Path dir;

    /**
     * One folder-based naming, shared by the prefix helper and the storage facade, so both agree
     * on the layout.
     */
    private final CloudDataFileNaming naming = new CloudDataFileNamingFolders();
    /**
     * Deep stubs let getSnowObject().getType() be stubbed as one chain.
     */
    private final SynchronizationEntity sync = mock(SynchronizationEntity.class, RETURNS_DEEP_STUBS);

    @Test
    void deletedRecordsSyncedToTmpEndUpUnderTheDeletedPrefix() throws Exception {
        // The final paths asserted below start with this table name, "incident/".
        when(sync.getMirrorTableName()).thenReturn("incident");
        when(sync.getSnowObject().getType()).thenReturn(SnowEntityDefinitionType.TABLE);
        // The migration's temporary target name is used as a prefix, and the file name is appended
        // to it directly.
        writeFile(tmpTargetName(IntermediaryFileNaming.Type.DATA) + "records.csv");
        writeFile(tmpTargetName(IntermediaryFileNaming.Type.DELETED) + "deleted.csv");
        CloudStorageFacadeImpl cloudStorage = new CloudStorageFacadeImpl();
        // The facade is filled by reflection, without Spring. Its storage works on the temp
        // directory.
        ReflectionTestUtils.setField(cloudStorage, "cloudStorage", new LocalCloudStorage(dir, dir.toString()));
        ReflectionTestUtils.setField(cloudStorage, "cloudDataFileNaming", naming);
        MirrorDatabases mirrorDatabases = mock(MirrorDatabases.class, RETURNS_DEEP_STUBS);
        // Any mirror db id resolves to the facade built above.
        when(mirrorDatabases.findByMirrorDbId(any()).getCloudStorageFacade()).thenReturn(cloudStorage);
        MirrorJobData jobData = mock(MirrorJobData.class);
        when(jobData.getSync()).thenReturn(sync);

        // The finalizer gets only the job data, and reaches the sync and the storage through it.
        new RenameTmpFilesFinalizer(mock(TaskLogger.class), mirrorDatabases).finalize(jobData);

        assertTrue(Files.exists(dir.resolve("incident/data/records.csv")));
        // The deleted-records file must land under "deleted", not be merged into "data".
        assertTrue(Files.exists(dir.resolve("incident/deleted/deleted.csv")));
    }

    private String tmpTargetName(IntermediaryFileNaming.Type type) {
        // The migration is built only to ask for its target name. Its naming, sync, true flag and
        // type get real values, and getTargetNameDuringMigration is the only call made on it.
        return new TablesToCloudStorageMigration(mock(CloudStorage.class), null, mock(TaskLogger.class), null, naming, sync,
                true, type, null, Optional.empty(), null, null).getTargetNameDuringMigration();
    }

    private void writeFile(String name) throws Exception {
        // Creates the parent folders of the temporary name before writing.
        Files.createDirectories(dir.resolve(name).getParent());
        // One header line and one row, enough content for a CSV file.
        Files.writeString(dir.resolve(name), "sys_id\n1\n");
    }
}
