/*
 * Pass-through implementation that ignores the sync id and runs the code directly, setting no
 * thread-local replica value.
 */
package com.lordeTia.ws_impl;

import java.util.function.Supplier;

public class ReadReplicaCallbackNoop implements ReadReplicaCallback{

    @Override
    public <T> T callWithSynchronization(Long syncId, Supplier<T> supplier) {
        return supplier.get();
    }

    @Override
    public void runWithSynchronization(Long syncId, Runnable runnable) {
        runnable.run();
    }
}
