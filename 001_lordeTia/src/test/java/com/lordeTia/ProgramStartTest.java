package com.lordeTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;


import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts the program as WEB-INF/web.xml joins it: its context parameters, its listener (which registers the
 * DispatcherServlet "lordeTia" and refreshes the root context), its filters in mapping order, on a new data
 * directory whose config database is an in-memory H2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramStartTest {

    private static final String WEBAPP = "src/main/webapp";
    private static final String[] SCHEDULERS = {"SynchronizationScheduler", "MaintenanceScheduler", "NodeMaintenanceScheduler",
            "ClusterScheduler", "LordeTiaMonitorScheduler", "AsyncProcessLordeTiaScheduler"};

    @TempDir
    static Path dataDir;

    private static Document webXml;
    private static WebXmlServletContext servletContext;
    private static ServletContextListener listener;

    /** Starts the program once for both tests, as the container does, on a new data directory. */
    @BeforeAll
    static void start() throws Exception {
        Path resources = Path.of("src/main/resources");
        String dbProperties = Files.readString(resources.resolve("lordeTia_db.properties"), StandardCharsets.UTF_8)
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:programStartTest;DB_CLOSE_DELAY=-1");
        Files.writeString(dataDir.resolve("lordeTia_db.properties"), dbProperties, StandardCharsets.UTF_8);
        Files.copy(resources.resolve("lordeTia_production.properties"), dataDir.resolve("lordeTia_production.properties"));
        FileUtils.copyDirectory(resources.resolve("sql").toFile(), dataDir.resolve("sql").toFile());

        systemProperties().forEach(System::setProperty);
        webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WEBAPP, "WEB-INF/web.xml"));
        servletContext = new WebXmlServletContext();
        for (Element param : elements(webXml.getDocumentElement(), "context-param")) {
            servletContext.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        listener = (ServletContextListener) Class.forName(
                text(elements(webXml.getDocumentElement(), "listener").get(0), "listener-class")).getDeclaredConstructor().newInstance();
        listener.contextInitialized(new ServletContextEvent(servletContext));
    }

    @AfterAll
    static void stop() {
        try {
            listener.contextDestroyed(new ServletContextEvent(servletContext));
        } finally {
            systemProperties().keySet().forEach(System::clearProperty);
        }
    }

    private static Map<String, String> systemProperties() {
        return Map.of(
                "lordeTia.dataDir", dataDir.toUri().toString(),
                "lordeTia.config.location", dataDir.toUri().toString(),
                "lordeTia.logDir", dataDir.resolve("logs").toString(),
                "spring.profiles.active", "production");
    }

    @Test
    @Order(1)
    void newInstallationMigratesTheConfigDatabaseStartsTheSchedulersAndSendsRootToTheWizard() throws Exception {
        WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        JdbcTemplate configDb = new JdbcTemplate(root.getBean("dataSource", DataSource.class));
        assertEquals(1, configDb.queryForObject("SELECT COUNT(*) FROM schema_version WHERE version = '1' AND success", Integer.class));
        assertEquals("SUPER_ADMINISTRATOR", configDb.queryForObject("SELECT role_name FROM role WHERE id = 1", String.class));
        assertEquals("false", configDb.queryForObject("SELECT property_value FROM config WHERE property_key = 'wizard.finished'", String.class));

        // the SynchronizationScheduler is started by the first run of the cluster job
        long deadline = System.currentTimeMillis() + 60_000;
        for (String name : SCHEDULERS) {
            Scheduler scheduler = root.getBean(name, Scheduler.class);
            while (!scheduler.isStarted() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(scheduler.isStarted(), name + " not started");
        }
        // every long screen action (import, data viewer metadata, H2 migration) triggers this one job
        assertTrue(root.getBean("AsyncProcessLordeTiaScheduler", Scheduler.class).checkExists(new JobKey("asyncProcessJob")));

        Class<? extends Servlet> servletClass = servletContext.servlets.get("lordeTia");
        assertNotNull(servletClass, "the listener registers the DispatcherServlet");
        assertEquals(Set.of("/"), servletContext.mappings.get("lordeTia"));
        Servlet dispatcher = servletClass.getDeclaredConstructor().newInstance();
        dispatcher.init(new MockServletConfig(servletContext, "lordeTia"));

        MockHttpServletResponse response = new MockHttpServletResponse();
        new MockFilterChain(dispatcher, filters(webXml, servletContext, "/", DispatcherType.REQUEST)).doFilter(new MockHttpServletRequest(servletContext, "GET", "/"), response);

        assertEquals(302, response.getStatus());
        assertTrue(response.getRedirectedUrl().endsWith("/wizard"), response.getRedirectedUrl());
        dispatcher.destroy();
    }

    /**
     * The REST API as web.xml joins it (API marker, security filters, dispatcher, error pages): each mistake is
     * answered with the program's JSON error and its status, requests are read strictly and checked by the
     * validators the controller names.
     */
    @Test
    @Order(2)
    void restApiAnswersMistakesWithTheProgramsJsonErrorAndValidatesItsRequests() throws Exception {
        // the wizard's last steps: its user, then the wizard finished
        WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        JdbcTemplate configDb = new JdbcTemplate(root.getBean("dataSource", DataSource.class));
        configDb.update("INSERT INTO users (id, active, username, password, timezone) VALUES (1, TRUE, 'admin', ?, 'UTC')",
                new BCryptPasswordEncoder().encode("secret"));
        configDb.update("INSERT INTO user_role (users_id, roles_id) VALUES (1, 1)");
        configDb.update("INSERT INTO userSecurityRealm (user_id, name) VALUES (1, 'DATABASE')");
        ((ConfigurableEnvironment) root.getEnvironment()).getPropertySources().addFirst(new MapPropertySource("wizard", Map.of("wizard.finished", "true")));
        Servlet dispatcher = servletContext.servlets.get("lordeTia").getDeclaredConstructor().newInstance();
        dispatcher.init(new MockServletConfig(servletContext, "lordeTia"));

        assertError(404, serve(dispatcher, "GET", "/api/v2/synchronization/999", "secret", null));
        assertError(401, serve(dispatcher, "GET", "/api/v2/synchronization", "wrong", null));
        assertError(405, serve(dispatcher, "PATCH", "/api/v2/synchronization", "secret", null));
        assertError(400, serve(dispatcher, "POST", "/api/v2/synchronization", "secret", "{bad"));
        // the strict reader refuses a field the request does not have
        assertError(400, serve(dispatcher, "POST", "/api/v2/synchronization", "secret",
                "{\"sync\": {\"name\": \"incidents\", \"table\": \"incident\", \"mirrorDbId\": 1, \"unknown\": 1}}"));

        MockHttpServletResponse noColumns = serve(dispatcher, "POST", "/api/v2/synchronization", "secret",
                "{\"sync\": {\"name\": \"incidents\", \"table\": \"incident\", \"mirrorDbId\": 1, \"scheduler\": {\"type\": \"MANUALLY\"}}}");
        assertEquals(400, noColumns.getStatus());
        assertEquals("{\"errors\":[{\"field\":\"sync.columns\",\"message\":\"Required.\"}]}", noColumns.getContentAsString());
        dispatcher.destroy();
    }

    private static void assertError(int status, MockHttpServletResponse response) throws Exception {
        assertEquals(status, response.getStatus(), response.getContentAsString());
        assertEquals("application/json", response.getContentType(), response.getContentAsString());
        assertTrue(response.getContentAsString().matches("\\{\"message\":\"[^\"]+\"}"), response.getContentAsString());
    }

    /**
     * One request as the container serves it: the filters mapped on its path, the dispatcher, then, for an error
     * status or exception, the error page web.xml names for it, dispatched as ERROR on the same request.
     */
    private static MockHttpServletResponse serve(Servlet dispatcher, String method, String path, String password, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, path);
        request.setServletPath(path);
        request.addHeader("Accept", "application/json");
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            request.setContentType("application/json");
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        Throwable thrown = null;
        try {
            new MockFilterChain(dispatcher, filters(webXml, servletContext, path, DispatcherType.REQUEST)).doFilter(request, response);
        } catch (ServletException | RuntimeException e) {
            thrown = e instanceof ServletException && e.getCause() != null ? e.getCause() : e;
        }
        // the container's error page answers a sendError (a committed response without body) or an exception
        String location = null;
        boolean sentError = response.isCommitted() && response.getContentLength() == 0 && response.getContentAsByteArray().length == 0;
        for (Element page : elements(webXml.getDocumentElement(), "error-page")) {
            boolean exceptionPage = !elements(page, "exception-type").isEmpty();
            if (thrown != null ? exceptionPage : sentError && !exceptionPage && text(page, "error-code").equals(String.valueOf(response.getStatus()))) {
                location = text(page, "location");
            }
        }
        if (location == null) {
            return response;
        }
        MockHttpServletResponse errorResponse = new MockHttpServletResponse();
        errorResponse.setStatus(thrown != null ? 500 : response.getStatus());
        request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, errorResponse.getStatus());
        request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, thrown);
        request.setAttribute(RequestDispatcher.ERROR_REQUEST_URI, path);
        request.setDispatcherType(DispatcherType.ERROR);
        request.setRequestURI(location);
        request.setServletPath(location);
        new MockFilterChain(dispatcher, filters(webXml, servletContext, location, DispatcherType.ERROR)).doFilter(request, errorResponse);
        return errorResponse;
    }

    /**
     * The filters of web.xml mapped on the path for the dispatcher type (REQUEST unless the mapping lists others),
     * in the order of their mappings, each initialised with its init-params.
     */
    private static Filter[] filters(Document webXml, MockServletContext servletContext, String path, DispatcherType dispatcherType) throws Exception {
        Map<String, Element> declared = new LinkedHashMap<>();
        for (Element filter : elements(webXml.getDocumentElement(), "filter")) {
            declared.put(text(filter, "filter-name"), filter);
        }
        Set<String> mapped = new LinkedHashSet<>();
        for (Element mapping : elements(webXml.getDocumentElement(), "filter-mapping")) {
            String pattern = text(mapping, "url-pattern");
            List<String> dispatchers = elements(mapping, "dispatcher").stream().map(Element::getTextContent).toList();
            if (path.startsWith(pattern.substring(0, pattern.length() - 1))
                    && (dispatchers.isEmpty() ? dispatcherType == DispatcherType.REQUEST : dispatchers.contains(dispatcherType.name()))) {
                mapped.add(text(mapping, "filter-name"));
            }
        }
        List<Filter> filters = new ArrayList<>();
        for (String name : mapped) {
            Element declaration = declared.get(name);
            Filter filter = (Filter) Class.forName(text(declaration, "filter-class")).getDeclaredConstructor().newInstance();
            MockFilterConfig config = new MockFilterConfig(servletContext, name);
            for (Element param : elements(declaration, "init-param")) {
                config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
            }
            filter.init(config);
            filters.add(filter);
        }
        return filters.toArray(new Filter[0]);
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element element && element.getTagName().equals(name)) {
                result.add(element);
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        return elements(parent, name).get(0).getTextContent().trim();
    }

    /** A servlet context that, like the container, takes the servlets and listeners the program registers. */
    private static class WebXmlServletContext extends MockServletContext {

        final Map<String, Class<? extends Servlet>> servlets = new LinkedHashMap<>();
        final Map<String, Set<String>> mappings = new LinkedHashMap<>();
        final List<Object> listeners = new ArrayList<>();

        WebXmlServletContext() {
            super(WEBAPP, new FileSystemResourceLoader());
        }

        @Override
        public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
            servlets.put(servletName, servletClass);
            Set<String> servletMappings = mappings.computeIfAbsent(servletName, k -> new LinkedHashSet<>());
            return (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ServletRegistration.Dynamic.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "addMapping" -> {
                            servletMappings.addAll(List.of((String[]) args[0]));
                            yield Set.of();
                        }
                        case "getName" -> servletName;
                        case "getClassName" -> servletClass.getName();
                        case "getMappings" -> servletMappings;
                        default -> null;
                    });
        }

        @Override
        public <T extends EventListener> void addListener(T listener) {
            listeners.add(listener);
        }

        @Override
        public void addListener(Class<? extends EventListener> listenerClass) {
            listeners.add(listenerClass);
        }
    }
}
