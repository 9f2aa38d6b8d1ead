/*
 * Runs the wizard's connection test against a ServiceNow instance and records each stage's outcome
 * in a TestChecklist. The test method first registers only the steps that apply to the chosen API
 * type and monitor flag, then checks the form. After that it flattens the connection info into a
 * string map, which builds a temporary test context. Inside that context the remaining steps run
 * in a fixed order through one TestCallbackRunner, optionally bound to a read replica. A
 * TestCannotContinueException skips the rest, the finally block closes the context, and the
 * checklist is returned with whatever results were set.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.dto.IntegrationPoolDto;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.sncTask.tasks.TestTaskStrategy;
import com.lordeTia.service.synchronization.validation.ServiceNowTestContext;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.util.PropertiesUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.lang.EnumUtils;
import com.lordeTia.web.message.WebMessageAccessor;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.wizard.datatest.servicenow.AclRequest;
import com.lordeTia.web.wizard.datatest.servicenow.soap.SoapOmitNullValues;
import com.lordeTia.ws.AggregateQuery;
import com.lordeTia.ws.AggregateQueryBuilder;
import com.lordeTia.ws.ServiceNowInstance;
import com.lordeTia.ws.SncAggregatePluginTester;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.connection.exception.ExceptionWrapper;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws_impl.ReadReplicaHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

@Component
public class ServiceNowConnectionTesterImpl implements ServiceNowConnectionTester {

    /**
     * Step keys tie an addStep registration to the TestCallback or setResult call that later fills
     * it in, so both sides must use the same constant.
     */
    private static final String STEP_TEST_PLUGINS = "testPlugins";
    private static final String STEP_TEST_REST_AGGREGATE_API = "testRestAggregateApi";
    private static final String STEP_TEST_PERMISSIONS = "testPermissions";
    private static final String STEP_LOGIN_TO_SERVER = "loginToServer";
    private static final String STEP_CONNECT_TO_SERVER = "connectToServer";
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_TEST_MONITOR = "testMonitor";
    private static final String STEP_TEST_SOAP_OMIT_NULL_VALUES = "testSoapOmitNullValues";
    private static final Logger logger = LoggerFactory.getLogger(ServiceNowConnectionTesterImpl.class);

    @Autowired
    private ValidatorProvider validatorProvider;

    @Autowired
    private SncAggregatePluginTester sncAggregatePluginTester;

    @Autowired
    private DataArchivingPlugin dataArchivingPlugin;

    @Autowired
    private ServiceNowTestContext serviceNowTestContext;

    @Autowired
    private WebMessageAccessor webMessageAccessor;

    @Autowired
    private AggregateQueryBuilder aggregateQueryBuilder;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Never throws TestCannotContinueException to the caller; that exception only ends the run
     * early, and the partially filled checklist is still returned.
     */
    @Override
    public TestChecklist test(ServiceNowConnectionInfo connectionInfo) {
        logger.info("Testing connection to ServiceNow. Details: {}", connectionInfo);
        logger.info("API: {}", connectionInfo.getApiType());

        final TestMessageAccessor messages = new TestMessageAccessor(webMessageAccessor);

        final TestChecklist testChecklist = new TestChecklist();
        // Steps are registered in display order, before any test runs. Each conditional
        // registration below mirrors the condition that later decides whether the matching step
        // runs inside runTests.
        testChecklist.addStep(STEP_FORM_VALIDATION, messages.get("step.validationInputForm"));
        testChecklist.addStep(STEP_CONNECT_TO_SERVER, messages.get("step.connectingToServiceNow"));
        testChecklist.addStep(STEP_LOGIN_TO_SERVER, messages.get("step.loggingInToServiceNow"));
        if (ApiType.SOAP.matches(connectionInfo.getApiType())) {
            testChecklist.addStep(STEP_TEST_SOAP_OMIT_NULL_VALUES, messages.get("step.testSoapOmitNullValues"));
        }
        testChecklist.addStep(STEP_TEST_PERMISSIONS, messages.get("step.testingPermissions"));
        // The plugin step applies only to the SOAP API; see the boolean validatePlugins overload
        // near the end of the class.
        if (validatePlugins(connectionInfo)) {
            testChecklist.addStep(STEP_TEST_PLUGINS, messages.get("step.checkingPlugins"));
        }
        // REST and PERFORMANCE share one step key and differ only in the label. Because this is
        // else-if, at most one of the two labels is registered.
        if (shouldValidateRestAggregateApi(connectionInfo)) {
            testChecklist.addStep(STEP_TEST_REST_AGGREGATE_API, messages.get("step.testRestAggregateApi"));
        } else if (shouldValidatePerformanceAggregateApi(connectionInfo)) {
            testChecklist.addStep(STEP_TEST_REST_AGGREGATE_API, messages.get("step.testPerformanceApi"));
        }
        if (connectionInfo.isMonitorEnabled()) {
            testChecklist.addStep(STEP_TEST_MONITOR, messages.get("step.testMonitor"));
        }

        // Declared outside the try so the finally block can close it. It stays null when form
        // validation fails before the context is created.
        ServiceNowTestContext.TestServiceNowCtx testServiceNowCtx = null;
        try {
            // The connectionInfo entry is read back by validateConnectionInfo and is handed to
            // every TestCallback.
            Map<String, Object> context = new HashMap<>();
            context.put("connectionInfo", connectionInfo);

            TestStepResultExceptionHandler testStepResultExceptionHandler = new TestStepResultExceptionHandler(
                messages, baseUrlProvider);
            TestCallbackRunner runner = new TestCallbackRunner(testStepResultExceptionHandler);

            // the code order is important here
            validateConnectionInfo(testChecklist, context, messages);

            // Properties are built only after validateConnectionInfo returns, because a form error
            // throws TestCannotContinueException and jumps straight to the catch.
            ConfigProperties properties = new ConfigProperties();

            properties.setProperty("serviceNow.host",
                ServiceNowInstance.sanitizeInstanceName(connectionInfo.getInstance()));
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.protocol", connectionInfo.getProtocol());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.port", connectionInfo.getPort());
            properties.setProperty("serviceNow.username", connectionInfo.getUsername());

            // With no password, the key is left out entirely rather than set to some placeholder.
            if (connectionInfo.getPassword() != null) {
                properties.setProperty("serviceNow.password", connectionInfo.getPassword());
            }

            properties.setProperty("lordeTia.proxy.enabled", Boolean.toString(connectionInfo.isProxyEnabled()));
            PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpHost",
                connectionInfo.getProxyHost());
            PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpPort",
                connectionInfo.getProxyPort());
            PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpUser",
                connectionInfo.getProxyUser());
            PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpPassword",
                connectionInfo.getProxyPassword());
            // Proxy credentials count as used when either value is non-empty. For example, user ""
            // and password "x" give "true", and both empty give "false".
            properties
                .setProperty("lordeTia.proxy.useCredentials", Boolean.toString(StringUtils
                    .isNotEmpty(connectionInfo.getProxyUser()) || StringUtils.isNotEmpty(connectionInfo.getProxyPassword())));

            // The API type is stored lowercased, so "REST" becomes "rest".
            properties.setProperty("serviceNow.api.type", connectionInfo.getApiType().toLowerCase());
            properties.setProperty("serviceNow.authType", connectionInfo.getAuthType());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.flow",
                connectionInfo.getOauth2Flow());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.clientId",
                connectionInfo.getOauth2ClientId());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.clientSecret",
                connectionInfo.getOauth2ClientSecret());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.accessTokenUri",
                connectionInfo.getOauth2TokenProviderUri());
            PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.scopes",
                connectionInfo.getOauth2Scopes());

            // The casts rely on every entry above having been stored as a String, since create
            // takes a Map<String, String>.
            Map<String, String> propertiesMap = new HashMap<>();
            for (Map.Entry<Object, Object> property : properties.entrySet()) {
                propertiesMap.put((String) property.getKey(), (String) property.getValue());
            }

            // The resulting context's application context supplies the sncService,
            // ReadReplicaHolder and TestTaskStrategy beans used below, so all steps talk to the
            // instance described by these properties.
            testServiceNowCtx = serviceNowTestContext.create(propertiesMap);
            // Effectively final copy for the lambda, because testServiceNowCtx itself is
            // reassigned and cannot be captured.
            ServiceNowTestContext.TestServiceNowCtx finalCtx = testServiceNowCtx;

            // Built here but run by readReplicaHolder below. Any TestCannotContinueException
            // thrown inside it still reaches the surrounding catch.
            Runnable runTests = () -> {
                SncService sncService = finalCtx.getCtx().getBean("sncService", SncService.class);

                // the code order is important here
                validateConnection(runner, testChecklist, context, sncService);
                // Login runs only after connection; if the connection step aborts the run, this
                // and every later step are skipped.
                validateLogin(runner, testChecklist, context, sncService);
                validateSoapOmitsNullValues(runner, testChecklist, messages, context, sncService);
                validatePermissions(runner, testChecklist, messages, context, sncService);
                // The same check as at registration time, so a step runs only when its checklist
                // entry exists.
                if (validatePlugins(connectionInfo)) {
                    validatePlugins(runner, testChecklist, messages, context, sncService);
                }

                if (shouldValidateRestAggregateApi(connectionInfo)
                    || shouldValidatePerformanceAggregateApi(connectionInfo)) {
                    validateAggregate(runner, testChecklist, messages, context, sncService);
                }
                if (connectionInfo.isMonitorEnabled()) {
                    // The monitor step receives the whole test application context rather than
                    // sncService, because it looks up TestTaskStrategy there.
                    validateMonitor(runner, testChecklist, messages, context, finalCtx.getCtx());
                }
            };

            ReadReplicaHolder readReplicaHolder = testServiceNowCtx.getCtx().getBean(ReadReplicaHolder.class);

            Optional<EnabledDisabledEnum> readReplicaState = EnumUtils
                .optionalValueOf(EnabledDisabledEnum.class, connectionInfo.getReadReplicaState());
            // A replica name is passed only when the state parses to ENABLED. A missing,
            // unparsable or DISABLED state gives null.
            String readReplicaName = readReplicaState.isPresent()
                && readReplicaState.get() == EnabledDisabledEnum.ENABLED
                    ? connectionInfo.getReadReplicaName()
                    : null;
            readReplicaHolder.runWithReadReplica(readReplicaName, runTests);
        } catch (TestCannotContinueException e) {
            // Raised by form validation or by an aborting step; the steps after it are not run.
            logger.info("Skipping the remaining steps.");
        } finally {
            // A failure to close is only logged, so the caller still gets the checklist.
            try {
                serviceNowTestContext.close(testServiceNowCtx);
            } catch (Exception exception) {
                logger.info("Failed to close node discovery.", exception);
            }
        }

        logger.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * An unavailable Aggregate plugin gives a WARNING rather than an ERROR, so the later steps
     * still run.
     */
    private void validatePlugins(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final TestMessageAccessor messages, final Map<String, Object> context, final SncService sncService) {
        runner.doTest(new TestCallback(testChecklist, STEP_TEST_PLUGINS, context) {

            @Override
            public TestStepResult run() {
                logger.info("Testing Aggregate plugin availability.");
                boolean aggregateEnabled = sncAggregatePluginTester.isAvailable(sncService);
                if (aggregateEnabled) {
                    return new TestStepResult(TestResultType.SUCCESS);
                } else {
                    return new TestStepResult(TestResultType.WARNING, messages.get("countRequestFailed"));
                }
            }

        });
    }

    /**
     * SoapOmitNullValues performs the check itself and builds the TestStepResult; this method only
     * wraps it in a callback.
     */
    private void validateSoapOmitsNullValues(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final TestMessageAccessor messages, final Map<String, Object> context, final SncService sncService) {
        runner.doTest(TestCallback.create(testChecklist, STEP_TEST_SOAP_OMIT_NULL_VALUES, context,
            () -> new SoapOmitNullValues().test(sncService, messages)));
    }

    /**
     * Counts sys_id over sys_db_object filtered to name=incident. The count is only logged, and
     * success means the request returned. Any exception goes to the runner's exception handler.
     */
    private void validateAggregate(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final TestMessageAccessor messages, final Map<String, Object> context, final SncService sncService) {
        runner.doTest(new TestCallback(testChecklist, STEP_TEST_REST_AGGREGATE_API, context) {

            @Override
            public TestStepResult run() {

                final String tableName = "sys_db_object";
                logger.info("Testing Aggregate API availability. Counting '{}' table.", tableName);
                AggregateQuery aggregateQuery = aggregateQueryBuilder.countAggregateQuery(tableName, "sys_id",
                    new SncEncodedQuery("name=incident"), TableInfo.NO_SYS_SCOPE_COLUMN);
                AggregateResponse aggregateResponse = sncService.issueAggregateRequest(aggregateQuery);
                logger.info("Count: {}", aggregateResponse.getCount());

                return new TestStepResult(TestResultType.SUCCESS);
            }

        });
    }

    /**
     * Executes TestTaskStrategy from the test context once. Known failure texts become specific
     * error messages, and anything else falls back to a generic message carrying the concatenated
     * exception messages.
     */
    private void validateMonitor(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final TestMessageAccessor messages, final Map<String, Object> context, final ApplicationContext appCtx) {
        runner.doTest(new TestCallback(testChecklist, STEP_TEST_MONITOR, context) {

            @Override
            public TestStepResult run() {
                logger.info("Testing Monitor.");

                try {
                    TestTaskStrategy testTaskStrategy = appCtx.getBean(TestTaskStrategy.class);

                    IntegrationPoolDto inPool = new IntegrationPoolDto();
                    // A random UUID gives each test run a distinct message value.
                    inPool.setMessage(UUID.randomUUID().toString());

                    testTaskStrategy.execute(inPool);

                    return new TestStepResult(TestResultType.SUCCESS);
                } catch (Exception e) {
                    logger.info("Test of LordeTia Monitor failed.", e);
                    String message = ExceptionUtils.getRootCauseMessage(e);
                    Throwable restClientException = com.lordeTia.util.lang.ExceptionUtils
                        .findExceptionByType(e, RestClientException.class);

                    // Because && binds tighter than ||, this matches either a root cause
                    // mentioning "Web service not found", or a RestClientException in the chain
                    // that is an HttpClientErrorException whose body contains "Invalid table".
                    if (message.contains("Web service not found")
                        || restClientException instanceof HttpClientErrorException
                            && ((HttpClientErrorException) restClientException).getResponseBodyAsString()
                                .contains("Invalid table")) {

                        return new TestStepResult(TestResultType.ERROR, messages.get("integrationPoolNotFound"));

                    } else if (message.contains("Failed to read a record with sys_id")) {
                        return new TestStepResult(TestResultType.ERROR,
                            messages.get("failedToReadFromIntegrationPool"));
                    }

                    // Fallback for all other failures. The full message chain is embedded in the
                    // monitorCommunicationFailed text.
                    final String error = com.lordeTia.util.lang.ExceptionUtils.getConcatenatedMessages(e);
                    return new TestStepResult(TestResultType.ERROR, messages.get("monitorCommunicationFailed", error));
                }
            }

        });
    }

    /**
     * Checks access to 23 fixed system tables, plus sys_archive_log when archiving is on, giving
     * 24. AclRequest turns the outcome into the step result.
     */
    private void validatePermissions(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final TestMessageAccessor messages, final Map<String, Object> context, final SncService sncService) {
        runner.doTest(new TestCallback(testChecklist, STEP_TEST_PERMISSIONS, context) {

            @Override
            public TestStepResult run() {
                logger.info("Testing permissions.");

                // Copied into an ArrayList because the fixed-size list from Arrays.asList would
                // throw UnsupportedOperationException on the add below.
                List<String> tableNames = new ArrayList<>(Arrays.asList("sys_dictionary", "sys_dictionary_override",
                    "sys_glide_object", "sys_audit_delete", "sys_db_object", "sys_db_view", "sys_db_view_table",
                    "sys_db_view_table_field", "sys_attachment", "sys_attachment_doc", "v_db_index",
                    "sys_table_rotation", "sys_table_rotation_schedule", "sys_properties", "sys_choice",
                    "sys_documentation", "sys_ui_list", "sys_ui_section", "sys_ui_form_section",
                    "sys_ui_list_element", "sys_ui_form", "sys_ui_element", "sys_ui_view"));

                // The primary mirror database id is passed to AclRequest along with the table
                // list.
                final Long mirrorDbId = mirrorDatabases.findPrimaryDbOrFsId();

                // sys_archive_log is checked only when archiving is enabled both in LordeTia and
                // on the instance. The instance check bypasses any cache.
                if (dataArchivingPlugin.isEnabledInLordeTia()
                    && dataArchivingPlugin.isEnabledInServiceNowNoCache(sncService)) {
                    tableNames.add("sys_archive_log");
                } else {
                    logger.info(
                        "Not testing 'sys_archive_log' permissions because the plugin is not enabled.");
                }

                AclRequest aclRequest = new AclRequest(logger, sncAggregatePluginTester, sncService,
                    aggregateQueryBuilder);
                return aclRequest.issue(mirrorDbId, tableNames).toTestStepResult(messages);
            }

        });
    }

    /**
     * Loads one sys_dictionary key. An access-forbidden error still counts as a successful login,
     * because the server processed the credentials before refusing the read. Any other exception
     * is rethrown for the runner to handle.
     */
    private void validateLogin(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final Map<String, Object> context, final SncService sncService) {
        runner.doTest(new TestCallback(testChecklist, STEP_LOGIN_TO_SERVER, context) {

            @Override
            public TestStepResult run() {
                logger.info(
                    "Testing logging in to ServiceNow (by loading one row from sys_dictionary).");

                try {
                    sncService.getKeys(new SncService.GetKeys(mirrorDatabases.findPrimaryDbOrFsId(), "sys_dictionary",
                        1, new SncEncodedQuery(), null));
                } catch (Exception e) {

                    // ExceptionWrapper decides whether the failure is an access-forbidden error;
                    // only that case is turned into success here.
                    ExceptionWrapper eWrapper = new ExceptionWrapper(e);
                    if (eWrapper.isAccessForbidden()) {
                        logger.info("Access forbidden: '{}'. This is considered as successful login.",
                            e.getMessage());
                        return new TestStepResult(TestResultType.SUCCESS);
                    } else {
                        throw e;
                    }
                }

                return new TestStepResult(TestResultType.SUCCESS);
            }

        });
    }

    /**
     * Sends the same one-row sys_dictionary request as the login step but catches nothing, so any
     * failure goes to the runner. It is the only step passed the extra true argument to doTest.
     */
    private void validateConnection(final TestCallbackRunner runner, final TestChecklist testChecklist,
        final Map<String, Object> context, final SncService sncService) {
        runner.doTest(new TestCallback(testChecklist, STEP_CONNECT_TO_SERVER, context) {

            @Override
            public TestStepResult run() {
                logger.info(
                    "Testing connection to ServiceNow (by loading one row from sys_dictionary).");

                sncService.getKeys(new SncService.GetKeys(mirrorDatabases.findPrimaryDbOrFsId(), "sys_dictionary",
                    1, new SncEncodedQuery(), null));

                return new TestStepResult(TestResultType.SUCCESS);
            }

        }, true);
    }

    /**
     * Runs outside the TestCallbackRunner. Each field error code is resolved to a message, and all
     * are joined with ", ". The form step is then set to ERROR and TestCannotContinueException
     * stops the whole test.
     */
    private void validateConnectionInfo(final TestChecklist testChecklist, final Map<String, Object> context,
        final TestMessageAccessor testMessageAccessor) {

        logger.info("Testing input form values.");

        ServiceNowConnectionInfo connectionInfo = (ServiceNowConnectionInfo) context.get("connectionInfo");
        BindingResult bindingResult = new MapBindingResult(new HashMap<String, Object>(), "connectionInfo");

        // The validator is chosen by the proxy flag; see getFormValidator.
        Validator validator = getFormValidator(connectionInfo);
        validator.validate(connectionInfo, bindingResult);

        if (bindingResult.hasErrors()) {
            List<String> errors = new ArrayList<>();
            for (FieldError error : bindingResult.getFieldErrors()) {
                errors.add(testMessageAccessor.getMessage(error.getCode(), error.getArguments()));
            }
            testChecklist.setResult(STEP_FORM_VALIDATION, TestStepResult.getError(StringUtils.join(errors, ", ")));
            throw new TestCannotContinueException();
        }

        testChecklist.setResult(STEP_FORM_VALIDATION, new TestStepResult(TestResultType.SUCCESS));
    }

    /**
     * An enabled proxy selects the validator that also covers proxy fields; otherwise only the
     * ServiceNow fields are validated.
     */
    private Validator getFormValidator(ServiceNowConnectionInfo connectionInfo) {
        Validator validator;
        if (connectionInfo.isProxyEnabled()) {
            validator = validatorProvider.getValidator("serviceNowAndProxyValidator");
        } else {
            validator = validatorProvider.getValidator("serviceNowValidator");
        }
        return validator;
    }

    /**
     * Compares the SOAP name ignoring case, while the two methods below use ApiType.matches.
     */
    private boolean validatePlugins(ServiceNowConnectionInfo connectionInfo) {
        return ApiType.SOAP.getName().equalsIgnoreCase(connectionInfo.getApiType());
    }

    private boolean shouldValidateRestAggregateApi(ServiceNowConnectionInfo connectionInfo) {
        return ApiType.REST.matches(connectionInfo.getApiType());
    }

    private boolean shouldValidatePerformanceAggregateApi(ServiceNowConnectionInfo connectionInfo) {
        return ApiType.PERFORMANCE.matches(connectionInfo.getApiType());
    }

    /**
     * Sets {@link DataArchivingPlugin}.
     *
     * @param dataArchivingPlugin
     *            the data archiving plugin
     */
    public void setDataArchivingPlugin(DataArchivingPlugin dataArchivingPlugin) {
        this.dataArchivingPlugin = dataArchivingPlugin;
    }

    /**
     * Sets mirror databases.
     *
     * @param mirrorDatabases
     *            the mirror databases to set
     */
    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }
}
