/*
 * A check run against a synchronization that signals rejection by throwing.
 */
package com.lordeTia.watchdog;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public interface WatchDogCheck {

    void check(SynchronizationEntity entity) throws RuntimeException;

}
