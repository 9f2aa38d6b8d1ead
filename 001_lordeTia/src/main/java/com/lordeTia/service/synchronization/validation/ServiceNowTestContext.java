/*
 * Builds a separate four-level chain of Spring contexts for reaching a ServiceNow instance during
 * node discovery, reusing selected singletons of the running application. create lays property
 * overrides over the application environment, exposes the copied beans through a static factory
 * under a root context and refreshes it, then loads the WS context from an XML file as its child.
 * It then builds the embedded context held by the WS context and finally refreshes a context
 * carrying the remaining beans. The returned holder keeps all four contexts in creation order, and
 * callers hand it back to close, which shuts them innermost first.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.dao.MirrorDbJpaDao;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.restart.EmbeddedContextHolder;
import com.lordeTia.restart.NoopRefreshableBeansRegistry;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cache.NoopCacheService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.logging.TaskLoggerMock;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPluginImpl;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLoggerNoop;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;
import com.lordeTia.service.mirror.interruption.NoopSyncRunInterruptionChecker;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.sncTask.tasks.TestTaskStrategy;
import com.lordeTia.service.strategy.ApplicationContextStrategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.validation.performance.SncServiceNodeDiscoveryRequestor;
import com.lordeTia.service.synchronization.validation.performance.StatsNodeDiscoveryRequestor;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.JsonConverter;
import com.lordeTia.util.ObjectMapHelper;
import com.lordeTia.util.RecordListColumnProvider;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.unmarshaller.NoopAfterParsingCallback;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.DelegatingMessageSource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowTestContext {
  /**
   * Running application context. It supplies the environment behind the tester properties, the
   * required node id provider setting and every bean copied into the static factory.
   */
  private final ApplicationContext appCtx;

  public ServiceNowTestContext(ApplicationContext appCtx) {
    this.appCtx = appCtx;
  }

  /**
   * Delegates with a null hostname, so only the two sender settings go into the map and no host or
   * credentials are set.
   */
  public TestServiceNowCtx createForNodeDiscovery() {
    return createForNodeDiscovery(null);
  }

  /**
   * An empty hostname is treated like null. Otherwise the host is added with the fixed username
   * and password "test". Preemptive auth is always on, the node count is capped at 1000, and
   * create then adds its own entries.
   */
  public TestServiceNowCtx createForNodeDiscovery(String hostname) {
    HashMap<String, String> props = new HashMap<>();
    props.put("serviceNow.httpMessageSender.preemptiveAuth", Boolean.TRUE.toString());
    props.put("serviceNow.httpMessageSender.maxNodeCount", "1000");

    if (hostname != null && !hostname.isEmpty()) {
      props.put("serviceNow.host", hostname);
      props.put("serviceNow.username", "test");
      props.put("serviceNow.password", "test");

    }

    return create(props);
  }

  /**
   * Copies props so the caller's map is never changed. The three entries put next overwrite any
   * caller value, forcing one session per node and one connection. getRequiredProperty throws
   * IllegalStateException when the tester provider name is missing; this happens before any
   * context exists, so nothing needs closing.
   */
  public TestServiceNowCtx create(Map<String, String> props) {
    Environment appCtxEnv = appCtx.getEnvironment();

    Map<String, Object> properties = new HashMap<>(props);
    properties.put("serviceNow.httpMessageSender.maxSessionsPerNode", "1");
    properties.put("serviceNow.httpMessageSender.max.connections", "1");
    properties.put(
        "serviceNow.httpMessageSender.nodeIdProviderName",
        appCtxEnv.getRequiredProperty(
            "serviceNow.httpMessageSender.nodeIdProviderName.tester"));
    // Wraps the merged map together with the application environment. It is added first to the
    // root environment below, so its entries take precedence there.
    PropertySource envPropertySource =
        new EnvPropertySource("testerPropertySource", appCtxEnv, properties);

    // Holds existing application singletons as ready instances. As parent of the root bean
    // factory, it lets the new chain inject those same objects instead of creating new ones.
    StaticListableBeanFactory staticListableBeanFactory = new StaticListableBeanFactory();

    staticListableBeanFactory.addBean("mirrorDatabases", appCtx.getBean(MirrorDatabases.class));
    staticListableBeanFactory.addBean("mirrorDbDao", appCtx.getBean(MirrorDbJpaDao.class));
    staticListableBeanFactory.addBean(
        "propertiesFactory", appCtx.getBean("propertiesFactory", Properties.class));
    staticListableBeanFactory.addBean(
        "baseUrlProvider", appCtx.getBean(BaseUrlProvider.class));
    staticListableBeanFactory.addBean(
        "servletContext", appCtx.getBean(ServletContext.class));
    staticListableBeanFactory.addBean(
        "mirrorJobDataHolder", appCtx.getBean(MirrorJobDataHolder.class));
    staticListableBeanFactory.addBean(
        "afterParsingCallback", new NoopAfterParsingCallback());
    staticListableBeanFactory.addBean(
        "attachmentTmpDirectory", appCtx.getBean(AttachmentTmpDirectory.class));
    staticListableBeanFactory.addBean(
        "mirrorLoggerService", appCtx.getBean(MirrorLoggerService.class));
    staticListableBeanFactory.addBean(
        "recordListColumnProvider", appCtx.getBean(RecordListColumnProvider.class));
    staticListableBeanFactory.addBean(
        "cacheService", appCtx.getBean(CacheService.class));
    staticListableBeanFactory.addBean(
        "dataArchivingPlugin", appCtx.getBean(DataArchivingPlugin.class));
    staticListableBeanFactory.addBean(
        "configService", appCtx.getBean(ConfigService.class));
    staticListableBeanFactory.addBean(
        "synchronizationService", appCtx.getBean(SynchronizationService.class));
    staticListableBeanFactory.addBean(
        "springTransactionalCallbackExecutor", appCtx.getBean(TransactionalCallbackExecutor.class));
    staticListableBeanFactory.addBean(
        "jsonConverter", appCtx.getBean(JsonConverter.class));
    staticListableBeanFactory.addBean(
        "timerAndGlideDurationToSecondsConverter", appCtx.getBean("timerAndGlideDurationToSecondsConverter", ValueConverter.class)
    );


    // create bean factory for root context
    DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory(staticListableBeanFactory);

    // root context creation
    AnnotationConfigApplicationContext rootCtx =
            new AnnotationConfigApplicationContext(beanFactory);
    // Everything registered from here through the cache manager is only defined. Instances are
    // created by refresh, after the tester property source is in place.
    rootCtx.register(PropertiesAccessorImpl.class);
    // The application's MessageSource becomes the parent, so lookups the local source cannot
    // answer are delegated to it.
    rootCtx.registerBean(
        "messageSource",
        ConstructorBasedDelegatingMessageSource.class,
        appCtx.getBean(MessageSource.class));
    rootCtx.registerBean(DateUtils.class);
    rootCtx.register(ObjectMapHelper.class);
    rootCtx.register(SncDateHelper.class);
    rootCtx.register(ServiceNowUrlProvider.class);
    rootCtx.registerBean(TaskLoggerMock.class);
    rootCtx.registerBean(NoopRefreshableBeansRegistry.class);
    rootCtx.registerBean(NoopSyncRunInterruptionChecker.class);
    rootCtx.register(PropertySourcesPlaceholderConfigurer.class);
    rootCtx.register(AttachmentLoggerNoop.class);
    rootCtx.registerBean("tableFilter", TableFilter.class);
    rootCtx.registerBean("cacheManager", NoOpCacheManager.class);
    // Must come before refresh, so the placeholder configurer registered above resolves values
    // against the tester overrides first.
    rootCtx.getEnvironment().getPropertySources().addFirst(envPropertySource);
    rootCtx.setDisplayName("Root Context");
    rootCtx.refresh();

    // wsContext creation
    ClassPathXmlApplicationContext wsCtx =
        new ClassPathXmlApplicationContext(
            new String[] {"lordeTia-ws-tester.xml"}, true, rootCtx);
    // The three-argument constructor has already refreshed this context with rootCtx as parent, so
    // only the display name changes afterwards.
    wsCtx.setDisplayName("WS Context");

    // get embedded wsContext
    EmbeddedContextHolder wsEmbedded =
        wsCtx.getBean("embeddedMessageSenderContextHolder", EmbeddedContextHolder.class);
    // The embedded context has to be created before getEmbeddedContext is read. The cast relies on
    // the holder returning a configurable context, which setId and close need.
    wsEmbedded.createEmbeddedContext();
    ConfigurableApplicationContext wsEmbeddedCtx =
        (ConfigurableApplicationContext) wsEmbedded.getEmbeddedContext();
    wsEmbeddedCtx.setId("WS Embedded Context");

    // the rest of beans
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    // Beans here can depend on the embedded context's beans and on whatever its ancestors expose,
    // but not the other way round.
    ctx.setParent(wsEmbeddedCtx);
    ctx.register(NoopCacheService.class);
    ctx.register(DataArchivingPluginImpl.class);
    ctx.register(MirrorJobDataHolder.class);
    ctx.register(RecordListColumnProvider.class);
    ctx.registerBean(TestTaskStrategy.class);
    ctx.registerBean(StatsNodeDiscoveryRequestor.class);
    ctx.registerBean(SncServiceNodeDiscoveryRequestor.class);
    ctx.registerBean("embeddedStrategy", ApplicationContextStrategy.class);
    // Requests for sncService in this context resolve to the bean named embeddedSncService, which
    // is not registered here.
    ctx.registerAlias("sncService", "embeddedSncService");
    ctx.setDisplayName("Context");
    ctx.refresh();

    // Order is root, WS, embedded, final: getCtx returns the last one, and close walks the list
    // backwards.
    return new TestServiceNowCtx(rootCtx, wsCtx, wsEmbeddedCtx, ctx);
  }

  /**
   * Closes every held context in reverse creation order, root last. A null ctx is ignored.
   */
  public void close(TestServiceNowCtx ctx) {
    if (ctx != null && ctx.appContexts != null) {
      // The first failure is kept and later ones are added to it as suppressed. A throwing close
      // therefore does not stop the remaining contexts from being closed, and the combined
      // exception is thrown once all have been tried.
      RuntimeException failure = null;
      for (ConfigurableApplicationContext appContext : ctx.appContexts.reversed()) {
        try {
          appContext.close();
        } catch (RuntimeException e) {
          if (failure == null) {
            failure = e;
          } else {
            failure.addSuppressed(e);
          }
        }
      }
      if (failure != null) {
        throw failure;
      }
    }
  }

  /**
   * The constructor is private, so only create builds holders, always with its four contexts.
   */
  public static class TestServiceNowCtx {
    private final List<ConfigurableApplicationContext> appContexts = new ArrayList<>();

    private TestServiceNowCtx(ConfigurableApplicationContext... ctxs) {
      appContexts.addAll(Arrays.asList(ctxs));
    }

    public ApplicationContext getCtx() {
      // Returns the innermost context, through which beans of every level can be looked up. It is
      // null only for an empty list, which create never produces.
      return !appContexts.isEmpty() ? appContexts.getLast() : null;
    }
  }

  /**
   * DelegatingMessageSource takes its parent only through a setter. This constructor lets
   * registerBean pass the parent as a constructor argument.
   */
  private static class ConstructorBasedDelegatingMessageSource extends DelegatingMessageSource {

    public ConstructorBasedDelegatingMessageSource(MessageSource parentMessageSource) {
      setParentMessageSource(parentMessageSource);
    }
  }
}
