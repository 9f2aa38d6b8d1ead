/*
 * Supplies error-handling settings from the mirror job data currently held, reading
 * mirrorJobDataHolder.get() afresh on each call instead of caching it. Every getter except
 * getColumnsMissingInServiceNowResponse depends on that held data. The delete strategy and phase
 * name getters return null when their part of the job data is absent, rather than failing.
 */
package com.lordeTia.service.mirror.errors;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.phase.PhaseManager;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.scheduler.MirrorJobSync;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DefaultConfigurationProvider implements Errors.ConfigurationProvider {

    private final MirrorJobDataHolder mirrorJobDataHolder;

    public DefaultConfigurationProvider(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public DatabaseType getMirrorDbType() {
        return mirrorJobDataHolder.get().getMirrorDbType();
    }

    @Override
    public ColumnsFromDb getColumnFromDb() {
        return mirrorJobDataHolder.get().getColumnFromDbs();
    }

    @Override
    public Set<String> getColumnsMissingInServiceNowResponse() {
        // Always a new, empty, mutable set, so this provider never reports missing columns.
        return new HashSet<>();
    }

    @Override
    public DeleteType getDeleteStrategy() {
        MirrorJobSync mirrorJobSync = mirrorJobDataHolder.get().getMirrorJobSync();
        // With no sync attached to the job there is no delete type to report.
        if (mirrorJobSync == null) {
            return null;
        }
        return mirrorJobSync.getDeleteType();
    }

    @Override
    public String getCurrentPhaseName() {
        PhaseManager phaseManager = mirrorJobDataHolder.get().getPhaseManager();
        // Null when there is no phase manager or no phase is executing; checking both avoids
        // dereferencing either.
        if ((phaseManager == null) || (phaseManager.getCurrentPhaseExecution() == null)) {
            return null;
        }

        return phaseManager.getCurrentPhaseExecution().getName();
    }

}
