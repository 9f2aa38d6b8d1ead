/*
 * Checks that SecurityContextProvidingThreadTask runs its wrapped Runnable on a pool thread under
 * the security context it was given, and leaves that thread without it afterwards, both when the
 * task completes and when it throws. After each task a second probe task reads the pool thread's
 * authentication. Because the pool has a single thread, the probe runs on the same thread the task
 * used, so a null result shows nothing was left behind.
 */
package com.lordeTia.web.synchronization.run_exceptionally.tread_tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

class SecurityContextProvidingThreadTaskTest {

    /**
     * One thread means every submitted task reuses the same thread, which is what makes the probes
     * meaningful.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @AfterEach
    void shutdown() {
        pool.shutdownNow();
        // clearContext acts on the test thread. shutdownNow stops the pool thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void taskOnPoolThreadRunsAsTheCallerAndThePoolThreadIsLeftWithoutIt() throws Exception {
        // An authenticated token for "admin" with no credentials and no authorities.
        Authentication caller = UsernamePasswordAuthenticationToken.authenticated("admin", null, null);
        SecurityContext callerContext = new SecurityContextImpl(caller);
        AtomicReference<Authentication> seenByTask = new AtomicReference<>();

        pool.submit(new SecurityContextProvidingThreadTask(callerContext,
                () -> seenByTask.set(SecurityContextHolder.getContext().getAuthentication()))).get();

        assertEquals(caller, seenByTask.get());
        // A null authentication here means the caller's context is no longer set on the pool
        // thread.
        assertNull(pool.submit(() -> SecurityContextHolder.getContext().getAuthentication()).get());
    }

    @Test
    void poolThreadContextIsRestoredWhenTheTaskFails() throws Exception {
        SecurityContext callerContext = new SecurityContextImpl(UsernamePasswordAuthenticationToken.authenticated("admin", null, null));

        // Future.get wraps the task's IllegalStateException in an ExecutionException.
        assertThrows(ExecutionException.class, () -> pool.submit(new SecurityContextProvidingThreadTask(callerContext, () -> {
            throw new IllegalStateException("precondition failed");
        })).get());

        assertNull(pool.submit(() -> SecurityContextHolder.getContext().getAuthentication()).get());
    }
}
