package com.lordeTia.mirrordb.guard;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.function.Supplier;

/**
 * Guards methods that modify or delete data on a database table by preventing critical methods to be called if not
 * allowed.
 */
public interface SafeGuard {

    Executor with(SynchronizationEntity synchronization, SafeGuardToken safeGuardToken);
    /**
     * Executor holding a token that is not bound to one synchronization.
     */
    Executor withTokenForMultipleSyncs(SafeGuardToken safeGuardToken);
    WithSync with(SynchronizationEntity synchronization);

    interface Executor {

        /**
         * run is the void form of query; both execute the given code through this executor.
         */
        void run(Runnable runnable);
        <T> T query(Supplier<T> querySupplier);

    }

    interface WithSync {

        Executor withToken(SafeGuardToken safeGuardToken);
        Executor withoutToken();

    }
}
