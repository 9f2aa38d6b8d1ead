/*
 * Runs an action on one synchronization id, returning R, or on many ids, returning the context's
 * T.
 */
package com.lordeTia.service.synchronization.action;

import java.util.Collection;

public interface SynchronizationAction<T, C extends SynchronizationActionContext<T>, R> {

    R execute(Long syncId, C context);

    T execute(Collection<Long> syncIds, C context);

    Class<?> getActionClass();
}
