/*
 * A SafeGuard that guards nothing: every entry point returns the same shared executor, whatever
 * synchronization or token is passed in, and that executor just runs the given code.
 */
package com.lordeTia.mirrordb.guard;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.function.Supplier;

public class SafeGuardNoop implements SafeGuard {

    private final NoopExecutor executor = new NoopExecutor();
    /**
     * Both the token path and the tokenless path yield the same executor.
     */
    private final WithSync withSync = new WithSync() {
        @Override
        public Executor withToken(SafeGuardToken safeGuardToken) {
            return executor;
        }

        @Override
        public Executor withoutToken() {
            return executor;
        }
    };

    @Override
    public Executor with(final SynchronizationEntity synchronization, final SafeGuardToken safeGuardToken) {
        return executor;
    }

    @Override
    public Executor withTokenForMultipleSyncs(SafeGuardToken safeGuardToken) {
        return executor;
    }

    @Override
    public WithSync with(SynchronizationEntity synchronization) {
        return withSync;
    }

    private static class NoopExecutor implements Executor {

        @Override
        public void run(Runnable runnable) {
            // run goes through query so both share one execution path; the lambda returns null
            // only to fit query's Supplier signature.
            query(() -> {
                runnable.run();
                return null;
            });
        }

        @Override
        public <T> T query(Supplier<T> querySupplier) {
            // No token is checked or set, and exceptions from the supplier propagate unchanged.
            return querySupplier.get();
        }
    }
}
