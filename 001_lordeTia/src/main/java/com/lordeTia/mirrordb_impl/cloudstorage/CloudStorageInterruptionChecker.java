/*
 * Adapts the sync run's interruption check to the InterruptionChecker contract used by the cloud
 * storage layer. Each storage-side check therefore runs the sync run's own check.
 */
package com.lordeTia.mirrordb_impl.cloudstorage;

import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionChecker;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

import org.springframework.stereotype.Component;

@Component
public class CloudStorageInterruptionChecker implements InterruptionChecker {

    private final SyncRunInterruptionChecker syncRunInterruptionChecker;


    public CloudStorageInterruptionChecker(SyncRunInterruptionChecker syncRunInterruptionChecker) {
        this.syncRunInterruptionChecker = syncRunInterruptionChecker;
    }


    /**
     * Nothing here catches anything, so any exception thrown by the sync-run checker reaches the
     * storage caller unchanged.
     */
    @Override
    public void check()  {
        syncRunInterruptionChecker.check();
    }
}
