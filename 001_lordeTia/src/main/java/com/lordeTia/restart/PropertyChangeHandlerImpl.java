/*
 * Reacts to a list of changed property keys by rebuilding the Spring beans that depend on them. It
 * first refreshes the environment's property source through PropertySourceRefresher. It then scans
 * the RefreshableBeansRegistry map of bean name to property keys and splits the matches into plain
 * beans and EmbeddedContextHolder beans. Plain singletons are destroyed in this context and its
 * ancestors and recreated with getBean, each holder rebuilds its embedded context, and a
 * BeansRestartFinishedEvent is published at the end. setApplicationContext must run before any
 * change is handled.
 */
package com.lordeTia.restart;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Defines how to handle property changes.
 */
public class PropertyChangeHandlerImpl implements PropertyChangeHandler, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(PropertyChangeHandlerImpl.class);

    @Autowired
    private PropertySourceRefresher propertySourceRefresher;

    @Autowired
    private RefreshableBeansRegistry refreshableBeansRegistry;

    private ApplicationContext applicationContext;

    @Override
    public void handlePropertyChange(List<String> props) {
        // Null or empty input returns before the property source is touched, and no event is
        // published.
        if (props == null || props.isEmpty()) {
            logger.info("Nothing to do - no property keys.");
            return;
        }
        // Removes duplicates and sorts the keys; for example [b, a, b] becomes [a, b], so the log
        // and the event carry each key once in a stable order.
        props = new ArrayList<>(new TreeSet<>(props));
        logger.info("Properties to refresh:");
        for (String prop : props) {
            logger.info(prop);
        }
        logger.debug("Registry:");
        refreshableBeansRegistry.logRegistry();
        // that's for beans created after this moment
        propertySourceRefresher.refreshPropertySource(props);

        DefaultListableBeanFactory dlbf = getDefaultListableBeanFactory(applicationContext);
        List<String> beansToRefresh = new ArrayList<>();
        List<String> contextsToRefresh = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : refreshableBeansRegistry.getBeansAndItsProperties().entrySet()) {
            // A bean matches when any changed key, after ConfigEntity.getKeyWithoutNumericSuffix,
            // is among its registered keys; the list passed on to the event keeps the keys
            // unstripped.
            boolean containsAny = props.stream().anyMatch(key -> entry.getValue().contains(ConfigEntity.getKeyWithoutNumericSuffix(key)));
            if (containsAny) {
                // an EmbeddedContextHolder gets its whole embedded context recreated instead of the bean itself
                if (dlbf.containsBean(entry.getKey()) && EmbeddedContextHolder.class.isAssignableFrom(dlbf.getType(entry.getKey()))) {
                    contextsToRefresh.add(entry.getKey());
                } else {
                    beansToRefresh.add(entry.getKey());
                }
            }
        }

        logger.info("Found {} beans to recreate and {} contexts to recreate.", beansToRefresh.size(), contextsToRefresh.size());
        // The singletons are removed from this context and every ancestor first; otherwise
        // getBean would return the cached instance instead of building one from the refreshed
        // values. All of them go before any is made again, so a bean made from another one's
        // proxy (the REST template from the HTTP client provider) gets the new one.
        for (String beanName : beansToRefresh) {
            destroySingleton(beanName, applicationContext);
        }
        for (String beanName : beansToRefresh) {
            logger.info("Recreating bean {}", beanName);
            // With the cached singleton gone, getBean builds the bean again from its definition;
            // the return value is not needed because the factory caches the new instance.
            dlbf.getBean(beanName);
        }
        for (String contextName : contextsToRefresh) {
            logger.info("Recreating context {}", contextName);
            // The holder bean itself is kept; only the context it holds is rebuilt.
            EmbeddedContextHolder contextHolder = (EmbeddedContextHolder) dlbf.getBean(contextName);
            contextHolder.recreateEmbeddedContext();
        }

        // Published only after all beans and contexts are rebuilt, carrying the sorted keys and
        // both name lists; when no bean matched, listeners get two empty lists.
        applicationContext.publishEvent(new BeansRestartFinishedEvent(this, props, beansToRefresh, contextsToRefresh));

    }

    /**
     * Removes the cached singleton by name from this context's factory, then recurses up the
     * parent chain until a context has no parent, so no ancestor can hand back a stale instance.
     */
    private void destroySingleton(String beanName, ApplicationContext applicationContext) {
        DefaultListableBeanFactory dlbf = getDefaultListableBeanFactory(applicationContext);
        dlbf.destroySingleton(beanName);
        if (applicationContext.getParent() != null) {
            destroySingleton(beanName, applicationContext.getParent());
        }
    }

    /**
     * Requires an AbstractApplicationContext whose factory is a DefaultListableBeanFactory; any
     * other type fails here with ClassCastException.
     */
    private DefaultListableBeanFactory getDefaultListableBeanFactory(ApplicationContext applicationContext) {
        final AbstractApplicationContext abstractApplicationContext = (AbstractApplicationContext) applicationContext;
        return (DefaultListableBeanFactory) abstractApplicationContext.getBeanFactory();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
