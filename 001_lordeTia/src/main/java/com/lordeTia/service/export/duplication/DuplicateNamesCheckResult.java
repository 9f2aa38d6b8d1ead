/*
 * Collects which export inputs clash with existing synchronization or mirror table names, per
 * mirror database. The constructor indexes the inputs by mirror DB id, putSyncNames then marks
 * clashing inputs from found name pairs, and hasDuplicates and toMap read those indexes.
 * hasDuplicates returns false for every query until putSyncNames has run.
 */
package com.lordeTia.service.export.duplication;

import com.lordeTia.dto.SynchronizationNames;
import com.lordeTia.dto.SynchronizationNamesList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.ObjectUtils;

public class DuplicateNamesCheckResult {

    private final DuplicationInputList duplicationInputs;

    /**
     * Inputs grouped by mirror DB id. DuplicationInput defines no equals, so each instance keeps
     * its own place in the set even when its fields match another's.
     */
    private final Map<Long, Set<DuplicationInput>> map = new HashMap<>();

    /**
     * Per mirror DB id, the sncObjectNames of inputs found to clash. Only putSyncNames fills it.
     */
    private final Map<Long, Set<String>> syncsWithDuplicateSyncOrMirrorName = new HashMap<>();

    public DuplicateNamesCheckResult(DuplicationInputList duplicationInputs) {
        this.duplicationInputs = duplicationInputs;

        this.duplicationInputs.forEach(input -> {
            Long dbId = input.getMirrorDbInfo().id();

            map.computeIfAbsent(dbId, key -> new HashSet<>());
            map.get(dbId).add(input);
        });
    }

    /**
     * Example: an input with sncObjectName A and syncName S in mirror DB 3, plus a found pair with
     * sync name S, gives true for (A, 3) and false for (A, 4).
     */
    public boolean hasDuplicates(String sncObjectName, Long mirrorDbId) {
        return syncsWithDuplicateSyncOrMirrorName.getOrDefault(mirrorDbId, Set.of()).contains(sncObjectName);
    }

    public DuplicationInputMap toMap(Long mirrorDbId) {
        DuplicationInputMap resultMap = new DuplicationInputMap();

        map.getOrDefault(mirrorDbId, Set.of()).forEach(di -> resultMap.put(di.getSncObjectName(), di));

        return resultMap;
    }

    public void putSyncNames(SynchronizationNamesList syncNamesList) {
        for (SynchronizationNames names : syncNamesList) {

            // Every input is compared with every found pair, whatever its mirror DB. A found
            // synchronization without a mirror table clashes by its name only.
            for (DuplicationInput duplicationInput : duplicationInputs) {
                Long mirrorDbId = duplicationInput.getMirrorDbInfo().id();

                // synchronization name or mirror table name is the same as the found one
                if (ObjectUtils.nullSafeEquals(duplicationInput.getSyncName(), names.getSyncName())
                        || names.getMirrorTableName() != null
                                && ObjectUtils.nullSafeEquals(duplicationInput.getMirrorTableName(), names.getMirrorTableName())) {

                    syncsWithDuplicateSyncOrMirrorName.computeIfAbsent(mirrorDbId, key -> new HashSet<>());
                    syncsWithDuplicateSyncOrMirrorName.get(mirrorDbId).add(duplicationInput.getSncObjectName());
                }
            }
        }
    }
}
