/*
 * Hands out executors that run callbacks while a safe-guard token is set through
 * SafeGuardTokenHolder. One executor for each token in SafeGuardToken.ALL is built once per
 * instance and reused. Other tokens, including null, get a new executor on each request. Requests
 * tied to a sync replace the caller's token with NON_ARCHIVE_SYNCHRONIZATION unless the sync is an
 * archive workflow.
 */
package com.lordeTia.mirrordb_impl.guard;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb.guard.SafeGuardTokenHolder;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * This class encapsulates access database entities with provided {@link SafeGuardToken}
 * via {@link SafeGuardTokenHolder} within {@link WithSafeGuardTokenExecutor}.
 */
public class SafeGuardImpl implements SafeGuard {

    /**
     * Filled in the instance initializer. Collectors.toMap throws if ALL holds a duplicate token.
     */
    private final Map<SafeGuardToken, Executor> executors;
    {
        executors = SafeGuardToken
                .ALL
                .stream()
                .collect(Collectors.toMap(Function.identity(), WithSafeGuardTokenExecutor::new));
    }

    /**
     * Executes all queries within the callback with the provided {@link SafeGuardToken} for archive workflows,
     * otherwise with {@link SafeGuardToken#NON_ARCHIVE_SYNCHRONIZATION}.
     */
    @Override
    public Executor with(final SynchronizationEntity sync, final SafeGuardToken token) {
        // For a non-archive sync the given token is ignored, so even null becomes
        // NON_ARCHIVE_SYNCHRONIZATION.
        return getSafeGuardTokenExecutor(sync.isArchiveWorkflow() ? token : SafeGuardToken.NON_ARCHIVE_SYNCHRONIZATION);
    }

    /**
     * Executes all queries within the callback with the provided {@link SafeGuardToken}.
     */
    @Override
    public Executor withTokenForMultipleSyncs(SafeGuardToken token) {
        return getSafeGuardTokenExecutor(token);
    }

    @Override
    public WithSync with(SynchronizationEntity sync) {
        // The sync is captured now, and the token is chosen later through withToken or
        // withoutToken.
        return new WithSyncImpl(token -> with(sync, token));
    }

    private record WithSyncImpl(
            Function<SafeGuardToken, Executor> executorCreator
    ) implements WithSync {
        @Override
        public Executor withToken(final SafeGuardToken token) {
            return executorCreator.apply(token);
        }

        @Override
        public Executor withoutToken() {
            // Null still goes through with(sync, token), so a non-archive sync ends up with
            // NON_ARCHIVE_SYNCHRONIZATION. Only archive syncs run with a null token.
            return withToken(null);
        }
    }

    private record WithSafeGuardTokenExecutor(SafeGuardToken token) implements Executor {

        @Override
        public void run(final Runnable callback) {
            // Wraps the Runnable as a Supplier that returns null, so both paths share the one
            // holder call.
            query(() -> {
                callback.run();
                return null;
            });
        }

        @Override
        public <T> T query(final Supplier<T> callback) {
            return SafeGuardTokenHolder.with(token, callback);
        }
    }

    private Executor getSafeGuardTokenExecutor(final SafeGuardToken token) {
        Executor executor = null;
        // A null token skips the map lookup. A null token, or one not in the map, falls through to
        // a new executor that is not cached.
        if (token != null) {
            executor = executors.get(token);
        }
        if (executor == null) {
            executor = new WithSafeGuardTokenExecutor(token);
        }
        return executor;
    }
}
