/*
 * Checks whether a target named tableName already exists for a synchronization.
 */
package com.lordeTia.web.validation.rules.target;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public interface Target {
    boolean exists(String tableName, SynchronizationEntity sync);
}
