package com.lordeTia.service.mirror;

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

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletRegistration;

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

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import tools.jackson.databind.json.JsonMapper;

/**
 * The program as WEB-INF/web.xml starts it (context parameters, listener, DispatcherServlet "lordeTia") on a new data
 * directory with an in-memory config database, set up by the wizard with no licence key: the ServiceNow stand-in
 * (data of stubs/servicenow) and the given data endpoints. Without the licence check, the root context has no
 * WatchDogAspect, so a synchronization runs the engine the way MirrorJob runs it, beneath the aspect.
 */
final class EngineTestProgram implements AutoCloseable {

    private static final Path RESOURCES = Path.of("src/main/resources");

    final ServiceNowStandIn serviceNow;
    private final Map<String, String> systemProperties;
    private LordeTiaContextLoaderListener listener;
    private ServletContextEvent event;
    private DispatcherServlet dispatcher;
    WebApplicationContext context;

    EngineTestProgram(Path dataDir, boolean licenceCheck, EndpointForm... endpoints) throws Exception {
        this(dataDir, licenceCheck, ApiType.REST, endpoints);
    }

    /** With the ServiceNow API the wizard's ServiceNow page chooses. */
    EngineTestProgram(Path dataDir, boolean licenceCheck, ApiType apiType, EndpointForm... endpoints) throws Exception {
        String dbProperties = Files.readString(RESOURCES.resolve("lordeTia_db.properties"), StandardCharsets.UTF_8)
                .replaceAll("(?m)^config\\.jdbc\\.url=.*$", "config.jdbc.url=jdbc:h2:mem:" + dataDir.getFileName() + ";DB_CLOSE_DELAY=-1");
        Files.writeString(dataDir.resolve("lordeTia_db.properties"), dbProperties, StandardCharsets.UTF_8);
        Files.copy(RESOURCES.resolve("lordeTia_production.properties"), dataDir.resolve("lordeTia_production.properties"));
        FileUtils.copyDirectory(RESOURCES.resolve("sql").toFile(), dataDir.resolve("sql").toFile());
        systemProperties = Map.of(
                "lordeTia.dataDir", dataDir.toUri().toString(),
                "lordeTia.config.location", dataDir.toUri().toString(),
                "lordeTia.logDir", dataDir.resolve("logs").toString(),
                "spring.profiles.active", "production");
        systemProperties.forEach(System::setProperty);
        serviceNow = ServiceNowStandIn.start(0, Path.of("../stubs/servicenow/data"));

        // set up by the wizard, then started again: the ServiceNow client and the settings of the endpoints are read
        // when the program starts
        start(licenceCheck);
        asBackgroundUser(() -> {
            context.getBean(WizardFinish.class).finish(wizardData(apiType, endpoints));
            return null;
        });
        stopProgram();
        start(licenceCheck);
    }

    private void start(boolean licenceCheck) throws Exception {
        registerDrivers();
        // the listener registers the DispatcherServlet itself; here it is initialised below
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
                return (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ServletRegistration.Dynamic.class}, (proxy, method, args) -> method.getName().equals("addMapping") ? Set.of() : null);
            }

            @Override
            public <T extends EventListener> void addListener(T eventListener) {
            }
        };
        servletContext.addInitParameter("applicationVersion", "1.0.0-SNAPSHOT");
        servletContext.addInitParameter("contextConfigLocation", "classpath:lordeTia-root.xml");
        servletContext.addInitParameter("contextInitializerClasses", "com.lordeTia.util.context.LordeTiaAppContextInitializer"
                + (licenceCheck ? "" : "," + WithoutLicenceCheck.class.getName()));
        listener = new LordeTiaContextLoaderListener();
        event = new ServletContextEvent(servletContext);
        listener.contextInitialized(event);
        dispatcher = new DispatcherServlet();
        dispatcher.init(new MockServletConfig(servletContext, "lordeTia"));
        context = dispatcher.getWebApplicationContext();
    }

    private void stopProgram() throws SQLException {
        dispatcher.destroy();
        listener.contextDestroyed(event);
        registerDrivers();
    }

    /** The JDBC drivers, which a stopping program deregisters. */
    private static void registerDrivers() throws SQLException {
        for (Driver driver : ServiceLoader.load(Driver.class)) {
            DriverManager.registerDriver(driver);
        }
    }

    /** Leaves the WatchDogAspect out of the root context. */
    public static class WithoutLicenceCheck implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext applicationContext) {
            applicationContext.addBeanFactoryPostProcessor((BeanDefinitionRegistryPostProcessor) registry -> removeAspect(registry));
        }

        private static void removeAspect(BeanDefinitionRegistry registry) {
            registry.removeBeanDefinition("watchDogAspect");
        }
    }

    static EndpointForm endpoint(EndpointType endpointType, FormDatabaseType type, String alias) {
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

    Long endpointId(String alias) {
        return context.getBean(MirrorDbService.class).findAll().stream()
                .filter(endpoint -> alias.equals(endpoint.getName())).findFirst().orElseThrow().getId();
    }

    /**
     * Creates an enabled, manually run synchronization of incident into the given endpoint as the create-synchronization
     * screens do (hidden fields, all columns to synchronize); mirror table names are unique across the endpoints.
     */
    Long createSynchronization(String mirrorTableName, Workflow workflow, DataFormat dataFormat, Long mirrorDbId, Long mirrorFsId,
                               DeleteType deleteType) throws Exception {
        CreateSynchronizationForm createForm = new CreateSynchronizationForm(workflow);
        createForm.setEntityType(SnowEntityDefinitionType.TABLE);
        createForm.setDataFormat(dataFormat);
        createForm.setSelectedObject("incident");
        createForm.setMirrorDbId(mirrorDbId);
        createForm.setMirrorFsId(mirrorFsId);
        SynchronizationSettingsForm settings = new SynchronizationSettingsForm();
        settings.setEnabled(true);
        settings.setSynchronizationName(mirrorTableName);
        settings.setMirrorTableName(mirrorTableName);
        settings.fillInHiddenFields(Optional.ofNullable(mirrorDbId), Optional.ofNullable(mirrorFsId), deleteType);
        return asBackgroundUser(() -> {
            Strategy strategy = context.getBean(Strategy.class);
            settings.setToSynchronize(strategy.find(SnowEntityDefinitionType.TABLE, SncObjectService.class)
                    .getSncObject("incident").getAllColumns().getColumnsIdentifiers());
            SchedulerForm manually = new SchedulerForm();
            manually.setSchedulerType(SchedulerDefinitionType.MANUALLY);
            return strategy.find(SnowEntityDefinitionType.TABLE, SynchronizationSettingsService.class)
                    .createSynchronizationSettings(createForm, settings, new SchedulersForm(manually, List.of()), new ColumnMappings());
        });
    }

    /** "Synchronize now", then waits for the run's activity log to end. */
    ActivityLogEntity synchronizeNow(Long syncId) throws Exception {
        return asBackgroundUser(() -> {
            ActivityLogService activityLogs = context.getBean(ActivityLogService.class);
            Long previous = Optional.ofNullable(activityLogs.getLastLogForSynchronization(syncId)).map(ActivityLogEntity::getId).orElse(null);
            context.getBean(SynchronizationActionService.class).runSynchronization(syncId);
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
    String logContent(ActivityLogEntity log) {
        try {
            String text = asBackgroundUser(() -> context.getBean(MirrorLoggerService.class).getLogContent(log, Optional.empty()).getContent())
                    .replaceAll("<div class=\"[^\"]*\">", "\n").replaceAll("<[^>]+>", "");
            int from = Math.max(0, text.indexOf("ERROR"));
            return text.substring(from, Math.min(text.length(), from + 6000));
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** sys_id and short_description of the stand-in's incidents. */
    Map<String, String> serviceNowRecords() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceNow.url() + "/api/now/table/incident?sysparm_fields=sys_id,short_description"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        Map<String, String> records = new TreeMap<>();
        JsonMapper.builder().build().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
                .get("result").forEach(record -> records.put(record.get("sys_id").asString(), record.get("short_description").asString()));
        return records;
    }

    /** A request to the stand-in's table API as the admin user, e.g. PATCH or DELETE of a record. */
    void serviceNowRequest(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serviceNow.url() + "/api/now/table/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
        if (status >= 300) {
            throw new AssertionError(method + " " + path + ": " + status);
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            stopProgram();
        } finally {
            serviceNow.stop();
            systemProperties.keySet().forEach(System::clearProperty);
        }
    }

    private static <T> T asBackgroundUser(Callable<T> call) throws Exception {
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

    private WizardDataStore wizardData(ApiType apiType, EndpointForm... endpoints) {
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
        endpointForms.getEndpointFormList().addAll(List.of(endpoints));
        store.setEndpointForms(endpointForms);
        UserForm user = new UserForm();
        user.setSecurityRealm(SecurityRealm.DATABASE);
        user.setUsername("admin");
        user.setPassword("Admin123!");
        user.setCheckPassword("Admin123!");
        user.setTimezone("UTC");
        store.setUserForm(user);
        NotificationForm notification = new NotificationForm();
        notification.setChoice(NotificationChoice.LATER);
        store.setNotificationForm(notification);
        return store;
    }
}
