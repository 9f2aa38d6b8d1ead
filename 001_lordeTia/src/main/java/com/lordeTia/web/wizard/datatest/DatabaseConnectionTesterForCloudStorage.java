/*
 * Checks a cloud storage endpoint as a checklist of steps: form validation when a validator is
 * present, then connection, credentials and upload/download. The last three steps are delegated to
 * a provider-specific step object, and the factories choose the S3, Azure or GCP step class. The
 * constructor registers every step as unknown before anything runs, so any step the run never
 * reaches keeps that state. test runs the steps in order through doTest, which records each result
 * and throws TestCannotContinueException on an error; test catches it, and the remaining steps are
 * skipped. The checklist is held in a field, so each call to test writes into the same checklist.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.azure_storage.AzureStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.datatest.cloud_storage.CloudStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.datatest.gcp_storage.GcpStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.datatest.s3.S3DatabaseTesterStep;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

@Slf4j
public class DatabaseConnectionTesterForCloudStorage implements DatabaseConnectionTester {

    /**
     * Each key is used both when the step is registered and when its result is set, so the two
     * must match exactly.
     */
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "cloud_storage.connection";
    private static final String STEP_CREDENTIALS = "cloud_storage.credentials";
    private static final String STEP_UPLOAD_DOWNLOAD = "cloud_storage.uploadDownload";

    private final DatabaseConnectionTesterUtils utils;
    private final CloudStorageDatabaseTesterStep cloudDatabaseTesterStep;
    private final Validator validator;
    /**
     * This can be a checklist supplied by the caller, in which case these steps are appended after
     * whatever it already contains.
     */
    private final TestChecklist checklist;

    public static DatabaseConnectionTesterForCloudStorage createForS3(DatabaseConnectionTesterUtils utils, Validator validator) {
        return new DatabaseConnectionTesterForCloudStorage(
                utils,
                new S3DatabaseTesterStep(utils),
                validator
        );
    }

    /**
     * Labels the steps with the S3 storage account title and appends them to the given checklist.
     */
    public static DatabaseConnectionTesterForCloudStorage createForS3(DatabaseConnectionTesterUtils utils,
                                                                      Validator validator, TestChecklist testChecklist) {
        // The title becomes the label prefix; requireNonNull throws if the message lookup returns
        // null.
        String title = Objects.requireNonNull(utils.getRawMessage("application.settings.endpointForm.s3StorageAccount.title"), "");
        return new DatabaseConnectionTesterForCloudStorage(
                utils,
                new S3DatabaseTesterStep(utils),
                validator, testChecklist, title);
    }

    public static DatabaseConnectionTesterForCloudStorage createForAzureStorage(DatabaseConnectionTesterUtils utils, Validator validator, Optional<MirrorDbInfo> fileSystemInfo) {
        return new DatabaseConnectionTesterForCloudStorage(
                utils,
                new AzureStorageDatabaseTesterStep(utils, fileSystemInfo),
                validator
        );
    }

    public static DatabaseConnectionTesterForCloudStorage createForGcpStorage(DatabaseConnectionTesterUtils utils, Validator validator) {
        return new DatabaseConnectionTesterForCloudStorage(
                utils,
                new GcpStorageDatabaseTesterStep(utils),
                validator
        );
    }

    /**
     * Uses a new checklist and no label prefix.
     */
    private DatabaseConnectionTesterForCloudStorage(DatabaseConnectionTesterUtils utils,
                                                    CloudStorageDatabaseTesterStep cloudDatabaseTesterStep,
                                                    Validator validator) {
        this(utils, cloudDatabaseTesterStep, validator, null, "");
    }

    private DatabaseConnectionTesterForCloudStorage(DatabaseConnectionTesterUtils utils, CloudStorageDatabaseTesterStep
            cloudDatabaseTesterStep, Validator validator, TestChecklist testChecklist, String prefix) {
        this.utils = utils;
        this.cloudDatabaseTesterStep = cloudDatabaseTesterStep;
        this.validator = validator;

        // Without a supplied checklist, a new one is created, so this tester owns it alone.
        this.checklist = Objects.requireNonNullElseGet(testChecklist, TestChecklist::new);
        // The validation step is registered first, and only when a validator exists, so it appears
        // above the storage steps.
        if (this.validator != null) {
            this.checklist.addStep(new TestStep(STEP_FORM_VALIDATION, this.utils.getMessage("step.validationInputForm"), TestStepResult.getUnknown()));
        }

        // A prefix of "S3 account" turns into "S3 account: " before each label; a null or empty
        // prefix adds nothing.
        prefix = (prefix != null && !prefix.isEmpty()) ? prefix + ": " : "";
        this.checklist.addStep(new TestStep(STEP_CONNECTION, prefix + this.utils.getMessage("step.cloud_storage.connection"), TestStepResult.getUnknown()));
        this.checklist.addStep(new TestStep(STEP_CREDENTIALS, prefix + this.utils.getMessage("step.cloud_storage.credentials"), TestStepResult.getUnknown()));
        this.checklist.addStep(new TestStep(STEP_UPLOAD_DOWNLOAD, prefix + this.utils.getMessage("step.cloud_storage.uploadDownload"), TestStepResult.getUnknown()));
    }

    /**
     * Returns the same instance that test fills, so it can be read before or after a run.
     */
    public TestChecklist getChecklist() {
        return this.checklist;
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        log.info("Testing connection to database. Details: {}", connectionInfo);
        // Map.of rejects null values, so a null connectionInfo throws here, before any step has
        // run.
        Map<String, Object> context = Map.of("connectionInfo", connectionInfo, "testingConnection", false);

        try {
            if (this.validator != null) {
                // Validation errors become a single CSV error message, and that error stops the
                // run before any storage call is made.
                doTest(TestCallback.create(this.checklist, STEP_FORM_VALIDATION, context).withRunAction(() -> {
                    log.info("Validating connection info before testing.");
                    BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                    this.validator.validate(connectionInfo, bindingResult);
                    if (bindingResult.hasErrors()) {
                        return TestStepResult.getError(this.utils.errorsAsCsv(bindingResult));
                    }
                    return TestStepResult.getSuccess();
                }));
            }

            // A step runs only when the one before it did not end in ERROR; any other result lets
            // the run go on.
            doTest(TestCallback.create(this.checklist, STEP_CONNECTION, context).withRunAction(() -> this.cloudDatabaseTesterStep.runConnectionTest(connectionInfo)));
            doTest(TestCallback.create(this.checklist, STEP_CREDENTIALS, context).withRunAction(() -> this.cloudDatabaseTesterStep.runCredentialsTest(connectionInfo)));
            doTest(TestCallback.create(this.checklist, STEP_UPLOAD_DOWNLOAD, context).withRunAction(() -> this.cloudDatabaseTesterStep.runUploadAndDownloadTest(connectionInfo)));

        } catch (TestCannotContinueException e) {
            // There was some error and the further testing cannot continue.
            log.info("Skipping the remaining steps.");
        }

        log.info("Result of connection testing: {}", this.checklist);
        return this.checklist;
    }

    /**
     * An exception from the step becomes an error whose message includes all the concatenated
     * exception messages. The result is stored under the callback's step name, and an ERROR result
     * throws TestCannotContinueException, which test catches to skip the rest.
     */
    public void doTest(TestCallback callback) {
        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            log.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);
            result = TestStepResult.getError(utils.getMessage("couldNotConnectOrSQLVerifyConfig", ExceptionUtils.getConcatenatedMessages(e)));
        }
        callback.getChecklist().setResult(callback.getStepName(), result);
        if (TestResultType.ERROR == result.getType()) {
            // There was some error and the further testing cannot continue.
            throw new TestCannotContinueException();
        }
    }
}
