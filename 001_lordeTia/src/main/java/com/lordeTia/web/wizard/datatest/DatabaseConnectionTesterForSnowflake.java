/*
 * Runs a staged check of a Snowflake connection and reports each stage in a TestChecklist:
 * optional form validation, reaching the server, logging in with the right database and schema,
 * then a fixed series of statements on a throwaway table and view to find missing permissions.
 * Every step is added first with an unknown result, and each later stage fills in its own step.
 * doTest runs a callback, maps its exception to a user message, stores the result and throws
 * TestCannotContinueException on error, so later steps keep their unknown result. The callbacks
 * share one context map holding the connection info and a connection-testing flag. Permission
 * statements go through execute and handleException, which record a denied permission or turn
 * other failures into DatabaseConnectionTesterDbException.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeTableType;
import com.lordeTia.service.LordeTiaException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

public class DatabaseConnectionTesterForSnowflake implements DatabaseConnectionTester {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterForSnowflake.class);

    /**
     * Step keys used by addStep, setResult and the callbacks; a key must match in all three or the
     * result is stored against no visible step.
     */
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_PERMISSIONS = "permissions";

    private final JdbcTemplate jdbcTemplate;
    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;
    private final String tableName;
    private final String viewName;
    private final Validator validatorWithProxy;
    /**
     * When true, the Iceberg drop statement gets PURGE appended; standard tables are dropped
     * without it.
     */
    private final boolean dropIcebergTableUsesPurge;

    public DatabaseConnectionTesterForSnowflake(
            JdbcTemplate jdbcTemplate,
            DatabaseConnectionTesterUtils utils,
            Validator validator,
            Validator validatorWithProxy,
            boolean dropIcebergTableUsesPurge) {

        this.dropIcebergTableUsesPurge = dropIcebergTableUsesPurge;
        this.jdbcTemplate = jdbcTemplate;
        this.utils = utils;
        this.validator = validator;
        this.validatorWithProxy = validatorWithProxy;

        // names of the table and view used for testing the permissions
        tableName = utils.generateTestingTableName();
        // Generated once here, so every call of test on this instance reuses the same table and
        // view names; they are placed after the quoted schema without quoting of their own.
        viewName = utils.generateTestingViewName();
    }

    @Override
    public TestChecklist test(final DatabaseConnectionInfo connectionInfo) {

        logger.info("Testing connection to database. Details: {}", connectionInfo);

        final TestChecklist testChecklist = new TestChecklist();

        // The validation step exists only when a validator was supplied; the same null check
        // before running it keeps the run in step with the checklist.
        if (validator != null) {
            testChecklist.addStep(new TestStep(
                STEP_FORM_VALIDATION,
                utils.getMessage("step.validationInputForm"),
                TestStepResult.getUnknown()
            ));
        }

        testChecklist.addStep(new TestStep(
                STEP_CONNECTION,
                utils.getMessage("step.connection"),
                TestStepResult.getUnknown()
        ));

        testChecklist.addStep(new TestStep(
                STEP_LOGGING_IN,
                utils.getMessage("step.loggingIn"),
                TestStepResult.getUnknown()
        ));

        testChecklist.addStep(new TestStep(
                STEP_PERMISSIONS,
                utils.getMessage("step.permissions"),
                TestStepResult.getUnknown()
        ));

        // A failing step throws TestCannotContinueException, caught at the end, so the rest of the
        // steps keep their unknown result and the checklist is still returned.
        try {

            Map<String, Object> context = new HashMap<>();
            context.put("connectionInfo", connectionInfo);

            if (validator != null) {
                doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        logger.info("Validating connection info before testing.");
                        DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");

                        // Proxy-enabled connections are validated with validatorWithProxy, others
                        // with the plain validator.
                        Validator validatorToUse = connectionInfo.isProxyEnabled() ? validatorWithProxy : validator;
                        validatorToUse.validate(connectionInfo, bindingResult);

                        if (bindingResult.hasErrors()) {
                            // All binding errors are joined into one message; an error result
                            // makes doTest stop the run.
                            return TestStepResult.getError(utils.errorsAsCsv(bindingResult));
                        }

                        return TestStepResult.getSuccess();
                    }
                });
            }

            new HashMap<>();
            context.put("connectionInfo", connectionInfo);
            // The same map is passed to both the connection and login callbacks, so in both of
            // them doTest treats a "= 403" failure as success.
            context.put("testingConnection", true);
            doTest(new TestCallback(testChecklist, STEP_CONNECTION, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing connection.");
                    // Only the absence of an exception matters here; the returned version is
                    // ignored.
                    getCurrentVersion();
                    return TestStepResult.getSuccess();
                }
            });

            doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing logging in.");
                    getCurrentVersion();
                    String database = queryForString("SELECT CURRENT_DATABASE()", connectionInfo);
                    // The comparison ignores case, so a configured "analytics" matches a returned
                    // "ANALYTICS"; a null current database gives false and raises the
                    // unknown-database error.
                    if (!connectionInfo.getDatabase().equalsIgnoreCase(database)) {
                        throw new LordeTiaException(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()));
                    }
                    // The schema is double-quoted, making it case-sensitive; a missing schema
                    // produces an error that doTest maps to the schema messages.
                    jdbcTemplate.execute(String.format("USE SCHEMA \"%s\"", quoteIdentifierPart(connectionInfo.getSchema())));
                    return TestStepResult.getSuccess();
                }
            });

            logger.info("Testing permissions.");
            List<String> missingPermissions = new ArrayList<>();

            // For example schema Sales and table name T give "Sales".T; embedded double quotes in
            // the schema are doubled first.
            String quotedTableName = String.format("\"%s\".%s", quoteIdentifierPart(connectionInfo.getSchema()), tableName);
            String quotedViewName = String.format("\"%s\".%s", quoteIdentifierPart(connectionInfo.getSchema()), viewName);

            // The table type chooses between Iceberg statements, which use unbounded varchar, and
            // standard statements with varchar(255).
            boolean iceberg = SnowflakeTableType.fromString(connectionInfo.getSnowflakeTableType()).isIceberg();
            String createTable = iceberg
                    ? "CREATE ICEBERG TABLE IF NOT EXISTS " + quotedTableName + " (value varchar)"
                    : "CREATE TABLE IF NOT EXISTS " + quotedTableName + " (value varchar(255))";
            String alterTable = iceberg
                    ? "ALTER ICEBERG TABLE " + quotedTableName + " ADD COLUMN newcolumn varchar"
                    : "ALTER TABLE " + quotedTableName + " ADD COLUMN newcolumn varchar(255)";
            String dropTable = iceberg
                    ? "DROP ICEBERG TABLE " + quotedTableName + (dropIcebergTableUsesPurge ? " PURGE" : "")
                    : "DROP TABLE " + quotedTableName;

            // CREATE
            try {
                // Only a denied CREATE ends the step early, because no later statement can run
                // without the table; the error lists the missing permission.
                if (!execute(jdbcTemplate, createTable, "CREATE", missingPermissions, connectionInfo)) {
                    String message = utils.getMessage("missingPermissions", StringUtils.join(missingPermissions.toArray(), ", "));
                    testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(message));
                    throw new TestCannotContinueException();
                }
            } catch (TestCannotContinueException e) {
                throw e;
            } catch (Exception e) {
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(e.getMessage()));
                throw new TestCannotContinueException();
            }

            // A denied statement only adds its name to missingPermissions and the series goes on,
            // so one run reports every denial; any other failure aborts. The order matters: INSERT
            // writes 'test1', UPDATE turns it into 'test2', which DELETE then matches, and the
            // view is created before it is dropped.
            try {
                // INSERT
                execute(jdbcTemplate, "INSERT INTO " + quotedTableName + "(value) VALUES ('test1')", "INSERT", missingPermissions, connectionInfo);

                // UPDATE
                execute(jdbcTemplate, "UPDATE " + quotedTableName + " SET value='test2'", "UPDATE", missingPermissions, connectionInfo);

                // SELECT
                execute(jdbcTemplate, "SELECT * FROM " + quotedTableName, "SELECT", missingPermissions, connectionInfo);

                // CREATE VIEW
                execute(jdbcTemplate, "CREATE OR REPLACE VIEW " + quotedViewName + " AS SELECT * FROM " + quotedTableName, "CREATE VIEW", missingPermissions, connectionInfo);

                // DROP VIEW
                execute(jdbcTemplate, "DROP VIEW IF EXISTS " + quotedViewName, "DROP VIEW", missingPermissions, connectionInfo);

                // ALTER TABLE
                execute(jdbcTemplate, alterTable, "ALTER TABLE", missingPermissions, connectionInfo);

                // DELETE
                execute(jdbcTemplate, "DELETE FROM " + quotedTableName + " WHERE value='test2'", "DELETE", missingPermissions, connectionInfo);

                // DROP TABLE
                execute(jdbcTemplate, dropTable, "DROP", missingPermissions, connectionInfo);
            } catch (Exception e) {
                // The step shows the exception's own message, typically the mapped text from
                // handleException.
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(e.getMessage()));
                try {
                    // Cleanup is best effort; a failed drop is only logged so the original error
                    // stays as the step result.
                    jdbcTemplate.execute(dropTable);
                } catch (Exception dropException) {
                    logger.info("Could not drop the test table: {}", dropException.getMessage());
                }
                throw new TestCannotContinueException();
            }

            // For example, if UPDATE and DELETE were denied, the message lists "UPDATE, DELETE".
            if (!missingPermissions.isEmpty()) {
                String message = utils.getMessage("missingPermissions", StringUtils.join(missingPermissions.toArray(), ", "));
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(message));
            } else {
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getSuccess());
            }
        } catch (TestCannotContinueException e) {
            logger.info("Skipping the remaining steps.");
        }

        logger.info("Result of connection testing: {}", testChecklist);

        return testChecklist;
    }

    // escapes double quotes for use inside a quoted identifier
    private static String quoteIdentifierPart(String identifier) {
        // Doubles each double quote, e.g. my"s becomes my""s; null passes through unchanged.
        return identifier == null ? null : identifier.replace("\"", "\"\"");
    }

    private String getCurrentVersion() {
        // The session setting is issued on every call, before the version query.
        jdbcTemplate.execute("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'");
        return jdbcTemplate.queryForObject("select current_version()", String.class);
    }

    /**
     * Returns true on success, or on access denied when unauthorizedExceptionIsSuccess is set;
     * returns false when the permission was recorded as missing; any other failure throws from
     * handleException.
     */
    private boolean execute(JdbcTemplate jdbcTemplate, String sql, String permission, List<String> missingPermissions, DatabaseConnectionInfo connectionInfo, boolean unauthorizedExceptionIsSuccess) {
        try {
            jdbcTemplate.execute(sql);
            return true;
        } catch (Exception e) {
            return handleException(permission, missingPermissions, connectionInfo, e, unauthorizedExceptionIsSuccess);
        }
    }

    private boolean execute(JdbcTemplate jdbcTemplate, String sql, String permission, List<String> missingPermissions, DatabaseConnectionInfo connectionInfo) {
        // Passes false, so through this overload an access-denied error always throws rather than
        // counting as success.
        return execute(jdbcTemplate, sql, permission, missingPermissions, connectionInfo, false);
    }

    private boolean handleException(String permission, List<String> missingPermissions, DatabaseConnectionInfo connectionInfo, Exception e, boolean unauthorizedExceptionIsSuccess) {
        logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e.getCause());

        // Checks run in order and the first match wins: network failures by root-cause type, then
        // message text.
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        // causeMessage is the text of the direct cause of e, so the text checks below, apart from
        // the unknown-database one, see only that message.
        String causeMessage = ExceptionUtils.getMessage(e.getCause());
        if (rootCause instanceof UnknownHostException) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("unknownHost", connectionInfo.getServer()), e);
        } else if (rootCause instanceof ConnectException) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("connectionRefused"), e);
        } else if (utils.exceptionMessageContains(e, "unknown database")) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()), e);
        } else if (causeMessage.contains("Access denied for user")) {
            if (!unauthorizedExceptionIsSuccess) {
                logger.info("Ignoring access denied because we are testing a connection.");
                throw new DatabaseConnectionTesterDbException(utils.getMessage("accessDenied"), e);
            }
            return true;
        } else if (causeMessage.contains("command denied to user")) {
            // For example, a "command denied to user" failure on UPDATE records "UPDATE" and
            // returns false so the remaining statements still run.
            missingPermissions.add(permission);
            return false;
        } else if (causeMessage.contains("SSL Connection required, but not provided by server")) {
            throw new DatabaseConnectionTesterDbException(
                    utils.getMessage("databaseServerDoesNotSupportSSL", connectionInfo.getDatabase()), e);
        } else if (causeMessage.contains("Call 'USE DATABASE', or use a qualified name")) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()), e);
        }

        // Fallback for anything unmatched: the message carries every chained exception message of
        // e.
        throw new DatabaseConnectionTesterDbException(utils.getMessage("couldNotConnectOrSQLVerifyConfig", com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e)), e);
    }

    private String queryForString(String sql, DatabaseConnectionInfo connectionInfo) throws DatabaseConnectionTesterDbException {
        // Spring's queryForObject expects exactly one row and one column; any other result throws,
        // which doTest turns into a step error.
        return jdbcTemplate.queryForObject(sql, String.class);
    }

    public void doTest(TestCallback callback) {
        // The validation callback runs before the flag is put in the shared map, so it reads the
        // default false.
        boolean testingConnection = (boolean) callback.getContext().getOrDefault("testingConnection", false);

        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            String concatenatedMessages = com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e);

            // A 403 in any chained message counts as success only while the flag is set, i.e.
            // during the connection and login steps.
            if (testingConnection && concatenatedMessages.contains("= 403")) {
                // when only the connection is tested, a 403 response still means the server was reached
                result = TestStepResult.getSuccess();
            } else if (concatenatedMessages.contains("arrow") && concatenatedMessages.contains("NoClassDefFound")
                    || concatenatedMessages.contains("Failed to initialize MemoryUtil")) {
                // the driver failed to load or initialize its Arrow support
                result = TestStepResult.getError(utils.getMessage("snowflakeCommunicationFailure"));
            } else if (utils.exceptionMessageContains(e, "Object does not exist, or operation cannot be performed") &&
                    utils.exceptionMessageContains(e, "USE SCHEMA")
            ) {
                // The context supplies the connection info because this method serves every step's
                // callback.
                DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) callback.getContext().get("connectionInfo");
                // The schema is quoted in USE SCHEMA, so case matters: "sales" differs from
                // "SALES" and the message suggests the upper-case form, while "SALES" gets the
                // plain unknown-schema message.
                if (connectionInfo.getSchema() != null && !connectionInfo.getSchema().equals(connectionInfo.getSchema().toUpperCase())) {
                    result = TestStepResult.getError(
                            utils.getMessage("unknownSnowflakeSchemaPossibleCaseIssue", connectionInfo.getSchema(), connectionInfo.getSchema().toUpperCase())
                    );
                } else {
                    result = TestStepResult.getError(utils.getMessage("unknownSnowflakeSchema", connectionInfo.getSchema()));
                }
            } else if (concatenatedMessages.contains("Private key provided is invalid")) {
                result = TestStepResult.getError(utils.getMessage("snowflakeInvalidPrivateKeyPassword"));
            } else {
                // Unmatched failures show only the top-level exception message.
                result = TestStepResult.getError(e.getMessage());
            }
        }

        // The result is stored for success and error alike before deciding whether to stop.
        callback.getChecklist().setResult(callback.getStepName(), result);

        // Stopping here leaves every later step with its unknown result in the checklist.
        if (TestResultType.ERROR == result.getType()) {
            throw new TestCannotContinueException();
        }
    }

}
