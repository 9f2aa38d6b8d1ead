/*
 * Lists the replication phases, each with a fixed integer id, and can build a map from an id back
 * to its phase.
 */
package com.lordeTia.service.mirror.replication.phase;

import java.util.HashMap;
import java.util.Map;

/**
 * List of phases.
 */
public enum PhaseName {
    CLEAN_AND_SYNC(0),
    START(1),
    META_DATA(2),
    COUNT(3),
    REPLICATION(4),
    DELETE(5),
    CONSISTENCY_CHECK(6),
    FINALIZATION(7),
    NON_UPDATABLE_META_DATA_CHANGE(8);

    private final int id;

    PhaseName(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Builds a new HashMap on each call; ids 0 to 8 are all distinct, so no entry replaces
     * another.
     */
    public static Map<Integer, PhaseName> idMap() {
        final Map<Integer, PhaseName> idMap = new HashMap<>();
        for (final PhaseName phaseName : PhaseName.values()) {
            idMap.put(phaseName.id, phaseName);
        }
        return idMap;
    }
}
