/*
 * Runs an ordered checklist of Oracle connectivity checks through one JdbcTemplate: optional form
 * validation, reaching the server, logging in, reading the database character set, and trying
 * table, view and index statements on generated names. test registers all steps as unknown, then
 * passes each anonymous TestCallback to doTest. doTest runs the callback, maps exceptions to error
 * results by matching Oracle error codes, and records the result on the checklist. An ERROR result
 * makes doTest throw TestCannotContinueException, which test catches, so later steps stay unknown.
 * The logging-in step stores the character set in a holder that the encoding step reads, so their
 * order matters.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.util.StringHolder;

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
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * Automated test of connectivity for oracle database.
 */
public class DatabaseConnectionTesterForOracle
		implements DatabaseConnectionTester
{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterForOracle.class);

	private static final String STEP_FORM_VALIDATION = "formValidation";
	private static final String STEP_CONNECTION = "connection";
	private static final String STEP_LOGGING_IN = "loggingIn";
	private static final String STEP_ENCODING = "encoding";
	private static final String STEP_PERMISSIONS = "permissions";

	/**
	 * The only character set name isUtf8 accepts, compared ignoring case.
	 */
	private static final String UTF8_CHARSET_1 = "AL32UTF8";

	private final JdbcTemplate jdbcTemplate;
	private final DatabaseConnectionTesterUtils utils;
	private final Validator validator;

	/**
	 * The three names are generated once per instance, so every call to test on the same instance
	 * reuses the same table, view and index names.
	 */
	private final String tableName;
	private final String viewName;
	private final String indexName;

	public DatabaseConnectionTesterForOracle(JdbcTemplate jdbcTemplate,
	                                         DatabaseConnectionTesterUtils utils,
	                                         Validator validator)
	{
		this.jdbcTemplate = jdbcTemplate;
		this.utils = utils;
		this.validator = validator;

		this.tableName = utils.generateTestingTableName();
		this.viewName = utils.generateTestingViewName();
		this.indexName = utils.generateTestingIndexName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestChecklist test(final DatabaseConnectionInfo connectionInfo)
	{
		logger.info("Testing connection to database. Details: {}", connectionInfo);
		final TestChecklist testChecklist = new TestChecklist();

		// This step is not mandatory (it runs only when a validator was passed in the constructor)
		if (validator != null)
			testChecklist.addStep(new TestStep(STEP_FORM_VALIDATION, utils.getMessage("step.validationInputForm"), TestStepResult.getUnknown()));

		// Steps are registered before any runs so the returned checklist lists each of them even
		// when an early error stops the run.
		testChecklist.addStep(new TestStep(STEP_CONNECTION, utils.getMessage("step.connection"), TestStepResult.getUnknown()));
		testChecklist.addStep(new TestStep(STEP_LOGGING_IN, utils.getMessage("step.loggingIn"), TestStepResult.getUnknown()));
		testChecklist.addStep(new TestStep(STEP_ENCODING, utils.getMessage("step.encoding"), TestStepResult.getUnknown()));
		testChecklist.addStep(new TestStep(STEP_PERMISSIONS, utils.getMessage("step.permissions"), TestStepResult.getUnknown()));

		try
		{
			final Map<String, Object> context = new HashMap<>();
			context.put("connectionInfo", connectionInfo);
			// With testingConnection false, doTest reports an ORA-01017 failure as accessDenied
			// for every step using this context.
			context.put("testingConnection", false);

			// This step is not mandatory (it runs only when a validator was passed in the constructor)
			if (validator != null)
			{
				doTest(new TestCallback(testChecklist, STEP_FORM_VALIDATION, context)
				{
					@Override
					public TestStepResult run()
					{
						logger.info("Validating connection info before testing.");
						final DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");

						// A fresh binding result per run. Only field errors are collected, each
						// resolved through utils.getRawMessage and joined with ", ", so two failed
						// fields give "first, second" as the error text.
						final BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
						validator.validate(connectionInfo, bindingResult);

						if (bindingResult.hasErrors())
						{
							final List<String> errors = new ArrayList<>();
							for (final FieldError error : bindingResult.getFieldErrors())
							{
								errors.add(utils.getRawMessage(error.getCode(), error.getArguments()));
							}
							return TestStepResult.getError(StringUtils.join(errors, ", "));
						}

						return TestStepResult.getSuccess();
					}
				});
			}
			final Map<String, Object> connectionContext = new HashMap<>();
			connectionContext.put("connectionInfo", connectionInfo);
			// A separate context with testingConnection true, so doTest turns an ORA-01017 failure
			// in this step into success.
			connectionContext.put("testingConnection", true);
			doTest(new TestCallback(testChecklist, STEP_CONNECTION, connectionContext)
			{
				@Override
				public TestStepResult run()
				{
					logger.info("Testing connection.");
					try
					{
						// dual is Oracle's single-row table, so this is a minimal round trip to
						// the server.
						jdbcTemplate.queryForObject("SELECT '1' FROM dual", String.class);
						return TestStepResult.getSuccess();
					}
					catch (RuntimeException e)
					{
						// The null check is needed because an exception message may be null. Other
						// exceptions go on to doTest's mapping.
						if (e.getMessage() != null && e.getMessage().contains("ORA-28001"))
							return TestStepResult.getSuccess(); // Even this is success, because password is correct.
						throw e;
					}
				}
			});

			// Shared by the two callbacks below, since anonymous classes can capture only
			// effectively final locals; set by the logging-in step, read by the encoding step.
			final StringHolder charsetHolder = new StringHolder();

			doTest(new TestCallback(testChecklist, STEP_LOGGING_IN, context)
			{
				@Override
				public TestStepResult run()
				{
					logger.info("Testing logging in.");
					// The query both proves the login works and yields the character set for the
					// next step.
					charsetHolder.setValue(getCharset());
					return TestStepResult.getSuccess();
				}
			});

			doTest(new TestCallback(testChecklist, STEP_ENCODING, context)
			{
				@Override
				public TestStepResult run()
				{
					logger.info("Testing encoding.");
					// For example "al32utf8" succeeds, while "WE8ISO8859P1" gives a warning.
					// Warnings do not stop the run, since doTest stops only on ERROR.
					if (isUtf8(charsetHolder.getValue()))
						return TestStepResult.getSuccess();
					else
						return TestStepResult.getWarning(utils.getMessage("verifyCharset", charsetHolder.getValue()));
				}
			});

			doTest(new TestCallback(testChecklist, STEP_PERMISSIONS, context)
			{
				@Override
				public TestStepResult run()
				{
					logger.info("Testing permissions.");

					// Each statement relies on the ones before it: the view and the index need the
					// table, and UPDATE and DELETE need the inserted row. The first failure ends
					// the step with that statement's permission name, after the table is dropped.
					execute(jdbcTemplate, "CREATE TABLE " + tableName + " (value VARCHAR2(20 CHAR))", "CREATE TABLE");
					try {
						execute(jdbcTemplate, "INSERT INTO " + tableName + "(value) VALUES ('test1')", "INSERT");
						execute(jdbcTemplate, "UPDATE " + tableName + " SET value='test2'", "UPDATE");
						execute(jdbcTemplate, "SELECT count(*) FROM " + tableName, "SELECT");
						execute(jdbcTemplate, "CREATE OR REPLACE VIEW " + viewName + " AS SELECT * FROM " + tableName, "CREATE VIEW");
						execute(jdbcTemplate, "DROP VIEW " + viewName, "DROP VIEW");
						execute(jdbcTemplate, "ALTER TABLE " + tableName + " ADD newcolumn varchar2(255 CHAR)", "ALTER");
						execute(jdbcTemplate, "CREATE INDEX " + indexName + " ON " + tableName + "(value)", "CREATE INDEX");
						execute(jdbcTemplate, "DROP INDEX " + indexName, "DROP INDEX");
						execute(jdbcTemplate, "DELETE FROM " + tableName + " WHERE value='test2'", "DELETE");
						execute(jdbcTemplate, "DROP TABLE " + tableName, "DROP");
					} catch (RuntimeException e) {
						try {
							// The cleanup drop bypasses execute's permission mapping. Its own
							// failure is attached as suppressed, so the original exception still
							// decides the step's result.
							jdbcTemplate.execute("DROP TABLE " + tableName);
						} catch (RuntimeException suppressed) {
							e.addSuppressed(suppressed);
						}
						throw e;
					}

					return TestStepResult.getSuccess();
				}
			});
		}
		catch (TestCannotContinueException e)
		{
			logger.info("Skipping the remaining steps.");
		}

		logger.info("Result of connection testing: {}", testChecklist);
		return testChecklist;
	}

	/**
	 * Only a DataAccessException whose cause message contains ORA-01031 becomes a
	 * DatabaseConnectionTesterDbException. It carries the missingPermission message with the
	 * statement's label, e.g. "INSERT". All other data access errors propagate unchanged.
	 */
	private void execute(final JdbcTemplate jdbcTemplate, final String sql, final String permission)
			throws DatabaseConnectionTesterDbException
	{
		try
		{
			jdbcTemplate.execute(sql);
		}
		catch (DataAccessException e)
		{
			if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-01031"))
				throw new DatabaseConnectionTesterDbException(utils.getMessage("missingPermission", permission), e);
			else
				throw e;
		}
	}

	private boolean isUtf8(final String charset)
	{
		return UTF8_CHARSET_1.equalsIgnoreCase(charset);
	}

	private String getCharset()
	{
		final String sql = "SELECT value FROM nls_database_parameters WHERE parameter='NLS_CHARACTERSET'";
		// queryForObject expects exactly one row from the parameter view.
		return jdbcTemplate.queryForObject(sql, String.class);
	}

	/**
	 * Executes the callback and updates checklist.
	 *
	 * @param callback callback to run
	 */
	public void doTest(TestCallback callback)
	{
		// Each callback's exception is turned into a TestStepResult here, so test itself only ever
		// sees TestCannotContinueException.
		TestStepResult result;
        try 
		{
            result = callback.run();
        }catch (DatabaseConnectionTesterDbException e)
		{
            logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e.getCause());
            // For an ORA-01031 cause, the exception message is cut at one less than the length of
            // the missingPermission message formatted with an empty argument. The remainder is
            // passed back as the argument. Otherwise the exception message itself is used as the
            // message key.
            if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-01031")) 
			{
                String errorMessage = utils.getMessage("missingPermission", "");
                String missingPermission = e.getMessage().substring(errorMessage.length() - 1);
                result = TestStepResult.getError(utils.getMessage("missingPermission", missingPermission));
            } else 
			{
				result = TestStepResult.getError(utils.getMessage(e.getMessage()));
            }
        } catch (Exception e) 
		{
			logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);
			final DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) callback.getContext().get("connectionInfo");
			// Unboxing assumes the key is present; every context built in test sets it.
			boolean testingConnection = (Boolean) callback.getContext().get("testingConnection");

			// Checks run in order and the first match wins. Socket-level root causes (refused
			// connection, unknown host) are checked first, then Oracle codes in the direct cause's
			// message. Anything unmatched falls back to couldNotConnectOrSQLVerifyConfig with all
			// concatenated messages.
			if (ExceptionUtils.getRootCause(e) instanceof ConnectException)
				result = TestStepResult.getError(utils.getMessage("connectionRefused"));
			else if (ExceptionUtils.getRootCause(e) instanceof UnknownHostException)
				result = TestStepResult.getError(utils.getMessage("unknownHost", connectionInfo.getServer()));
			else if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-12505"))
				result = TestStepResult.getError(utils.getMessage("unknownSid"));
			else if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-28001"))
				result = TestStepResult.getError(utils.getMessage("passwordExpired"));
			else if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-01017"))
				if (testingConnection)
					result = TestStepResult.getSuccess(); // Even this is success, because the server was reached.
				else
					result = TestStepResult.getError(utils.getMessage("accessDenied"));
			else if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-01045"))
				result = TestStepResult.getError(utils.getMessage("missingPermissionToConnect"));
			else if (ExceptionUtils.getMessage(e.getCause()).contains("ORA-01950") || ExceptionUtils.getMessage(e.getCause()).contains("ORA-01536"))
				result = TestStepResult.getError(utils.getMessage("missingQuotaOnTablespace"));
			else
				result = TestStepResult.getError(utils.getMessage("couldNotConnectOrSQLVerifyConfig", com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e)));
		}
		// The result is recorded before the possible throw, so a failing step still shows its
		// error in the checklist.
		callback.getChecklist().setResult(callback.getStepName(), result);

		// SUCCESS and WARNING results let the next step run; only ERROR aborts the rest.
		if (TestResultType.ERROR == result.getType())
			throw new TestCannotContinueException();
	}

}
