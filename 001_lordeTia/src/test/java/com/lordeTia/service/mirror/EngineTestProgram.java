/*
 * Runs the whole web application in-process for tests. The constructor copies the properties files
 * and SQL scripts into a data directory, points JVM system properties at it and starts a
 * ServiceNowStandIn server. start then boots the root context through
 * LordeTiaContextLoaderListener on a MockServletContext and initialises the DispatcherServlet
 * lordeTia, whose context becomes the public context field. Unless told not to, the constructor
 * runs WizardFinish with wizardData, so endpoints exist without a restart. Tests use context
 * beans, perform, request or browser, and the serviceNow helpers; close stops everything and
 * clears the JVM-wide properties.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.ProgramStartTest;
import com.lordeTia.context.util.LordeTiaContextLoaderListener;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.stubs.servicenow.ServiceNowStandIn;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.web.wizard.WizardDataStore;
import com.lordeTia.web.wizard.WizardFinish;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UserForm;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The program as WEB-INF/web.xml starts it (context parameters, listener, DispatcherServlet "lordeTia") on a new data
 * directory with an in-memory config database, set up by the wizard with no licence key: the ServiceNow stand-in
 * (data of stubs/servicenow) and the given data endpoints. Without the licence check, the root context has no
 * WatchDogAspect, so a synchronization runs the engine the way MirrorJob runs it, beneath the aspect.
 */
public final class EngineTestProgram implements AutoCloseable {

    /**
     * A relative path, so resources, sql and web.xml are found only when the working directory is
     * the module root.
     */
    private static final Path RESOURCES = Path.of("src/main/resources");

    public final ServiceNowStandIn serviceNow;
    /**
     * The system properties set in the constructor, kept so close clears exactly these keys.
     */
    private final Map<String, String> systemProperties;
    /**
     * The listener, event, servlet, filters and error pages are kept from start: stopProgram shuts
     * the servlet and root context down with them, and perform applies web.xml's filters and error
     * pages.
     */
    private LordeTiaContextLoaderListener listener;
    private ServletContextEvent event;
    private DispatcherServlet dispatcher;
    private List<ProgramStartTest.MappedFilter> filters;
    private Map<String, String> errorPages;
    /**
     * The DispatcherServlet's own web application context, which tests use to look up beans.
     */
    public WebApplicationContext context;
    /**
     * Only used to fill the API type of the wizard's ServiceNow form.
     */
    private final ApiType apiType;

    public EngineTestProgram(Path dataDir, boolean licenceCheck, EndpointForm... endpoints) throws Exception {
        // Defaults the ServiceNow API type to REST.
        this(dataDir, licenceCheck, ApiType.REST, endpoints);
    }

    /** With the given ServiceNow API type chosen in the wizard. */
    public EngineTestProgram(Path dataDir, boolean licenceCheck, ApiType apiType, EndpointForm... endpoints) throws Exception {
        // Replaces the whole config.jdbc.url line with an in-memory H2 URL named after the data
        // directory, so programs on different directories get separate databases. (?m) makes ^ and
        // $ match at each line, and DB_CLOSE_DELAY=-1 keeps the database alive while no connection
        // is open.
        this(dataDir, licenceCheck, apiType, dbProperties -> dbProperties.replaceAll("(?m)^config\\.jdbc\\.url=.*$",
                "config.jdbc.url=jdbc:h2:mem:" + dataDir.getFileName() + ";DB_CLOSE_DELAY=-1"), true, endpoints);
    }

    /**
     * On the config database that the given change of lordeTia_db.properties names; without the wizard, a new
     * installation whose wizard is open.
     */
    public EngineTestProgram(Path dataDir, boolean licenceCheck, ApiType apiType, UnaryOperator<String> configDatabase, boolean wizard,
                             EndpointForm... endpoints) throws Exception {
        this.apiType = apiType;
        // configDatabase rewrites the properties text before it is written into the data
        // directory.
        String dbProperties = configDatabase.apply(Files.readString(RESOURCES.resolve("lordeTia_db.properties"), StandardCharsets.UTF_8));
        Files.writeString(dataDir.resolve("lordeTia_db.properties"), dbProperties, StandardCharsets.UTF_8);
        // Files.copy without options throws if the target exists, so dataDir must not already hold
        // this file.
        Files.copy(RESOURCES.resolve("lordeTia_production.properties"), dataDir.resolve("lordeTia_production.properties"));
        FileUtils.copyDirectory(RESOURCES.resolve("sql").toFile(), dataDir.resolve("sql").toFile());
        // The data and config locations are given in URI form and the log directory as a plain
        // path.
        systemProperties = Map.of(
                "lordeTia.dataDir", dataDir.toUri().toString(),
                "lordeTia.config.location", dataDir.toUri().toString(),
                "lordeTia.logDir", dataDir.resolve("logs").toString(),
                "spring.profiles.active", "production");
        // Set before start so that both contexts read them while loading.
        systemProperties.forEach(System::setProperty);
        // Started with port 0 and the data of ../stubs/servicenow/data, before the wizard, so
        // wizardData can put the server's port into the ServiceNow form.
        serviceNow = ServiceNowStandIn.start(0, Path.of("../stubs/servicenow/data"));

        // set up by the wizard, then used without a restart, as a user goes on from the wizard's last page
        start(licenceCheck);
        if (wizard) {
            // WizardFinish runs as the background user; an exception from it leaves the
            // constructor through asBackgroundUser.
            asBackgroundUser(() -> {
                context.getBean(WizardFinish.class).finish(wizardData(endpoints));
                return null;
            });
        }
    }

    private void start(boolean licenceCheck) throws Exception {
        // Registered before each start, so a program started after another one stopped in the same
        // JVM still finds its JDBC drivers.
        registerDrivers();
        // the listener registers the DispatcherServlet itself; here it is initialised below
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
                // The listener registers the servlet itself, so addServlet returns a dynamic
                // proxy: addMapping answers an empty set, meaning no conflicting mappings, and
                // every other method returns null.
                return (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ServletRegistration.Dynamic.class}, (proxy, method, args) -> method.getName().equals("addMapping") ? Set.of() : null);
            }

            // Listeners passed to this addListener overload are dropped, so only the listener
            // created below receives contextInitialized.
            @Override
            public <T extends EventListener> void addListener(T eventListener) {
            }
        };
        servletContext.addInitParameter("applicationVersion", "1.0.0-SNAPSHOT");
        servletContext.addInitParameter("contextConfigLocation", "classpath:lordeTia-root.xml");
        // The same initializer list web.xml gives, with WithoutLicenceCheck appended only when
        // licenceCheck is false.
        servletContext.addInitParameter("contextInitializerClasses", "com.lordeTia.util.context.LordeTiaAppContextInitializer"
                + (licenceCheck ? "" : "," + WithoutLicenceCheck.class.getName()));
        listener = new LordeTiaContextLoaderListener();
        event = new ServletContextEvent(servletContext);
        // The root context must exist before the DispatcherServlet initialises, since the servlet
        // finds it through the servlet context and uses it as its parent.
        listener.contextInitialized(event);
        dispatcher = new DispatcherServlet();
        // The servlet name lordeTia gives the namespace lordeTia-servlet, from which Spring
        // derives the servlet context's default configuration file.
        dispatcher.init(new MockServletConfig(servletContext, "lordeTia"));
        context = dispatcher.getWebApplicationContext();
        // web.xml is parsed once for its filter mappings and its error-page table, both used by
        // perform.
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
        filters = ProgramStartTest.mappedFilters(webXml, servletContext);
        errorPages = ProgramStartTest.errorPages(webXml);
    }

    /**
     * A request through the filters of web.xml and the DispatcherServlet, as the container hands it on: an error status
     * or an exception goes on to web.xml's error page.
     */
    MockHttpServletResponse perform(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        String errorPage;
        try {
            dispatch(request, response, DispatcherType.REQUEST);
            // On the normal path, an error page applies only if the status is 400 or more and the
            // response is committed, empty and not forwarded, as after sendError. It is looked up
            // by the status as text, for example 404 gives errorPages.get("404").
            errorPage = response.getStatus() >= 400 && response.isCommitted() && response.getContentAsByteArray().length == 0
                    && response.getForwardedUrl() == null ? errorPages.get(String.valueOf(response.getStatus())) : null;
        } catch (Exception e) {
            // A ServletException with a cause is unwrapped so the error page sees the original
            // exception; the page is then looked up only under the key java.lang.Throwable.
            request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, e instanceof ServletException && e.getCause() != null ? e.getCause() : e);
            response.setStatus(500);
            errorPage = errorPages.get(Throwable.class.getName());
        }
        if (errorPage != null) {
            // Sets the attributes a container sets for an error dispatch, rewrites the URI to the
            // error page and dispatches again with type ERROR, so only filters mapped for ERROR
            // run.
            request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, response.getStatus());
            request.setAttribute(RequestDispatcher.ERROR_REQUEST_URI, request.getRequestURI());
            request.setRequestURI(errorPage);
            request.setDispatcherType(DispatcherType.ERROR);
            // The fresh response carries over only the status; the first response's headers and
            // body are dropped.
            int status = response.getStatus();
            response = new MockHttpServletResponse();
            response.setStatus(status);
            dispatch(request, response, DispatcherType.ERROR);
        }
        return response;
    }

    private void dispatch(MockHttpServletRequest request, MockHttpServletResponse response, DispatcherType type) throws Exception {
        // Chains, in list order, the web.xml filters whose mapping matches this URI and dispatcher
        // type, ending at the DispatcherServlet.
        new MockFilterChain(dispatcher, filters.stream().filter(filter -> filter.matches(request.getRequestURI(), type))
                .map(ProgramStartTest.MappedFilter::filter).toArray(Filter[]::new)).doFilter(request, response);
    }

    /** A browser of the program: its session, the CSRF token of the last page. */
    public ProgramBrowser browser() {
        return new ProgramBrowser(this, dispatcher.getServletContext());
    }

    /** A request to the program's DispatcherServlet, mapped on "/", through its interceptors (the security filters left out). */
    MockHttpServletResponse request(MockHttpServletRequest request) throws Exception {
        // The servlet path is the full URI, as for a servlet mapped on /, so handler mapping sees
        // the whole path.
        request.setServletPath(request.getRequestURI());
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Goes straight to the servlet, so no web.xml filter and no error page applies.
        dispatcher.service(request, response);
        return response;
    }

    private void stopProgram() throws SQLException {
        // Stops the servlet before the root context, the reverse of start, then registers the
        // drivers again for any program started later in the same JVM.
        dispatcher.destroy();
        listener.contextDestroyed(event);
        registerDrivers();
    }

    /** The JDBC drivers, which a stopping program deregisters. */
    private static void registerDrivers() throws SQLException {
        // ServiceLoader creates an instance of each Driver provider on the classpath, and each
        // instance is handed to DriverManager.
        for (Driver driver : ServiceLoader.load(Driver.class)) {
            DriverManager.registerDriver(driver);
        }
    }

    /** Leaves the WatchDogAspect out of the root context. */
    public static class WithoutLicenceCheck implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext applicationContext) {
            // The lambda implements postProcessBeanDefinitionRegistry, so the definition is
            // removed before any bean is created.
            applicationContext.addBeanFactoryPostProcessor((BeanDefinitionRegistryPostProcessor) registry -> removeAspect(registry));
        }

        private static void removeAspect(BeanDefinitionRegistry registry) {
            // removeBeanDefinition throws NoSuchBeanDefinitionException when no bean has this
            // name.
            registry.removeBeanDefinition("watchDogAspect");
        }
    }

    public static EndpointForm endpoint(EndpointType endpointType, FormDatabaseType type, String alias) {
        // Sets only the endpoint type, database kind and alias; callers add the server, database
        // or directory.
        EndpointForm form = new EndpointForm();
        form.setEndpointType(endpointType);
        form.setType(type);
        form.setEndpointAlias(alias);
        return form;
    }

    /** An endpoint on the database .ci/run starts, from LORDETIA_TEST_&lt;prefix&gt;_URL, _USER, _PASSWORD. */
    static EndpointForm databaseFromEnv(FormDatabaseType type, String prefix) {
        URI url = URI.create(System.getenv("LORDETIA_TEST_" + prefix + "_URL").substring("jdbc:".length()));
        EndpointForm form = endpoint(EndpointType.DATABASE, type, prefix);
        form.setServer(url.getHost());
        form.setPort(String.valueOf(url.getPort()));
        form.setDatabase(url.getPath().substring(1));
        form.setUsername(System.getenv("LORDETIA_TEST_" + prefix + "_USER"));
        form.setPassword(System.getenv("LORDETIA_TEST_" + prefix + "_PASSWORD"));
        return form;
    }

    public Long endpointId(String alias) {
        // Matches the alias against each endpoint's name; orElseThrow throws
        // NoSuchElementException when none matches, and if two share the name the first listed
        // wins.
        return context.getBean(MirrorDbService.class).findAll().stream()
                .filter(endpoint -> alias.equals(endpoint.getName())).findFirst().orElseThrow().getId();
    }

    /**
     * Creates an enabled, manually run synchronization of incident into the given endpoint as the create-synchronization
     * screens do (hidden fields, all columns to synchronize); mirror table names are unique across the endpoints.
     */
    public Long createSynchronization(String mirrorTableName, Workflow workflow, DataFormat dataFormat, Long mirrorDbId, Long mirrorFsId,
                               DeleteType deleteType) throws Exception {
        // Defaults to a table synchronization of the incident table.
        return createSynchronization(SnowEntityDefinitionType.TABLE, "incident", mirrorTableName, workflow, dataFormat, mirrorDbId, mirrorFsId, deleteType);
    }

    /** As above, of the given kind (table, attachments, backup...) and ServiceNow table. */
    public Long createSynchronization(SnowEntityDefinitionType entityType, String table, String mirrorTableName, Workflow workflow,
                                      DataFormat dataFormat, Long mirrorDbId, Long mirrorFsId, DeleteType deleteType) throws Exception {
        // The empty condition means no encoded query.
        return createSynchronization(entityType, table, mirrorTableName, workflow, dataFormat, mirrorDbId, mirrorFsId, deleteType, "");
    }

    /** As above, with the settings screen's condition (an encoded query, "" for none). */
    public Long createSynchronization(SnowEntityDefinitionType entityType, String table, String mirrorTableName, Workflow workflow,
                                      DataFormat dataFormat, Long mirrorDbId, Long mirrorFsId, DeleteType deleteType,
                                      String condition) throws Exception {
        CreateSynchronizationForm createForm = new CreateSynchronizationForm(workflow);
        createForm.setEntityType(entityType);
        createForm.setDataFormat(dataFormat);
        createForm.setSelectedObject(table);
        createForm.setMirrorDbId(mirrorDbId);
        createForm.setMirrorFsId(mirrorFsId);
        SynchronizationSettingsForm settings = new SynchronizationSettingsForm();
        settings.setEnabled(true);
        settings.setSynchronizationName(mirrorTableName);
        settings.setMirrorTableName(mirrorTableName);
        // The endpoint ids go in as Optionals, empty when null, together with the delete type.
        settings.fillInHiddenFields(Optional.ofNullable(mirrorDbId), Optional.ofNullable(mirrorFsId), deleteType);
        settings.setSncEncodedQuery(new SncEncodedQuery(condition));
        return asBackgroundUser(() -> {
            Strategy strategy = context.getBean(Strategy.class);
            // Every column identifier of the table, from the entity type's object service, is
            // selected for synchronization.
            settings.setToSynchronize(strategy.find(entityType, SncObjectService.class)
                    .getSncObject(table).getAllColumns().getColumnsIdentifiers());
            SchedulerForm manually = new SchedulerForm();
            manually.setSchedulerType(SchedulerDefinitionType.MANUALLY);
            // One manual scheduler with no further schedulers and empty column mappings; the
            // result is the new synchronization's id.
            return strategy.find(entityType, SynchronizationSettingsService.class)
                    .createSynchronizationSettings(createForm, settings, new SchedulersForm(manually, List.of()), new ColumnMappings());
        });
    }

    /** "Synchronize now", then waits for the run's activity log to end. */
    public ActivityLogEntity synchronizeNow(Long syncId) throws Exception {
        return run(syncId, actions -> actions.runSynchronization(syncId));
    }

    /** Starts a run by one of the synchronization's actions, then waits for the run's activity log to end. */
    public ActivityLogEntity run(Long syncId, Consumer<SynchronizationActionService> action) throws Exception {
        return asBackgroundUser(() -> {
            ActivityLogService activityLogs = context.getBean(ActivityLogService.class);
            // Keeps the id of the latest activity log from before the action, or null, so an older
            // finished run is not taken for the new one.
            Long previous = Optional.ofNullable(activityLogs.getLastLogForSynchronization(syncId)).map(ActivityLogEntity::getId).orElse(null);
            action.accept(context.getBean(SynchronizationActionService.class));
            // Polls every 500 ms for up to 90 s for a log with another id and an end date; the
            // whole wait runs inside the background-user call.
            long deadline = System.currentTimeMillis() + 90_000;
            while (System.currentTimeMillis() < deadline) {
                ActivityLogEntity log = activityLogs.getLastLogForSynchronization(syncId);
                if (log != null && !Objects.equals(log.getId(), previous) && log.getEndDate() != null) {
                    return log;
                }
                Thread.sleep(500);
            }
            throw new AssertionError("synchronization " + syncId + " did not end");
        });
    }

    /** The run's log as text, from its first error on. */
    public String logContent(ActivityLogEntity log) {
        try {
            // Turns the HTML log into text: each opening div with a class attribute becomes a line
            // break, and every other tag is stripped.
            String text = asBackgroundUser(() -> context.getBean(MirrorLoggerService.class).getLogContent(log, Optional.empty()).getContent())
                    .replaceAll("<div class=\"[^\"]*\">", "\n").replaceAll("<[^>]+>", "");
            // indexOf gives -1 when there is no ERROR, so the text is taken from 0; at most 6000
            // characters are kept. For example, ERROR at 120 in a 10000-character text gives
            // characters 120 to 6119.
            int from = Math.max(0, text.indexOf("ERROR"));
            return text.substring(from, Math.min(text.length(), from + 6000));
        } catch (Exception e) {
            // Returns the exception's toString instead of throwing.
            return e.toString();
        }
    }

    /** sys_id and short_description of the stand-in's incidents. */
    Map<String, String> serviceNowRecords() throws Exception {
        // TreeMap keeps the records sorted by sys_id, so the map prints in a stable order.
        Map<String, String> records = new TreeMap<>();
        // The table API is asked for only the sys_id and short_description fields.
        serviceNowTable("incident?sysparm_fields=sys_id,short_description")
                .forEach(record -> records.put(record.get("sys_id").asString(), record.get("short_description").asString()));
        return records;
    }

    /** The stand-in's answer to a GET as the admin user, e.g. an attachment's content. */
    byte[] serviceNowContent(String path) throws Exception {
        // The Basic Authorization header is built by hand from Base64 of the user and password;
        // the response status is not checked, and the body comes back as it is.
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceNow.url() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** The records of the stand-in's table API as the admin user, e.g. "ecc_queue?sysparm_query=...". */
    JsonNode serviceNowTable(String pathAndQuery) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceNow.url() + "/api/now/table/" + pathAndQuery))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        // Parses the JSON answer and returns its result node, which is null if the answer has no
        // result field.
        return JsonMapper.builder().build().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
                .get("result");
    }

    /** A request to the stand-in's table API as the admin user, e.g. PATCH or DELETE of a record. */
    void serviceNowRequest(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceNow.url() + "/api/now/table/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
        // Any status of 300 or more fails with the method, path and status in the message.
        if (status >= 300) {
            throw new AssertionError(method + " " + path + ": " + status);
        }
    }

    @Override
    public void close() throws SQLException {
        // finally stops the server and clears the properties even when stopping the program
        // throws; that exception still propagates.
        try {
            stopProgram();
        } finally {
            serviceNow.stop();
            systemProperties.keySet().forEach(System::clearProperty);
        }
    }

    public static <T> T asBackgroundUser(Callable<T> call) throws Exception {
        // The callback's argument cannot throw checked exceptions, so results and Exceptions
        // travel in AtomicReferences and the failure is rethrown after run returns. The lambda
        // catches only Exception, not errors such as AssertionError, and a call returning null
        // gives null.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        new RunAsBackgroundUserCallback().run(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** What the wizard's pages hand to WizardFinish: ServiceNow the stand-in by Basic authentication, the admin user. */
    public WizardDataStore wizardData(EndpointForm... endpoints) {
        WizardDataStore store = new WizardDataStore();
        ServiceNowForm serviceNowForm = new ServiceNowForm();
        serviceNowForm.setProtocol("http");
        serviceNowForm.setInstance("127.0.0.1");
        serviceNowForm.setPort(serviceNow.port());
        serviceNowForm.setUsername("admin");
        serviceNowForm.setPassword("admin");
        serviceNowForm.setAuthType(AuthType.BASIC);
        serviceNowForm.setApiType(apiType);
        store.setServiceNowForm(serviceNowForm);
        EndpointForms endpointForms = new EndpointForms();
        // The endpoints keep their argument order; with none given, the list stays empty.
        endpointForms.getEndpointFormList().addAll(List.of(endpoints));
        store.setEndpointForms(endpointForms);
        UserForm user = new UserForm();
        user.setSecurityRealm(SecurityRealm.DATABASE);
        user.setUsername("admin");
        user.setPassword("Admin123!");
        // The check password repeats the password, as the wizard's confirmation field holds it.
        user.setCheckPassword("Admin123!");
        user.setTimezone("UTC");
        store.setUserForm(user);
        NotificationForm notification = new NotificationForm();
        // LATER leaves notification setup for after the wizard.
        notification.setChoice(NotificationChoice.LATER);
        store.setNotificationForm(notification);
        return store;
    }
}
