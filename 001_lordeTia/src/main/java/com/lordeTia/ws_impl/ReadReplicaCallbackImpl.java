/*
 * Resolves which read replica a synchronization should use and runs the caller's code with that
 * choice held in ReadReplicaHolder for the current thread. The setting is loaded in a read-only
 * transaction through SynchronizationService and ReadReplicaSettings. It is then passed to the
 * holder, which clears it after the supplier returns or throws.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ReadReplicaCallbackImpl implements ReadReplicaCallback {

    private final ReadReplicaSettings readReplicaSettings;

    private final SynchronizationService syncService;

    private final TransactionalCallbackExecutor transactionalCallbackExecutor;

    private final ReadReplicaHolder readReplicaHolder;

    public ReadReplicaCallbackImpl(ReadReplicaSettings readReplicaSettings, SynchronizationService syncService, TransactionalCallbackExecutor transactionalCallbackExecutor, ReadReplicaHolder readReplicaHolder) {
        this.readReplicaSettings = readReplicaSettings;
        this.syncService = syncService;
        this.transactionalCallbackExecutor = transactionalCallbackExecutor;
        this.readReplicaHolder = readReplicaHolder;
    }

    @Override
    public <T> T callWithSynchronization(Long syncId, Supplier<T> supplier) {

        // If syncId is null this stays null, and the holder still stores a Value wrapping null.
        // ReadReplicaProviderImpl then returns null instead of falling back to the global setting.
        String readReplica = null;

        if (syncId != null) {
            // The lookup finishes before the supplier is called, so the supplier does not run
            // inside this lookup callback.
            readReplica = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> {
                var sync = syncService.findSynchronizationWithDetails(syncId);
                return readReplicaSettings.getSettingOfSync(sync);
            });
        }

        return readReplicaHolder.callWithReadReplica(readReplica, supplier);
    }

    @Override
    public void runWithSynchronization(Long syncId, Runnable runnable) {
        // The Runnable is adapted into a Supplier that returns null, so both entry points share
        // one path.
        callWithSynchronization(syncId, () -> {
            runnable.run();
            return null;
        });
    }
}
