/*
 * Immutable record of a failed synchronization: the entity id, its name and the end date of its
 * last log, all stored as given without checks.
 */
package com.lordeTia.dto;

import java.util.Date;

public class FailedSync {

    private final Long entityId;
    private final String name;
    private final Date lastLogEndDate;

    public FailedSync(Long entityId, String name, Date lastLogEndDate) {
        this.entityId = entityId;
        this.name = name;
        this.lastLogEndDate = lastLogEndDate;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getName() {
        return name;
    }

    public Date getLastLogEndDate() {
        return lastLogEndDate;
    }
}
