/*
 * Tests the wizard's ServiceNow connection tester by starting the application the way a servlet
 * container would. The config files go into a temporary data directory with an in-memory H2 URL,
 * and system properties point there. Then web.xml's context parameters and its listener are
 * applied to a mock servlet context. The tester bean is taken from the web application context
 * that results and run against a ServiceNowStandIn on a free port. The results helper turns each
 * run's steps into a name-to-"TYPE message" map. Two other tests start the program through
 * EngineTestProgram instead, and the last checks TestChecklist on its own.
 */
package com.lordeTia.web.wizard.datatest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.stubs.servicenow.ServiceNowStandIn;
import com.lordeTia.web.wizard.WizardDataStore;
import com.lordeTia.web.wizard.WizardFinish;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.net.ServerSocket;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wizard's ServiceNow connection test, run by the program (started as web.xml joins it, before the wizard) against
 * the ServiceNow stand-in: with the right password, by Basic authentication or OAuth2, every step passes, the
 * read-permission check of the metadata tables (v_db_index and the table rotations among them) included; a wrong
 * password is denied at the log-in; a wrong port fails the connection step with its message. The same over SOAP, with its
 * own steps (null values, aggregate plugin).
 */
class ServiceNowConnectionTesterImplTest {

    /**
     * JUnit gives each test method a fresh directory; the first test writes its config files here
     * and EngineTestProgram is handed it as its data directory.
     */
    @TempDir
    Path dataDir;

    @Test
    void rightPasswordPassesEveryStepByBasicAuthenticationAndOAuth2AndOverSoapWrongOneIsDeniedWrongPortIsNotReached() throws Exception {
        Path resources = Path.of("src/main/resources");
        // Only the config.jdbc.url line of the production file changes: (?m) makes ^ and $ match
        // at each line, so just that line is replaced. DB_CLOSE_DELAY=-1 keeps the named in-memory
        // database alive when connections close during startup.
        Files.writeString(dataDir.resolve("lordeTia_db.properties"), Files.readString(resources.resolve("lordeTia_db.properties"))
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:snTesterTest;DB_CLOSE_DELAY=-1"), StandardCharsets.UTF_8);
        Files.copy(resources.resolve("lordeTia_production.properties"), dataDir.resolve("lordeTia_production.properties"));
        FileUtils.copyDirectory(resources.resolve("sql").toFile(), dataDir.resolve("sql").toFile());
        // Data and config location are given as file: URIs of the temporary directory, logs as a
        // plain path under it; the keys are kept so the finally block can clear each one.
        Map<String, String> systemProperties = Map.of("lordeTia.dataDir", dataDir.toUri().toString(),
                "lordeTia.config.location", dataDir.toUri().toString(), "lordeTia.logDir", dataDir.resolve("logs").toString(),
                "spring.profiles.active", "production");
        // These are JVM-wide settings, so they stay in force until the finally block removes them.
        systemProperties.forEach(System::setProperty);

        // Resource paths resolve against src/main/webapp on the file system, as a deployed web app
        // would see them.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            // Servlet registration during startup gets a proxy whose methods all return null, so
            // the program can register servlets without a container behind it.
            @Override
            public ServletRegistration.Dynamic addServlet(String name, Class<? extends jakarta.servlet.Servlet> servletClass) {
                return (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ServletRegistration.Dynamic.class}, (proxy, method, args) -> null);
            }

            // Listeners the program adds are dropped; only the listener built from web.xml below
            // receives contextInitialized and contextDestroyed.
            @Override
            public <T extends EventListener> void addListener(T listener) {
            }
        };
        // Reading the real web.xml keeps the context parameters and listener class the same as in
        // deployment.
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
        NodeList params = webXml.getElementsByTagName("context-param");
        // Each context-param contributes its first param-name and param-value, both trimmed of the
        // whitespace XML formatting leaves around text.
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            servletContext.addInitParameter(param.getElementsByTagName("param-name").item(0).getTextContent().trim(),
                    param.getElementsByTagName("param-value").item(0).getTextContent().trim());
        }
        // Only the first listener-class element is used, created through its no-argument
        // constructor.
        ServletContextListener listener = (ServletContextListener) Class.forName(webXml.getElementsByTagName("listener-class").item(0)
                .getTextContent().trim()).getDeclaredConstructor().newInstance();
        // Snapshot of the registered drivers taken before startup, so they can be registered again
        // after shutdown.
        List<Driver> drivers = Collections.list(DriverManager.getDrivers());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        // Starting the context builds the web application context that WebApplicationContextUtils
        // looks up below.
        listener.contextInitialized(event);
        // Port 0 lets the operating system pick a free port, read back through instance.port();
        // the data directory is relative to the working directory.
        ServiceNowStandIn instance = ServiceNowStandIn.start(0, Path.of("../stubs/servicenow/data"));
        try {
            ServiceNowConnectionTester tester = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
                    .getBean(ServiceNowConnectionTester.class);
            // A step that passes renders as its type SUCCESS followed by its null message, since
            // results joins the two with a space.
            String passed = "SUCCESS null";
            Map<String, String> allPassed = Map.of("formValidation", passed, "connectToServer", passed, "loginToServer", passed,
                    "testPermissions", passed, "testRestAggregateApi", passed);

            // Map equality ignores order but requires exactly these five steps, each passed, so an
            // extra or missing step fails too.
            assertEquals(allPassed, results(tester, instance.port(), "REST", "BASIC", "admin"));
            assertEquals("ERROR ServiceNow refused the user name or password.", results(tester, instance.port(), "REST", "BASIC", "wrong").get("loginToServer"));
            // OAuth2 (password grant): the tester's REST template gets its tokens from the instance's oauth_token.do
            assertEquals(allPassed, results(tester, instance.port(), "REST", "OAUTH2", "admin"));
            // Binding to port 0 and closing at once yields a port that was free a moment ago and
            // now has no listener, so the connect step gets its error.
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertEquals("ERROR Could not connect to ServiceNow; check the instance, protocol and port.",
                    results(tester, closedPort, "REST", "BASIC", "admin").get("connectToServer"));
            // Over SOAP the step set differs: testRestAggregateApi is gone and
            // testSoapOmitNullValues and testPlugins appear, six steps in all.
            assertEquals(Map.of("formValidation", passed, "connectToServer", passed, "loginToServer", passed,
                    "testSoapOmitNullValues", passed, "testPermissions", passed, "testPlugins", passed),
                    results(tester, instance.port(), "SOAP", "BASIC", "admin"));
            assertEquals("ERROR ServiceNow refused the user name or password.", results(tester, instance.port(), "SOAP", "BASIC", "wrong").get("loginToServer"));
        } finally {
            // Teardown runs even when an assertion fails: stop the instance, shut the program
            // down, put the drivers back, then drop the properties.
            instance.stop();
            listener.contextDestroyed(event);
            for (Driver driver : drivers) {
                // the program deregisters the JDBC drivers when it stops; the tests after this one need them
                DriverManager.registerDriver(driver);
            }
            // The properties are removed, not set back to any earlier value.
            systemProperties.keySet().forEach(System::clearProperty);
        }
    }

    /** OAuth2 chosen in the wizard: the program's first ServiceNow calls after Finish use it, without a restart. */
    @Test
    void oAuth2ChosenInTheWizardIsUsedAtOnce() throws Exception {
        // Each test gives its H2 database its own name so in-memory databases of different tests
        // never share data.
        try (EngineTestProgram program = new EngineTestProgram(dataDir, false, ApiType.REST, dbProperties -> dbProperties
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:oauth2Wizard;DB_CLOSE_DELAY=-1"), false)) {
            WizardDataStore data = program.wizardData();
            // Only the authentication fields of the wizard data change; the client id and secret
            // match the ones results uses against the same instance.
            data.getServiceNowForm().setAuthType(AuthType.OAUTH2);
            data.getServiceNowForm().setOauth2Flow(OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS);
            data.getServiceNowForm().setOauth2ClientId("standin-client");
            data.getServiceNowForm().setOauth2ClientSecret("standin-secret");
            // Finish and the table listing run together as the background user, the listing
            // straight after finish, so finding incident shows the OAuth2 settings already apply.
            List<String> tables = EngineTestProgram.asBackgroundUser(() -> {
                program.context.getBean(WizardFinish.class).finish(data);
                return program.context.getBean(SncService.class).findTableNames().getNames();
            });
            assertTrue(tables.contains("incident"), tables.toString());
        }
    }

    /** Over SOAP, an instance whose sys_properties can't be read: the null-values step warns that it could not test. */
    @Test
    void unreadableSoapNullValuesPropertyIsReportedAsAWarning(@TempDir Path standInData) throws Exception {
        // Working on a copy in its own temporary directory keeps the shared instance data intact
        // when sys_properties.json is deleted.
        FileUtils.copyDirectory(new File("../stubs/servicenow/data"), standInData.toFile());
        Files.delete(standInData.resolve("sys_properties.json"));
        ServiceNowStandIn instance = ServiceNowStandIn.start(0, standInData);
        try (EngineTestProgram program = new EngineTestProgram(dataDir, false, ApiType.SOAP, dbProperties -> dbProperties
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:soapNullValues;DB_CLOSE_DELAY=-1"), false)) {
            // Only the null-values step is checked here; its result is a WARNING, not an ERROR,
            // when the property can't be read.
            assertEquals("WARNING Could not test whether SOAP omits null values.", results(program.context
                    .getBean(ServiceNowConnectionTester.class), instance.port(), "SOAP", "BASIC", "admin").get("testSoapOmitNullValues"));
        } finally {
            instance.stop();
        }
    }

    /** A step listed by name and message, which the test has not reached yet, is not tested. */
    @Test
    void listedStepIsNotTestedBeforeItRuns() {
        TestChecklist checklist = new TestChecklist();
        checklist.addStep("connectToServer", "Connecting to ServiceNow");
        // A step that has only been added carries no result, so isTested is false.
        assertFalse(checklist.getSteps().get(0).isTested());
    }

    /**
     * Fills the connection info as the wizard form would send it, with only port, API type,
     * authentication type and password varying between calls. It returns the step results in the
     * order the tester produced them.
     */
    private static Map<String, String> results(ServiceNowConnectionTester tester, int port, String apiType, String authType,
                                               String password) {
        ServiceNowConnectionInfo info = new ServiceNowConnectionInfo();
        info.setProtocol("http");
        info.setInstance("127.0.0.1");
        info.setPort(String.valueOf(port));
        info.setApiType(apiType);
        info.setAuthType(authType);
        info.setUsername("admin");
        info.setPassword(password);
        info.setProxyHost(""); // as the form sends an empty proxy field
        info.setProxyPort("");
        info.setOauth2Flow("RESOURCE_OWNER_PASSWORD_CREDENTIALS");
        info.setOauth2ClientId("standin-client");
        info.setOauth2ClientSecret("standin-secret");
        // LinkedHashMap keeps step order for failure messages; a repeated step name would keep
        // only its last result.
        Map<String, String> results = new LinkedHashMap<>();
        tester.test(info).getSteps().forEach(step -> results.put(step.getName(), step.getResult().getType() + " " + step.getResult().getMessage()));
        return results;
    }
}
