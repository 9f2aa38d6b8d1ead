/*
 * Tests LDAP settings entered in a form by running two steps in order, form validation and then a
 * live authentication, and records each outcome in a TestChecklist. Both steps are added as
 * unknown first. Each is then run through a callback whose result, or caught exception, is stored
 * under its step name, and an ERROR result throws TestCannotContinueException, which test catches
 * so that later steps keep their unknown state. The connection step builds a short-lived pair of
 * Spring contexts from the form's properties and the application's injected services,
 * authenticates the test user, and maps the outcome or exception text to localized messages. The
 * contexts it opens are closed in a finally block.
 */
package com.lordeTia.web.settings;

import com.lordeTia.dao.identity.RoleDao;
import com.lordeTia.restart.EmbeddedContextHolder;
import com.lordeTia.restart.NoopRefreshableBeansRegistry;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.ldap.LdapProperties;
import com.lordeTia.security.ldap.LdapPropertiesImpl;
import com.lordeTia.security.ldap.impl.LdapPropertiesPropertySource;
import com.lordeTia.security.realm.SecurityRealmProviderImpl;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.security.roles.MappingPropertiesImpl;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.message.WebMessageAccessor;
import com.lordeTia.web.wizard.datatest.TestCallback;
import com.lordeTia.web.wizard.datatest.TestCannotContinueException;
import com.lordeTia.web.wizard.datatest.TestChecklist;
import com.lordeTia.web.wizard.datatest.TestResultType;
import com.lordeTia.web.wizard.datatest.TestStep;
import com.lordeTia.web.wizard.datatest.TestStepResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.InvalidSearchFilterException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * Keeps no per-test state in fields; each call to test builds its own checklist, context map and
 * Spring contexts.
 */
@Component
public class LdapConfigurationTesterImpl implements LdapConfigurationTester {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final List<Integer> STANDARD_ENCRYPTED_PORTS = Arrays.asList(636, 3269);

    /**
     * Used only by validationStep; the codes of the field errors it reports are resolved as
     * message keys.
     */
    @Autowired
    @Qualifier("securityRealmTesterValidator")
    private Validator validator;

    @Autowired
    private UserService userService;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private ConfigService configService;
    @Autowired
    private PasswordEncryptor passwordEncryptor;
    @Autowired
    private WebMessageAccessor webMessageAccessor;

    /**
     * Passed into LdapPropertiesPropertySource together with the form when the test context is
     * built.
     */
    @Autowired
    private LdapProperties ldapProperties;

    @Override
    public TestChecklist test(final LdapConfigurationTesterForm form) {
        // The step ids given here must match the names the callbacks in runTests pass, because
        // results are stored by step name.
        TestChecklist testChecklist = new TestChecklist();
        // prepare test steps list
        String stepLabel = webMessageAccessor.getMessage("application.user.securityRealm.testLdap.stepFormValidation.name");
        TestStep stepFormValidation = new TestStep("ldapFormValidation", stepLabel, TestStepResult.getUnknown());
        testChecklist.addStep(stepFormValidation);

        stepLabel = webMessageAccessor.getMessage("application.user.securityRealm.testLdap.stepConnection.name");
        TestStep stepLdapConnection = new TestStep("ldapConnection", stepLabel, TestStepResult.getUnknown());
        testChecklist.addStep(stepLdapConnection);

        try {
            // A fresh context map is made for each call and handed to both callbacks; neither
            // step's run method reads it.
            runTests(form, testChecklist, new HashMap<String, Object>());
        } catch (TestCannotContinueException e) {
            // The checklist is still returned: the failed step holds its ERROR result and any
            // later step stays unknown.
            logger.info("Skipping the remaining steps.");
        }

        return testChecklist;
    }

    /**
     * Runs tests defined for the given form and stores their
     * results into 'testChecklist' object.
     *
     * @param form          tested data
     * @param testChecklist tested data results
     * @param context       shared test context
     */
    private void runTests(final LdapConfigurationTesterForm form, final TestChecklist testChecklist, final Map<String, Object> context) {
        // form validation
        testConnection(new TestCallback(testChecklist, "ldapFormValidation", context) {

            @Override
            public TestStepResult run() {
                // The outer-class prefix is needed because TestCallback has its own run method.
                // Validation runs first, so a form that fails validation never reaches the
                // connection test.
                return LdapConfigurationTesterImpl.this.validationStep(form);
            }
        });

        // testing connection
        testConnection(new TestCallback(testChecklist, "ldapConnection", context) {

            @Override
            public TestStepResult run() {
                // Calls the private testConnection overload that takes the form, not the public
                // callback runner of the same name.
                return LdapConfigurationTesterImpl.this.testConnection(form);
            }
        });
    }

    /**
     * Runs the provided callback, and stores the result
     * in test checklist object. If test failed, throws an
     * exception for interrupting further testing.
     *
     * @param callback tests
     */
    public void testConnection(TestCallback callback) {
        TestStepResult result;

        try {
            // An exception thrown by a step becomes an ERROR result carrying its message, so it
            // stops the run the same way a returned error does.
            result = callback.run();
        } catch (Exception e) {
            logger.info("Ldap test failed.", e);
            result = TestStepResult.getError(e.getMessage());
        }

        // The result is stored before the check below, so a failed step shows its error in the
        // checklist before the run is stopped.
        callback.getChecklist().setResult(callback.getStepName(), result);

        // in case the step does not pass properly, we cannot
        // continue.
        if (TestResultType.ERROR == result.getType()) {
            throw new TestCannotContinueException();
        }
    }

    /**
     * Runs form validation.
     *
     * @param form new data to test
     */
    private TestStepResult validationStep(LdapConfigurationTesterForm form) {
        // A map-backed result named connectionInfo collects the validator's errors without binding
        // to a form object.
        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
        validator.validate(form, bindingResult);

        if (bindingResult.hasErrors()) {
            List<String> errors = new ArrayList<>();
            for (FieldError error : bindingResult.getFieldErrors()) {
                // Each error code is resolved with its arguments; for example, two field errors
                // with messages "A" and "B" give one ERROR result with the text "A, B".
                errors.add(webMessageAccessor.getMessage(error.getCode(), error.getArguments()));
            }

            return TestStepResult.getError(StringUtils.join(errors, ", "));
        }

        return TestStepResult.getSuccess();
    }

    /**
     * Tests and evaluates LDAP configuration. Shows user configuration errors
     * which needs to be corrected before next step.
     *
     * @param form configuration to test
     * @return test step result
     */
    private TestStepResult testConnection(LdapConfigurationTesterForm form) {
        // Declared outside the try so that the finally block can close whatever was created before
        // a failure.
        AnnotationConfigApplicationContext rootCtx = null;
        ClassPathXmlApplicationContext ctx = null;
        EmbeddedContextHolder embeddedContextHolder = null;
        try {
            rootCtx = new AnnotationConfigApplicationContext();
            // addLast gives the form-backed source the lowest precedence, so the environment's
            // default sources win when they define the same key.
            rootCtx.getEnvironment().getPropertySources().addLast(new LdapPropertiesPropertySource(form, ldapProperties));
            rootCtx.register(LdapTesterConfiguration.class);
            rootCtx.register(PropertiesAccessorImpl.class);
            // Registered by class, so propertiesFactory is a newly constructed, empty Properties
            // object.
            rootCtx.registerBean("propertiesFactory", Properties.class);
            rootCtx.registerBean("securityRealmProvider", SecurityRealmProviderImpl.class);
            // The running application's beans are registered as ready-made singletons, so the test
            // context reuses them instead of creating its own.
            rootCtx.getBeanFactory().registerSingleton("jpaRoleDao", roleDao);
            rootCtx.getBeanFactory().registerSingleton("userService", userService);
            rootCtx.getBeanFactory().registerSingleton("configService", configService);
            rootCtx.getBeanFactory().registerSingleton("passwordEncryptor", passwordEncryptor);
            rootCtx.getBeanFactory().registerSingleton("refreshableBeansRegistry", new NoopRefreshableBeansRegistry());
            // The root context must be refreshed before it becomes the parent of the XML context
            // below, so that the XML beans can resolve beans from it.
            rootCtx.refresh();
            ctx = new ClassPathXmlApplicationContext(new String[]{"classpath:lordeTia-security-ldap.xml"}, rootCtx);
            ctx.refresh();
            logger.info("Successfully created application context.");

            // create embedded context
            embeddedContextHolder = ctx.getBean(EmbeddedContextHolder.class);
            // Created before the AuthenticationProvider is used; it is closed separately in the
            // finally block.
            embeddedContextHolder.createEmbeddedContext();
            // try authenticate the user
            AuthenticationProvider authProvider = ctx.getBean(AuthenticationProvider.class);

            List<GrantedAuthority> grantedAuths = new ArrayList<>();
            // The principal is a User that carries the test password and has an empty authority
            // list; the token repeats the password as its credentials.
            User user = new User(form.getTestUsername(), form.getTestPassword(), grantedAuths);
            Authentication userPasswordAuth = new UsernamePasswordAuthenticationToken(user, form.getTestPassword(), grantedAuths);

            String rolesCsv = null;
            // A failed login can surface here as an exception, which the catch block below turns
            // into a message.
            Authentication auth = authProvider.authenticate(userPasswordAuth);
            // Roles are read only from a LordeTiaUserDetails principal. Any other principal
            // counts as having no roles.
            if (auth.getPrincipal() instanceof LordeTiaUserDetails) {
                LordeTiaUserDetails userDetails = (LordeTiaUserDetails) auth.getPrincipal();
                rolesCsv = StringUtils.join(userDetails.getRoles(), ", ");
            }

            // For example, roles [A, B] give "A, B" in the authenticated message. An empty role
            // list joins to "" and takes the without-roles branch, and a null role list leaves
            // rolesCsv null with the same result.
            if (auth.isAuthenticated() && rolesCsv != null && !"".equals(rolesCsv)) {
                return TestStepResult.getSuccess(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.authenticated", rolesCsv));
            } else if (auth.isAuthenticated()) {
                return TestStepResult.getSuccess(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.authenticatedWithoutRoles"));
            } else {
                // Reached when authenticate returns a token whose isAuthenticated is false.
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.notAuthenticated"));
            }

        } catch (Exception e) {
            // check exception message for pre-configured messages
            String concatenatedMessages = ExceptionUtils.getConcatenatedMessages(e);
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
            logger.info("LDAP Tester failed:", e);
            // The checks run top to bottom and the first match wins, so the specific texts are
            // tested before the generic "LDAP: error code" branch and the fallbacks.
            if (concatenatedMessages.contains("An LDAP connection URL must be supplied.")) {
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.noServerProvided"));
            } else if (concatenatedMessages.contains("INVALID_CREDENTIALS: Bind failed:")) {
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.invalidManagerCredentials"));
            } else if (concatenatedMessages.contains("DSID-0C090752") // error codes reported as invalid manager credentials
                    || concatenatedMessages.contains("DSID-0C0903D9")) {
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.invalidManagerCredentials"));
            } else if (ExceptionUtils.getRootCause(e) instanceof InvalidSearchFilterException) {
                // A bad filter is assigned to the group search or the user search depending on
                // which Spring Security class appears in the stack trace.
                if (ExceptionUtils.getStackTrace(e).contains("org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator.getGrantedAuthorities")) {
                    return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.badGroupSearchFilter"));
                } else if (ExceptionUtils.getStackTrace(e).contains("org.springframework.security.ldap.authentication.BindAuthenticator.authenticate")) {
                    return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.badUserSearchFilter"));
                } else {
                    return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.badUserOrGroupSearchFilter"));
                }
            } else if (concatenatedMessages.contains("LDAP: error code")) {
                // The root cause message is passed as the argument, so the user sees the server's
                // own error text.
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.ldapErrorCode", rootCauseMessage));
            } else if (e instanceof BadCredentialsException) {
                // Only the top-level exception is checked here, not its causes.
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.invalidCredentials"));
            } else if (isShouldRecommendUsingLdaps(form)) {
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.errorRecommendLdaps", ExceptionUtils.getConcatenatedMessages(e)));
            } else {
                return TestStepResult.getError(webMessageAccessor.getMessage("application.user.securityRealm.testLdap.error", ExceptionUtils.getConcatenatedMessages(e)));
            }
        } finally {
            // The embedded context is not a bean of ctx, so closing ctx does not close it.
            if (embeddedContextHolder != null) {
                try {
                    embeddedContextHolder.closeEmbeddedContext();
                } catch (Exception e) {
                    logger.info("Failed to close LDAP Testing embedded context.", e);
                }
            }
            // The child context is closed before its parent root context, and each close has its
            // own try, so one failing close does not skip the others.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    logger.info("Failed to close LDAP Testing application context.", e);
                }
            }
            if (rootCtx != null) {
                try {
                    rootCtx.close();
                } catch (Exception e) {
                    logger.info("Failed to close LDAP Testing application context.", e);
                }
            }
        }
    }

    private boolean isShouldRecommendUsingLdaps(LdapConfigurationTesterForm form) {
        if (form == null || form.getLdapServer() == null) {
            return false;
        }
        if (form.getLdapServer().toLowerCase().startsWith("ldaps://")) {
            return false;
        }

        for (Integer encryptedPort : STANDARD_ENCRYPTED_PORTS) {
            if (form.getLdapServer().trim().endsWith(":" + encryptedPort)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registered on the root context, so its beans can be found by the child XML context.
     */
    @Configuration
    public static class LdapTesterConfiguration {
        @Bean
        public LdapProperties ldapProperties() {
            // A new LdapPropertiesImpl for the test context, separate from the outer class's
            // injected ldapProperties field.
            return new LdapPropertiesImpl();
        }

        @Bean
        public MappingProperties ldapMappingProperties(RoleDao roleDao, ConfigService configService) {
            // Built from the RoleDao and ConfigService singletons registered on the root context,
            // with the prefix string lordeTia.auth.ldap.role.mapping.
            return new MappingPropertiesImpl(roleDao, configService, "lordeTia.auth.ldap.role.mapping.", null, true);
        }
    }

}
