/*
 * Checks a Redshift connection in order: form validation, reaching the server, logging in and
 * object permissions, then S3 checks by a tester built with the same checklist. Steps are
 * registered with an unknown result, then run inside DataTestUtils.runSteps as TestCallbacks
 * through doTest. doTest maps an exception to a result, records it by step name and throws
 * TestCannotContinueException on an error, ending the lambda before later steps and the S3 checks.
 * The context's testingConnection flag is true only for the connection step, letting a missing
 * database or failed password count as reachability.
 */
package com.lordeTia.web.wizard.datatest;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

public class DatabaseConnectionTesterForRedshift implements DatabaseConnectionTester {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterForRedshift.class);

    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_PERMISSIONS = "permissions";

    private final JdbcTemplate jdbcTemplate;
    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;
    /**
     * Generated once in the constructor; every test() call reuses the same table and view names.
     */
    private final String tableName;
    private final String viewName;

    public DatabaseConnectionTesterForRedshift(
            JdbcTemplate jdbcTemplate,
            DatabaseConnectionTesterUtils utils,
            Validator validator
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.utils = utils;
        this.validator = validator;

        this.tableName = utils.generateTestingTableName();
        this.viewName = utils.generateTestingViewName();
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        logger.info("Testing connection to database. Details: {}", connectionInfo);

        // Steps are added before any run, so those skipped after an error still appear with an
        // unknown result.
        TestChecklist testChecklist = new TestChecklist();
        if (validator != null) {
            testChecklist.addStep(new TestStep(STEP_FORM_VALIDATION, utils.getMessage("step.validationInputForm"), TestStepResult.getUnknown()));
        }
        testChecklist.addStep(new TestStep(STEP_CONNECTION, utils.getMessage("step.connection"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_LOGGING_IN, utils.getMessage("step.loggingIn"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_PERMISSIONS, utils.getMessage("step.permissions"), TestStepResult.getUnknown()));

        // Created before the steps run and given this checklist, which test() then returns.
        DatabaseConnectionTesterForCloudStorage s3Tester = DatabaseConnectionTesterForCloudStorage.createForS3(
            utils,
            validator,
            testChecklist
        );

        // Used by every step but the connection step, so doTest reports a missing database or
        // wrong password there as an error.
        final Map<String, Object> context = new HashMap<>();
        context.put("connectionInfo", connectionInfo);
        context.put("testingConnection", false);

        DataTestUtils.runSteps(() -> {
            if (validator != null) {
                doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        logger.info("Validating connection info before testing.");

                        DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                        validator.validate(connectionInfo, bindingResult);
                        if (bindingResult.hasErrors()) {
                            // All binding errors are collected into one message; an error here
                            // stops every later step, including the S3 checks.
                            return TestStepResult.getError(utils.errorsAsCsv(bindingResult));
                        }
                        return TestStepResult.getSuccess();
                    }
                });
            }

            // Only this step's context sets testingConnection true; see doTest for the two
            // failures it turns into success.
            Map<String, Object> connectionContext = new HashMap<>();
            connectionContext.put("connectionInfo", connectionInfo);
            connectionContext.put("testingConnection", true);

            doTest(new TestCallback(testChecklist, STEP_CONNECTION, connectionContext) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing connection.");
                    // A round trip to the server is all that is checked; the returned value is
                    // ignored.
                    testSelect();
                    return TestStepResult.getSuccess();
                }
            });

            doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing logging in.");
                    // Same query as the connection step, but with testingConnection false, so a
                    // login failure is now an error.
                    testSelect();
                    return TestStepResult.getSuccess();
                }
            });

            doTest(new TestCallback(testChecklist, STEP_PERMISSIONS, context){
                @Override
                public TestStepResult run() {
                    logger.info("Testing privileges.");
                    DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                    // Double-quoted so the schema name is taken literally; see quoteIdentifier.
                    String schema = quoteIdentifier(connectionInfo.getSchema());

                    // The table must exist before the view and ALTER, and DROP TABLE runs last. A
                    // failing statement skips all the later ones, and the table with its dependent
                    // objects is dropped before the exception is passed on.
                    jdbcTemplate.execute("CREATE TABLE " + schema + "." + tableName + " (value VARCHAR(255))");
                    try {
                        jdbcTemplate.execute("INSERT INTO " + schema + "." + tableName + "(value) VALUES ('test1')");
                        jdbcTemplate.execute("UPDATE " + schema + "." + tableName + " SET value='test2'");
                        jdbcTemplate.execute("SELECT count(*) FROM " + schema + "." + tableName);

                        // CREATE/DROP VIEW
                        jdbcTemplate.execute("CREATE OR REPLACE VIEW "
                                + schema + "." + viewName + " AS SELECT * FROM " + schema + "." + tableName);
                        jdbcTemplate.execute("DROP VIEW " + schema + "." + viewName);

                        // ALTER TABLE
                        jdbcTemplate.execute("ALTER TABLE " + schema + "." + tableName + " ADD newcolumn varchar(255)");

                        // operácia DELETE FROM
                        jdbcTemplate.execute("DELETE FROM " + schema + "." + tableName + " WHERE value='test2'");

                        // DROP
                        jdbcTemplate.execute("DROP TABLE " + schema + "." + tableName);
                    } catch (RuntimeException e) {
                        try {
                            // CASCADE also removes a view left on the table; a cleanup failure is
                            // attached to the original exception, which is rethrown so doTest
                            // classifies the real cause.
                            jdbcTemplate.execute("DROP TABLE IF EXISTS " + schema + "." + tableName + " CASCADE");
                        } catch (RuntimeException suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        throw e;
                    }
                    return TestStepResult.getSuccess();
                }
            });
            // Reached only when no database step ended in an error, since doTest's throw leaves
            // the lambda first.
            s3Tester.test(connectionInfo);
        });

        logger.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * Returns the value 1 from the server, or throws if connecting, logging in or the query fails.
     */
    private Integer testSelect() {
        return jdbcTemplate.queryForObject("SELECT 1", Integer.class);
    }

    /**
     * Doubles embedded double quotes and wraps the result in them, so a"b becomes "a""b"; null
     * becomes "null" in quotes.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + String.valueOf(identifier).replace("\"", "\"\"") + "\"";
    }

    /**
     * Classifies a callback's exception; conditions are checked in order and the first match
     * decides the result.
     */
    public void doTest(TestCallback callback) {
        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);

            DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) callback.getContext().get("connectionInfo");
            boolean testingConnection = (Boolean) callback.getContext().get("testingConnection");

            // Only the direct cause is used, in commons-lang form "ClassName: message"; a missing
            // cause gives "", so the contains checks below fail.
            String causeMessage = ExceptionUtils.getMessage(e.getCause());

            // Searches the whole cause chain for these types, so a refusal or timeout wrapped by
            // the pool or driver is still reported as unreachable, with the exception's own
            // message added.
            if (com.lordeTia.util.lang.ExceptionUtils.containsExceptionOfType(e, ConnectException.class)
                    || com.lordeTia.util.lang.ExceptionUtils.containsExceptionOfType(e, SocketTimeoutException.class)) {
                result = TestStepResult.getError(utils.getMessage("connectionRefusedRedshift", e.getMessage()));
            } else if (com.lordeTia.util.lang.ExceptionUtils.containsExceptionOfType(e, UnknownHostException.class)) {
                result = TestStepResult.getError(utils.getMessage("unknownHost", connectionInfo.getServer()));
            } else if (
                    utils.exceptionMessageContains(e, "schema") && utils.exceptionMessageContains(e, "does not exist") &&
                    utils.exceptionMessageContains(e, "3F000")
            ) {
                result = TestStepResult.getError(utils.getMessage("unknownSchema", connectionInfo.getSchema()));
            } else if (
                    utils.exceptionMessageContains(e, "fatal: database ") && utils.exceptionMessageContains(e, "does not exist")
            ) {
                // The connection step treats a missing database as success, since the server had
                // to answer to report it.
                if (testingConnection) {
                    result = TestStepResult.getSuccess();
                } else {
                    result = TestStepResult.getError(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()));
                }
            } else if (
                    causeMessage.contains("password authentication failed for user")
            ) {
                // Same rule for a rejected password: it counts as reachability for the connection
                // step, while the logging-in step reports access denied.
                if (testingConnection) {
                    result = TestStepResult.getSuccess();
                } else {
                    result = TestStepResult.getError(utils.getMessage("accessDenied"));
                }
            } else if (causeMessage.contains("User does not have CONNECT privilege")) {
                result = TestStepResult.getError(utils.getMessage("missingPermissionToConnect"));
            } else if (ExceptionUtils.getRootCauseMessage(e).contains("permission denied for schema")) {
                // Raised when the permissions step cannot create objects in the schema.
                result = TestStepResult.getError(utils.getMessage("missingPermissionToCreateObjects"));
            } else {
                result = TestStepResult.getError(utils.getMessage("couldNotConnectOrSQLVerifyConfig",
                        com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e)));
            }
        }
        // An error result throws to end the lambda given to runSteps; warnings and successes let
        // the next step run.
        callback.getChecklist().setResult(callback.getStepName(), result);
        if (TestResultType.ERROR == result.getType()) {
            // throw exception to skip remaining steps
            throw new TestCannotContinueException();
        }
    }
}
