/*
 * Runs a fixed sequence of checks against a PostgreSQL database through the injected JdbcTemplate
 * and records each outcome in a TestChecklist. test() first registers every step with an unknown
 * result. It then runs the steps in order through doTest, each as an anonymous TestCallback whose
 * context map carries the connection info and a testingConnection flag. doTest turns a callback's
 * exception into a result by matching exception types and messages, stores it under the step name,
 * and on an error throws TestCannotContinueException, which test() catches. The logging-in step
 * stores the server encoding in a StringHolder that the encoding step then reads.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.database.DatabaseDriver;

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
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

public class DatabaseConnectionTesterForPostgres implements DatabaseConnectionTester {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterForPostgres.class);

    /**
     * Step identifiers: checklist entries are added and later updated by these keys, so a step's
     * TestStep and its doTest callback must use the same one.
     */
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_ENCODING = "encoding";
    private static final String STEP_DRIVER = "driver";
    private static final String STEP_PERMISSIONS = "permissions";

    /**
     * Encoding names accepted as UTF-8, compared ignoring case; PostgreSQL reports UTF-8 as UTF8,
     * which matches the first.
     */
    private static final String UTF8_CHARSET_1 = "utf8";
    private static final String UTF8_CHARSET_2 = "utf-8";
    private static final String UTF8_CHARSET_3 = "unicode";

    private final JdbcTemplate jdbcTemplate;
    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;
    /**
     * Made once by the constructor, so every test() call on this instance creates and drops
     * objects with the same names.
     */
    private final String tableName;
    private final String viewName;
    private final String indexName;

    public DatabaseConnectionTesterForPostgres(
            JdbcTemplate jdbcTemplate,
            DatabaseConnectionTesterUtils utils,
            Validator validator
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.utils = utils;
        this.validator = validator;

        this.tableName = utils.generateTestingTableName();
        this.viewName = utils.generateTestingViewName();
        this.indexName = utils.generateTestingIndexName();
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        logger.info("Testing connection to database. Details: {}", connectionInfo);

        // Every step is added before any runs, with an unknown result, so steps skipped after an
        // error still appear in the returned checklist.
        TestChecklist testChecklist = new TestChecklist();
        if (validator != null) {
            testChecklist.addStep(new TestStep(STEP_FORM_VALIDATION, utils.getMessage("step.validationInputForm"), TestStepResult.getUnknown()));
        }
        testChecklist.addStep(new TestStep(STEP_CONNECTION, utils.getMessage("step.connection"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_LOGGING_IN, utils.getMessage("step.loggingIn"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_ENCODING, utils.getMessage("step.encoding"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_DRIVER, utils.getMessage("step.driver"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_PERMISSIONS, utils.getMessage("step.permissions"), TestStepResult.getUnknown()));

        try {
            // Shared by every step except the connection step; testingConnection false makes
            // doTest report a missing database or a rejected password as an error.
            final Map<String, Object> context = new HashMap<>();
            context.put("connectionInfo", connectionInfo);
            context.put("testingConnection", false);

            // Field errors become messages from their code and arguments, joined with ", ", so two
            // failing fields give one error such as "first, second", and that error stops all
            // later steps.
            if (validator != null) {
                doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        logger.info("Validating connection info before testing.");

                        DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                        validator.validate(connectionInfo, bindingResult);
                        if (bindingResult.hasErrors()) {
                            List<String> errors = new ArrayList<>();
                            for (FieldError error: bindingResult.getFieldErrors()) {
                                errors.add(utils.getRawMessage(error.getCode(), error.getArguments()));
                            }
                            return TestStepResult.getError(StringUtils.join(errors, ", "));
                        }
                        return TestStepResult.getSuccess();
                    }
                });
            }

            // Only the connection step gets testingConnection true: an unknown database or
            // rejected password still shows the server answered, so doTest marks this step a
            // success and leaves those failures to the logging-in step.
            Map<String, Object> connectionContext = new HashMap<>();
            connectionContext.put("connectionInfo", connectionInfo);
            connectionContext.put("testingConnection", true);
            doTest(new TestCallback(testChecklist, STEP_CONNECTION, connectionContext) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing connection.");
                    // The returned encoding is discarded; only whether the query throws matters
                    // here.
                    getEncoding();
                    return TestStepResult.getSuccess();
                }
            });

            // Filled by the logging-in step and read by the encoding step, which runs only after
            // logging in succeeded, because an error there ends the sequence.
            StringHolder encodingHolder = new StringHolder();
            doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing logging in.");
                    encodingHolder.value = getEncoding();
                    return TestStepResult.getSuccess();
                }
            });
            doTest(new TestCallback(testChecklist, STEP_ENCODING, context) {
                @Override
                public TestStepResult run() {
                    logger.info("Testing encoding.");
                    // A server reporting "UTF8" passes; one reporting "LATIN1" gets a warning
                    // carrying that name, and a warning does not stop later steps.
                    if (isUtf8(encodingHolder.value)) {
                        return TestStepResult.getSuccess();
                    } else {
                        return TestStepResult.getWarning(utils.getMessage("verifyEncoding", encodingHolder.value));
                    }
                }
            });
            doTest(new TestCallback(testChecklist, STEP_DRIVER, context){
                @Override
                public TestStepResult run() {
                    logger.info("Testing database driver.");
                    // Warns when the driver choice does not match the server: an Aurora server
                    // with any driver other than POSTGRES_AWS_WRAPPER, or a non-Aurora server with
                    // that wrapper driver.
                    boolean isAurora = isAurora(jdbcTemplate);
                    DatabaseDriver driver = DatabaseDriver.find(
                            connectionInfo.getTypeEnum().toDatabaseType().getCode(),
                            connectionInfo.getDatabaseDriver()
                    );
                    if (isAurora && driver != DatabaseDriver.POSTGRES_AWS_WRAPPER) {
                        return TestStepResult.getWarning(utils.getMessage("useAwsWrapperDriverPostgreSQL", driver));
                    } else if (!isAurora && driver == DatabaseDriver.POSTGRES_AWS_WRAPPER) {
                        return TestStepResult.getWarning(utils.getMessage("useDefaultDriver", driver));
                    }
                    return TestStepResult.getSuccess();
                }
            });

            doTest(new TestCallback(testChecklist, STEP_PERMISSIONS, context){
                @Override
                public TestStepResult run() {
                    logger.info("Testing privileges.");
                    DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                    // Quoted so the schema name is used literally; see quoteIdentifier.
                    String schema = quoteIdentifier(connectionInfo.getSchema());

                    // Each statement depends on the ones before it: the view and index need the
                    // table, and DROP TABLE comes last. If any statement throws, none of the later
                    // ones run, and the table with its dependent objects is dropped before the
                    // exception is passed on.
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

                        // CREATE/DROP INDEX
                        jdbcTemplate.execute("CREATE INDEX " + indexName
                                + " ON " + schema + "." + tableName + "(value)");
                        // CREATE INDEX named no schema, and PostgreSQL places an index in its
                        // table's schema, so the drop qualifies it with that schema.
                        jdbcTemplate.execute("DROP INDEX " + schema + "." + indexName);

                        // DELETE FROM
                        jdbcTemplate.execute("DELETE FROM " + schema + "." + tableName + " WHERE value='test2'");

                        // DROP
                        jdbcTemplate.execute("DROP TABLE " + schema + "." + tableName);
                    } catch (RuntimeException e) {
                        try {
                            // CASCADE also removes a view or index the interrupted sequence left
                            // on the table; a cleanup failure is attached to the original
                            // exception, which is rethrown so doTest classifies the real cause.
                            jdbcTemplate.execute("DROP TABLE IF EXISTS " + schema + "." + tableName + " CASCADE");
                        } catch (RuntimeException suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        throw e;
                    }
                    return TestStepResult.getSuccess();
                }
            });
        } catch (TestCannotContinueException e) {
            // Reached after doTest records an error; steps not yet run keep their unknown result.
            logger.info("Skipping the remaining steps.");
        }

        logger.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * Reads the server's encoding name; the connection and logging-in steps also use it as their
     * probe query.
     */
    private String getEncoding() {
        return jdbcTemplate.queryForObject("SHOW SERVER_ENCODING", String.class);
    }

    /**
     * Doubles any double quote inside the name and wraps the result in double quotes, so my"s
     * becomes "my""s"; a null name becomes the quoted text "null".
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + String.valueOf(identifier).replace("\"", "\"\"") + "\"";
    }

    /**
     * A null encoding matches none of the names and returns false.
     */
    private boolean isUtf8(String encoding) {
        return UTF8_CHARSET_1.equalsIgnoreCase(encoding)
                || UTF8_CHARSET_2.equalsIgnoreCase(encoding)
                || UTF8_CHARSET_3.equalsIgnoreCase(encoding);
    }

    /**
     * Treats the server as Aurora only if calling aurora_version() succeeds; any exception, such
     * as the function not existing, means not Aurora.
     */
    private boolean isAurora(JdbcTemplate jdbcTemplate) {
        try {
            jdbcTemplate.execute("SELECT aurora_version();");
            return true;
        } catch (Exception e) {
            logger.debug("Failed to retrieve version().", e);
            return false;
        }
    }

    /**
     * Mutable box because the anonymous callbacks can only capture effectively final locals, yet
     * one step must pass a value to the next.
     */
    public static final class StringHolder {
        private String value;
    }

    /**
     * Turns a callback's exception into an error or, in two cases, a success; the conditions are
     * checked in order and the first match decides.
     */
    public void doTest(TestCallback callback) {
        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);

            DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) callback.getContext().get("connectionInfo");
            // Every callback context must hold a Boolean under this key; a missing value would
            // fail the unboxing here.
            boolean testingConnection = (Boolean) callback.getContext().get("testingConnection");

            // The messages of the direct cause and of its causes are searched ("" for no cause): the
            // connection pool wraps the driver's refusal in its own exceptions.
            String causeMessage = com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e.getCause());

            // Network failures are checked first by the root cause's type, before any message
            // text, so a refused connection is reported as such whatever its message says.
            if (ExceptionUtils.getRootCause(e) instanceof ConnectException) {
                result = TestStepResult.getError(utils.getMessage("connectionRefused"));
            } else if (ExceptionUtils.getRootCause(e) instanceof UnknownHostException) {
                result = TestStepResult.getError(utils.getMessage("unknownHost", connectionInfo.getServer()));
            } else if (
                    utils.exceptionMessageContains(e, "schema") && utils.exceptionMessageContains(e, "does not exist") &&
                    utils.exceptionMessageContains(e, "3F000")
            ) {
                result = TestStepResult.getError(utils.getMessage("unknownSchema", connectionInfo.getSchema()));
            } else if (
                    utils.exceptionMessageContains(e, "fatal: database ") &&
                    utils.exceptionMessageContains(e, "does not exist")
            ) {
                // Only the connection step tolerates this: reporting a missing database means the
                // server answered.
                if (testingConnection) {
                    result = TestStepResult.getSuccess();
                } else {
                    result = TestStepResult.getError(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()));
                }
            } else if (
                    causeMessage.contains("password authentication failed for user")
            ) {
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
                // Fallback for anything unmatched, showing all chained messages so the user sees
                // the driver's own error.
                result = TestStepResult.getError(utils.getMessage("couldNotConnectOrSQLVerifyConfig",
                        com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e)));
            }
        }
        callback.getChecklist().setResult(callback.getStepName(), result);
        // Only an error stops the sequence; success and warning let test() go on with the next
        // step.
        if (TestResultType.ERROR == result.getType()) {
            // throw exception to skip remaining steps
            throw new TestCannotContinueException();
        }
    }

}
