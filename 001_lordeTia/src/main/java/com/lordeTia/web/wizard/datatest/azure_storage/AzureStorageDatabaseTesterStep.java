/*
 * Runs the Azure Storage checks of the connection wizard: connection, credentials, and
 * upload/download. Each check builds a new AzureStorageTestingContext from the submitted form.
 * That context creates the Azure beans, and the check passes the resulting CloudStorage bean to
 * the shared logic inherited from the superclass. Three nested handlers turn the exceptions of
 * each check into TestStepResult values. A 403 or IllegalArgumentException counts as a passed
 * connection check but as a failed credentials check. For managed identity, the connection check
 * first probes the blob service so that a missing identity endpoint gets its own message. The
 * upload check records which test directories were absent beforehand and deletes only those
 * afterwards.
 */
package com.lordeTia.web.wizard.datatest.azure_storage;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureSdkUtils;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTesterUtils;
import com.lordeTia.web.wizard.datatest.TestResultType;
import com.lordeTia.web.wizard.datatest.TestStepResult;
import com.lordeTia.web.wizard.datatest.cloud_storage.CloudStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureStorageDatabaseTesterStep extends CloudStorageDatabaseTesterStep {

    private final DatabaseConnectionTesterUtils utils;
    /**
     * Passed on to every testing context, where it selects the mirror id whose hierarchical
     * namespace setting is read; when it is empty, the context falls back to id 0 marked as
     * default.
     */
    private final Optional<MirrorDbInfo> fileSystemInfo;

    public AzureStorageDatabaseTesterStep(DatabaseConnectionTesterUtils utils, Optional<MirrorDbInfo> fileSystemInfo) {
        // One handler per check, passed in the order connection, credentials, upload.
        super(utils, new AzureConnectionTestExceptionHandler(utils), new AzureCredentialsTestExceptionHandler(utils),
            new AzureUploadTestExceptionHandler(utils));
        this.utils = utils;
        this.fileSystemInfo = fileSystemInfo;
    }

    @Override
    public TestStepResult runConnectionTest(DatabaseConnectionInfo connectionInfo) {
        // The URL comes from the AZURE_STORAGE template even when the form chose Fabric; the
        // context stores it as mirror.jdbc.url.
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.AZURE_STORAGE);

        // The Spring context is created, refreshed and closed around this lambda, so the beans
        // used here exist only for this one check.
        return new AzureStorageTestingContext(connectionInfo, jdbcUrl, this.utils.getEnvironment(), this.fileSystemInfo)
            .with(ctx -> {
                BlobServiceClient client = ctx.getBean(BlobServiceClient.class);
                // A failed managed identity probe is returned before the generic connection test
                // runs, so the user sees the managed identity message instead of a generic
                // failure.
                TestStepResult managedIdentityAvailabilityResult = this.runManagedIdentityConnectionTestIfNecessary(connectionInfo, client);
                if (!TestResultType.SUCCESS.equals(managedIdentityAvailabilityResult.getType())) {
                    return managedIdentityAvailabilityResult;
                }
                return super.runConnectionTestInternal(ctx.getBean(CloudStorage.class), connectionInfo);
            });
    }

    @Override
    public TestStepResult runCredentialsTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.AZURE_STORAGE);

        return new AzureStorageTestingContext(connectionInfo, jdbcUrl, this.utils.getEnvironment(), this.fileSystemInfo)
            .with(ctx -> {
                // Unlike the connection check, there is no managed identity probe here; the shared
                // credentials logic gets the context's CloudStorage bean directly.
                return super.runCredentialsTestInternal(ctx.getBean(CloudStorage.class), connectionInfo);
            });
    }

    @Override
    public TestStepResult runUploadAndDownloadTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.AZURE_STORAGE);

        return new AzureStorageTestingContext(connectionInfo, jdbcUrl, this.utils.getEnvironment(), this.fileSystemInfo)
            .with(ctx -> {
                IntermediaryFileConfig intermediaryFileConfig = ctx.getBean(IntermediaryFileConfig.class);
                CloudStorage cloudStorage = ctx.getBean(CloudStorage.class);

                // The snapshot must be taken before the upload so that it records which
                // directories did not exist yet. It returns a no-op cleanup unless the config is
                // Fabric. The named config bean is registered only for AZURE_STORAGE and
                // FABRIC_STORAGE form types.
                TestDirectoriesCleanup testDirectoriesCleanup = TestDirectoriesCleanup.snapshot(
                        ctx.getBean(DataLakeFileSystemClient.class),
                        ctx.getBean(StoragePath.class),
                        ctx.getBean("azureStorageConfigDelegate", AzureStorageConfig.class),
                        "tmp-test");
                try {
                    return super.runUploadAndDownloadTestInternal(intermediaryFileConfig, cloudStorage, connectionInfo);
                } finally {
                    // Runs even when the upload test throws; cleanup logs and swallows its own
                    // delete failures, so it cannot replace the test result with a new exception.
                    testDirectoriesCleanup.cleanup();
                }
            });
    }

    /**
     * Prefixes the message with the Azure error code and status code, if available.
     *
     * @param e exception to be inspected
     * @return azure-specific error message
     */
    @Override
    protected String getErrorMessage(Exception e) {
        // Only a DataLakeStorageException in the chain adds a prefix; a BlobStorageException
        // leaves the message unchanged.
        DataLakeStorageException azureException = ExceptionUtils.throwableOfType(e, DataLakeStorageException.class);

        String messagePrefix = "";
        if (azureException != null) {
            // For example, error code ContainerNotFound with status 404 gives "ContainerNotFound
            // (404). Details: " followed by the superclass message.
            messagePrefix = azureException.getErrorCode() + " (" + azureException.getStatusCode() + "). Details: ";
        }
        return messagePrefix + super.getErrorMessage(e);
    }

    public static class AzureConnectionTestExceptionHandler implements ExceptionHandler {
        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        private final DatabaseConnectionTesterUtils utils;

        public AzureConnectionTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            // Both SDK exception types are searched for because either can appear in the cause
            // chain; a 403 from either one counts.
            BlobStorageException blobStorageEx = ExceptionUtils.findExceptionByType(e, BlobStorageException.class);
            DataLakeStorageException dataLakeStorageEx = ExceptionUtils.findExceptionByType(e, DataLakeStorageException.class);
            if (blobStorageEx != null && blobStorageEx.getStatusCode() == 403
                || dataLakeStorageEx != null && dataLakeStorageEx.getStatusCode() == 403
                || e instanceof IllegalArgumentException) {
                // the server was reached, so the connection itself is correct; credentials are checked separately
                return TestStepResult.getSuccess();
            }

            // Reached only for failures that did not come from the server, such as unreachable
            // hosts or timeouts.
            this.logger.info("Failed to check existence of a bucket.", e);

            // A proxy-enabled form gets a separate message key; both keys receive the root cause
            // message as their argument.
            if (connectionInfo.isProxyEnabled()) {
                return TestStepResult.getError(this.utils.getMessage("connectionFailedAzureWithProxy", ExceptionUtils.getRootCauseMessage(e)));
            } else {
                return TestStepResult.getError(this.utils.getMessage("connectionFailedAzure", ExceptionUtils.getRootCauseMessage(e)));
            }
        }
    }

    private TestStepResult runManagedIdentityConnectionTestIfNecessary(DatabaseConnectionInfo connectionInfo, BlobServiceClient client) {
        // Any other authentication choice, including null, skips the probe and counts as success.
        if (AzureAuthenticationChoice.MANAGED_IDENTITY.getCode().equals(connectionInfo.getAzureAuthenticationChoice())) {
            return checkManagedIdentityAvailability(client);
        } else {
            return TestStepResult.getSuccess();
        }
    }

    private TestStepResult checkManagedIdentityAvailability(BlobServiceClient client) {
        try {
            // Only whether the call throws matters; the existence result is ignored. The container
            // name is a fixed probe name, and the request has a 10-second timeout.
            client.getBlobContainerClient("lordetia-probe").existsWithResponse(Duration.ofSeconds(10), null);
        } catch (Exception e) {
            // Exceptions unrelated to managed identity are swallowed here and treated as success,
            // so the regular connection test that follows reports them.
            TestStepResult error = checkManagedIdentityError(e);
            if (error != null) {
                return error;
            }
        }
        return TestStepResult.getSuccess();
    }

    /**
     * Returns null rather than a success result, so callers can tell "not a managed identity
     * problem" apart from a verdict.
     */
    public static TestStepResult checkManagedIdentityError(Exception e) {
        if (AzureSdkUtils.isManagedIdentityException(e)) {
            return TestStepResult.getError("Failed to connect to Azure Managed Identity server and obtain credentials. " +
                "Please ensure that LordeTia is running in an Azure Container Instance and is correctly set.");
        } else {
            return null;
        }
    }

    public static class AzureCredentialsTestExceptionHandler implements ExceptionHandler {
        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        private final DatabaseConnectionTesterUtils utils;

        public AzureCredentialsTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            // Same condition as the connection handler but with the opposite meaning: the server
            // answered and rejected the credentials. Any other exception returns success, because
            // connection failures are reported by the connection check.
            BlobStorageException blobStorageEx = ExceptionUtils.findExceptionByType(e, BlobStorageException.class);
            DataLakeStorageException dataLakeStorageEx = ExceptionUtils.findExceptionByType(e, DataLakeStorageException.class);
            if (blobStorageEx != null && blobStorageEx.getStatusCode() == 403
                || dataLakeStorageEx != null && dataLakeStorageEx.getStatusCode() == 403
                || e instanceof IllegalArgumentException) {
                this.logger.info("Failed to check existence of a bucket.", e);

                String messagekey = "credentialsFailedAzure";
                // Managed identity gets its own message key; every other authentication choice
                // uses the generic one.
                if (AzureAuthenticationChoice.MANAGED_IDENTITY.getCode().equals(connectionInfo.getAzureAuthenticationChoice())) {
                    messagekey = "credentialsFailedAzureManagedIdentity";
                }

                return TestStepResult.getError(this.utils.getMessage(messagekey, ExceptionUtils.getRootCauseMessage(e)));
            }

            return TestStepResult.getSuccess();
        }
    }

    public static class AzureUploadTestExceptionHandler implements ExceptionHandler {
        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        private final DatabaseConnectionTesterUtils utils;

        public AzureUploadTestExceptionHandler(DatabaseConnectionTesterUtils utils) {
            this.utils = utils;
        }

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            // Every upload failure is logged before it is classified.
            this.logger.info("Failed to upload file.", e);

            DataLakeStorageException dlse = ExceptionUtils.findExceptionByType(e, DataLakeStorageException.class);
            // A 404 from the Data Lake API is reported as a missing container, naming the
            // container entered in the form.
            if (dlse != null && dlse.getStatusCode() == 404) {
                return TestStepResult.getError(this.utils.getMessage("uploadTestFileContainerDoesNotExist",
                    connectionInfo.getAzureContainerName(), ExceptionUtils.getRootCauseMessage(e)));
            }
            // a wrong hierarchical namespace setting is recognized by a number parsing failure
            if (ExceptionUtils.containsExceptionOfType(e, NumberFormatException.class) // this is there to minimize the chance for mismatches
                && (ExceptionUtils.getConcatenatedMessages(e).contains("For input string: "))
            ) {
                return TestStepResult.getError(this.utils.getMessage("uploadTestFile.hierarchicalNamespace", ExceptionUtils.getRootCauseMessage(e)));
            }

            // Fallback for any failure not recognized above.
            return TestStepResult.getError(this.utils.getMessage("uploadTestFile", ExceptionUtils.getRootCauseMessage(e)));
        }
    }
}
