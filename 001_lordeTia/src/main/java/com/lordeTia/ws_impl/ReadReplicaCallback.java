/*
 * Contract for running code with a synchronization's read replica setting applied.
 */
package com.lordeTia.ws_impl;

import java.util.function.Supplier;

public interface ReadReplicaCallback {

    <T> T callWithSynchronization(Long syncId, Supplier<T> supplier);

    void runWithSynchronization(Long syncId, Runnable runnable);
}
