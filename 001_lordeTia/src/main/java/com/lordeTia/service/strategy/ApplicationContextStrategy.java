/*
 * Finds the GenericStrategy implementation that claims a given support type, choosing among beans
 * of the requested class in the Spring context and its ancestors. Spring supplies the context
 * through setApplicationContext, and every lookup without an explicit collection reads it.
 * Candidates are sorted by Spring ordering, and the first one whose supports accepts the type
 * wins. The usage variant also filters candidates by bean name. As @Primary, this class is the
 * Strategy bean that Spring prefers when several qualify.
 */
package com.lordeTia.service.strategy;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

@Component
@Primary
public class ApplicationContextStrategy implements Strategy, ApplicationContextAware {

    /**
     * Set by Spring through ApplicationContextAware. Read again on each lookup, so beans
     * registered later are still found.
     */
    private ApplicationContext applicationContext;

    public <T extends GenericStrategy> T find(Class<T> clazz) {
        // A fresh Object is the support type, so only implementations whose supports accepts an
        // arbitrary object can match. A null usage applies no bean-name filter.
        return find(new Object(), clazz, null);
    }

    @Override
    public <T extends GenericStrategy> T find(Object type, Class<T> clazz) {
        return find(type, clazz, null);
    }

    public <T extends GenericStrategy> T find(Object type, Class<T> clazz, ImplementationUsage usage) {
        Map<String, T> implementations = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, clazz);

        T impl = findNullPermitting(type, implementations, clazz, usage);

        // The two messages differ only in appending the usage when one was requested.
        if (impl == null && usage == null) {
            throw new LordeTiaException("Failed to find implementation of " + clazz.getSimpleName() + " for " + type);
        } else if (impl == null && usage != null) {
            throw new LordeTiaException("Failed to find implementation of " + clazz.getSimpleName() + " for " + type + " and usage " + usage);
        } else {
            return impl;
        }
    }

    @Override
    public <T extends GenericStrategy> T find(Object supportType, Collection<T> implementations, Class<T> clazz) {

        T impl = findNullPermitting(supportType, implementations, clazz);

        if (impl == null) {
            throw new LordeTiaException("Failed to find implementation of " + clazz.getSimpleName() + " for " + supportType);
        } else {
            return impl;
        }
    }

    @Override
    public <T extends GenericStrategy> T findNullPermitting(Object supportType, Class<T> clazz) {
        Map<String, T> implementations = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, clazz);
        // Passes only the bean values, so bean names play no part and no usage filtering happens.
        return findNullPermitting(supportType, implementations.values(), clazz);
    }

    public <T extends GenericStrategy> T findNullPermitting(Object supportType, Collection<T> implementations, Class<T> clazz) {
        List<T> orderedImplementations = new ArrayList<T>(implementations);
        // Ranks beans by Ordered, @Order or @Priority, lowest value first. Unordered beans go
        // last, and the stable sort keeps their incoming order among ties.
        orderedImplementations.sort(AnnotationAwareOrderComparator.INSTANCE);

        for (T service : orderedImplementations) {
            if (service.supports(supportType)) {
                return service;
            }
        }

        return null;
    }

    @Override
    public SynchronizationSettingsService findSyncSettingsService(SynchronizationEntity sync) {
        // The sync's snow object type selects the settings service. Throws when none supports it.
        return find(sync.getSnowObject().getType(), SynchronizationSettingsService.class);
    }

    public <T extends GenericStrategy> T findNullPermitting(Object supportType, Map<String, T> implementations, Class<T> clazz, ImplementationUsage usage) {
        // Sorts entries rather than values so each bean keeps its name for the suffix test.
        List<Map.Entry<String, T>> orderedImplementations = new ArrayList<>(implementations.entrySet());
        orderedImplementations.sort((o1, o2) -> {
            return AnnotationAwareOrderComparator.INSTANCE.compare(o1.getValue(), o2.getValue());
        });

        for (Map.Entry<String, T> entry : orderedImplementations) {
            if (entry.getValue() != null && entry.getValue().supports(supportType)) {
                // Null usage accepts any supporting bean. BACKEND rejects names ending in the
                // frontend suffix, and FRONTEND requires that suffix. For example, a bean named
                // "xFrontendUsageBean" matches for null or FRONTEND, never for BACKEND.
                if (usage == null || usage == ImplementationUsage.BACKEND && !endsWith(entry.getKey(), ImplementationUsage.FRONTEND) || usage == ImplementationUsage.FRONTEND && endsWith(entry.getKey(), ImplementationUsage.FRONTEND)) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    private boolean endsWith(String value, ImplementationUsage usage) {
        // A null bean name never matches. Called here only with FRONTEND, whose suffix is
        // non-null.
        return value != null && value.endsWith(usage.getSuffix());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
