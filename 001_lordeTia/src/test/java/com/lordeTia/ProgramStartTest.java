/*
 * Boots the web application in-process as its web.xml describes, on a fresh data directory, and
 * walks the first-run path. The test writes a properties copy that points the config database at
 * an in-memory H2, sets system properties, loads web.xml's context parameters into a servlet
 * context that records registrations, and runs the declared listener. It then checks migration and
 * seed data, the schedulers, that GET / redirects to the wizard, that an unattended wizard request
 * finishes setup from wizard.properties, and that the user it creates can log in through the
 * filter chain.
 */
package com.lordeTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts the program as WEB-INF/web.xml joins it: its context parameters, its listener (which registers the
 * DispatcherServlet "lordeTia" and refreshes the root context), its filters in mapping order, on a new data
 * directory whose config database is an in-memory H2.
 */
public class ProgramStartTest {

    private static final String WEBAPP = "src/main/webapp";
    /**
     * Each name must resolve to a Quartz Scheduler bean in the root context.
     */
    private static final String[] SCHEDULERS = {"SynchronizationScheduler", "MaintenanceScheduler", "NodeMaintenanceScheduler",
            "ClusterScheduler", "LordeTiaMonitorScheduler", "AsyncProcessLordeTiaScheduler"};

    @TempDir
    Path dataDir;

    @Test
    void newInstallationMigratesTheConfigDatabaseStartsTheSchedulersAndSendsRootToTheWizard() throws Exception {
        Path resources = Path.of("src/main/resources");
        // Only the config.jdbc.url line is replaced, (?m) letting ^ and $ match per line;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
        // JdbcTemplate below sees what migration wrote.
        String dbProperties = Files.readString(resources.resolve("lordeTia_db.properties"), StandardCharsets.UTF_8)
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:programStartTest;DB_CLOSE_DELAY=-1");
        Files.writeString(dataDir.resolve("lordeTia_db.properties"), dbProperties, StandardCharsets.UTF_8);
        Files.copy(resources.resolve("lordeTia_production.properties"), dataDir.resolve("lordeTia_production.properties"));
        FileUtils.copyDirectory(resources.resolve("sql").toFile(), dataDir.resolve("sql").toFile());

        // Data and config locations are file URIs of the temporary directory, the log directory a
        // plain path; all four are cleared in the outer finally so later tests in the JVM do not
        // inherit them.
        Map<String, String> systemProperties = Map.of(
                "lordeTia.dataDir", dataDir.toUri().toString(),
                "lordeTia.config.location", dataDir.toUri().toString(),
                "lordeTia.logDir", dataDir.resolve("logs").toString(),
                "spring.profiles.active", "production");
        systemProperties.forEach(System::setProperty);

        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WEBAPP, "WEB-INF/web.xml"));
        WebXmlServletContext servletContext = new WebXmlServletContext();
        for (Element param : elements(webXml.getDocumentElement(), "context-param")) {
            servletContext.addInitParameter(text(param, "param-name"), text(param, "param-value"));
        }
        // Only the first listener element is instantiated; its contextInitialized registers the
        // DispatcherServlet through addServlet and refreshes the root context.
        ServletContextListener listener = (ServletContextListener) Class.forName(
                text(elements(webXml.getDocumentElement(), "listener").get(0), "listener-class")).getDeclaredConstructor().newInstance();
        ServletContextEvent event = new ServletContextEvent(servletContext);
        listener.contextInitialized(event);
        // The finally block calls contextDestroyed so the root context is closed even when an
        // assertion fails.
        try {
            WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);

            JdbcTemplate configDb = new JdbcTemplate(root.getBean("dataSource", DataSource.class));
            // A new installation needs one successful version 1 migration row, a
            // SUPER_ADMINISTRATOR role with id 1 and wizard.finished still false, which is what
            // sends / to the wizard.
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
            // The servlet is built from the class the listener registered and initialised on the
            // same context, where the root context is stored.
            Servlet dispatcher = servletClass.getDeclaredConstructor().newInstance();
            dispatcher.init(new MockServletConfig(servletContext, "lordeTia"));

            MockHttpServletResponse response = new MockHttpServletResponse();
            // Each request gets a new chain, since a MockFilterChain can be run only once;
            // filters() also builds and initialises fresh filter instances for every call.
            new MockFilterChain(dispatcher, filters(webXml, servletContext)).doFilter(new MockHttpServletRequest(servletContext, "GET", "/"), response);

            assertEquals(302, response.getStatus());
            assertTrue(response.getRedirectedUrl().endsWith("/wizard"), response.getRedirectedUrl());

            // unattended setup: with lordeTia.wizard.init.enabled, the first wizard request finishes the wizard from
            // the class path's wizard.properties (README), and the file's user signs in
            Files.writeString(dataDir.resolve("wizard.properties"), String.join("\n", "serviceNow.host=127.0.0.1",
                    "serviceNow.user=admin", "serviceNow.password=admin", "database.type=postgres", "database.server=127.0.0.1",
                    "database.port=1", "database.database=mirror", "database.schema=public", "database.user=lordetia",
                    "database.password=lordetia", "fileSystem.type=LOCAL", "users.name=unattended", "users.password=Unattended1!"));
            System.setProperty("lordeTia.wizard.init.enabled", "true");
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Wrapping the context class loader with one that also sees the data directory lets
            // wizard.properties be found as a class path resource; the loader and the property are
            // restored in finally.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dataDir.toUri().toURL()}, classLoader));
            try {
                MockHttpServletRequest wizard = new MockHttpServletRequest(servletContext, "GET", "/wizard");
                wizard.setServletPath("/wizard");
                new MockFilterChain(dispatcher, filters(webXml, servletContext)).doFilter(wizard, new MockHttpServletResponse());
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
                System.clearProperty("lordeTia.wizard.init.enabled");
            }
            assertEquals("true", configDb.queryForObject("SELECT property_value FROM config WHERE property_key = 'wizard.finished'", String.class));
            MockHttpSession session = new MockHttpSession(servletContext);
            MockHttpServletRequest loginPage = new MockHttpServletRequest(servletContext, "GET", "/login");
            loginPage.setServletPath("/login");
            loginPage.setSession(session);
            // The GET of the login page stores a CSRF token as request attribute "_csrf" and in
            // the shared session; the POST must send it back for the login to be accepted.
            new MockFilterChain(dispatcher, filters(webXml, servletContext)).doFilter(loginPage, new MockHttpServletResponse());
            MockHttpServletRequest login = new MockHttpServletRequest(servletContext, "POST", "/login");
            login.setServletPath("/login");
            login.setSession(session);
            login.addParameter("_csrf", ((CsrfToken) loginPage.getAttribute("_csrf")).getToken());
            login.addParameter("username", "unattended");
            login.addParameter("password", "Unattended1!");
            response = new MockHttpServletResponse();
            new MockFilterChain(dispatcher, filters(webXml, servletContext)).doFilter(login, response);
            assertEquals(302, response.getStatus());
            // The login must redirect to a URL that does not contain "login".
            assertTrue(!response.getRedirectedUrl().contains("login"), response.getRedirectedUrl());
            dispatcher.destroy();
        } finally {
            listener.contextDestroyed(event);
            systemProperties.keySet().forEach(System::clearProperty);
        }
    }

    /** The filters of web.xml in the order of their mappings, each initialised with its init-params. */
    private static Filter[] filters(Document webXml, MockServletContext servletContext) throws Exception {
        // Only filters whose mappings match path "/" for REQUEST dispatch are kept, in
        // first-mapping order.
        return mappedFilters(webXml, servletContext).stream().filter(filter -> filter.matches("/", DispatcherType.REQUEST))
                .map(MappedFilter::filter).toArray(Filter[]::new);
    }

    /** A filter of web.xml with the URL patterns and dispatcher types of its mappings. */
    public record MappedFilter(Filter filter, List<String> urlPatterns, Set<DispatcherType> dispatcherTypes) {
        public boolean matches(String path, DispatcherType dispatcherType) {
            return dispatcherTypes.contains(dispatcherType) && urlPatterns.stream().anyMatch(pattern -> pattern.endsWith("/*")
                    ? (path + "/").startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(path));
        }
    }

    /** The filters of web.xml in the order of their mappings, each initialised with its init-params. */
    public static List<MappedFilter> mappedFilters(Document webXml, MockServletContext servletContext) throws Exception {
        // Declarations are indexed by name first so a mapping can name a filter declared anywhere
        // in the file.
        Map<String, Element> declared = new LinkedHashMap<>();
        for (Element filter : elements(webXml.getDocumentElement(), "filter")) {
            declared.put(text(filter, "filter-name"), filter);
        }
        Map<String, MappedFilter> mapped = new LinkedHashMap<>();
        for (Element mapping : elements(webXml.getDocumentElement(), "filter-mapping")) {
            String name = text(mapping, "filter-name");
            // A filter named by several mappings is created and initialised once; later mappings
            // only add patterns and dispatcher types.
            if (!mapped.containsKey(name)) {
                Element declaration = declared.get(name);
                Filter filter = (Filter) Class.forName(text(declaration, "filter-class")).getDeclaredConstructor().newInstance();
                MockFilterConfig config = new MockFilterConfig(servletContext, name);
                for (Element param : elements(declaration, "init-param")) {
                    config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
                }
                filter.init(config);
                mapped.put(name, new MappedFilter(filter, new ArrayList<>(), new LinkedHashSet<>()));
            }
            // Only url-pattern elements are read; a servlet-name in a mapping adds nothing.
            elements(mapping, "url-pattern").forEach(pattern -> mapped.get(name).urlPatterns().add(pattern.getTextContent().trim()));
            List<Element> dispatchers = elements(mapping, "dispatcher");
            dispatchers.forEach(dispatcher -> mapped.get(name).dispatcherTypes().add(DispatcherType.valueOf(dispatcher.getTextContent().trim())));
            // A mapping without dispatcher elements defaults to REQUEST, as the servlet
            // specification does.
            if (dispatchers.isEmpty()) {
                mapped.get(name).dispatcherTypes().add(DispatcherType.REQUEST);
            }
        }
        return new ArrayList<>(mapped.values());
    }

    /** The error pages of web.xml: location by error code or exception type. */
    public static Map<String, String> errorPages(Document webXml) {
        Map<String, String> pages = new LinkedHashMap<>();
        for (Element page : elements(webXml.getDocumentElement(), "error-page")) {
            // A page with an error-code is keyed by the code, otherwise by its exception-type; a
            // later page with the same key replaces the earlier location.
            String key = elements(page, "error-code").isEmpty() ? text(page, "exception-type") : text(page, "error-code");
            pages.put(key, text(page, "location"));
        }
        return pages;
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            // Only direct children are examined, not deeper descendants.
            if (parent.getChildNodes().item(i) instanceof Element element && element.getTagName().equals(name)) {
                result.add(element);
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        // Takes the first matching child and throws IndexOutOfBoundsException when there is none.
        return elements(parent, name).get(0).getTextContent().trim();
    }

    /** A servlet context that, like the container, takes the servlets and listeners the program registers. */
    private static class WebXmlServletContext extends MockServletContext {

        /**
         * These collections record what the program registers, so the test can create the
         * DispatcherServlet itself and check its mapping.
         */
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
            // A JDK proxy stands in for the registration: addMapping adds the patterns to this
            // servlet's set and returns an empty set, meaning no conflicts; getName, getClassName
            // and getMappings answer from the recorded values.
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
            // Listeners are only recorded, never called.
            listeners.add(listener);
        }

        @Override
        public void addListener(Class<? extends EventListener> listenerClass) {
            listeners.add(listenerClass);
        }
    }
}
