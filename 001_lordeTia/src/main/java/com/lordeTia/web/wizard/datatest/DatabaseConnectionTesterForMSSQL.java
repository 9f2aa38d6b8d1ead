/*
 * Runs a connection check against SQL Server, Azure Synapse or Fabric Warehouse and returns a
 * checklist with one result per step. test registers the steps with an unknown result and runs
 * each through doTest. doTest records the step's result and, on an error, throws
 * TestCannotContinueException, which ends the surrounding try block. The steps share a context map
 * holding the connection info and a flag that marks the connection-only step. Table, view and
 * index names are generated once per instance, so the permissions step and the storage step use
 * the same table name.
 */
package com.lordeTia.web.wizard.datatest;

import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.Encryption;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureConfiguration;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.dialect.FabricWarehouseDialect;
import com.lordeTia.mirrordb.dialect.SynapseDialect;
import com.lordeTia.mirrordb.impl.fabric_warehouse.FabricTokenInitializer;
import com.lordeTia.mirrordb.impl.synapse.StorageAuthenticationDetailsFactory;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.util.GzipUtil;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.azure_storage.AzureStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.datatest.azure_storage.TestDirectoriesCleanup;
import com.lordeTia.web.wizard.datatest.fabric_warehouse.FabricWarehouseTestingContext;
import com.lordeTia.web.wizard.datatest.mssql.AdditionalDbInfo;
import com.lordeTia.web.wizard.datatest.mssql.MssqlTransactionalRunner;
import com.lordeTia.web.wizard.datatest.synapse.AzureSynapseTestingContext;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.PermissionDeniedDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * A testing service that tests an MSSQL database, Azure Synapse Analytics or Fabric Warehouse connection.
 */
public class DatabaseConnectionTesterForMSSQL implements DatabaseConnectionTester {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterForMSSQL.class);

    /**
     * Step keys used in three places: to register steps, to store their results through setResult,
     * and to find the form validation step in isFormValid. A key must match in all three.
     */
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_PERMISSIONS = "permissions";
    private static final String STEP_STORAGE = "storage";

    /**
     * Neither flag is set for plain SQL Server. For plain SQL Server, index permissions are tested
     * with the SQL Server DROP INDEX syntax and no storage step is added.
     */
    private final boolean isSynapse;
    private final boolean isFabric;
    private final JdbcTemplate jdbcTemplate;
    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;
    private final String tableName;
    private final String viewName;
    private final String indexName;
    private final AdditionalDbInfo additionalDbInfo;
    private final SncDateHelper sncDateHelper;
    /**
     * Passed unchanged to the Synapse or Fabric testing context that the storage step builds.
     */
    private final Optional<MirrorDbInfo> fileSystemInfo;
    /**
     * Wraps each probe statement in a transaction or in DDL handling, depending on the database
     * type passed at construction.
     */
    private final TransactionalRunner transactionalRunner;

    public DatabaseConnectionTesterForMSSQL(
            JdbcTemplate jdbcTemplate, DatabaseConnectionTesterUtils utils, Validator validator,
            DatabaseType databaseType, AdditionalDbInfo additionalDbInfo, SncDateHelper sncDateHelper,
            Optional<MirrorDbInfo> fileSystemInfo) {
        this.jdbcTemplate = jdbcTemplate;
        this.utils = utils;
        this.validator = validator;
        // Generated once here, not per call. Every statement in both the permissions step and the
        // storage step targets these same names.
        this.tableName = utils.generateTestingTableName();
        this.viewName = utils.generateTestingViewName();
        this.indexName = utils.generateTestingIndexName();
        this.isSynapse = databaseType == DatabaseType.SYNAPSE;
        this.isFabric = databaseType == DatabaseType.FABRIC_WAREHOUSE;
        this.additionalDbInfo = additionalDbInfo;
        this.sncDateHelper = sncDateHelper;
        this.fileSystemInfo = fileSystemInfo;
        // Built over the same JdbcTemplate, so statements run through the runner and direct
        // jdbcTemplate calls reach the same database.
        this.transactionalRunner = new MssqlTransactionalRunner(jdbcTemplate, databaseType);
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        logger.info("Testing connection to database. Details: {}", connectionInfo);
        // define test steps
        TestChecklist testChecklist = new TestChecklist();
        // The form validation step exists only when a validator was supplied. isFormValid needs
        // this step to have succeeded before the storage step may run.
        if (validator != null) {
            testChecklist.addStep(new TestStep(STEP_FORM_VALIDATION, utils.getMessage("step.validationInputForm"),
                    TestStepResult.getUnknown()));
        }
        testChecklist.addStep(
                new TestStep(STEP_CONNECTION, utils.getMessage("step.connection"), TestStepResult.getUnknown()));
        testChecklist.addStep(
                new TestStep(STEP_LOGGING_IN, utils.getMessage("step.loggingIn"), TestStepResult.getUnknown()));
        testChecklist.addStep(
                new TestStep(STEP_PERMISSIONS, utils.getMessage("step.permissions"), TestStepResult.getUnknown()));
        // Only Synapse and Fabric stage data in Azure storage, so only they get the storage step.
        if (isSynapse || isFabric) {
            testChecklist.addStep(
                    new TestStep(STEP_STORAGE, utils.getMessage("step.storage"), TestStepResult.getUnknown()));
        }
        // prepare test context
        Map<String, Object> context = new HashMap<>();
        // Shared by the form, login, permissions and storage callbacks. doTest reads
        // connectionInfo and testingConnection from it when it turns an exception into a message.
        context.put("connectionInfo", connectionInfo);

        /* ================ Beginning of testing steps ================ */
        context.put("testingConnection", false);

        // steps, which need the input form to be filled correctly
        try {

            // validate the input form
            if (validator != null) {
                // If validation fails, doTest throws. The connection, login and permissions steps
                // are then skipped and keep their unknown result.
                doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        logger.info("Validating connection info before testing.");
                        DatabaseConnectionInfo connectionInfo =
                                (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        // A fresh map-backed binding result collects the field errors under the
                        // object name "connectionInfo".
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                        validator.validate(connectionInfo, bindingResult);
                        if (bindingResult.hasErrors()) {
                            List<String> errors = new ArrayList<>();
                            for (FieldError error : bindingResult.getFieldErrors()) {
                                // Each field error code and its arguments become a localized
                                // message. Two bad fields give one error text joined with ", ".
                                errors.add(utils.getRawMessage(error.getCode(), error.getArguments()));
                            }
                            return TestStepResult.getError(StringUtils.join(errors, ", "));
                        }
                        return TestStepResult.getSuccess();
                    }
                });
            }

            // try just to connect, without logging in
            Map<String, Object> connContext = new HashMap<>(context);
            // A copy of the context, so the true flag applies only to this step. doTest treats a
            // login failure here as success, because a login rejection shows the server was
            // reached.
            connContext.put("testingConnection", true);

            doTest(new TestCallback(testChecklist, STEP_CONNECTION, connContext) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing connection.");
                    // Any trivial query works here. Reaching the server is what counts, and doTest
                    // turns connect, host or instance failures into specific messages.
                    execute("SELECT 'dual'");
                    return TestStepResult.getSuccess();
                }
            });

            // test login credentials (e.g. by running a simple SQL query)
            doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing logging in.");
                    // The same query as the connection step, but under the shared context where
                    // testingConnection is false. A login rejection is therefore reported as
                    // access denied.
                    execute("SELECT 'dual'");
                    return TestStepResult.getSuccess();
                }
            });

            // test basic privileges
            doTest(new TestCallback(testChecklist, STEP_PERMISSIONS, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing privileges.");

                    // Collects the name of each statement refused with a permission-denied
                    // exception. Every statement is still attempted, so all missing rights are
                    // listed together.
                    List<String> missingPermissions = new ArrayList<>();

                    // Create testing table

                    DatabaseConnectionInfo connectionInfo =
                            (DatabaseConnectionInfo) getContext().get("connectionInfo");

                    // Statements run in order: create the table, write and read it, create and
                    // drop a view on it, alter it, test indexing, delete rows, drop it. Each
                    // statement after the first needs the table to exist. An exception other than
                    // permission denied leaves run and is classified by doTest.
                    executeDDLPermissionTest("CREATE TABLE " + getTableWithSchema(connectionInfo)
                            + " (value VARCHAR(255))", "CREATE TABLE", missingPermissions);

                    executePermissionTest("INSERT INTO " + getTableWithSchema(connectionInfo)
                            + "(value)" + " VALUES ('test1')", "INSERT", missingPermissions);
                    executePermissionTest("UPDATE " + getTableWithSchema(connectionInfo)
                            + " SET " + "value='test2'", "UPDATE", missingPermissions);
                    executePermissionTest("SELECT count(*) FROM " + getTableWithSchema(connectionInfo),
                            "SELECT", missingPermissions);

                    // CREATE VIEW
                    executeDDLPermissionTest("CREATE VIEW " + getViewWithSchema(connectionInfo)
                            + " AS SELECT * FROM " + getTableWithSchema(connectionInfo), "CREATE VIEW",
                            missingPermissions);
                    executeDDLPermissionTest("DROP VIEW " + getViewWithSchema(connectionInfo), "DROP VIEW",
                            missingPermissions);

                    // CREATE COLUMN
                    executeDDLPermissionTest("ALTER TABLE " + getTableWithSchema(connectionInfo)
                            + " ADD newcolumn varchar(255)", "ALTER", missingPermissions);

                    // Create and drop index (not tested for Fabric)
                    if (!isFabric) {
                        // The return value is kept so that DROP INDEX is attempted only on an
                        // index this step actually created.
                        boolean indexCreated = executeDDLPermissionTest("CREATE INDEX " + indexName + " ON "
                                + getTableWithSchema(connectionInfo) + "(value)", "CREATE INDEX",
                                missingPermissions);
                        if (indexCreated) {
                            // SQL Server takes the table.index form. Synapse takes "index ON
                            // table". Example with schema dbo: "DROP INDEX [dbo].<table>.<index>"
                            // versus "DROP INDEX <index> ON [dbo].<table>".
                            if (!isSynapse) {
                                executeDDLPermissionTest(
                                        "DROP INDEX " + getTableWithSchema(connectionInfo) + "." + indexName,
                                        "DROP INDEX", missingPermissions);
                            } else {
                                executeDDLPermissionTest(
                                        "DROP INDEX " + indexName + " ON "
                                        + getTableWithSchema(connectionInfo), "DROP INDEX", missingPermissions);
                            }
                        }
                    }

                    // DELETE and DROP
                    executePermissionTest("DELETE FROM " + getTableWithSchema(connectionInfo)
                            + " WHERE value='test2'", "DELETE", missingPermissions);
                    executeDDLPermissionTest("DROP TABLE " + getTableWithSchema(connectionInfo), "DROP",
                            missingPermissions);

                    // Example: if INSERT and DROP were refused, the message is built from "INSERT,
                    // DROP".
                    if (!missingPermissions.isEmpty()) {
                        String message = utils.getMessage("missingPermissions",
                                StringUtils.join(missingPermissions.toArray(), ", "));
                        return TestStepResult.getError(message);
                    } else {
                        return TestStepResult.getSuccess();
                    }
                }

            });

        } catch (TestCannotContinueException e) {
            // Reached when a step reports an error. The storage step below is in its own try
            // block, so it can still run if the form was valid.
            logger.info("Skipping the remaining steps.");
        }

        // test Azure Storage access
        try {
            // isFormValid returns false when no validator step exists, so without a validator the
            // storage step is never run.
            if ((isSynapse || isFabric) && isFormValid(testChecklist)) {
                doTest(new TestCallback(testChecklist, STEP_STORAGE, context) {
                    @Override
                    public TestStepResult run() {
                        // Only Synapse gets a gzip-compressed test file. Fabric gets plain CSV.
                        boolean gzip = isSynapse;
                        TestingContext testingContext;
                        // The testing context supplies beans for this storage type. with runs the
                        // lambda against them and returns the lambda's result as the step result.
                        if (isFabric) {
                            testingContext = new FabricWarehouseTestingContext(connectionInfo,
                                    additionalDbInfo, utils.getEnvironment(), fileSystemInfo);
                        } else {
                            testingContext = new AzureSynapseTestingContext(connectionInfo,
                                    additionalDbInfo, utils.getEnvironment(), fileSystemInfo);
                        }
                        return testingContext.with(ctx -> {

                            IntermediaryFileConfig intermediaryFileConfig =
                                    ctx.getBean(IntermediaryFileConfig.class);
                            DataLakeFileSystemClient dataLakeFileSystemClient =
                                    ctx.getBean(DataLakeFileSystemClient.class);
                            AzureStorageConfig azureStorageConfig =
                                    ctx.getBean("azureStorageConfigDelegate", AzureStorageConfig.class);
                            CloudStorage azureStorage = ctx.getBean(CloudStorage.class);

                            // A random UUID keeps concurrent tests from colliding. Example for
                            // Synapse: "testConnection-<uuid>.csv.gzip".
                            String fileName = "testConnection-" + UUID.randomUUID() + ".csv"
                                              + (gzip ? ".gzip" : "");
                            File testFile = new File(intermediaryFileConfig.getTemporaryDir().toFile(),
                                    fileName);

                            // For Fabric, the directory state is recorded before anything is
                            // written, so the outer finally can clean up whatever the test
                            // created. For Synapse this is null and no cleanup runs.
                            TestDirectoriesCleanup testDirectoriesCleanup = isFabric
                                    ? TestDirectoriesCleanup.snapshot(
                                            dataLakeFileSystemClient,
                                            ctx.getBean(StoragePath.class),
                                            azureStorageConfig)
                                    : null;

                            // Each stage below returns its own error result as soon as it fails.
                            // The outer finally always removes the local file and runs the Fabric
                            // cleanup.
                            try {
                                // make sure we are on a good file
                                deleteQuietly(azureStorage, testFile.getAbsolutePath());

                                // List directory
                                try {
                                    // findAny makes the lazy listing fetch at least its first
                                    // page. This checks access to the file system before any file
                                    // is written.
                                    dataLakeFileSystemClient.listPaths().streamByPage().findAny();
                                } catch (Exception e) {
                                    logger.info("Failed to list paths.", e);
                                    TestStepResult result = AzureStorageDatabaseTesterStep
                                            .checkManagedIdentityError(e);
                                    // A managed-identity-specific result from
                                    // checkManagedIdentityError takes precedence. A null result
                                    // falls back to the generic listPaths message with the root
                                    // cause text.
                                    return Objects.requireNonNullElseGet(
                                            result, () -> TestStepResult.getError(
                                                    utils.getMessage("listPaths",
                                                            ExceptionUtils.getRootCauseMessage(e))));
                                }

                                // Create testing file
                                try {
                                    // One header line and one data row. The COPY stage later
                                    // expects at least one row in the target table.
                                    String contentStr = "\"sys_id\",\"col2\"\n\"val1\",\"val2\"";
                                    byte[] content = gzip
                                            ? new GzipUtil().gzip(contentStr)
                                            : contentStr.getBytes(StandardCharsets.UTF_8);
                                    // The file is written under the configured temporary
                                    // directory. A write failure returns a createTestFile error
                                    // before any upload is attempted.
                                    FileUtils.writeByteArrayToFile(testFile, content);
                                } catch (IOException e) {
                                    logger.info("Failed to create testing file.", e);
                                    return TestStepResult.getError(
                                            utils.getMessage("createTestFile",
                                                    ExceptionUtils.getRootCauseMessage(e)));
                                }

                                // Upload testing file
                                String uploadedFileUrl;

                                try {
                                    // The uploaded file URL returned here is the source that the
                                    // COPY statement reads below.
                                    UploadResult uploadResult =
                                            azureStorage.upload(testFile.toPath(), 0L, testFile.getName());
                                    uploadedFileUrl = uploadResult.getFileUrl();
                                } catch (Exception e) {
                                    logger.info("Failed to upload testing file.", e);

                                    TestStepResult result = AzureStorageDatabaseTesterStep
                                            .checkManagedIdentityError(e);
                                    if (result != null) {
                                        return result;
                                    }

                                    // The cause chain is searched for a Data Lake exception, so
                                    // the HTTP status can be read even when the exception is
                                    // wrapped.
                                    DataLakeStorageException dlse = (DataLakeStorageException)
                                            ExceptionUtils.findExceptionByType(e,
                                                    DataLakeStorageException.class);

                                    // 403 maps to an authentication message. 404 maps to a missing
                                    // container and names the configured container. Any other
                                    // failure falls through to the generic upload message.
                                    if (dlse != null && dlse.getStatusCode() == 403) {
                                        return TestStepResult.getError(
                                                utils.getMessage("uploadTestFile.authenticationFailed"));
                                    }
                                    if (dlse != null && dlse.getStatusCode() == 404) {
                                        return TestStepResult.getError(
                                                utils.getMessage("uploadTestFile.containerNotFound",
                                                        connectionInfo.getAzureContainerName()));
                                    }

                                    return TestStepResult.getError(utils.getMessage("uploadTestFile",
                                            ExceptionUtils.getRootCauseMessage(e)));
                                }

                                // Copy into test on uploaded testing file
                                String tableName = getTableWithSchema(connectionInfo);
                                try {
                                    // For Fabric, FabricTokenInitializer is run with the storage
                                    // config before any SQL in this stage.
                                    if (isFabric) {
                                        var newHttpClient = ctx.getBean("newHttpClient",
                                                AzureConfiguration.NewHttpClient.class);
                                        new FabricTokenInitializer(azureStorageConfig, newHttpClient)
                                                .initialize();
                                    }
                                    // The target table has only sys_id. The column list passed to
                                    // the COPY builder names both file columns, sys_id and col2,
                                    // with an id column definition for the table.
                                    jdbcTemplate.execute("CREATE TABLE " + tableName
                                                         + " (sys_id VARCHAR(255))");
                                    String sql;
                                    if (isSynapse) {
                                        // Both builders get identity functions for their two
                                        // mapping arguments and the same inputs. Only the dialect
                                        // producing the SQL differs between Synapse and Fabric.
                                        SynapseDialect.CopyIntoBuilder copyIntoBuilder = new SynapseDialect
                                                .CopyIntoBuilder(it -> it, it -> it, sncDateHelper);
                                        sql = copyIntoBuilder.build(uploadedFileUrl, tableName,
                                                new CopyIntoColumns(
                                                        MirrorColumnsImmutable.of(
                                                                MirrorColumn.getIdColumnDefinition()),
                                                        ImmutableList.of("sys_id", "col2")),
                                                ImmutableMap.of(),
                                                new StorageAuthenticationDetailsFactory(azureStorageConfig)
                                                        .getObject());
                                    } else {
                                        FabricWarehouseDialect.CopyIntoBuilder copyIntoBuilder =
                                                new FabricWarehouseDialect.CopyIntoBuilder(it -> it, it -> it,
                                                        sncDateHelper);
                                        sql = copyIntoBuilder.build(uploadedFileUrl, tableName,
                                                new CopyIntoColumns(
                                                        MirrorColumnsImmutable.of(
                                                                MirrorColumn.getIdColumnDefinition()),
                                                        ImmutableList.of("sys_id", "col2")),
                                                ImmutableMap.of(),
                                                new StorageAuthenticationDetailsFactory(azureStorageConfig)
                                                        .getObject());
                                    }
                                    // The COPY statement loads the uploaded file. The count query
                                    // below then confirms that rows actually arrived.
                                    jdbcTemplate.execute(sql);

                                    Integer count =
                                            jdbcTemplate.queryForObject("SELECT count(*) FROM " + tableName,
                                                    Integer.class);
                                    // A null or zero count means the COPY ran but loaded nothing.
                                    // This is reported separately from a COPY that threw an
                                    // exception.
                                    if (count == null || count == 0) {
                                        return TestStepResult.getError(
                                                utils.getMessage("copyInto.noRecordsCopied"));
                                    }
                                } catch (Exception e) {
                                    logger.info(
                                            "Failed to COPY content of uploaded file into a target table.",
                                            e);
                                    TestStepResult result1 = AzureStorageDatabaseTesterStep
                                            .checkManagedIdentityError(e);
                                    return Objects.requireNonNullElseGet(result1,
                                            () -> TestStepResult.getError(
                                                    utils.getMessage("copyInto.generalFailure",
                                                            ExceptionUtils.getRootCauseMessage(e))));
                                } finally {
                                    try {
                                        // The finally block drops the table on every path,
                                        // including the zero-row return. Example for Fabric: "DROP
                                        // TABLE IF EXISTS [dbo].<table>". Synapse gets no IF
                                        // EXISTS clause. A failed drop is only logged.
                                        String ifExists = isSynapse ? "" : " IF EXISTS ";
                                        jdbcTemplate.execute("DROP TABLE" + ifExists + tableName);
                                    } catch (Exception e) {
                                        logger.info("Failed to drop table {}", tableName, e);
                                    }
                                }

                                // Delete testing file
                                try {
                                    // The remote copy is deleted by its bare file name, the same
                                    // name used for the upload. A failure here fails the step.
                                    azureStorage.delete(fileName, CloudStorage.DeleteCountConfig
                                            .DO_NOT_COUNT_ROWS);
                                } catch (Exception e) {
                                    logger.info("Failed to delete testing file.", e);
                                    return TestStepResult.getError(utils.getMessage("deleteTestFile",
                                            ExceptionUtils.getRootCauseMessage(e)));
                                }
                                return TestStepResult.getSuccess();
                            } finally {
                                // Always runs, whatever the stage outcome, so the local temp file
                                // and any Fabric test directories are removed even after an early
                                // error return.
                                FileUtils.deleteQuietly(testFile);
                                if (null != testDirectoriesCleanup) {
                                    testDirectoriesCleanup.cleanup();
                                }
                            }
                        });
                    }
                });
            }
        } catch (TestCannotContinueException e) {
            logger.info("Skipping the remaining steps.");
        }

        /* ================ End of testing steps ================ */

        logger.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * Clears a leftover remote file before the test. Any failure is logged and swallowed, so a
     * missing file does not fail the step.
     */
    private void deleteQuietly(final CloudStorage cloudStorage, final String fileName) {
        try {
            cloudStorage.delete(fileName, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        } catch (Exception e) {
            logger.info("Failed to delete testing file.", e);
        }
    }

    /**
     * The storage step may run only when the form validation step exists and recorded SUCCESS. An
     * absent step gives false.
     */
    private boolean isFormValid(final TestChecklist testChecklist) {
        return testChecklist.getSteps().stream()
                .filter(step -> STEP_FORM_VALIDATION.equals(step.getName()))
                .findFirst()
                .map(step -> TestResultType.SUCCESS.equals(step.getResult().getType()))
                .orElse(false);
    }

    /**
     * Example: schema "a]b" becomes "[a]]b].<table>". A null schema would produce "[]." because
     * StringUtils.replace returns null and string concatenation renders it as the text null.
     */
    private String getTableWithSchema(DatabaseConnectionInfo connectionInfo) {
        // closing brackets in the schema name are escaped to keep it a single delimited identifier
        return "[" + StringUtils.replace(connectionInfo.getSchema(), "]", "]]") + "]." + tableName;
    }

    private String getViewWithSchema(DatabaseConnectionInfo connectionInfo) {
        return "[" + StringUtils.replace(connectionInfo.getSchema(), "]", "]]") + "]." + viewName;
    }

    /**
     * Runs the statement through the runner's transaction handling. Used by the connection and
     * login steps.
     */
    private void execute(String sql) {
        transactionalRunner.runInTransaction(() -> jdbcTemplate.execute(sql));
    }

    private void executeDDL(String sql) {
        transactionalRunner.runDDL(() -> jdbcTemplate.execute(sql));
    }

    /**
     * DDL statements go through runDDL rather than a transaction. The result is otherwise the same
     * as executePermissionTest.
     */
    private boolean executeDDLPermissionTest(String sql, String permission, List<String> missingPermissions) {
        return executePermissionTest(sql, permission, missingPermissions,
                () -> transactionalRunner.runDDL(() -> jdbcTemplate.execute(sql)));
    }

    private boolean executePermissionTest(String sql, String permission, List<String> missingPermissions) {
        return executePermissionTest(sql, permission, missingPermissions,
                () -> transactionalRunner.runInTransaction(() -> jdbcTemplate.execute(sql)));
    }

    /**
     * Returns true when the statement ran and false only when permission was denied, in which case
     * the permission name is added to the list. Any other exception propagates to the caller.
     */
    private boolean executePermissionTest(String sql, String permission, List<String> missingPermissions,
            Runnable action) {
        try {
            logger.info("Testing SQL: {}", sql);
            action.run();
            return true;
        } catch (PermissionDeniedDataAccessException e) {
            missingPermissions.add(permission);
            return false;
        } finally {
            logger.info("Finished.");
        }
    }

    /**
     * Test single connection-check step.
     */
    public void doTest(TestCallback callback) {
        // Set only by the callback or by the classification below. It is written into the
        // checklist for this step whatever the outcome.
        TestStepResult result = null;
        try {
            result = callback.run(); // do testing
        } catch (Exception e) {
            // handle specific error
            logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);
            // Message text of the direct cause, not of e itself. Most branches below match
            // substrings of this text.
            String causeMessage = org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e.getCause());
            Map<String, Object> context = callback.getContext();
            DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) context.get("connectionInfo");
            // The driver is found from the database type code and the chosen driver name. Its
            // default encryption is used when the connection info names none.
            DatabaseDriver databaseDriver = DatabaseDriver.find(
                    connectionInfo.getTypeEnum().toDatabaseType().getCode(), connectionInfo.getDatabaseDriver());
            Encryption encryption = connectionInfo.getEncryption(databaseDriver.getDefaultEncryption());
            // True only in the connection-only step, because its context copy set it. All other
            // steps see false.
            boolean testingConnection = (Boolean) context.get("testingConnection");

            // Branches are checked in order, and the first match wins. A refused socket with SSL
            // required gets the message that also mentions SSL. The same refusal without SSL gets
            // the port or instance message.
            if (org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e)
                     instanceof ConnectException && encryption.isSslRequired()) {
                result = TestStepResult.getError(utils.getMessage("connectionRefusedDueToPortOrInstanceOrSsl"));
            } else if (org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e)
                     instanceof ConnectException) {
                result = TestStepResult.getError(utils.getMessage("connectionRefusedDueToPortOrInstance"));
            } else if (org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e)
                     instanceof UnknownHostException) {
                result = TestStepResult.getError(utils.getMessage("unknownHost", connectionInfo.getServer()));
            } else if (causeMessage.contains("Cannot open database")) {
                result = TestStepResult.getError(
                        utils.getMessage("unknownDatabaseOrNoPermission", connectionInfo.getDatabase()));
            } else if (org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e.getCause())
                    .contains("erver localhost has no instance name")) {
                result = TestStepResult.getError(utils.getMessage("unknownInstance", connectionInfo.getInstance()));
            } else if (causeMessage.contains("Login failed for user")) {
                // During the connection-only step a login rejection counts as success, since the
                // server answered.
                if (!testingConnection) { //don't report invalid login credentials during basic connection test.
                    result = TestStepResult.getError(utils.getMessage("accessDenied"));
                } else {
                    result = TestStepResult.getSuccess();
                }
            } else if (org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e.getCause())
                    .contains("Login failed. The login is from an untrusted domain and cannot "
                                + "be used with Integrated authentication.")) {
                if (!testingConnection) { //don't report invalid login credentials during basic connection test.
                    result = TestStepResult.getError(utils.getMessage("accessDenied"));
                } else {
                    result = TestStepResult.getSuccess();
                }
            } else if (causeMessage.contains("CREATE TABLE permission denied")) {
                String message = utils.getMessage("missingPermission", "CREATE TABLE");
                result = TestStepResult.getError(message);
            } else if (causeMessage.contains("CREATE VIEW permission denied")) {
                String message = utils.getMessage("missingPermission", "CREATE VIEW");
                result = TestStepResult.getError(message);
            } else if (causeMessage.contains("The specified schema name")
                    && causeMessage.contains("either does not exist or "
                    + "you do not have permission to use it.")) {
                //don't report invalid schema during basic connection test
                if (!testingConnection) {
                    String message = utils.getMessage("unknownSchemaOrNoPermissions",
                            connectionInfo.getSchema());
                    result = TestStepResult.getError(message);
                }
            } else if (causeMessage.contains("DB server closed connection.") && !encryption.isSslRequired()) {
                String message = utils.getMessage("databaseServerActivelyRefusedConnectionAndUseSslIsDisabled");
                result = TestStepResult.getError(message);
            } else if (causeMessage.contains("Cannot connect to database when it is paused")) {
                result = TestStepResult.getError(utils.getMessage("databaseIsPaused"));
            } else {
                // Any unrecognized failure is reported with all concatenated exception messages,
                // so the raw details reach the user.
                result = TestStepResult.getError(utils.getMessage("couldNotConnectOrSQLVerifyConfig",
                        ExceptionUtils.getConcatenatedMessages(e)));
            }
        }
        // Stored before the error check, so a failing step shows its message in the checklist and
        // later steps keep their unknown result.
        callback.getChecklist().setResult(callback.getStepName(), result);

        // Only an ERROR result stops the remaining steps of the current try block in test. A
        // success result lets the next step run.
        if (TestResultType.ERROR == result.getType()) {
            throw new TestCannotContinueException();
        }
    }
}
