/*
 * Checks, as three separate wizard steps, whether a GCP bucket can be reached, whether the given
 * service account key is accepted, and whether a file can be uploaded and downloaded. Each public
 * test method resolves the GCP_STORAGE JDBC URL and builds a short-lived Spring context through
 * GcpStorageTestingContext. It takes the Storage client and bucket config from that context, wraps
 * them in a GcpCloudStorage, and passes it to the matching inherited run...Internal method. The
 * three nested handlers go to the superclass, and each turns an exception from its step into a
 * TestStepResult.
 */
package com.lordeTia.web.wizard.datatest.gcp_storage;

import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.google.cloud.storage.Storage;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.gcp.GcpCloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.gcp.GcpStorageConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTesterUtils;
import com.lordeTia.web.wizard.datatest.TestStepResult;
import com.lordeTia.web.wizard.datatest.cloud_storage.CloudStorageDatabaseTesterStep;

import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcpStorageDatabaseTesterStep extends CloudStorageDatabaseTesterStep {

    /**
     * The handlers are passed by position in connection, credentials, upload order, so each must
     * stay in the slot the superclass constructor expects for it.
     */
    public GcpStorageDatabaseTesterStep(DatabaseConnectionTesterUtils utils) {
        super(utils,
              new GcpConnectionTestExceptionHandler(utils),
              new GcpCredentialsTestExceptionHandler(utils),
              new GcpUploadTestExceptionHandler(utils));
    }

    @Override
    public TestStepResult runConnectionTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.GCP_STORAGE);
        // The context and every bean from it live only for this lambda, because the context is
        // closed when with returns, so the CloudStorage built here must not be kept after the
        // call.
        return new GcpStorageTestingContext(connectionInfo, jdbcUrl).with(
                ctx -> {
                    Storage storage = ctx.getBean(Storage.class);
                    GcpStorageConfig storageConfig = ctx.getBean(GcpStorageConfig.class);
                    CloudStorage cloudStorage = new GcpCloudStorage(storageConfig.bucketName(), storage);
                    return runConnectionTestInternal(cloudStorage, connectionInfo);
                });
    }

    @Override
    public TestStepResult runCredentialsTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.GCP_STORAGE);
        return new GcpStorageTestingContext(connectionInfo, jdbcUrl).with(
                ctx -> {
                    Storage storage = ctx.getBean(Storage.class);
                    GcpStorageConfig storageConfig = ctx.getBean(GcpStorageConfig.class);
                    CloudStorage cloudStorage = new GcpCloudStorage(storageConfig.bucketName(), storage);
                    return runCredentialsTestInternal(cloudStorage, connectionInfo);
                });
    }

    @Override
    public TestStepResult runUploadAndDownloadTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.GCP_STORAGE);
        return new GcpStorageTestingContext(connectionInfo, jdbcUrl).with(
                ctx -> {
                    // The upload test also needs the intermediary file settings, which come from
                    // the IntermediaryFileConfigImpl bean registered in the testing context.
                    IntermediaryFileConfig intermediaryFileConfig = ctx.getBean(IntermediaryFileConfig.class);
                    Storage storage = ctx.getBean(Storage.class);
                    GcpStorageConfig storageConfig = ctx.getBean(GcpStorageConfig.class);
                    CloudStorage cloudStorage = new GcpCloudStorage(storageConfig.bucketName(), storage);
                    return runUploadAndDownloadTestInternal(intermediaryFileConfig, cloudStorage, connectionInfo);
                });
    }


    @Override
    protected String getErrorMessage(Exception e) {
        // Searches the cause chain for a DataLakeStorageException; when one is found, its error
        // code and status are put in front of the base message, so code C with status 403 gives "C
        // (403). Details: " followed by the base text, otherwise the base message is returned
        // unchanged.
        DataLakeStorageException azureException = ExceptionUtils.throwableOfType(e, DataLakeStorageException.class);
        String messagePrefix = "";
        if (azureException != null) {
            messagePrefix = azureException.getErrorCode() + " (" + azureException.getStatusCode() + "). Details: ";
        }
        return messagePrefix + super.getErrorMessage(e);
    }


    public static class GcpConnectionTestExceptionHandler implements CloudStorageDatabaseTesterStep.ExceptionHandler {
        private final DatabaseConnectionTesterUtils utils;

        public GcpConnectionTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            Exception specificEx1 = ExceptionUtils.findExceptionByType(e, UnknownHostException.class);
            Exception specificEx2 = ExceptionUtils.findExceptionByType(e, UnresolvedAddressException.class);
            // Only the two address-resolution failures count as a failed connection; any other
            // exception gives success for this step, so a rejected key, for example, still passes
            // the connection check.
            if (specificEx1 == null && specificEx2 == null) {
                return TestStepResult.getSuccess();
            }
            // When both exceptions are present the UnknownHostException is used, and its
            // root-cause text fills the connectionFailed message.
            return TestStepResult.getError(utils.getMessage("connectionFailed", ExceptionUtils
                    .getRootCauseMessage(specificEx1 != null ? specificEx1 : specificEx2)));
        }
    }

    public static class GcpCredentialsTestExceptionHandler implements CloudStorageDatabaseTesterStep.ExceptionHandler {
        private final Logger logger = LoggerFactory.getLogger(getClass());
        private final DatabaseConnectionTesterUtils utils;

        public GcpCredentialsTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            // The phrase is matched against the concatenated messages of the whole chain, so it is
            // found even in a wrapped cause; every other exception is reported as success for the
            // credentials step.
            if (ExceptionUtils.getConcatenatedMessages(e).contains("Error getting access token for service account")) {
                logger.info("Failed to check existence of a bucket.", e);
                return TestStepResult.getError(utils.getMessage("credentialsFailed", ExceptionUtils.getRootCauseMessage(e)));
            }
            return TestStepResult.getSuccess();
        }
    }

    public static class GcpUploadTestExceptionHandler implements CloudStorageDatabaseTesterStep.ExceptionHandler {
        private final Logger logger = LoggerFactory.getLogger(getClass());
        private final DatabaseConnectionTesterUtils utils;

        public GcpUploadTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            logger.info("Failed to upload file.", e);
            // Every exception that reaches this handler is a failure, with the root-cause message
            // inserted into the uploadTestFile text.
            return TestStepResult.getError(utils.getMessage("uploadTestFile", ExceptionUtils.getRootCauseMessage(e)));
        }
    }
}
