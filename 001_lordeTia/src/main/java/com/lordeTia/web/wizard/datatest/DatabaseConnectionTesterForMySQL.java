/*
 * Checks a MySQL connection as a checklist: form validation, connection, login, encoding, driver
 * and permissions, with the SSL protocol only logged. All SQL runs on the injected JdbcTemplate,
 * and connectionInfo supplies just the schema name, the driver choice and values for messages. The
 * connection and login steps run the same charset query: the connection step treats an
 * access-denied error as success, while the login step fails on it. Permissions are checked by
 * creating, changing and dropping a test table, view and index. Denied commands are collected into
 * one error, and any other database failure stops the run and drops the test table.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.MySQLVersionChecker;
import com.lordeTia.util.StringHolder;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

@Slf4j
public class DatabaseConnectionTesterForMySQL implements DatabaseConnectionTester {

    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_ENCODING = "encoding";
    private static final String STEP_DRIVER = "driver";
    private static final String STEP_PERMISSIONS = "permissions";
    /**
     * These are compared case-insensitively against the schema's default character set.
     */
    private static final String UTF8_CHARSET_1 = "utf8";
    private static final String UTF8_CHARSET_2 = "utf-8";
    private static final String UTF8_CHARSET_3 = "utf8mb4";

    private final JdbcTemplate jdbcTemplate;
    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;

    /**
     * The names are generated once per instance, so every test run on this instance reuses the
     * same table, view and index names.
     */
    private final String tableName;
    private final String viewName;
    private final String indexName;

    public DatabaseConnectionTesterForMySQL(JdbcTemplate jdbcTemplate, DatabaseConnectionTesterUtils utils, Validator validator) {
        this.jdbcTemplate = jdbcTemplate;
        this.utils = utils;
        this.validator = validator;

        tableName = utils.generateTestingTableName();
        viewName = utils.generateTestingViewName();
        indexName = utils.generateTestingIndexName();
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        log.info("Testing connection to database. Details: {}", connectionInfo);
        // A new checklist is built per call, with all the steps registered as unknown so that
        // skipped steps stay visible.
        TestChecklist testChecklist = new TestChecklist();
        if (validator != null) {
            testChecklist.addStep(new TestStep(
                    STEP_FORM_VALIDATION,
                    utils.getMessage("step.validationInputForm"),
                    TestStepResult.getUnknown())
            );
        }
        testChecklist.addStep(new TestStep(STEP_CONNECTION, utils.getMessage("step.connection"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_LOGGING_IN, utils.getMessage("step.loggingIn"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_ENCODING, utils.getMessage("step.encoding"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_DRIVER, utils.getMessage("step.driver"), TestStepResult.getUnknown()));
        testChecklist.addStep(new TestStep(STEP_PERMISSIONS, utils.getMessage("step.permissions"), TestStepResult.getUnknown()));

        try {

            Map<String, Object> context = new HashMap<>();
            context.put("connectionInfo", connectionInfo);

            if (validator != null) {
                doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        log.info("Validating connection info before testing.");
                        DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                        validator.validate(connectionInfo, bindingResult);
                        if (bindingResult.hasErrors()) {
                            List<String> errors = new ArrayList<>();
                            for (FieldError error : bindingResult.getFieldErrors()) {
                                errors.add(utils.getRawMessage(error.getCode(), error.getArguments()));
                            }
                            return TestStepResult.getError(StringUtils.join(errors, ", "));
                        } else {
                            return TestStepResult.getSuccess();
                        }
                    }
                });
            }

            // Passes true, so an access-denied error counts as reaching the server. Unknown host,
            // refused connection and unknown database still throw, and doTest records them as an
            // error.
            doTest(new TestCallback(testChecklist, STEP_CONNECTION, context) {
                @Override
                public TestStepResult run() {
                    log.info("Testing connection.");
                    DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                    getCharset(jdbcTemplate, connectionInfo, new ArrayList<>(), true);
                    return TestStepResult.getSuccess();
                }
            });

            // The holder carries the charset out of the anonymous callback, because a local
            // variable captured there cannot be reassigned.
            StringHolder charsetHolder = new StringHolder();
            doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context) {
                @Override
                public TestStepResult run() {
                    log.info("Testing logging in.");
                    DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                    // Passes false, so wrong credentials now throw and fail this step. After a
                    // command-denied error the holder gets null.
                    charsetHolder.setValue(
                            getCharset(jdbcTemplate, connectionInfo, new ArrayList<>(), false)
                    );
                    return TestStepResult.getSuccess();
                }
            });

            log.info("Testing encoding.");
            // Runs outside doTest, so it can only give a success or a warning and never stops the
            // run. "UTF8MB4" passes; "latin1" or a null charset gives a warning that shows that
            // value.
            if (this.isUtf8(charsetHolder.getValue())) {
                testChecklist.setResult(STEP_ENCODING, TestStepResult.getSuccess());
            } else {
                testChecklist.setResult(STEP_ENCODING,
                        TestStepResult.getWarning(
                                utils.getMessage("verifyCharset", charsetHolder.getValue())
                        )
                );
            }

            doTest(new TestCallback(testChecklist, STEP_DRIVER, context) {
                @Override
                public TestStepResult run() {
                    log.info("Testing database driver.");
                    // Aurora with any driver other than the AWS wrapper gives a warning, and so
                    // does the wrapper on a server that is not Aurora. A warning does not stop the
                    // run.
                    boolean isAurora = new MySQLVersionChecker(jdbcTemplate).isAurora();
                    DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo)  getContext().get("connectionInfo");
                    DatabaseDriver driver = DatabaseDriver.find(
                            connectionInfo.getTypeEnum().toDatabaseType().getCode(),
                            connectionInfo.getDatabaseDriver());
                    if (isAurora && !(driver == DatabaseDriver.MYSQL_AWS_WRAPPER)) {
                        return TestStepResult.getWarning(utils.getMessage("useAwsWrapperDriverMySQL", driver));
                    } else if (!isAurora && driver == DatabaseDriver.MYSQL_AWS_WRAPPER) {
                        return TestStepResult.getWarning(utils.getMessage("useDefaultDriver", driver));
                    } else {
                        return TestStepResult.getSuccess();
                    }
                }
            });

            log.info("Testing permissions.");
            List<String> missingPermissions = new ArrayList<>();
            // Every later statement needs this table, so a denied CREATE ends the run right away
            // with the missing permission listed.
            if (!execute(jdbcTemplate,
                    "CREATE TABLE IF NOT EXISTS " + tableName + " (value varchar(255))",
                    "CREATE", missingPermissions, connectionInfo))
            {
                String message = utils.getMessage("missingPermissions", StringUtils.join(missingPermissions.toArray(), ", "));
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(message));
                throw new TestCannotContinueException();
            }

            // From here on, a statement's boolean result is ignored apart from CREATE INDEX; a
            // denied command only adds its label to missingPermissions. Any other failure throws
            // and is handled by the catch below.
            execute(jdbcTemplate, "INSERT INTO " + tableName + "(value) VALUES ('test1')", "INSERT", missingPermissions, connectionInfo);
            execute(jdbcTemplate, "UPDATE " + tableName + " SET value='test2'", "UPDATE", missingPermissions, connectionInfo);
            execute(jdbcTemplate, "SELECT * FROM " + tableName, "SELECT", missingPermissions, connectionInfo);

            execute(jdbcTemplate,
                    "CREATE OR REPLACE VIEW " + viewName + " AS SELECT * FROM " + tableName,
                    "CREATE VIEW", missingPermissions,
                    connectionInfo
            );
            execute(jdbcTemplate, "DROP VIEW IF EXISTS " + viewName, "DROP VIEW", missingPermissions, connectionInfo);

            execute(jdbcTemplate,
                    "ALTER TABLE " + tableName + " ADD COLUMN newcolumn varchar(255)",
                    "ALTER TABLE",
                    missingPermissions,
                    connectionInfo
            );

            // The index is dropped only when it was created, so a denied CREATE INDEX does not
            // also report DROP INDEX.
            boolean indexCreated = execute(jdbcTemplate,
                    "CREATE INDEX " + indexName + " ON " + tableName + "(value)",
                    "CREATE INDEX",
                    missingPermissions,
                    connectionInfo
            );
            if (indexCreated) {
                execute(jdbcTemplate,
                        "ALTER TABLE " + tableName + " DROP INDEX " + indexName,
                        "DROP INDEX",
                        missingPermissions,
                        connectionInfo
                );
            }

            execute(jdbcTemplate, "DELETE FROM " + tableName + " WHERE value='test2'", "DELETE", missingPermissions, connectionInfo);
            execute(jdbcTemplate, "DROP TABLE " + tableName, "DROP", missingPermissions, connectionInfo);

            // Denied ALTER TABLE and DROP give one error listing "ALTER TABLE, DROP".
            if (!missingPermissions.isEmpty()) {
                String message = utils.getMessage("missingPermissions", StringUtils.join(missingPermissions.toArray(), ", "));
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(message));
            } else {
                testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getSuccess());
            }

            // The SSL lookup only logs its result, and its failures never change the checklist.
            try
            {
                log.info("Testing SSL.");
                String encryptionProtocol = getEncryptionProtocol(jdbcTemplate);
                // A null or empty protocol is logged as "not used".
                log.info("SSL: {}", encryptionProtocol != null && !encryptionProtocol.equals("") ? encryptionProtocol : "not used");
            }catch (Exception e){
                log.info("Failed to retrieve SSL protocol.", e);
            }

        } catch (TestCannotContinueException e) {
            // There was some error and the further testing cannot continue.
            log.info("Skipping the remaining steps.");
        } catch (DatabaseConnectionTesterDbException e) {
            // This catch is reached only from statements run outside doTest, i.e. the permission
            // checks; inside doTest the same exception turns into that step's error. The message
            // goes to the permissions step, then the test table is dropped if it exists; a failed
            // drop is only logged.
            testChecklist.setResult(STEP_PERMISSIONS, TestStepResult.getError(e.getMessage()));
            try {
                jdbcTemplate.execute("DROP TABLE IF EXISTS " + tableName);
            } catch (Exception dropException) {
                log.info("Failed to drop the testing table.", dropException);
            }
            log.info("Skipping the remaining steps.");
        }

        log.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * Returns true when the statement succeeds. On failure it returns whatever handleException
     * gives: true for an allowed access denial, false for a denied command, or it throws.
     */
    private boolean execute(JdbcTemplate jdbcTemplate, String sql, String permission, List<String> missingPermissions, DatabaseConnectionInfo connectionInfo, boolean unauthorizedExceptionIsSuccess)
    {
        try {

            jdbcTemplate.execute(sql);
            return true;

        } catch (Exception e) {
            return handleException(permission, missingPermissions, connectionInfo, e, unauthorizedExceptionIsSuccess);
        }
    }

    /**
     * Access denied is not allowed here, so it throws.
     */
    private boolean execute(JdbcTemplate jdbcTemplate, String sql, String permission, List<String> missingPermissions, DatabaseConnectionInfo connectionInfo)
    {
        return execute(jdbcTemplate, sql, permission, missingPermissions, connectionInfo, false);
    }

    /**
     * Root-cause checks come first, and unknown host, refused connection and unknown database
     * always throw whatever the flag says. The message checks read the messages of the direct
     * cause and its causes (the pool wraps the driver's error), "" for no cause. Access
     * denied returns true only when unauthorizedExceptionIsSuccess is set and throws otherwise.
     * "command denied" records the permission and returns false. Anything else throws.
     */
    private boolean handleException(
            String permission,
            List<String> missingPermissions,
            DatabaseConnectionInfo connectionInfo,
            Exception e,
            boolean unauthorizedExceptionIsSuccess
    )
    {
        log.info("Test of database connection ended up with an exception: {}", e.getMessage(), e.getCause());

        Throwable rootCause = ExceptionUtils.getRootCause(e);
        // The project's ExceptionUtils is called by its full name because the imported
        // commons-lang3 class has the same simple name. Starting from the cause means the
        // top-level message is left out of these checks.
        String causeMessage = com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e.getCause());

        if (rootCause instanceof UnknownHostException) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("unknownHost", connectionInfo.getServer()), e);
        } else if (rootCause instanceof ConnectException) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("connectionRefused"), e);

        } else if (utils.exceptionMessageContains(e,"unknown database")) {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("unknownDatabase", connectionInfo.getDatabase()), e);

        } else if (causeMessage.contains("Access denied for user")) {
            if (!unauthorizedExceptionIsSuccess) {
                log.info("Ignoring access denied because we are testing a connection.");
                throw new DatabaseConnectionTesterDbException(utils.getMessage("accessDenied"), e);
            }
            return true;
        } else if (causeMessage.contains("command denied to user")) {
            // The caller's label, e.g. "CREATE INDEX", is what later appears in the missing
            // permissions message.
            missingPermissions.add(permission);
            return false;
        } else if (causeMessage.contains("SSL Connection required, but not provided by server")) {
            // Reported with the database name, and the run stops.
            throw new DatabaseConnectionTesterDbException(
                    utils.getMessage("databaseServerDoesNotSupportSSL", connectionInfo.getDatabase()),
                    e
            );
        } else {
            throw new DatabaseConnectionTesterDbException(utils.getMessage("couldNotConnectOrSQLVerifyConfig", com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e)), e);
        }
    }

    /**
     * Reads the default character set of the schema named by connectionInfo.getDatabase().
     */
    private String getCharset(JdbcTemplate jdbcTemplate, DatabaseConnectionInfo connectionInfo, List<String> missingPermissions, boolean unauthorizedExceptionIsSuccess)
    {
        String sql = "SELECT default_character_set_name FROM information_schema.SCHEMATA S WHERE schema_name = ?";
        return queryForString(sql, connectionInfo, missingPermissions, unauthorizedExceptionIsSuccess);
    }

    /**
     * Reads the Value column of the Ssl_version status row. A failed query returns a fixed text,
     * which the caller then logs as the protocol.
     */
    private String getEncryptionProtocol(JdbcTemplate jdbcTemplate)
    {
        String sql = "SHOW STATUS LIKE 'Ssl_version';";
        try
        {
            return jdbcTemplate.queryForObject(sql, (rs, rowNum) -> rs.getString("Value"));
        }
        catch (Exception e)
        {
            log.info("Failed to retrieve SSL protocol version.", e);
            return "Failed to retrieve SSL protocol!";
        }
    }

    private String queryForString(String sql, DatabaseConnectionInfo connectionInfo, List<String> missingPermissions, boolean unauthorizedExceptionIsSuccess)
            throws DatabaseConnectionTesterDbException
    {
        try {

            // queryForObject needs exactly one row; when no schema matches, Spring throws
            // EmptyResultDataAccessException, which goes through handleException like any other
            // failure.
            return jdbcTemplate.queryForObject(sql, String.class, connectionInfo.getDatabase());

        } catch (Exception e) {
            // Getting past this call means the error was allowed or a denied command. Callers pass
            // a new list, so the denied command shows up only as a null result.
            handleException("Read charset or collation info.", missingPermissions, connectionInfo, e, unauthorizedExceptionIsSuccess);
            return null;
        }
    }

    /**
     * A null encoding matches none of the names and counts as not UTF-8.
     */
    private boolean isUtf8(String encoding) {
        return UTF8_CHARSET_1.equalsIgnoreCase(encoding) || UTF8_CHARSET_2.equalsIgnoreCase(encoding) ||
                UTF8_CHARSET_3.equalsIgnoreCase(encoding);
    }

    /**
     * A DatabaseConnectionTesterDbException thrown inside a callback is caught here, so its
     * message becomes that step's error and the outer handler never sees it. An ERROR result
     * throws TestCannotContinueException, which test catches.
     */
    public void doTest(TestCallback callback) {
        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            result = TestStepResult.getError(e.getMessage());
        }
        callback.getChecklist().setResult(callback.getStepName(), result);
        if (TestResultType.ERROR == result.getType()) {
            // There was some error and the further testing cannot continue.
            throw new TestCannotContinueException();
        }
    }
}
