/*
 * Captures a mirror table entity's id and name at construction, so later reads do not go back to
 * the entity.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.MirrorTableEntity;

public class MirrorTableSnapshot {

    private final Long id;

    private final String name;

    public MirrorTableSnapshot(MirrorTableEntity mirrorTable) {
        this.id = mirrorTable.getEntityId();
        this.name = mirrorTable.getName();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
