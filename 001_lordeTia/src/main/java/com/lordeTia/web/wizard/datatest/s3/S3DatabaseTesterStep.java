/*
 * Runs the S3 checks of the connection wizard: connection, credentials and an upload and download
 * round trip. Each test takes the S3 JDBC URL, opens a short-lived S3TestingContext built from the
 * form's connection info, pulls the storage config and proxy beans from it, builds an S3Client and
 * an S3CloudStorage, and hands them to the inherited internal test method. The client is closed by
 * try-with-resources inside the lambda, before S3TestingContext.with closes the context. The two
 * nested handlers turn AWS SDK exceptions into TestStepResult outcomes for the connection and
 * credentials steps.
 */
package com.lordeTia.web.wizard.datatest.s3;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.AwsS3StorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.S3CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.S3Configuration;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTesterUtils;
import com.lordeTia.web.wizard.datatest.TestStepResult;
import com.lordeTia.web.wizard.datatest.cloud_storage.CloudStorageDatabaseTesterStep;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.services.s3.S3Client;

public class S3DatabaseTesterStep extends CloudStorageDatabaseTesterStep {

    public S3DatabaseTesterStep(DatabaseConnectionTesterUtils utils) {
        // Upload failures are rethrown as a LordeTiaException that wraps the cause, rather than
        // being turned into a result.
        super(utils, new S3ConnectionExceptionHandler(), new S3CredentialsExceptionHandler(), (e,x) -> {
            throw new LordeTiaException("Upload failed.", e);
        });
    }

    @Override
    public TestStepResult runConnectionTest(DatabaseConnectionInfo connectionInfo) {
        // The S3 driver's URL template is passed to the context, which stores it as the
        // mirror.jdbc.url property.
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.S3);
        return new S3TestingContext(connectionInfo, jdbcUrl).with(ctx -> {
            AwsS3StorageConfig s3StorageConfig = ctx.getBean(AwsS3StorageConfig.class);
            Proxy proxy = ctx.getBean(Proxy.class);
            // S3Configuration is instantiated directly rather than taken from the context; the
            // client closes when this block ends, still inside the context's lifetime.
            try (S3Client s3Client = new S3Configuration().s3Client(s3StorageConfig, proxy)) {
                S3CloudStorage s3CloudStorage = new S3CloudStorage(s3StorageConfig, s3Client);
                return runConnectionTestInternal(s3CloudStorage, connectionInfo);
            }
        });
    }

    @Override
    public TestStepResult runCredentialsTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.S3);
        return new S3TestingContext(connectionInfo, jdbcUrl).with(ctx -> {
            AwsS3StorageConfig s3StorageConfig = ctx.getBean(AwsS3StorageConfig.class);
            Proxy proxy = ctx.getBean(Proxy.class);
            try (S3Client s3Client = new S3Configuration().s3Client(s3StorageConfig, proxy)) {
                S3CloudStorage s3CloudStorage = new S3CloudStorage(s3StorageConfig, s3Client);
                return runCredentialsTestInternal(s3CloudStorage, connectionInfo);
            }
        });
    }

    @Override
    public TestStepResult runUploadAndDownloadTest(DatabaseConnectionInfo connectionInfo) {
        String jdbcUrl = new JdbcUrlTemplate().get(DatabaseDriver.S3);
        return new S3TestingContext(connectionInfo, jdbcUrl).with(ctx -> {
            // The round trip also needs the intermediary-file settings, registered in the context
            // under the name intermediaryFileConfig.
            IntermediaryFileConfig intermediaryFileConfig = ctx.getBean(IntermediaryFileConfig.class);
            AwsS3StorageConfig s3StorageConfig = ctx.getBean(AwsS3StorageConfig.class);
            Proxy proxy = ctx.getBean(Proxy.class);
            try (S3Client s3Client = new S3Configuration().s3Client(s3StorageConfig, proxy)) {
                S3CloudStorage s3CloudStorage = new S3CloudStorage(s3StorageConfig, s3Client);

                return runUploadAndDownloadTestInternal(intermediaryFileConfig, s3CloudStorage, connectionInfo);
            }
        });
    }

    /**
     * Connection handler: only an SdkClientException anywhere in the cause chain counts as a
     * failure; any other exception yields success.
     */
    public record S3ConnectionExceptionHandler() implements ExceptionHandler {

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            if(ExceptionUtils.containsExceptionOfType(e, SdkClientException.class)) {
                String messages = ExceptionUtils.getConcatenatedMessages(e);

                // True only when the form's authentication choice code equals the IAM_ROLES code.
                boolean usesIamRole = S3AuthenticationChoice.IAM_ROLES.getCode().equals(connectionInfo.getS3AuthenticationChoice());
                // With IAM roles this message is accepted as a working connection, while the
                // credentials handler reports the same message as an error.
                if(usesIamRole && messages.contains("The requested metadata is not found")) {
                    return TestStepResult.getSuccess();
                }

                // Unlike the check above, this reads only the outer exception's message, not the
                // concatenated chain, so it matches only when the outer exception carries the
                // text.
                if(usesIamRole && e.getMessage().contains("Failed to load credentials from IMDS.")) {
                    return TestStepResult.getError("Failed to connect to AWS and obtain IAM role. Please ensure that LordeTia is running on an EC2 instance and has IAM role associated with it.");
                }

                // Any other client error, or either IAM message when access keys are chosen, ends
                // up here.
                return TestStepResult.getError("Failed to connect to S3.");
            }

            return TestStepResult.getSuccess();
        }
    }

    /**
     * Credentials handler: service errors are checked first, and client errors only when no
     * SdkServiceException is in the chain; unmatched messages of either kind, and all other
     * exceptions, yield success.
     */
    public record S3CredentialsExceptionHandler() implements ExceptionHandler {

        @Override
        public TestStepResult handle(Exception e, DatabaseConnectionInfo connectionInfo) {
            if(ExceptionUtils.containsExceptionOfType(e, SdkServiceException.class)) {
                String messages = ExceptionUtils.getConcatenatedMessages(e);

                if(S3AuthenticationChoice.IAM_ROLES.getCode().equals(connectionInfo.getS3AuthenticationChoice())) {
                    // Access Denied gets this message only for IAM roles; with access keys it
                    // falls through to the key checks below and, if those don't match, to success.
                    if(messages.contains("Access Denied")) {
                        return TestStepResult.getError("The IAM role associated with EC2 instance has not access to given S3 bucket.");
                    }
                }

                // Either AWS message is reported as a failed login, and the outer exception's
                // message is embedded in the error text.
                if(messages.contains("The AWS Access Key Id you provided does not exist in our records.")
                        || messages.contains("Check your key and signing method.")) {
                    return TestStepResult.getError("Failed to login to S3: (" + e.getMessage() + ")");
                }
            }
            else if(ExceptionUtils.containsExceptionOfType(e, SdkClientException.class)) {
                String messages = ExceptionUtils.getConcatenatedMessages(e);

                boolean usesIamRole = S3AuthenticationChoice.IAM_ROLES.getCode().equals(connectionInfo.getS3AuthenticationChoice());
                // Here the missing-metadata message is an error, because credentials for the IAM
                // role could not be obtained.
                if(usesIamRole && messages.contains("The requested metadata is not found")) {
                    return TestStepResult.getError("LordeTia did not find IAM role. Please ensure that EC2 instance has IAM role assigned.");
                }
            }

            return TestStepResult.getSuccess();
        }
    }
}
