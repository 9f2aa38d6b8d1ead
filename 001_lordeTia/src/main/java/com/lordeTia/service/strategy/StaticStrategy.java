/*
 * Implements Strategy over a fixed list of objects given at construction or through addBean, with
 * no Spring context needed. Each lookup filters the list by class with isInstance and returns the
 * first match, in insertion order, whose supports accepts the type. No ordering annotations or
 * bean names are consulted, and the usage argument is ignored.
 */
package com.lordeTia.service.strategy;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.settings.SynchronizationSettingsService;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class StaticStrategy implements Strategy {

    private final List<Object> beans = new LinkedList<>();

    public StaticStrategy(Object... beans){
        // A null varargs array leaves the list empty. Null elements are stored but never match a
        // class.
        if(beans != null) {
            this.beans.addAll(Arrays.asList(beans));
        }
    }

    @Override
    public <T extends GenericStrategy> T find(Class<T> clazz) {
        // A fresh Object is the support type, so only implementations accepting any object can
        // match.
        return find(new Object(), findByType(clazz), clazz);
    }

    @Override
    public <T extends GenericStrategy> T find(Object type, Class<T> clazz) {
        return find(type, findByType(clazz), clazz);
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
    public <T extends GenericStrategy> T find(Object type, Class<T> clazz, ImplementationUsage usage) {
        // Usage is ignored; this behaves exactly like the two-argument find.
        return find(type, clazz);
    }

    @Override
    public <T extends GenericStrategy> T findNullPermitting(Object supportType, Class<T> clazz) {
        return findNullPermitting(supportType, findByType(clazz), clazz);
    }

    @Override
    public <T extends GenericStrategy> T findNullPermitting(Object supportType, Collection<T> implementations, Class<T> clazz) {

        // Iterates in the given order with no sorting and no null check on elements.
        for (T service : implementations) {
            if (service.supports(supportType)) {
                return service;
            }
        }

        return null;
    }

    /**
     * Rebuilt on every call, so beans added later through addBean show up in subsequent lookups.
     */
    private <T extends GenericStrategy> List<T> findByType(Class<T> clazz) {
        List<T> result = new LinkedList<>();

        for(Object bean : beans){
            // isInstance is false for null, so null entries are skipped. It also makes the
            // unchecked cast below hold.
            if(clazz.isInstance(bean)){
                result.add(((T)bean));
            }
        }

        return result;
    }

    @Override
    public SynchronizationSettingsService findSyncSettingsService(SynchronizationEntity sync) {
        return find(sync.getSnowObject().getType(), SynchronizationSettingsService.class);
    }

    public void addBean(Object bean){
        beans.add(bean);
    }
}
