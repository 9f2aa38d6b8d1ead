/*
 * Runs three checks against a cloud storage target for the setup wizard and turns each outcome
 * into a TestStepResult. Subclasses build the CloudStorage and call the protected helpers. The
 * connection and credentials checks make the same callApi call and differ only in which
 * ExceptionHandler interprets a failure. The upload check writes a small local CSV, uploads it
 * under the tmp-test prefix, lists it to confirm it arrived, deletes it remotely and always
 * removes the local copy.
 */
package com.lordeTia.web.wizard.datatest.cloud_storage;

import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTesterUtils;
import com.lordeTia.web.wizard.datatest.TestStepResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudStorageDatabaseTesterStep {

    protected static final String TEST_DIR = "tmp-test";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DatabaseConnectionTesterUtils utils;
    /**
     * Each handler turns a thrown exception into the result shown for its own check, so one
     * failure can be reported differently by each check.
     */
    private final ExceptionHandler connectionTestExceptionHandler;
    private final ExceptionHandler credentialsTestExceptionHandler;
    private final ExceptionHandler uploadTestExceptionHandler;

    public CloudStorageDatabaseTesterStep(DatabaseConnectionTesterUtils utils,
            ExceptionHandler connectionTestExceptionHandler,
            ExceptionHandler credentialsTestExceptionHandler,
            ExceptionHandler uploadTestExceptionHandler) {

        this.utils = utils;
        this.connectionTestExceptionHandler = connectionTestExceptionHandler;
        this.credentialsTestExceptionHandler = credentialsTestExceptionHandler;
        this.uploadTestExceptionHandler = uploadTestExceptionHandler;
    }

    public abstract TestStepResult runConnectionTest(DatabaseConnectionInfo connectionInfo);

    public abstract TestStepResult runCredentialsTest(DatabaseConnectionInfo connectionInfo);

    public abstract TestStepResult runUploadAndDownloadTest(DatabaseConnectionInfo connectionInfo);

    /**
     * Any exception from callApi becomes whatever the connection handler returns, and a normal
     * return means success.
     */
    protected TestStepResult runConnectionTestInternal(CloudStorage cloudStorage, DatabaseConnectionInfo connectionInfo) {
        try {
            cloudStorage.callApi();
        } catch (Exception e) {
            logger.info("Failed to check existence of a bucket.", e);
            return connectionTestExceptionHandler.handle(e, connectionInfo);
        }

        return TestStepResult.getSuccess();
    }

    /**
     * Same probe as the connection check, but failures go through the credentials handler.
     */
    protected TestStepResult runCredentialsTestInternal(CloudStorage cloudStorage, DatabaseConnectionInfo connectionInfo) {
        try {
            cloudStorage.callApi();
        } catch (Exception e) {
            logger.info("Failed to check existence of a bucket.", e);
            return credentialsTestExceptionHandler.handle(e, connectionInfo);
        }

        return TestStepResult.getSuccess();
    }

    protected TestStepResult runUploadAndDownloadTestInternal(
            IntermediaryFileConfig intermediaryFileConfig,
            CloudStorage cloudStorage, DatabaseConnectionInfo connectionInfo) {

        String fileName = "testConnection-" + UUID.randomUUID() + ".csv.gzip";
        // Unique name inside the intermediary temporary directory, so each run has its own
        // local path and its own cloud key.
        File testFile = new File(intermediaryFileConfig.getTemporaryDir().toFile(), fileName);
        try {
            //Generate file to upload
            try {
                // A two-line quoted CSV, a header and one data row, written as UTF-8. A write
                // failure returns an error result at once, and the finally block still deletes any
                // partial file.
                FileUtils.writeStringToFile(testFile, "\"col1\",\"col2\"\n\"val1\",\"val2\"", StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.info("Failed to create testing file.", e);
                return TestStepResult.getError(utils.getMessage("createTestFile", getErrorMessage(e)));
            }

            // For example, "tmp-test/testConnection-<uuid>.csv.gzip".
            String fileNameInCloud = TEST_DIR + "/" + testFile.getName();

            //Upload file
            try {
                // Listing right after the upload confirms that storage reports the key, not just
                // that the upload call returned.
                cloudStorage.upload(testFile.toPath(), 0L, fileNameInCloud);
                // The lambda cannot assign a local variable, so an AtomicInteger holds the count
                // of entries the listing passes to the callback.
                AtomicInteger counter = new AtomicInteger(0);
                cloudStorage.withFiles(fileNameInCloud, (filePath, fileUrl) -> counter.incrementAndGet());

                // Zero matches means the file never showed up in storage. Throwing here sends the
                // case to the catch block, so the upload handler reports it like any other upload
                // failure.
                if (counter.get() == 0) {
                    throw new LordeTiaException("Failed to find uploaded file: " + fileNameInCloud);
                }
            } catch (Exception e) {
                logger.info("Failed to upload testing file.", e);
                return uploadTestExceptionHandler.handle(e, connectionInfo);
            }

            //Delete Tmp file
            try {
                // A failed remote delete is reported through the deleteTestFile message rather
                // than the upload handler, so it can be told apart from an upload failure.
                cloudStorage.delete(fileNameInCloud, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
            } catch (Exception e) {
                logger.info("Failed to delete testing file.", e);
                return TestStepResult.getError(utils.getMessage("deleteTestFile", getErrorMessage(e)));
            }
        } finally {
            // Runs on every path, early returns included, so no local test file is left behind.
            FileUtils.deleteQuietly(testFile);
        }
        return TestStepResult.getSuccess();
    }

    /**
     * Uses the root cause's message, so the wizard shows the innermost error rather than its
     * wrapper.
     */
    protected String getErrorMessage(Exception e) {
        return ExceptionUtils.getRootCauseMessage(e);
    }

    @FunctionalInterface
    public interface ExceptionHandler {
        TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo);
    }

}
