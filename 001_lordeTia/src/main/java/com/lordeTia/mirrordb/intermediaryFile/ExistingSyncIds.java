package com.lordeTia.mirrordb.intermediaryFile;

import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Utility that caches existing synchronization identifiers and quickly checks
 * whether a given id is present in the system.
 */
public class ExistingSyncIds {

    /**
     * Caps how many unknown ids are remembered. This bounds memory while still sparing repeated
     * reloads for the same id.
     */
    static final int DEFAULT_MAX_MISSING_SYNC_IDS = 10_000;

    private final SynchronizationService syncService;
    private final Set<Long> missingSyncIds;
    private Set<Long> syncIds;

    public ExistingSyncIds(SynchronizationService syncService) {
        this(syncService, DEFAULT_MAX_MISSING_SYNC_IDS);
    }

    ExistingSyncIds(SynchronizationService syncService, int maxMissingSyncIds) {
        Assert.notNull(syncService, "syncService must not be null");
        Assert.isTrue(maxMissingSyncIds > 0, "maxMissingSyncIds must be positive");

        this.syncService = syncService;
        this.missingSyncIds = createLruSet(maxMissingSyncIds);
        this.syncIds = syncService.findAllIdsAsImmutableSet();
    }

    /**
     * Checks whether the identifier matches an existing synchronization.
     *
     * @param syncId candidate identifier from the file name
     * @return true if the identifier is known to exist in the database
     */
    public boolean exists(Long syncId) {
        if (syncId == null) {
            return false;
        }

        // Fast path: ids already in the loaded snapshot need no database call.
        if (syncIds.contains(syncId)) {
            return true;
        }

        // Ids already recorded as missing are not reloaded. Such an id reports false until it is
        // evicted, even if its sync appears later.
        if (missingSyncIds.contains(syncId)) {
            return false;
        }

        // Unknown id: reload all ids once, since it may belong to a sync created after the last
        // load.
        syncIds = syncService.findAllIdsAsImmutableSet();
        if (syncIds.contains(syncId)) {
            return true;
        }

        missingSyncIds.add(syncId);
        return false;
    }

    /**
     * add() is only reached for absent ids and contains() does not reorder entries, so eviction
     * follows insertion order. For example, with a cap of 10_000, the 10_001st id evicts the
     * first.
     */
    private static Set<Long> createLruSet(int maxSize) {
        return Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                return size() > maxSize;
            }
        });
    }
}
